/*
 * Keeps one shared instance holding the country and region lookups an app build uses: a fixed
 * table from numeric country ids to two-letter codes, a list of MCCountry objects chosen per app,
 * and two parallel lists pairing region ids with region names. sharedGeography fills the lists on
 * its first call, using the calling Activity's application and the device language to pick the
 * countries, and later calls reuse them. No country is stored per region; region queries recompute
 * it from the id with regionid_to_countryCode, whose thresholds follow the blocks in which
 * createRegions appends ids. Every region query walks regionIds and regionNames together by
 * position, so both lists must keep the same length and order.
 */
package com.synetia.mc.core;

import android.app.Activity;
import android.util.Log;

import com.synetia.mc.MCApplication;
import com.synetia.mc.model.MCCountry;

import java.util.ArrayList;
import java.util.Locale;

/*
 Utility methods to map country IDs and their human-readable names.
 */
public class MCGeography {

    // *********************************
    // Constants
    // *********************************

    private static final String TAG = "MCGeography";


    // *********************************
    // Static fields and methods
    // *********************************

    private static MCGeography INSTANCE = new MCGeography();


    /**
     * Returns the single instance, building its lists on the first call only. The Activity is used
     * just then, so later callers' activities are ignored and the country list keeps the app id
     * and device language seen at first use. A null activity on that first call fails when
     * createCountries reads its application.
     */
    public static MCGeography sharedGeography(Activity activity) {
        // The flag is set only after both lists are built, so if building throws, the next call
        // starts again from scratch instead of returning a half-filled instance.
        if (!INSTANCE.isInitialized) {
            // initialize replaces both lists with new objects, so no entries from an earlier
            // attempt remain.
            INSTANCE.initialize(activity);
        }
        // Every caller gets the same object, so any change a caller makes to the public
        // countryList is seen by all others.
        return INSTANCE;
    }

    /* Maps the app's internal country IDs to ISO country codes. Unknown IDs fall back to "CU". */
    static public String countryCode_from_id(int id) {
        // Equality tests checked in order, one per known id; the first match returns. Ids that
        // fall between listed values, such as 6, 9 and 69, and also 0, negatives and anything
        // above 84, skip every test and reach the final return. Ids 38 and 47 both give "GB", so a
        // code alone cannot be turned back into a single id.
        if (id == 1) return "FR";    // France
        if (id == 2) return "BE";    // Belgium
        if (id == 3) return "CA";    // Canada
        if (id == 4) return "LU";    // Luxembourg
        if (id == 5) return "CH";    // Switzerland
        if (id == 7) return "DZ";    // Algeria
        if (id == 8) return "DE";    // Germany
        if (id == 10) return "BJ";    // Benin
        if (id == 11) return "BF";    // Burkina Faso
        if (id == 12) return "BI";    // Burundi
        if (id == 13) return "KH";    // Cambodia
        if (id == 14) return "CM";    // Cameroun
        if (id == 15) return "CF";    // Central African Republic
        if (id == 16) return "CN";    // China
        if (id == 17) return "CI";    // Cote dIvoire
        if (id == 18) return "DJ";    // Djibouti
        if (id == 19) return "ES";    // Spain
        if (id == 20) return "GA";    // Gabon
        if (id == 21) return "GQ";    // Equatorial Guinea
        if (id == 22) return "HT";    // Haiti
        if (id == 23) return "IT";    // Italy
        if (id == 24) return "JP";    // Japan
        if (id == 25) return "LB";    // Lebanon
        if (id == 26) return "LA";    // Laos
        if (id == 27) return "MG";    // Madagascar
        if (id == 28) return "ML";    // Mali
        if (id == 29) return "MA";    // Morocco
        if (id == 30) return "MU";    // Mauritius
        if (id == 31) return "MR";    // Mauritania
        if (id == 32) return "MD";    // Moldova
        if (id == 33) return "MC";    // Monaco
        if (id == 34) return "NE";    // Niger
        if (id == 35) return "NL";    // The Netherlands
        if (id == 36) return "PL";    // Poland
        if (id == 37) return "PT";    // Portugal
        if (id == 38) return "GB";    // United Kingdom
        if (id == 39) return "RU";    // Russia
        if (id == 40) return "SN";    // Senegal
        if (id == 41) return "TD";    // Chad
        if (id == 42) return "TG";    // Togo
        if (id == 43) return "TN";    // Tunisia
        if (id == 44) return "US";    // USA
        if (id == 45) return "VN";    // Vietnam
        if (id == 46) return "IN";    // India
        if (id == 47) return "GB";    // England
        if (id == 48) return "PH";    // Phillipines
        if (id == 49) return "AE";    // United Arab Emirates
        if (id == 50) return "AU";    // Australia
        if (id == 51) return "BR";    // Brazil
        if (id == 52) return "FI";    // Finland
        if (id == 53) return "ID";    // Indonesia
        if (id == 54) return "MY";    // Malaysia
        if (id == 55) return "PK";    // Pakistan
        if (id == 56) return "SA";    // Saudi Arabia
        if (id == 57) return "TH";    // Thailand
        if (id == 58) return "LK";    // Sri Lanka
        if (id == 59) return "AT";    // Austria
        if (id == 60) return "AR";    // Argentina
        if (id == 61) return "CL";    // Chile
        if (id == 62) return "CO";    // Colombia
        if (id == 63) return "EC";    // Ecuador
        if (id == 64) return "MX";    // Mexico
        if (id == 65) return "PY";    // Paraguay
        if (id == 66) return "PE";    // Peru
        if (id == 67) return "UY";    // Uruguay
        if (id == 68) return "VE";    // Venezuela
        if (id == 70) return "NZ";    // New Zealand
        if (id == 71) return "ZA";    // South Africa
        if (id == 72) return "IE";    // Ireland
        if (id == 73) return "SE";    // Sweden
        if (id == 74) return "EG";    // Egypt
        if (id == 75) return "TR";    // Turkey
        if (id == 76) return "GT";    // Guatemala
        if (id == 77) return "DO";    // Dominican Republic
        if (id == 78) return "HN";    // Honduras
        if (id == 79) return "SV";    // El Salvador
        if (id == 80) return "NI";    // Nicaragua
        if (id == 81) return "CR";    // Costa Rica
        if (id == 82) return "PR";    // Puerto Rico
        if (id == 83) return "PA";    // Panama
        if (id == 84) return "CU";    // Cuba
        // Same code as id 84 gets from its own test, so the result does not show whether the id
        // was found.
        return "CU";

    }


