/*
 * Stand-in for the site's API server, in memory, for runs and tests: the answer of each endpoint
 * under /0.6/, computed from the Store, with the keys and JSON types the app's client code reads
 * (API/MCAPICallback and each caller). Every member answer carries the member state block.
 */
package apiserver;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

class Endpoints {

    // Profiles per page of a thumbnail grid (the app sends only an offset).
    private static final int PAGE = 30;
    private static final long MINUTE = 60 * 1000L;

    private final Store store;
    private final String base;

    Endpoints(Store store, String base) {
        this.store = store;
        this.base = base;
    }

    /** The answer to one request, or null for an endpoint the server does not have. */
    Map<String, Object> handle(String name, ApiServer.Req r) {
        if (name.equals("login.php")) {
            Store.Member m = store.login(r.get("username"), r.get("pwd"));
            if (m == null) return obj("response", "loginerror");
            if (m.suspended) return obj("response", "suspended");
            r.me = m;
        } else if (name.equals("join.php")) {
            try {
                r.me = store.join(r.fields());
            } catch (Store.Refused e) {
                return obj("response", "visitor", "result", outcome(e.getMessage()));
            }
        }
        if (r.me == null) return obj("response", "needlogin");
        if (r.me.suspended) return obj("response", "suspended");
        r.me.lastSeen = System.currentTimeMillis();
        Map<String, Object> out = new LinkedHashMap<>();
        if (!answer(name, r, r.me, out)) return null;
        out.put("response", "member");
        state(r, r.me, out);
        return out;
    }

    private boolean answer(String name, ApiServer.Req r, Store.Member me, Map<String, Object> out) {
        switch (name) {
            case "login.php":
            case "join.php":
                break;
            case "matches.php":
                matches(r, me, out);
                break;
            case "visits.php":
                grid(store.visits, r, me, true, out);
                break;
            case "visits_mine.php":
                grid(store.visits, r, me, false, out);
                break;
            case "flashes.php":
                grid(store.flashes, r, me, true, out);
                break;
            case "flashes_mine.php":
                grid(store.flashes, r, me, false, out);
                break;
            case "favorites.php":
                grid(store.favorites, r, me, false, out);
                break;
            case "favorites_onme.php":
                // Who added me is shown to VIP members only.
                if (me.vip) grid(store.favorites, r, me, true, out);
                break;
            case "search.php":
                search(r, me, out);
                break;
            case "profile.php":
                profile(r, me, out);
                break;
            case "mydetails.php":
                details(r, me, out);
                break;
            case "myprofile.php":
                myProfile(r, me, out);
                break;
            case "myphotos.php":
                myPhotos(r, me, out);
                break;
            case "upload.php":
                // The app reads only the status of this answer.
                if (r.files.get("files") != null) store.upload(me, r.files.get("files"));
                break;
            case "interest.php":
                interest(r, me, out);
                break;
            case "invisible.php":
                if (r.get("mode") != null) me.invisible = r.get("mode").equals("yes");
                break;
            case "conversations.php":
                conversations(r, me, out);
                break;
            case "conversation.php":
                conversation(r, me, out);
                break;
            case "emails_send.php":
                send(r, me, out);
                break;
            case "conversations_deletelist.php":
                for (String id : r.all("deletelist[]")) {
                    Store.Conversation c = store.conversation(me, id);
                    if (c == null) continue;
                    c.deletedBy.add(me);
                    for (Store.Message msg : c.messages) {
                        if (msg.to == me) msg.read = true;
                    }
                }
                break;
            case "flash.php":
                flash(r, me, out);
                break;
            case "favorites_add.php":
                addFavorite(r, me, out);
                break;
            case "favorites_remove.php":
                store.favorites.remove(store.event(store.favorites, me, store.find(r.get("p"))));
                break;
            case "block.php":
                block(r, me, out);
                break;
            case "profile_report.php":
                Store.Member reported = store.find(r.get("name"));
                if (reported != null) store.reports.add(me.username + " reported " + reported.username + ": " + r.get("raison"));
                out.put("result", reported == null ? "noprofile" : "ok");
                break;
            case "email_report.php":
                store.reports.add(me.username + " reported message " + r.get("n") + " " + r.get("sig"));
                out.put("result", "ok");
                break;
            case "change_private_pic_authorization.php":
                privatePicAuthorization(r, me, out);
                break;
            case "vip_android_check.php":
                // No store can be asked to confirm a receipt here, so none is taken: "vip" stays false.
                break;
            default:
                return false;
        }
        return true;
    }

