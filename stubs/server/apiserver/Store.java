/*
 * Stand-in for the site's API server, in memory, for runs and tests: this file holds its data
 * (members, photos, conversations, visits, flashes, favorites, blocks, reports) and the rules
 * that decide who may join, where a member may live, who may contact whom and who may see a
 * private photo. ApiServer serves it over HTTP, Endpoints answers each endpoint from it.
 */
package apiserver;

import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

class Store {

    static class Refused extends RuntimeException {
        Refused(String reason) {
            super(reason);
        }
    }

    static class Member {
        final int id;
        String username, email, password, firstname, countryCode, postalCode, city;
        int gender, wantsGender, age1 = 18, age2 = 99;
        LocalDate birthday;
        String mess1 = "", mess2 = "";
        // Only vip_android_check.php could make a member VIP, and it refuses every receipt.
        final boolean vip = false;
        boolean invisible, suspended;
        String uuid, gcmid;
        long lastSeen;
        int suggestionStart;
        final Map<String, Integer> details = new HashMap<>();
        final List<String> interests = new ArrayList<>();
        final List<Photo> photos = new ArrayList<>();
        // Members this one allowed to see its private photos.
        final Set<Member> authorized = new HashSet<>();

        Member(int id) {
            this.id = id;
        }

        int age() {
            return Period.between(birthday, LocalDate.now()).getYears();
        }

        // A private photo never holds number 0 (renumber).
        Photo mainPhoto() {
            return photo(0);
        }

        Photo photo(int n) {
            for (Photo p : photos) {
                if (p.n == n) return p;
            }
            return null;
        }
    }

    static class Photo {
        final int id;
        final Member owner;
        final byte[] data;
        int n;
        boolean isPrivate;
        // Set for a photo joined to a message: it is private to the two members of that conversation.
        Conversation conversation;

        Photo(int id, Member owner, byte[] data) {
            this.id = id;
            this.owner = owner;
            this.data = data;
        }

        // A private photo or one joined to a message: served as a "private_pic", to some members only.
        boolean servedPrivately() {
            return isPrivate || conversation != null;
        }
    }

    static class Conversation {
        final int id;
        final Member a, b;
        final List<Message> messages = new ArrayList<>();
        final Set<Member> deletedBy = new HashSet<>();

        Conversation(int id, Member a, Member b) {
            this.id = id;
            this.a = a;
            this.b = b;
        }

        Member other(Member m) {
            return m == a ? b : a;
        }

        Message last() {
            return messages.get(messages.size() - 1);
        }
    }

    static class Message {
        final int num;
        final Member from, to;
        final String title, content;
        final long time = System.currentTimeMillis();
        boolean read;
        Photo attachment;

        Message(int num, Member from, Member to, String title, String content) {
            this.num = num;
            this.from = from;
            this.to = to;
            this.title = title;
            this.content = content;
        }
    }

    // A visit, a flash or a favorite: who did it to whom, when, and whether the target has seen it.
    static class Event {
        final Member from, to;
        final long time = System.currentTimeMillis();
        boolean seen;

        Event(Member from, Member to) {
            this.from = from;
            this.to = to;
        }
    }

    // The details a member may fill in: category, then fields as "id|label|value 1|value 2|...".
    // Value id 0 is "not provided".
    static final String[][] DETAILS = {
            {"Appearance", "height|Height|Under 160 cm|160-170 cm|170-180 cm|Over 180 cm",
                    "eyes|Eyes|Blue|Green|Brown|Grey", "hair|Hair|Blond|Brown|Black|Red|Grey"},
            {"Lifestyle", "smoker|Smoker|No|Occasionally|Yes", "children|Children|None|Want some|Have some"}};

    // The interests catalogue: category, then its interests.
    static final String[] INTEREST_CATEGORIES = {"Culture:Cinema,Theatre,Museums,Reading,Music",
            "Sport:Hiking,Running,Swimming,Cycling,Yoga",
            "Lifestyle:Cooking,Travel,Photography,Gardening,Dancing"};
    static final int MAX_INTERESTS = 20;