    // *********************************
    // Fields
    // *********************************

    protected boolean isInitialized = false;

    // List of countries supported by the current app.
    public ArrayList<MCCountry> countryList;

    /**
     * Parallel to regionNames: the name at position i belongs to the id at position i. Lookups
     * index one list with a counter kept while walking the other, so every insertion must add to
     * both lists at the same point or all later names shift onto the wrong ids.
     */
    protected ArrayList<Integer> regionIds;
    /**
     * getRegionId matches these names by exact, case-sensitive equals, so accents, spacing and
     * case stored here are exactly what a caller must pass to find a region.
     */
    protected ArrayList<String> regionNames;


    // *********************************
    // Private methods and constructors
    // *********************************

    private MCGeography() {
    }

    /**
     * Builds countries and then regions; the two steps share no data, but the flag is flipped last
     * so sharedGeography skips this work only once both lists exist. Callers that kept a reference
     * to an earlier list keep its old contents.
     */
    protected void initialize(Activity activity) {
        createCountries(activity);
        createRegions();
        isInitialized = true;
    }

    /**
     * Starts a fresh empty list every call, then fills it from one switch branch chosen by the app
     * id. Insertion order is kept and is the order getCountry searches, so an earlier duplicate
     * code would hide a later one.
     */
    protected void createCountries(Activity activity) {
        // Create an array by current APP ID
        countryList = new ArrayList<MCCountry>();
        // The Activity's Application is cast to MCApplication; any other Application type makes
        // the cast throw ClassCastException before any country is added.
        int app_id = ((MCApplication) activity.getApplication()).getAppID();

        // Only the language part of the default locale is kept, so "es_MX" and "es_ES" both yield
        // "es". It is read before the switch even though only APP_ID_GETMALE uses it.
        String locale = Locale.getDefault().getLanguage();

        // APP_ID_MEETCRUNCH, APP_ID_1MAN and APP_ID_GETMALE have lists. Any other ID is logged and
        // leaves countryList empty, and then every getCountry call returns null.
        switch (app_id) {
            // Seven codes in this branch; the same seven appear in the French list of
            // APP_ID_GETMALE but in another order, FR first here and DZ first there.
            case MCApplication.APP_ID_MEETCRUNCH:
                // France, Algeria, Belgium, Canada, Morocco, Switzerland, Tunisia
                countryList.add(new MCCountry(activity, "FR"));
                countryList.add(new MCCountry(activity, "DZ"));
                countryList.add(new MCCountry(activity, "BE"));
                countryList.add(new MCCountry(activity, "CA"));
                countryList.add(new MCCountry(activity, "MA"));
                countryList.add(new MCCountry(activity, "CH"));
                countryList.add(new MCCountry(activity, "TN"));
                break;
            // Ten codes, each with a new MCCountry; the switch runs one branch per call, so no
            // MCCountry object is shared between app lists.
            case MCApplication.APP_ID_1MAN:
                countryList.add(new MCCountry(activity, "IN")); // India
                countryList.add(new MCCountry(activity, "AU")); // Australia
                countryList.add(new MCCountry(activity, "BR")); // Brazil
                countryList.add(new MCCountry(activity, "CA")); // Canada
                countryList.add(new MCCountry(activity, "CN")); // China
                countryList.add(new MCCountry(activity, "PH")); // Phillippines
                countryList.add(new MCCountry(activity, "TH")); // Thailand
                countryList.add(new MCCountry(activity, "AE")); // United Arab Emirates
                countryList.add(new MCCountry(activity, "GB")); // United-kingdom
                countryList.add(new MCCountry(activity, "US")); // USA
                break;
            case MCApplication.APP_ID_GETMALE:
                // APP_ID_GETMALE picks its list from the device language. Languages other than es,
                // de, fr and pt get the default list below.
                if (locale.equalsIgnoreCase("es")) {
                    // Spanish speaking:
                    countryList.add(new MCCountry(activity, "AR")); // Argentina
                    // Codes are added in the order of the trailing names, so display order follows
                    // those names rather than the codes themselves.
                    countryList.add(new MCCountry(activity, "BR")); // Brazil
                    countryList.add(new MCCountry(activity, "CL")); // Chile
                    countryList.add(new MCCountry(activity, "CO")); // Colombia
                    countryList.add(new MCCountry(activity, "CR")); // Costa Rica
                    countryList.add(new MCCountry(activity, "CU")); // Cuba
                    countryList.add(new MCCountry(activity, "EC")); // Ecuador
                    countryList.add(new MCCountry(activity, "SV")); // El Salvador
                    countryList.add(new MCCountry(activity, "US")); // USA
                    countryList.add(new MCCountry(activity, "ES")); // Spain
                    countryList.add(new MCCountry(activity, "GT")); // Guatemala
                    countryList.add(new MCCountry(activity, "HN")); // Honduras
                    countryList.add(new MCCountry(activity, "MX")); // Mexico
                    countryList.add(new MCCountry(activity, "NI")); // Nicaragua
                    countryList.add(new MCCountry(activity, "PA")); // Panama
                    countryList.add(new MCCountry(activity, "PY")); // Paraguay
                    countryList.add(new MCCountry(activity, "PE")); // Peru
                    countryList.add(new MCCountry(activity, "PR")); // Puerto Rico
                    countryList.add(new MCCountry(activity, "DO")); // Republica Dominicana
                    countryList.add(new MCCountry(activity, "GB")); // United-kingdom
                    countryList.add(new MCCountry(activity, "UY")); // Uruguay
                    countryList.add(new MCCountry(activity, "VE")); // Venezuela
                } else if (locale.equalsIgnoreCase("de")) {
                    // German speaking:
                    countryList.add(new MCCountry(activity, "AR"));
                    // Only the language is compared, so Swiss and Austrian German locales take
                    // this branch just as a German locale does; nine codes in all.
                    countryList.add(new MCCountry(activity, "BR"));
                    countryList.add(new MCCountry(activity, "DE"));
                    countryList.add(new MCCountry(activity, "CA"));
                    countryList.add(new MCCountry(activity, "LU"));
                    countryList.add(new MCCountry(activity, "MX"));
                    countryList.add(new MCCountry(activity, "CH"));
                    countryList.add(new MCCountry(activity, "US"));
                    countryList.add(new MCCountry(activity, "AT"));
                } else if (locale.equalsIgnoreCase("fr")) {
                    // French speaking:
                    countryList.add(new MCCountry(activity, "DZ"));
                    // Canadian and Belgian French locales also land here, since the region part of
                    // the locale was dropped when the language was read.
                    countryList.add(new MCCountry(activity, "BE"));
                    countryList.add(new MCCountry(activity, "CA"));
                    countryList.add(new MCCountry(activity, "FR"));
                    countryList.add(new MCCountry(activity, "MA"));
                    countryList.add(new MCCountry(activity, "CH"));
                    countryList.add(new MCCountry(activity, "TN"));
                } else if (locale.equalsIgnoreCase("pt")) {
                    // Portuguese speaking:
                    countryList.add(new MCCountry(activity, "DE"));
                    // Brazilian Portuguese devices reach this branch as well as Portuguese ones;
                    // nine codes.
                    countryList.add(new MCCountry(activity, "BR"));
                    countryList.add(new MCCountry(activity, "CA"));
                    countryList.add(new MCCountry(activity, "US"));
                    countryList.add(new MCCountry(activity, "ES"));
                    countryList.add(new MCCountry(activity, "FR"));
                    countryList.add(new MCCountry(activity, "PT"));
                    countryList.add(new MCCountry(activity, "GB"));
                    countryList.add(new MCCountry(activity, "CH"));
                } else // Default standard
                {
                    // Reached for every language the tests above do not match, English among them;
                    // 25 codes ordered by the English names in the trailing comments.
                    countryList.add(new MCCountry(activity, "AU")); // Australia
                    countryList.add(new MCCountry(activity, "BR")); // Brazil
                    countryList.add(new MCCountry(activity, "CA")); // Canada
                    countryList.add(new MCCountry(activity, "CN")); // China
                    countryList.add(new MCCountry(activity, "EG")); // Egypt
                    countryList.add(new MCCountry(activity, "FR")); // France
                    countryList.add(new MCCountry(activity, "DE")); // Germany
                    countryList.add(new MCCountry(activity, "IN")); // India
                    countryList.add(new MCCountry(activity, "ID")); // Indonesia
                    countryList.add(new MCCountry(activity, "IE")); // Ireland
                    countryList.add(new MCCountry(activity, "IT")); // Italia
                    countryList.add(new MCCountry(activity, "JP")); // Japan
                    countryList.add(new MCCountry(activity, "MX")); // Mexico
                    countryList.add(new MCCountry(activity, "NL")); // Netherlands
                    countryList.add(new MCCountry(activity, "NZ")); // New Zealand
                    countryList.add(new MCCountry(activity, "PH")); // Phillippines
                    countryList.add(new MCCountry(activity, "PL")); // Poland
                    countryList.add(new MCCountry(activity, "RU")); // Russia
                    countryList.add(new MCCountry(activity, "ZA")); // South Africa
                    countryList.add(new MCCountry(activity, "ES")); // Spain
                    countryList.add(new MCCountry(activity, "SE")); // Sweden
                    countryList.add(new MCCountry(activity, "TH")); // Thailand
                    countryList.add(new MCCountry(activity, "TR")); // Turkey
                    countryList.add(new MCCountry(activity, "GB")); // United-kingdom
                    countryList.add(new MCCountry(activity, "US")); // USA
                }
                // Without this break control would fall into the default case and log an
                // unknown-app-id error after a full list had already been built.
                break;
            // An app id not matched by any case leaves countryList empty, so getCountry later
            // returns null for every code while the region lists are still built.
            default:
                // Unknown APP_Id
                Log.wtf(TAG, "Unknown APP ID=" + app_id);
                break;
        }
    }