    /** The member state block MCAPICallback reads from every member answer. */
    private void state(ApiServer.Req r, Store.Member me, Map<String, Object> out) {
        if (r.get("uuid") != null) {
            me.uuid = r.get("uuid");
            out.put("uuidreception", "ok");
        }
        if (r.get("gcmid") != null) {
            me.gcmid = r.get("gcmid");
            out.put("gcmidreception", "ok");
        }
        out.put("vip", me.vip);
        out.put("caatm", me.vip);
        out.put("f", me.username);
        out.put("c", store.countryId(me.countryCode));
        out.put("ph", me.mainPhoto() == null ? 0 : 1);
        out.put("gndr", me.gender);
        out.put("age", me.age());
        out.put("w_gndr", me.wantsGender);
        out.put("sp180", pic(me, "180"));
        out.put("nm", store.unreadMessages(me));
        out.put("nv", store.unseen(store.visits, me));
        out.put("nf", store.unseen(store.flashes, me));
        out.put("invs", me.invisible);
    }

    /** Members of the gender and ages I look for, near me first, then in my country, then elsewhere. */
    private void matches(ApiServer.Req r, final Store.Member me, Map<String, Object> out) {
        List<Store.Member> found = new ArrayList<>();
        for (Store.Member m : store.members) {
            if (store.visibleTo(m, me) && m.gender == me.wantsGender && m.age() >= me.age1 && m.age() <= me.age2) {
                found.add(m);
            }
        }
        found.sort(Comparator.comparingInt((Store.Member m) -> distance(me, m)).thenComparingInt(m -> -m.id));
        String[] categories = {"Near you", "In " + Store.countryName(me.countryCode), "Elsewhere"};
        List<Map<String, Object>> profiles = new ArrayList<>();
        for (Store.Member m : found) profiles.add(thumb(m, categories[distance(me, m)], false));
        page(profiles, r.number("n", 0), out);
    }

    // 0 for the same country and the same first two postal code characters, 1 for the same country, else 2.
    private static int distance(Store.Member a, Store.Member b) {
        if (!a.countryCode.equals(b.countryCode)) return 2;
        String pa = a.postalCode + "  ", pb = b.postalCode + "  ";
        return pa.substring(0, 2).equals(pb.substring(0, 2)) ? 0 : 1;
    }

    /**
     * Visits, flashes or favorites, newest first, grouped by when: received ("onMe") or given; the
     * received ones on the page are then seen.
     */
    private void grid(List<Store.Event> events, ApiServer.Req r, Store.Member me, boolean onMe, Map<String, Object> out) {
        List<Store.Event> mine = new ArrayList<>();
        List<Map<String, Object>> profiles = new ArrayList<>();
        for (int i = events.size() - 1; i >= 0; i--) {
            Store.Event e = events.get(i);
            Store.Member other = onMe ? e.from : e.to;
            if ((onMe ? e.to : e.from) != me || !store.visibleTo(other, me)) continue;
            mine.add(e);
            profiles.add(thumb(other, when(e.time), onMe && !e.seen));
        }
        int from = r.number("n", 0);
        page(profiles, from, out);
        if (onMe) {
            for (Store.Event e : slice(mine, from, PAGE)) e.seen = true;
        }
    }

    // A grid ends when "profiles" is absent, so it is left out past the last profile.
    private static void page(List<Map<String, Object>> profiles, int from, Map<String, Object> out) {
        if (from < profiles.size()) out.put("profiles", slice(profiles, from, PAGE));
    }

    // The page of "size" items from offset "from".
    private static <T> List<T> slice(List<T> all, int from, int size) {
        from = Math.min(from, all.size());
        return new ArrayList<>(all.subList(from, from + Math.min(size, all.size() - from)));
    }