    // The app's country ids (core/MCGeography.countryCode_from_id), sent back as "c".
    private static final String COUNTRY_IDS = "1FR 2BE 3CA 4LU 5CH 7DZ 8DE 10BJ 11BF 12BI 13KH 14CM 15CF 16CN 17CI "
            + "18DJ 19ES 20GA 21GQ 22HT 23IT 24JP 25LB 26LA 27MG 28ML 29MA 30MU 31MR 32MD 33MC 34NE 35NL 36PL 37PT "
            + "38GB 39RU 40SN 41TD 42TG 43TN 44US 45VN 46IN 48PH 49AE 50AU 51BR 52FI 53ID 54MY 55PK 56SA 57TH 58LK "
            + "59AT 60AR 61CL 62CO 63EC 64MX 65PY 66PE 67UY 68VE 70NZ 71ZA 72IE 73SE 74EG 75TR 76GT 77DO 78HN 79SV "
            + "80NI 81CR 82PR 83PA 84CU";

    // Countries whose postal codes are all digits, with their length.
    private static final String POSTAL_DIGITS = "FR5 DZ5 MA5 BE4 CH4 TN4";

    // The French regions of MCGeography (id|name|departments), found from a postal code's first two digits.
    private static final String[] FR_REGIONS = {"1|Alsace|67 68", "2|Aquitaine|24 33 40 47 64",
            "3|Auvergne|03 15 43 63", "4|Basse-Normandie|14 50 61", "5|Bourgogne|21 58 71 89",
            "6|Bretagne|22 29 35 56", "7|Centre|18 28 36 37 41 45", "8|Champagne-Ardenne|08 10 51 52",
            "9|Corse|20", "10|Franche-Comt\u00e9|25 39 70 90", "11|Haute-Normandie|27 76",
            "12|Ile-de-France|75 77 78 91 92 93 94 95", "13|Languedoc-Roussillon|11 30 34 48 66",
            "14|Limousin|19 23 87", "15|Lorraine|54 55 57 88", "16|Midi-Pyr\u00e9n\u00e9es|09 12 31 32 46 65 81 82",
            "17|Nord-Pas-de-Calais|59 62", "18|Pays de la Loire|44 49 53 72 85", "19|Picardie|02 60 80",
            "20|Poitou-Charentes|16 17 79 86", "21|Provence-Alpes-C\u00f4te d'Azur|04 05 06 13 83 84",
            "22|Rh\u00f4ne-Alpes|01 07 26 38 42 69 73 74", "97|DOM-TOM|97", "98|Outre mer|98"};

    final List<Member> members = new ArrayList<>();
    final Map<Integer, Photo> photos = new HashMap<>();
    final List<Conversation> conversations = new ArrayList<>();
    final List<Event> visits = new ArrayList<>();
    final List<Event> flashes = new ArrayList<>();
    final List<Event> favorites = new ArrayList<>();
    final List<Event> blocks = new ArrayList<>();
    final List<String> reports = new ArrayList<>();
    private int nextMember = 1, nextPhoto = 1, nextConversation = 1, nextMessage = 1;