    /**
     * Builds both lists afresh and appends regions in blocks, one block per country, each block
     * using a run of consecutive ids. regionid_to_countryCode relies on those runs because it maps
     * ids by thresholds, not by a stored country. Example: id 305 fails every threshold up to the
     * one at 300 and passes the one below 312, so it maps to AT, which matches its place in the
     * Austria block.
     */
    protected void createRegions() {
        regionIds = new ArrayList<>();
        regionNames = new ArrayList<>();

        // List order is insertion order, not id order: 97 and 98 sit between 9 and 10, so
        // getRegionNamesForCountry("FR") returns DOM-TOM and Outre mer after Corse and before
        // Franche-Comté.
        regionIds.add(1);
        regionNames.add("Alsace");
        regionIds.add(2);
        regionNames.add("Aquitaine");
        regionIds.add(3);
        regionNames.add("Auvergne");
        regionIds.add(4);
        regionNames.add("Basse-Normandie");
        regionIds.add(5);
        regionNames.add("Bourgogne");
        regionIds.add(6);
        regionNames.add("Bretagne");
        regionIds.add(7);
        regionNames.add("Centre");
        regionIds.add(8);
        regionNames.add("Champagne-Ardenne");
        regionIds.add(9);
        regionNames.add("Corse");
        // These two ids lie outside the 1 to 22 run and reach France only through their own
        // equality tests in regionid_to_countryCode; without those tests they would pass the
        // below-150 threshold and be reported as DZ.
        regionIds.add(97);
        regionNames.add("DOM-TOM");
        regionIds.add(98);
        regionNames.add("Outre mer");
        regionIds.add(10);
        regionNames.add("Franche-Comté");
        regionIds.add(11);
        regionNames.add("Haute-Normandie");
        regionIds.add(12);
        regionNames.add("Ile-de-France");
        regionIds.add(13);
        regionNames.add("Languedoc-Roussillon");
        regionIds.add(14);
        regionNames.add("Limousin");
        regionIds.add(15);
        regionNames.add("Lorraine");
        regionIds.add(16);
        regionNames.add("Midi-Pyrénées");
        regionIds.add(17);
        regionNames.add("Nord-Pas-de-Calais");
        regionIds.add(18);
        regionNames.add("Pays de la Loire");
        regionIds.add(19);
        regionNames.add("Picardie");
        regionIds.add(20);
        regionNames.add("Poitou-Charentes");
        regionIds.add(21);
        regionNames.add("Provence-Alpes-Côte d'Azur");
        regionIds.add(22);
        regionNames.add("Rhône-Alpes");
        /*
        Belgium                                              id 2
        */
        regionIds.add(30);
        // Belgian ids 30 to 40 are not below 25 and are neither 97 nor 98, so they stop at the
        // below-45 threshold and give BE.
        regionNames.add("Bruxelles Capitale");
        regionIds.add(31);
        regionNames.add("Brabant Wallon");
        regionIds.add(32);
        regionNames.add("Brabant Flamand");
        regionIds.add(33);
        regionNames.add("Anvers");
        regionIds.add(34);
        regionNames.add("Limbourg");
        regionIds.add(35);
        regionNames.add("Liège");
        regionIds.add(36);
        regionNames.add("Namur");
        regionIds.add(37);
        regionNames.add("Hainaut");
        regionIds.add(38);
        regionNames.add("Luxembourg");
        regionIds.add(39);
        regionNames.add("Flandre Occidentale");
        regionIds.add(40);
        regionNames.add("Flandre Orientale");
        /*
        Switzerland                                          id 5
        */
        regionIds.add(50);
        // Swiss ids 50 to 56 fail the below-45 test and stop at the below-60 one, giving CH.
        regionNames.add("canton de Berne");
        regionIds.add(51);
        regionNames.add("canton de Fribourg");
        regionIds.add(52);
        regionNames.add("Genève");
        regionIds.add(53);
        regionNames.add("canton du Jura");
        regionIds.add(54);
        regionNames.add("canton de Neuchâtel");
        regionIds.add(55);
        regionNames.add("canton du Valais");
        regionIds.add(56);
        regionNames.add("canton du Vaud");
        /*
        Canada                                               id 3
        */
        regionIds.add(60);
        // Canadian ids 60 to 72 map to CA through the below-80 threshold; the unused ids 73 to 79
        // would map there too.
        regionNames.add("Alberta");
        regionIds.add(61);
        regionNames.add("British Columbia");
        regionIds.add(62);
        regionNames.add("Manitoba");
        regionIds.add(63);
        regionNames.add("New Brunswick");
        regionIds.add(64);
        regionNames.add("Newfoundland and Labrador");
        regionIds.add(65);
        regionNames.add("Nova Scotia");
        regionIds.add(66);
        regionNames.add("Northwest Territories");
        regionIds.add(67);
        regionNames.add("Nunavut");
        regionIds.add(68);
        regionNames.add("Ontario");
        regionIds.add(69);
        regionNames.add("Prince Edward Island");
        regionIds.add(70);
        regionNames.add("Québec");
        regionIds.add(71);
        regionNames.add("Saskatchewan");
        regionIds.add(72);
        regionNames.add("Yukon");
        /*
        Algeria                                              id 7
            wilaya
        */
        regionIds.add(101);
        // Algerian ids 101 to 148 map to DZ through the below-150 threshold, which also covers the
        // unused ids 80 to 100 and 149.
        regionNames.add("wilaya d'Adrar");
        regionIds.add(102);
        regionNames.add("wilaya d'Aïn-Defla");
        regionIds.add(103);
        regionNames.add("wilaya d'Aïn-Témouchent");
        regionIds.add(104);
        regionNames.add("wilaya d'Alger");
        regionIds.add(105);
        regionNames.add("wilaya d'Annaba");
        regionIds.add(106);
        regionNames.add("wilaya de Batna");
        regionIds.add(107);
        regionNames.add("wilaya de Béchar");
        regionIds.add(108);
        regionNames.add("wilaya de Béjaïa");
        regionIds.add(109);
        regionNames.add("wilaya de Biskra");
        regionIds.add(110);
        regionNames.add("wilaya de Blida");
        regionIds.add(111);
        regionNames.add("wilaya de Bordj-Bou-Arreridj");
        regionIds.add(112);
        regionNames.add("wilaya de Bouira");
        regionIds.add(113);
        regionNames.add("wilaya de Boumerdès");
        regionIds.add(114);
        regionNames.add("wilaya de Chlef");
        regionIds.add(115);
        regionNames.add("wilaya de Constantine");
        regionIds.add(116);
        regionNames.add("wilaya de Djelfa");
        regionIds.add(117);
        regionNames.add("wilaya d'El-Bayadh");
        regionIds.add(118);
        regionNames.add("wilaya d'El-Oued");
        regionIds.add(119);
        regionNames.add("wilaya d'El-Taref");
        regionIds.add(120);
        regionNames.add("wilaya de Ghardaia");
        regionIds.add(121);
        regionNames.add("wilaya de Guelma");
        regionIds.add(122);
        regionNames.add("wilaya d'Illizi");
        regionIds.add(123);
        regionNames.add("wilaya de Jijel");
        regionIds.add(124);
        regionNames.add("wilaya de Khenchela");
        regionIds.add(125);
        regionNames.add("wilaya de Laghouat");
        regionIds.add(126);
        regionNames.add("wilaya de M'Sila");
        regionIds.add(127);
        regionNames.add("wilaya de Mascara");
        regionIds.add(128);
        regionNames.add("wilaya de Médéa");
        regionIds.add(129);
        regionNames.add("wilaya de Mila");
        regionIds.add(130);
        regionNames.add("wilaya de Mostaganem");
        regionIds.add(131);
        regionNames.add("wilaya de Naâma");
        regionIds.add(132);
        regionNames.add("wilaya d'Oran");
        regionIds.add(133);
        regionNames.add("wilaya d'Ouargla");
        regionIds.add(134);
        regionNames.add("wilaya d'Oum-El-Bouaghi");
        regionIds.add(135);
        regionNames.add("wilaya de Relizane");
        regionIds.add(136);
        regionNames.add("wilaya de Saida");
        regionIds.add(137);
        regionNames.add("wilaya de Sétif");
        regionIds.add(138);
        regionNames.add("wilaya de Sidi-Bel-Abbès");
        regionIds.add(139);
        regionNames.add("wilaya de Skikda");
        regionIds.add(140);
        regionNames.add("wilaya de Souk-Ahras");
        regionIds.add(141);
        regionNames.add("wilaya de Tamanrasset");
        regionIds.add(142);
        regionNames.add("wilaya de Tébessa");
        regionIds.add(143);
        regionNames.add("wilaya de Tiaret");
        regionIds.add(144);
        regionNames.add("wilaya de Tindouf");
        regionIds.add(145);
        regionNames.add("wilaya de Tipaza");
        regionIds.add(146);
        regionNames.add("wilaya de Tissemsilt");
        regionIds.add(147);
        regionNames.add("wilaya de Tizi-Ouzou");
        regionIds.add(148);
        regionNames.add("wilaya de Tlemcen");
        /*
        Morocco                                              id 29
        */
        regionIds.add(150);
        // Moroccan ids 150 to 164 give MA through the below-165 threshold, so a new Moroccan
        // region could use only id 165 or above by also moving that threshold.
        regionNames.add("Chaouia-Ouardigha");
        regionIds.add(151);
        regionNames.add("Doukhala-Abda");
        regionIds.add(152);
        regionNames.add("Fès-Boulemane");
        regionIds.add(153);
        regionNames.add("Gharb-Chrarda-Beni Hssen");
        regionIds.add(154);
        regionNames.add("Grand Casablanca");
        regionIds.add(155);
        regionNames.add("Guelmim-Es Smara");
        regionIds.add(156);
        regionNames.add("L'Oriental");
        regionIds.add(157);
        regionNames.add("Laâyoune-Boujdour-Sakia el Hamra");
        regionIds.add(158);
        regionNames.add("Marrakech-Tensift-Al Haouz");
        regionIds.add(159);
        regionNames.add("Meknès-Tafilalet");
        regionIds.add(160);
        regionNames.add("Rabat-Salé-Zemmour-Zaër");
        regionIds.add(161);
        regionNames.add("Souss-Massa-Drâa");
        regionIds.add(162);
        regionNames.add("Tadla-Azilal");
        regionIds.add(163);
        regionNames.add("Tanger-Tétouan");
        regionIds.add(164);
        regionNames.add("Taza-Al Hoceima-Taounate");
        /*
        India                                               id 46
        */
        regionIds.add(170);
        // Indian ids 170 to 204 map through the below-205 threshold; the gap 165 to 169 also maps
        // to IN because the thresholds are checked in rising order.
        regionNames.add("Andaman and Nicobar Islands");
        regionIds.add(171);
        regionNames.add("Andhra Pradesh");
        regionIds.add(172);
        regionNames.add("Arunachal Pradesh");
        regionIds.add(173);
        regionNames.add("Assam");
        regionIds.add(174);
        regionNames.add("Bihar");
        regionIds.add(175);
        regionNames.add("Chandigarh");
        regionIds.add(176);
        regionNames.add("Chhattisgarh");
        regionIds.add(177);
        regionNames.add("Dadra and Nagar Haveli");
        regionIds.add(178);
        regionNames.add("Daman and Diu");
        regionIds.add(179);
        regionNames.add("Delhi");
        regionIds.add(180);
        regionNames.add("Goa");
        regionIds.add(181);
        regionNames.add("Gujarat");
        regionIds.add(182);
        regionNames.add("Haryana");
        regionIds.add(183);
        regionNames.add("Himachal Pradesh");
        regionIds.add(184);
        regionNames.add("Jammu and Kashmir");
        regionIds.add(185);
        regionNames.add("Jharkhand");
        regionIds.add(186);
        regionNames.add("Karnataka");
        regionIds.add(187);
        regionNames.add("Kerala");
        regionIds.add(188);
        regionNames.add("Lakshadweep");
        regionIds.add(189);
        regionNames.add("Madhya Pradesh");
        regionIds.add(190);
        regionNames.add("Maharashtra");
        regionIds.add(191);
        regionNames.add("Manipur");
        regionIds.add(192);
        regionNames.add("Meghalaya");
        regionIds.add(193);
        regionNames.add("Mizoram");
        regionIds.add(194);
        regionNames.add("Nagaland");
        regionIds.add(195);
        regionNames.add("Orissa");
        regionIds.add(196);
        regionNames.add("Puducherry");
        regionIds.add(197);
        regionNames.add("Punjab");
        regionIds.add(198);
        regionNames.add("Rajasthan");
        regionIds.add(199);
        regionNames.add("Sikkim");
        regionIds.add(200);
        regionNames.add("Tamil Nadu");
        regionIds.add(201);
        regionNames.add("Tripura");
        regionIds.add(202);
        regionNames.add("Uttar Pradesh");
        regionIds.add(203);
        regionNames.add("Uttarakhand");
        regionIds.add(204);
        regionNames.add("West Bengal");
        /*
        USA                                                  id 44
        */
        regionIds.add(211);
        // US ids 211 to 260 end exactly at the below-261 threshold, so one more state id would
        // need that threshold raised or it would map to DE.
        regionNames.add("Alabama");
        regionIds.add(212);
        regionNames.add("Alaska");
        regionIds.add(213);
        regionNames.add("Arizona");
        regionIds.add(214);
        regionNames.add("Arkansas");
        regionIds.add(215);
        regionNames.add("California");
        regionIds.add(216);
        regionNames.add("Colorado");
        regionIds.add(217);
        regionNames.add("Connecticut");
        regionIds.add(218);
        regionNames.add("Delaware");
        regionIds.add(219);
        regionNames.add("Florida");
        regionIds.add(220);
        regionNames.add("Georgia");
        regionIds.add(221);
        regionNames.add("Hawaii");
        regionIds.add(222);
        regionNames.add("Idaho");
        regionIds.add(223);
        regionNames.add("Illinois");
        regionIds.add(224);
        regionNames.add("Indiana");
        regionIds.add(225);
        regionNames.add("Iowa");
        regionIds.add(226);
        regionNames.add("Kansas");
        regionIds.add(227);
        regionNames.add("Kentucky");
        regionIds.add(228);
        regionNames.add("Louisiana");
        regionIds.add(229);
        regionNames.add("Maine");
        regionIds.add(230);
        regionNames.add("Maryland");
        regionIds.add(231);
        regionNames.add("Massachusetts");
        regionIds.add(232);
        regionNames.add("Michigan");
        regionIds.add(233);
        regionNames.add("Minnesota");
        regionIds.add(234);
        regionNames.add("Mississippi");
        regionIds.add(235);
        regionNames.add("Missouri");
        regionIds.add(236);
        regionNames.add("Montana");
        regionIds.add(237);
        regionNames.add("Nebraska");
        regionIds.add(238);
        regionNames.add("Nevada");
        regionIds.add(239);
        regionNames.add("New Hampshire");
        regionIds.add(240);
        regionNames.add("New Jersey");
        regionIds.add(241);
        regionNames.add("New Mexico");
        regionIds.add(242);
        regionNames.add("New York");
        regionIds.add(243);
        regionNames.add("North Carolina");
        regionIds.add(244);
        regionNames.add("North Dakota");
        regionIds.add(245);
        regionNames.add("Ohio");
        regionIds.add(246);
        regionNames.add("Oklahoma");
        regionIds.add(247);
        regionNames.add("Oregon");
        regionIds.add(248);
        regionNames.add("Pennsylvania");
        regionIds.add(249);
        regionNames.add("Rhode Island");
        regionIds.add(250);
        regionNames.add("South Carolina");
        regionIds.add(251);
        regionNames.add("South Dakota");
        regionIds.add(252);
        regionNames.add("Tennessee");
        regionIds.add(253);
        regionNames.add("Texas");
        regionIds.add(254);
        regionNames.add("Utah");
        regionIds.add(255);
        regionNames.add("Vermont");
        regionIds.add(256);
        regionNames.add("Virginia");
        regionIds.add(257);
        regionNames.add("Washington");
        regionIds.add(258);
        regionNames.add("West Virginia");
        regionIds.add(259);
        regionNames.add("Wisconsin");
        regionIds.add(260);
        regionNames.add("Wyoming");
        /*
        Germany                                              id 8
        */
        regionIds.add(280);
        // German ids 280 to 295 map to DE through the below-300 threshold, which also covers the
        // unused run 261 to 279.
        regionNames.add("Baden-Württemberg");
        regionIds.add(281);
        regionNames.add("Bayern");
        regionIds.add(282);
        regionNames.add("Berlin");
        regionIds.add(283);
        regionNames.add("Brandenburg");
        regionIds.add(284);
        regionNames.add("Bremen");
        regionIds.add(285);
        regionNames.add("Hamburg");
        regionIds.add(286);
        regionNames.add("Hessen");
        regionIds.add(287);
        regionNames.add("Mecklenburg-Vorpommern");
        regionIds.add(288);
        regionNames.add("Niedersachsen");
        regionIds.add(289);
        regionNames.add("Nordrhein-Westfalen");
        regionIds.add(290);
        regionNames.add("Rheinland-Pfalz");
        regionIds.add(291);
        regionNames.add("Saarland");
        regionIds.add(292);
        regionNames.add("Sachsen");
        regionIds.add(293);
        regionNames.add("Sachsen-Anhalt");
        regionIds.add(294);
        regionNames.add("Schleswig-Holstein");
        regionIds.add(295);
        regionNames.add("Thüringen");
        /*
        Austria                                              id 59
        */
        regionIds.add(300);
        // Austrian ids 300 to 308 give AT through the below-312 threshold.
        regionNames.add("Burgenland");
        regionIds.add(301);
        regionNames.add("Kärnten");
        regionIds.add(302);
        regionNames.add("Niederösterreich");
        regionIds.add(303);
        regionNames.add("Oberösterreich");
        regionIds.add(304);
        regionNames.add("Salzburg");
        regionIds.add(305);
        regionNames.add("Steiermark");
        regionIds.add(306);
        regionNames.add("Tirol");
        regionIds.add(307);
        regionNames.add("Vorarlberg");
        regionIds.add(308);
        regionNames.add("Wien");
        /*
        Tunisia                                              id 43
            gouvernorat
        */
        regionIds.add(320);
        // Tunisian ids 320 to 343 give TN through the below-345 threshold; ids 312 to 319 would as
        // well.
        regionNames.add("Ariana");
        regionIds.add(321);
        regionNames.add("Béja");
        regionIds.add(322);
        regionNames.add("Ben Arous");
        regionIds.add(323);
        regionNames.add("Bizerte");
        regionIds.add(324);
        regionNames.add("Gabes");
        regionIds.add(325);
        regionNames.add("Gafsa");
        regionIds.add(326);
        regionNames.add("Jendouba");
        regionIds.add(327);
        regionNames.add("Kairouan");
        regionIds.add(328);
        regionNames.add("Kasserine");
        regionIds.add(329);
        regionNames.add("Kebili");
        regionIds.add(330);
        regionNames.add("La Manouba");
        regionIds.add(331);
        regionNames.add("Le Kef");
        regionIds.add(332);
        regionNames.add("Mahdia");
        regionIds.add(333);
        regionNames.add("Médenine");
        regionIds.add(334);
        regionNames.add("Monastir");
        regionIds.add(335);
        regionNames.add("Nabeul");
        regionIds.add(336);
        regionNames.add("Sfax");
        regionIds.add(337);
        regionNames.add("Sidi Bouzid");
        regionIds.add(338);
        regionNames.add("Siliana");
        regionIds.add(339);
        regionNames.add("Sousse");
        regionIds.add(340);
        regionNames.add("Tataouine");
        regionIds.add(341);
        regionNames.add("Tozeur");
        regionIds.add(342);
        regionNames.add("Tunis");
        regionIds.add(343);
        regionNames.add("Zaghouan");
        /*
        Mexico                                               id 64
        */
        regionIds.add(350);
        // Mexican ids 350 to 381 give MX through the below-400 threshold, which reaches back to
        // 345.
        regionNames.add("Aguascalientes");
        regionIds.add(351);
        regionNames.add("Baja California");
        regionIds.add(352);
        regionNames.add("Baja California Sur");
        regionIds.add(353);
        regionNames.add("Campeche");
        regionIds.add(354);
        regionNames.add("Chiapas");
        regionIds.add(355);
        regionNames.add("Chihuahua");
        regionIds.add(356);
        regionNames.add("Coahuila de Zaragoza");
        regionIds.add(357);
        regionNames.add("Colima");
        regionIds.add(358);
        regionNames.add("Durango");
        regionIds.add(359);
        regionNames.add("Guanajuato");
        regionIds.add(360);
        regionNames.add("Guerrero");
        regionIds.add(361);
        regionNames.add("Hidalgo");
        regionIds.add(362);
        regionNames.add("Jalisco");
        // getRegionId("Mexico") finds neither of the next two entries: matching is exact, so the
        // accent in México and the suffix in Mexico city both matter.
        regionIds.add(363);
        regionNames.add("México");      // Estado de Mexico
        regionIds.add(364);
        regionNames.add("Mexico city"); // Distrito Federal (Mexico City)
        regionIds.add(365);
        regionNames.add("Michoacán de Ocampo");
        regionIds.add(366);
        regionNames.add("Morelos");
        regionIds.add(367);
        regionNames.add("Nayarit");
        regionIds.add(368);
        regionNames.add("Nuevo León");
        regionIds.add(369);
        regionNames.add("Oaxaca");
        regionIds.add(370);
        regionNames.add("Puebla");
        regionIds.add(371);
        regionNames.add("Querétaro Arteaga");
        regionIds.add(372);
        regionNames.add("Quintana Roo");
        regionIds.add(373);
        regionNames.add("San Luís Potosí");
        regionIds.add(374);
        regionNames.add("Sinaloa");
        regionIds.add(375);
        regionNames.add("Sonora");
        regionIds.add(376);
        regionNames.add("Tabasco");
        regionIds.add(377);
        regionNames.add("Tamaulipas");
        regionIds.add(378);
        regionNames.add("Tlaxcala");
        regionIds.add(379);
        regionNames.add("Veracruz Llave");
        regionIds.add(380);
        regionNames.add("Yucatán");
        regionIds.add(381);
        regionNames.add("Zacatecas");
        /*
        Spain                                                id 19
        */
        regionIds.add(400);
        // Spanish ids 400 to 418 give ES through the below-425 threshold.
        regionNames.add("Andalucía");
        regionIds.add(401);
        regionNames.add("Aragón");
        regionIds.add(402);
        regionNames.add("Cantabria");
        regionIds.add(403);
        regionNames.add("Castilla y León");
        regionIds.add(404);
        regionNames.add("Castilla-La Mancha");
        regionIds.add(405);
        regionNames.add("Cataluña");
        regionIds.add(406);
        regionNames.add("Ceuta");
        regionIds.add(407);
        regionNames.add("Comunidad de Madrid");
        regionIds.add(408);
        regionNames.add("Comunidad Foral de Navarra");
        regionIds.add(409);
        regionNames.add("Comunidad Valenciana");
        regionIds.add(410);
        regionNames.add("Extremadura");
        regionIds.add(411);
        regionNames.add("Galicia");
        regionIds.add(412);
        regionNames.add("Islas Baleares");
        regionIds.add(413);
        regionNames.add("Islas Canarias");
        regionIds.add(414);
        regionNames.add("La Rioja");
        regionIds.add(415);
        regionNames.add("Melilla");
        regionIds.add(416);
        regionNames.add("País Vasco");
        regionIds.add(417);
        regionNames.add("Principado de Asturias");
        regionIds.add(418);
        regionNames.add("Región de Murcia");
        /*
        United Kingdom                                       id  38
        */
        regionIds.add(430);
        // UK ids 430 to 441 give GB through the below-450 threshold; 441 is the largest id this
        // method adds.
        regionNames.add("East Midlands");
        regionIds.add(431);
        regionNames.add("East of England");
        regionIds.add(432);
        regionNames.add("Greater London");
        regionIds.add(433);
        regionNames.add("North East England");
        regionIds.add(434);
        regionNames.add("North West England");
        regionIds.add(435);
        regionNames.add("South East England");
        regionIds.add(436);
        regionNames.add("South West England");
        regionIds.add(437);
        regionNames.add("West Midlands");
        regionIds.add(438);
        regionNames.add("Yorkshire and the Humber");
        regionIds.add(439);
        regionNames.add("Northern Ireland");
        regionIds.add(440);
        regionNames.add("Scotland");
        regionIds.add(441);
        regionNames.add("Wales");
    }