    private static String when(long time) {
        LocalDate day = Instant.ofEpochMilli(time).atZone(ZoneId.systemDefault()).toLocalDate();
        LocalDate today = LocalDate.now();
        return day.equals(today) ? "Today" : day.isAfter(today.minusDays(7)) ? "This week" : "Earlier";
    }

    private void search(ApiServer.Req r, Store.Member me, Map<String, Object> out) {
        int gender = r.number("gender", 0), wants = r.number("w_gender", 0);
        int age1 = r.number("age1", 18), age2 = r.number("age2", 99), region = r.number("regionid", 0);
        String country = r.get("countrycode");
        // The server knows no more geography than the members gave it: near me is my country.
        if (r.get("lat") != null && r.get("lng") != null) {
            country = me.countryCode;
            region = 0;
        }
        List<Object> found = new ArrayList<>();
        for (int i = store.members.size() - 1; i >= 0; i--) {
            Store.Member m = store.members.get(i);
            if (!store.visibleTo(m, me) || (gender > 0 && m.gender != gender) || (wants > 0 && m.wantsGender != wants)
                    || m.age() < age1 || m.age() > age2 || (country != null && !m.countryCode.equals(country))
                    || (region > 0 && store.regionId(m) != region)) continue;
            Map<String, Object> row = summary("name", "pic", m);
            row.putAll(obj("picbig", pic(m, "big"), "ville", m.city, "region", store.regionName(m),
                    "pays", Store.countryName(m.countryCode), "age", m.age(), "vip", m.vip, "int", new ArrayList<>(m.interests)));
            found.add(row);
        }
        out.put("profiles", slice(found, r.number("after", 0), r.number("n", 50)));
    }

    /** A member's profile (mine without "name"); viewing another member records a visit unless I am invisible. */
    private void profile(ApiServer.Req r, Store.Member me, Map<String, Object> out) {
        String name = r.get("name");
        Store.Member m = name == null || name.isEmpty() ? me : store.find(name);
        Map<String, Object> profile = new LinkedHashMap<>();
        out.put("profile", profile);
        if (m == null) {
            profile.put("rsp", "noprofile");
        } else if (m.suspended) {
            profile.put("rsp", "suspended");
        } else if (store.blocked(m, me)) {
            profile.put("rsp", "block");
        } else {
            if (m != me && !me.invisible) {
                store.visits.remove(store.event(store.visits, me, m));
                store.visits.add(new Store.Event(me, m));
            }
            profile.put("rsp", "ok");
            profile.put("content", content(m, me));
        }
    }

    private Map<String, Object> content(Store.Member m, Store.Member me) {
        List<String> others = new ArrayList<>(), privates = new ArrayList<>();
        for (Store.Photo p : sorted(m.photos)) {
            if (p.isPrivate) privates.add(url(p, "big"));
            else if (p.n != 0) others.add(url(p, "big"));
        }
        String refusal = store.contactRefusal(me, m);
        Map<String, Object> c = obj("name", m.username, "age", "" + m.age(), "sexe", "" + m.gender, "online", online(m),
                "photobig", pic(m, "big"), "vip", m.vip, "mess1", m.mess1, "mess2", m.mess2,
                "pays", Store.countryName(m.countryCode), "ville", m.city, "region", store.regionName(m), "dep", "",
                "code_postal", m.postalCode, "cherche_sexe", "" + m.wantsGender, "age1", "" + m.age1, "age2", "" + m.age2,
                "det_v", detailValues(m), "interets", new ArrayList<>(m.interests),
                "csmp", list(refusal == null, refusal == null ? "" : refusal), "canseepriv", me.authorized.contains(m),
                "flash", store.event(store.flashes, me, m) != null, "fav", store.event(store.favorites, me, m) != null,
                "otherphotos", others, "privpnb", privates.size());
        if (m == me || m.authorized.contains(me)) c.put("privatephotos", privates);
        return c;
    }

    // The filled details by category, as profile.php's det_v; a category with nothing filled is left out.
    private List<Object> detailValues(Store.Member m) {
        List<Object> categories = new ArrayList<>();
        for (String[] category : Store.DETAILS) {
            List<Object> rows = new ArrayList<>();
            for (int i = 1; i < category.length; i++) {
                String[] field = category[i].split("\\|");
                Integer value = m.details.get(field[0]);
                if (value != null && value > 0) rows.add(obj("n", field[1], "v", field[value + 1]));
            }
            if (!rows.isEmpty()) categories.add(obj("n", category[0], "v", rows));
        }
        return categories;
    }