    /** join.php's rules: every refusal is a text the app shows as it is. */
    Member join(Map<String, String> f) {
        String email = text(f.get("email")), firstname = text(f.get("firstname")), pwd = f.get("pwd");
        if (email.indexOf('@') < 1) throw new Refused("Please enter a valid e-mail address.");
        for (Member m : members) {
            if (m.email.equalsIgnoreCase(email)) throw new Refused("This e-mail address is already registered.");
        }
        if (pwd == null || pwd.length() < 6) throw new Refused("Your password must have at least 6 characters.");
        if (firstname.isEmpty()) throw new Refused("Please enter your first name.");
        int gender = number(f.get("gender")), wants = number(f.get("wants_gender"));
        if (gender < 1 || gender > 2 || wants < 1 || wants > 2) throw new Refused("Please choose a gender.");
        LocalDate birthday;
        try {
            String[] ymd = text(f.get("birthday")).split("-");
            birthday = LocalDate.of(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]), Integer.parseInt(ymd[2]));
        } catch (RuntimeException e) {
            throw new Refused("Please enter your date of birth.");
        }
        String country = text(f.get("ISOcountry")).toUpperCase(Locale.ROOT);
        if (countryId(country) == 0) throw new Refused("Sorry, this country is not served.");
        String postal = text(f.get("postalcode")), city = text(f.get("city"));
        String where = locationRefusal(country, postal, city);
        if (where != null) throw new Refused(where);

        Member m = new Member(nextMember++);
        m.birthday = birthday;
        if (m.age() < 18) throw new Refused("You must be 18 or older to join.");
        m.email = email;
        m.password = pwd;
        m.firstname = firstname;
        m.gender = gender;
        m.wantsGender = wants;
        m.countryCode = country;
        m.postalCode = postal;
        m.city = city;
        m.uuid = f.get("uuid");
        m.lastSeen = System.currentTimeMillis();
        // The username is the first name made unique; the app shows it without its digits.
        String base = firstname.replaceAll("[^\\p{L}\\p{N}]+", "_");
        m.username = base;
        for (int i = 2; find(m.username) != null; i++) m.username = base + i;
        members.add(m);
        return m;
    }

    /** Null when the server can take this postal code and city, else the reason shown. */
    String locationRefusal(String country, String postal, String city) {
        if (postal.isEmpty() || city.isEmpty()) return "Please enter your postal code and your city.";
        int at = POSTAL_DIGITS.indexOf(country);
        if (at >= 0) {
            int digits = POSTAL_DIGITS.charAt(at + 2) - '0';
            if (!postal.matches("[0-9]{" + digits + "}"))
                return "A postal code in " + countryName(country) + " has " + digits + " digits.";
        }
        return null;
    }

    Member find(String username) {
        if (username == null) return null;
        for (Member m : members) {
            if (m.username.equalsIgnoreCase(username)) return m;
        }
        return null;
    }

    Member login(String emailOrUsername, String password) {
        for (Member m : members) {
            if ((m.email.equalsIgnoreCase(text(emailOrUsername)) || m.username.equalsIgnoreCase(text(emailOrUsername)))
                    && m.password.equals(password)) return m;
        }
        return null;
    }

    /** True when either member blocked the other: they no longer see nor reach each other. */
    boolean blocked(Member a, Member b) {
        return event(blocks, a, b) != null || event(blocks, b, a) != null;
    }

    /** Someone I may see in grids and search: not me, not suspended, not blocked either way. */
    boolean visibleTo(Member m, Member me) {
        return m != me && !m.suspended && !blocked(m, me);
    }

    Event event(List<Event> list, Member from, Member to) {
        for (Event e : list) {
            if (e.from == from && e.to == to) return e;
        }
        return null;
    }

    /** Records that "from" did this to "to", once: false when it was already recorded. */
    boolean record(List<Event> list, Member from, Member to) {
        if (event(list, from, to) != null) return false;
        list.add(new Event(from, to));
        return true;
    }

    /** Null when "from" may flash, favorite or write to "to", else the reason code the app knows. */
    String refusal(Member from, Member to) {
        return to == null ? "noprofile" : from == to ? "myself" : blocked(from, to) ? "blocked" : null;
    }

    /**
     * Null when "from" may write to "to", else the reason code the app knows. Once a conversation
     * exists, only a block stops it; a first message must fit what the recipient looks for.
     */
    String contactRefusal(Member from, Member to) {
        String refusal = refusal(from, to);
        if (refusal != null || conversation(from, to) != null) return refusal;
        if (from.gender != to.wantsGender) return to.wantsGender == 1 ? "wrong_gender_man" : "wrong_gender_woman";
        if (from.age() < to.age1 || from.age() > to.age2) return "wrong_age";
        return null;
    }

    Conversation conversation(Member a, Member b) {
        for (Conversation c : conversations) {
            if ((c.a == a && c.b == b) || (c.a == b && c.b == a)) return c;
        }
        return null;
    }

    Conversation conversation(Member me, String id) {
        for (Conversation c : conversations) {
            if (String.valueOf(c.id).equals(id) && (c.a == me || c.b == me)) return c;
        }
        return null;
    }

    Message send(Member from, Member to, String title, String content, byte[] attachment) {
        Conversation c = conversation(from, to);
        if (c == null) {
            c = new Conversation(nextConversation++, from, to);
            conversations.add(c);
        }
        Message msg = new Message(nextMessage++, from, to, title == null ? "" : title, content);
        if (attachment != null) {
            msg.attachment = newPhoto(from, attachment);
            msg.attachment.conversation = c;
        }
        c.messages.add(msg);
        c.deletedBy.clear();
        return msg;
    }

    Photo newPhoto(Member owner, byte[] data) {
        Photo p = new Photo(nextPhoto++, owner, data);
        photos.put(p.id, p);
        return p;
    }

    /** A new public photo: the main one (number 0) if there is none yet, else the next number. */
    void upload(Member m, byte[] data) {
        Photo p = newPhoto(m, data);
        p.n = m.mainPhoto() == null ? 0 : nextPhotoNumber(m);
        m.photos.add(p);
    }

    int nextPhotoNumber(Member m) {
        int n = 1;
        for (Photo p : m.photos) n = Math.max(n, p.n + 1);
        return n;
    }

    /** After a change: a private photo never holds number 0, and the first public one becomes main. */
    void renumber(Member m) {
        for (Photo p : m.photos) {
            if (p.isPrivate && p.n == 0) p.n = nextPhotoNumber(m);
        }
        if (m.mainPhoto() != null) return;
        for (Photo p : m.photos) {
            if (!p.isPrivate) {
                p.n = 0;
                return;
            }
        }
    }

    /** A private photo goes to its owner, the members the owner authorized, and the two members of its message. */
    boolean maySee(Member viewer, Photo p) {
        if (viewer == null) return false;
        if (viewer == p.owner || p.owner.authorized.contains(viewer)) return true;
        return p.conversation != null && (p.conversation.a == viewer || p.conversation.b == viewer);
    }

    int unreadMessages(Member m) {
        int n = 0;
        for (Conversation c : conversations) {
            if (c.deletedBy.contains(m)) continue;
            for (Message msg : c.messages) {
                if (msg.to == m && !msg.read) n++;
            }
        }
        return n;
    }

    int unseen(List<Event> list, Member m) {
        int n = 0;
        for (Event e : list) {
            if (e.to == m && !e.seen && visibleTo(e.from, m)) n++;
        }
        return n;
    }

    int countryId(String iso) {
        for (String entry : COUNTRY_IDS.split(" ")) {
            if (entry.substring(entry.length() - 2).equals(iso)) {
                return Integer.parseInt(entry.substring(0, entry.length() - 2));
            }
        }
        return 0;
    }

    static String countryName(String iso) {
        return new Locale("", iso).getDisplayCountry(Locale.ENGLISH);
    }

    /** The MCGeography region id of a member, known for France from the postal code; 0 when unknown. */
    int regionId(Member m) {
        String[] region = region(m);
        return region == null ? 0 : Integer.parseInt(region[0]);
    }

    String regionName(Member m) {
        String[] region = region(m);
        return region == null ? "" : region[1];
    }

    private String[] region(Member m) {
        if (!m.countryCode.equals("FR") || m.postalCode.length() < 2) return null;
        String department = m.postalCode.substring(0, 2);
        for (String entry : FR_REGIONS) {
            String[] parts = entry.split("\\|");
            if ((" " + parts[2] + " ").contains(" " + department + " ")) return parts;
        }
        return null;
    }

    /** The catalogue as [interestid, articlename, categoryname, categoryid]. */
    List<String[]> interestCatalogue() {
        List<String[]> all = new ArrayList<>();
        for (int c = 0; c < INTEREST_CATEGORIES.length; c++) {
            String[] parts = INTEREST_CATEGORIES[c].split(":");
            for (String name : parts[1].split(",")) {
                all.add(new String[]{String.valueOf(all.size() + 1), name, parts[0], String.valueOf(c + 1)});
            }
        }
        return all;
    }

    static String text(String s) {
        return s == null ? "" : s.trim();
    }

    static int number(String s) {
        try {
            return Integer.parseInt(text(s));
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