    /**
     * Maps by ordered thresholds, so each test holds only because every earlier one failed.
     * Example: id 35 is not below 25, is neither 97 nor 98, then passes the below-45 test, so the
     * result is BE. Gaps between blocks map to the next country up, so id 167 gives IN. Both
     * region queries call this once per stored id, so a changed threshold moves regions between
     * countries without touching the lists.
     */
    public String regionid_to_countryCode(int id) {
        // Tested first, so every value below 25, including 0 and negatives, is reported as France.
        if (id < 25) return "FR"; // France
        // The two equality tests must run before the below-150 threshold, which would otherwise
        // claim both ids.
        if (id == 97) return "FR";// French Overseas Departments, Territories and Collectivites (DOM-TOM)
        if (id == 98) return "FR";// Overseas (Outre-mer)
        if (id < 45) return "BE"; // Belgium
        if (id < 60) return "CH"; // Switzerland
        if (id < 80) return "CA"; // Canada
        if (id < 150) return "DZ"; // Algeria
        if (id < 165) return "MA"; // Morocco
        if (id < 205) return "IN"; // India
        if (id < 261) return "US"; // USA
        if (id < 300) return "DE"; // Germany
        if (id < 312) return "AT"; // Austria
        if (id < 345) return "TN"; // Tunisia
        if (id < 400) return "MX"; // Mexico
        if (id < 425) return "ES"; // Spain
        if (id < 450) return "GB"; // United Kingdom

        // Reached only for ids of 450 and above, and createRegions adds no id that large.
        return "";
    }