    /** My details with every field's possible values (GET), after setting "columnid" to "value" (POST). */
    private void details(ApiServer.Req r, Store.Member me, Map<String, Object> out) {
        List<Object> names = new ArrayList<>(), contents = new ArrayList<>();
        int value = r.number("value", -1);
        for (String[] category : Store.DETAILS) {
            List<Object> fields = new ArrayList<>();
            for (int i = 1; i < category.length; i++) {
                String[] field = category[i].split("\\|");
                if (field[0].equals(r.get("columnid")) && value >= 0 && value < field.length - 1) {
                    me.details.put(field[0], value);
                }
                List<Object> ids = new ArrayList<>(), labels = new ArrayList<>();
                for (int v = 0; v < field.length - 1; v++) {
                    ids.add(v);
                    labels.add(v == 0 ? "" : field[v + 1]);
                }
                Integer mine = me.details.get(field[0]);
                fields.add(obj("id", field[0], "label", field[1], "me", "" + (mine == null ? 0 : mine),
                        "valueids", ids, "valuelabels", labels));
            }
            names.add(category[0]);
            contents.add(fields);
        }
        out.put("details", obj("catname", names, "catcontent", contents));
    }

    /** Texts, search criteria or location; a location the server can't take is refused with its reason. */
    private void myProfile(ApiServer.Req r, Store.Member me, Map<String, Object> out) {
        if (r.get("code_postal") != null || r.get("ville") != null) {
            String postal = Store.text(r.get("code_postal")), city = Store.text(r.get("ville"));
            String refusal = store.locationRefusal(me.countryCode, postal, city);
            if (refusal != null) {
                out.put("result", outcome(refusal));
                return;
            }
            me.postalCode = postal;
            me.city = city;
        }
        if (r.get("text1") != null) me.mess1 = r.get("text1");
        if (r.get("text2") != null) me.mess2 = r.get("text2");
        if (r.get("cherche_sexe") != null) {
            int age1 = r.number("cherche_age1", 18), age2 = r.number("cherche_age2", 99);
            age1 = age1 < 18 ? 18 : Math.min(age1, 99);
            age2 = age2 < 18 || age2 > 99 ? 99 : age2;
            me.age1 = Math.min(age1, age2);
            me.age2 = Math.max(age1, age2);
            int wants = r.number("cherche_sexe", 0);
            if (wants == 1 || wants == 2) me.wantsGender = wants;
        }
        out.put("result", outcome(null));
    }

    /** My photos after one change: delete, move to main, make private or public. */
    private void myPhotos(ApiServer.Req r, Store.Member me, Map<String, Object> out) {
        Store.Photo p = me.photo(r.number("delnum", -1));
        if (p != null) {
            me.photos.remove(p);
            store.photos.remove(p.id);
        }
        p = me.photo(r.number("movenum", -1));
        if (p != null && !p.isPrivate) {
            Store.Photo main = me.mainPhoto();
            if (main != null) main.n = p.n;
            p.n = 0;
        }
        p = me.photo(r.number("makeprivate", -1));
        if (p != null) p.isPrivate = true;
        p = me.photo(r.number("makepublic", -1));
        if (p != null) p.isPrivate = false;
        store.renumber(me);
        List<Object> photos = new ArrayList<>();
        for (Store.Photo photo : sorted(me.photos)) {
            photos.add(obj("n", photo.n, "t", photo.isPrivate ? "private" : photo.n == 0 ? "main" : "public",
                    "pic", url(photo, "180"), "pic180", url(photo, "180"), "picbig", url(photo, "big")));
        }
        out.put("photos", photos);
    }

    /** Add or remove one of my interests (POST), else suggestions or a search ("s") in the catalogue. */
    private void interest(ApiServer.Req r, Store.Member me, Map<String, Object> out) {
        String article = r.get("articlename");
        if (article != null) {
            article = article.trim();
            String had = null;
            for (String i : me.interests) {
                if (i.equalsIgnoreCase(article)) had = i;
            }
            boolean ok = !article.isEmpty() && (had != null || r.get("delete") != null || me.interests.size() < Store.MAX_INTERESTS);
            if (ok && r.get("delete") != null) me.interests.remove(had);
            else if (ok && had == null) me.interests.add(article);
            out.put("result", ok);
            return;
        }
        String s = r.get("s");
        List<String[]> candidates = new ArrayList<>();
        for (String[] i : store.interestCatalogue()) {
            boolean mine = false;
            for (String m : me.interests) mine |= m.equalsIgnoreCase(i[1]);
            if (s != null ? i[1].toLowerCase(Locale.ROOT).contains(s.trim().toLowerCase(Locale.ROOT)) : !mine) {
                candidates.add(i);
            }
        }
        List<Object> result = new ArrayList<>();
        // Suggestions come eight at a time, the next ones on each call.
        int count = s != null ? candidates.size() : Math.min(8, candidates.size());
        for (int k = 0; k < count; k++) {
            String[] i = candidates.get(s != null ? k : (me.suggestionStart + k) % candidates.size());
            result.add(obj("interestid", i[0], "basename", i[1].toLowerCase(Locale.ROOT), "articlename", i[1],
                    "categoryname", i[2], "categoryid", Integer.parseInt(i[3])));
        }
        if (s == null) me.suggestionStart += count;
        out.put("result", result);
    }

    /** My conversations, newest last message first, those older than "after" when it is set. */
    private void conversations(ApiServer.Req r, Store.Member me, Map<String, Object> out) {
        List<Store.Conversation> mine = new ArrayList<>();
        for (Store.Conversation c : store.conversations) {
            if ((c.a == me || c.b == me) && !c.deletedBy.contains(me) && !c.messages.isEmpty()) mine.add(c);
        }
        mine.sort(Comparator.comparingInt((Store.Conversation c) -> -c.last().num));
        int after = r.number("after", 0);
        List<Object> rows = new ArrayList<>();
        for (Store.Conversation c : mine) {
            Store.Message last = c.last();
            if (after > 0 && last.num >= after) continue;
            Store.Member other = c.other(me);
            boolean unread = false;
            for (Store.Message msg : c.messages) unread |= msg.to == me && !msg.read;
            Map<String, Object> row = summary("from", "frompic", other);
            row.putAll(obj("cv", "" + c.id, "title", c.messages.get(0).title, "nb", "" + c.messages.size(),
                    "num", "" + last.num, "content", last.content, "date", date(last.time),
                    "lu", unread ? 0 : 1, "fromissender", last.from == other));
            if (other.suspended) row.put("suspended", 1);
            rows.add(row);
        }
        out.put("conversations", slice(rows, 0, r.number("number", 50)));
    }

    /** One conversation's messages; those I received are read from now on. */
    private void conversation(ApiServer.Req r, Store.Member me, Map<String, Object> out) {
        Store.Conversation c = store.conversation(me, r.get("n"));
        List<Object> messages = new ArrayList<>();
        out.put("messages", messages);
        if (c == null) return;
        Store.Member other = c.other(me);
        out.put("cinfo", obj("viprep", false, "intpic", pic(other, "180"), "intgen", other.gender, "online", online(other)));
        for (Store.Message msg : c.messages) {
            Map<String, Object> m = summary("from", "frompic", msg.from);
            m.putAll(obj("num", "" + msg.num, "title", msg.title, "date", date(msg.time), "content", msg.content,
                    "lu", msg.read ? "1" : "0"));
            if (msg.attachment != null) {
                m.put("attach_visible", "visible");
                m.put("attach", list(url(msg.attachment, "big")));
            }
            if (msg.from != me && msg.from.suspended) m.put("suspended", "1");
            messages.add(m);
            if (msg.to == me) msg.read = true;
        }
    }