    // *********************************
    // Public methods
    // *********************************

    public MCCountry getCountry(String countryCode) {
        // Linear search in list order with exact, case-sensitive equals, so "fr" does not find
        // "FR". Callers must handle a null result: it comes back for codes outside the app's list,
        // such as "TN" when APP_ID_1MAN built the list, and for every code when the app id was
        // unknown. A null countryCode also ends in null, since equals with null is false.
        for (MCCountry country : countryList) {
            if (country.code.equals(countryCode)) {
                return country;
            }
        }
        // Logged on every miss, so a caller probing many codes produces one error line per missing
        // code.
        Log.e(TAG, "Could not find country name for country code = " + countryCode);
        return null;
    }

    /**
     * Keeps its own index in step with the for-each over regionIds to read the name at the same
     * position; the index must advance on every pass, matched or not, or names would shift.
     * Example: "AT" matches ids 300 to 308 and returns the nine Austrian names in insertion order.
     * An unknown or lowercase code yields an empty list, not null.
     */
    public ArrayList<String> getRegionNamesForCountry(String countryCode) {
        ArrayList<String> retour = new ArrayList<String>();
        int index = 0;
        for (Integer id : regionIds) {
            // The country is recomputed for each id rather than stored, so each call walks all
            // regions and runs the threshold chain once per entry.
            String code = regionid_to_countryCode(id);
            if (code.equals(countryCode)) {
                retour.add(regionNames.get(index));
            }
            index++;
        }
        return retour;
    }