    /** A message (with a photo from the "fichier" part, if any), refused with the reason code the app knows. */
    private void send(ApiServer.Req r, Store.Member me, Map<String, Object> out) {
        Store.Member to = store.find(r.get("to"));
        String num = Store.text(r.get("num")), message = r.get("message");
        byte[] photo = r.files.get("fichier");
        Store.Conversation c = store.conversation(me, num);
        String refusal = store.contactRefusal(me, to);
        if (refusal == null && !num.isEmpty() && (c == null || c.other(me) != to)) refusal = "noconversation";
        if (refusal == null && Store.text(message).isEmpty() && photo == null) refusal = "empty";
        if (refusal != null) {
            out.put("result", outcome(refusal));
            return;
        }
        Store.Message msg = store.send(me, to, r.get("title"), message == null ? "" : message, photo);
        out.put("result", list(true, msg.num));
        out.put("mypic", pic(me, "180"));
    }

    private void flash(ApiServer.Req r, Store.Member me, Map<String, Object> out) {
        Store.Member to = store.find(r.get("to"));
        String refusal = store.refusal(me, to);
        if (refusal == null && !store.record(store.flashes, me, to)) refusal = "alreadydone";
        out.put("result", outcome(refusal));
    }

    private void addFavorite(ApiServer.Req r, Store.Member me, Map<String, Object> out) {
        Store.Member m = store.find(r.get("p"));
        String refusal = store.refusal(me, m);
        if (refusal == null && !store.record(store.favorites, me, m)) refusal = "duplicate";
        out.put("result", refusal == null ? "ok" : refusal);
    }

    private void block(ApiServer.Req r, Store.Member me, Map<String, Object> out) {
        Store.Member m = store.find(r.get("block"));
        String refusal = m == null ? "This member does not exist." : m == me ? "You cannot block yourself." : null;
        if (refusal == null) store.record(store.blocks, me, m);
        out.put("block", outcome(refusal));
    }

    private void privatePicAuthorization(ApiServer.Req r, Store.Member me, Map<String, Object> out) {
        Store.Member m = store.find(r.get("add") != null ? r.get("add") : r.get("remove"));
        String refusal = store.refusal(me, m);
        if (refusal == null && r.get("add") != null) me.authorized.add(m);
        else if (refusal == null) me.authorized.remove(m);
        out.put("result", refusal == null ? "ok" : refusal);
    }

    private Map<String, Object> thumb(Store.Member m, String category, boolean isNew) {
        Map<String, Object> t = summary("name", "pic180", m);
        t.putAll(obj("pic300", pic(m, "300"), "picbig", pic(m, "big"), "cat", category));
        if (isNew) t.put("new", "1");
        return t;
    }

    // A member in a list: username and 180-pixel picture under the keys the list uses, gender, whether online.
    private Map<String, Object> summary(String nameKey, String picKey, Store.Member m) {
        return obj(nameKey, m.username, picKey, pic(m, "180"), "gndr", "" + m.gender, "online", online(m));
    }

    // The main photo, or a "nophoto" address the app replaces with the gender's silhouette.
    private String pic(Store.Member m, String size) {
        Store.Photo main = m.mainPhoto();
        return main == null ? base + "/img/nophoto_" + m.gender + ".png" : url(main, size);
    }

    private String url(Store.Photo p, String size) {
        return base + (p.servedPrivately() ? "/private_pic/" : "/img/") + p.id + "_" + size + ".jpg";
    }

    private static List<Store.Photo> sorted(List<Store.Photo> photos) {
        List<Store.Photo> copy = new ArrayList<>(photos);
        copy.sort(Comparator.comparingInt(p -> p.n));
        return copy;
    }

    private static String online(Store.Member m) {
        long ago = System.currentTimeMillis() - m.lastSeen;
        return ago < 5 * MINUTE ? "online" : ago < 60 * MINUTE ? "hour" : ago < 24 * 60 * MINUTE ? "today"
                : ago < 7 * 24 * 60 * MINUTE ? "week" : "";
    }

    private static String date(long time) {
        return new SimpleDateFormat("dd/MM HH:mm", Locale.ENGLISH).format(new Date(time));
    }

    static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    private static List<Object> list(Object... values) {
        return new ArrayList<>(Arrays.asList(values));
    }

    // The [true] or [false, reason] the app reads from "result" (or block.php's "block").
    private static List<Object> outcome(String refusal) {
        return refusal == null ? list(true) : list(false, refusal);
    }
}