    /**
     * Same walk and filter as getRegionNamesForCountry but returns ids, so for one code both
     * results have equal length and the i-th id belongs to the i-th name.
     */
    public ArrayList<Integer> getRegionIdsForCountry(String countryCode) {
        ArrayList<Integer> retour = new ArrayList<Integer>();
        for (Integer id : regionIds) {
            String code = regionid_to_countryCode(id);
            if (code.equals(countryCode)) {
                retour.add(id);
            }
        }
        return retour;
    }

    /**
     * Returns the name at the position of the first stored id equal to regionID. Example: 97 is
     * the tenth id added, so getRegionName(97) returns "DOM-TOM". An id not in the list ends the
     * loop and yields the empty string below.
     */
    public String getRegionName(int regionID) {
        int index = 0;
        for (Integer id : regionIds) {
            // regionID is an int, so id is unboxed and compared by value; comparing two Integer
            // objects with == here would compare references instead.
            if (regionID == id) {
                return regionNames.get(index);
            }
            // Advances on every pass so that the position stays aligned with regionNames.
            index++;
        }
        return "";
    }

    public int getRegionId(String regionName) {
        // The country code is not checked; region names are assumed to be unique.
        int index = 0;
        // Walks the names with its own index and returns the id at the same position; "Wien" gives
        // 308, while "Quebec", missing the accent of the stored "Québec", gives 0.
        for (String s : regionNames) {
            if (s.equals(regionName)) {
                return regionIds.get(index);
            }
            index++;
        }
        // No region id 0 is added by createRegions, so callers can take 0 as not found;
        // regionid_to_countryCode would still map 0 to FR.
        return 0; // Error: Can not find Region name in list
    }
}
