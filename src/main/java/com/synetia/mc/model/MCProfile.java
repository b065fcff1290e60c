/*
 * Builds a full profile from a server response map and lets the user report or block another
 * profile. loadFromMap copies keyed values into the public fields and defaults some absent keys.
 * It parses the nested details list through MCProfileDetails.buildFromObject and sets
 * isFullyLoaded last. The report and block flows each show an MCDialog confirmation whose positive
 * button calls a static method. That method sends the request through
 * MCAPIService.sharedInterface() with a callback that answers with a Toast. Each method that takes
 * an Activity returns at once when it is null.
 */
package com.synetia.mc.model;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.Toast;

import com.synetia.mc.API.MCAPICallback;
import com.synetia.mc.API.MCAPIService;
import com.synetia.mc.R;
import com.synetia.mc.ui.MCDialog;

import java.util.ArrayList;
import java.util.Map;

/**
 * Inherits username, gender, picbig and online_status from MiniMCProfile, which loadFromMap here
 * also fills. Fields whose keys are missing keep Java defaults (null, 0, false) unless set below.
 */
public class MCProfile extends MiniMCProfile {
    private static final String TAG = "MCProfile";

    public MCProfileDetails details;
    public String title, mess1, mess2;
    public String searchDescription;
    public String country, city, region, dep, postalCode;
    public ArrayList<String> interests;
    public ArrayList<String> adjectives;
    public int wants_gender;
    public int age1, age2, age;
    /**
     * Stays null when "otherphotos" is absent or is not a list.
     */
    public ArrayList<String> publicPhotosBig;  // of type String
    public ArrayList<String> privatePhotosBig;  // of type String
    public ArrayList<String> questions;
    public ArrayList<String> answers;
    public int mqCompatibility;
    public boolean canBeContacted;
    public String canNotContactBecause;
    public String mpprivacy;
    public boolean blocksOrIsBlocked;
    public boolean suspended;
    public boolean canSeePrivatePicsOfSharedUser;
    public boolean isInMyFavorites;
    public boolean hasBeenFlashed;
    public boolean hasAnsweredMQ;
    public boolean vip;
    /**
     * First set from the private photo list size, then replaced by "privpnb" when that key holds a
     * String or Double.
     */
    public int nbOfPrivatePics;
    /**
     * Becomes true only at the end of loadFromMap, so a profile built any other way reads false.
     */
    public boolean isFullyLoaded= false;

    /**
     * Only some keys are guarded. "cherche_sexe", "age1" and "age2" are dereferenced with
     * toString() and must be present, and each numeric value goes through Integer.parseInt, so a
     * missing key throws NullPointerException and a non-integer text throws NumberFormatException.
     */
    public static MCProfile loadFromMap(Map<String,Object> map) {
        MCProfile profile= new MCProfile();

        if (map.get("name")!=null) profile.username= (String)map.get("name");
        // "age" and "sexe" must be String instances when present, since they are cast before
        // parsing, e.g. "27" gives 27.
        if (map.get("age")!=null) profile.age= Integer.parseInt((String)map.get("age"));
        if (map.get("sexe")!=null) profile.gender= Integer.parseInt((String)map.get("sexe"));
        if (map.get("online")!=null) profile.online_status= (String)map.get("online");
        if (map.get("photobig")!=null) profile.picbig= (String)map.get("photobig");
        if (map.get("priv")!=null) profile.mpprivacy= (String)map.get("priv");
        // "vip" must be a Boolean when present; an absent key gives false.
        if (map.get("vip")!=null) {
            profile.vip= (Boolean)map.get("vip");
        } else {
            profile.vip= false;
        }
        // Copied unchecked, so an absent key stores null.
        profile.title= (String)map.get("titre");
        profile.mess1= (String)map.get("mess1");
        profile.mess2= (String)map.get("mess2");
        profile.country= (String)map.get("pays");
        profile.city= (String)map.get("ville");
        profile.region= (String)map.get("region");
        profile.dep= (String)map.get("dep");
        profile.postalCode= (String)map.get("code_postal");
        // toString() lets the value arrive as text or as an Integer, but its string form must be a
        // plain integer such as "25".
        profile.wants_gender= Integer.parseInt(map.get("cherche_sexe").toString());
        profile.age1= Integer.parseInt(map.get("age1").toString());
        profile.age2= Integer.parseInt(map.get("age2").toString());
        // Null when "det_v" is absent or malformed, because buildFromObject returns null in those
        // cases.
        profile.details= MCProfileDetails.buildFromObject(map.get("det_v"));

        // interests
        Object interetsObj= map.get("interets");
        // A missing key gives an empty list, and a list is used as the same object. Any other type
        // is only logged, leaving interests null.
        if (interetsObj==null) {
            profile.interests= new ArrayList<String>();
        } else if (interetsObj instanceof ArrayList) {
            profile.interests= (ArrayList<String>)interetsObj;  // hope any interests in list are not null
        } else {
            Log.e(TAG, "interets not ArrayList, it is a " + interetsObj.getClass().getName());
        }

        // adjectives
        Object adjectivesObj= map.get("adjectifs");
        // Same rules as interests: missing gives empty, a list is taken as is, and another type
        // leaves the field null.
        if (adjectivesObj==null) {
            profile.adjectives= new ArrayList<String>();
        } else if (adjectivesObj instanceof ArrayList) {
            profile.adjectives= (ArrayList<String>)adjectivesObj;  // hope any adjectives in list are not null
        } else {
            Log.e(TAG, "adjectives not ArrayList, it is a " + adjectivesObj.getClass().getName());
        }

        // field csmp
        Object csmpObj= map.get("csmp");
        // Expects a list with a Boolean at index 0 and the reason text at index 1. Null or another
        // type is only logged, leaving canBeContacted false and canNotContactBecause null.
        if (csmpObj==null) {
            Log.e(TAG, "CSMP object is null");
        } else if (csmpObj instanceof ArrayList) {
            ArrayList lst= (ArrayList)csmpObj;
            profile.canBeContacted= (Boolean)lst.get(0);
            profile.canNotContactBecause= (String)lst.get(1);
        } else {
            Log.e(TAG, "csmp not Array list, it is a " + csmpObj.getClass().getName());
        }

        // others
        Object canSeePrivatePicsOfSharedUserObj= map.get("canseepriv");
        // An absent key leaves the default false.
        if (canSeePrivatePicsOfSharedUserObj!=null) {
            profile.canSeePrivatePicsOfSharedUser= (Boolean)canSeePrivatePicsOfSharedUserObj;
        }

        Object hasBeenFlashedObj= map.get("flash");
        if (hasBeenFlashedObj==null) {
            profile.hasBeenFlashed= false;
        } else {
            profile.hasBeenFlashed= (Boolean)hasBeenFlashedObj;
        }

        Object isInMyFavoritesObj= map.get("fav");
        if (isInMyFavoritesObj==null) {
            profile.isInMyFavorites= false;
        } else {
            profile.isInMyFavorites= (Boolean)isInMyFavoritesObj;
        }

        // instanceof is false for null, so an absent key leaves the field null.
        Object otherPhotosObj= map.get("otherphotos");
        if (otherPhotosObj instanceof ArrayList) {
            profile.publicPhotosBig= (ArrayList<String>)otherPhotosObj;
        }

        Object privatePhotosObj= map.get("privatephotos");
        if (privatePhotosObj instanceof ArrayList) {
            profile.privatePhotosBig= (ArrayList<String>)privatePhotosObj;
            profile.nbOfPrivatePics= profile.privatePhotosBig.size();
        }
        // Runs after the list size is taken, so "privpnb" wins. With two private photo URLs the
        // count is 2; "privpnb" as "5" or 5.0 then makes it 5. Other types are ignored and keep
        // the list size.
        Object privpnbObj= map.get("privpnb");
        if (privpnbObj != null) {
            if (privpnbObj instanceof String) {
                profile.nbOfPrivatePics= Integer.parseInt((String)privpnbObj);
            } else if (privpnbObj instanceof Double) {
                profile.nbOfPrivatePics= (int)Math.round((Double)privpnbObj);
            }
        }

        // Reached only if no parse or cast above threw.
        profile.isFullyLoaded = true;
        return profile;
    }


    /**
     * Shows a confirmation with an empty title. Report passes username and reason unchanged to
     * reportProfile, and Cancel has no listener, so it only dismisses.
     */
    public static void promptUserToReportProfile(final String username, final String reason, final Activity parent) {
        if (parent == null) return;
        AlertDialog.Builder builder = MCDialog.create(parent, parent.getLayoutInflater(), "", parent.getResources().getString(R.string.Do_you_really_want_to_report_this_profile));
        builder.setPositiveButton(parent.getResources().getString(R.string.Report), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (parent != null)
                    MCProfile.reportProfile(username, reason, parent);
            }
        });
        builder.setNegativeButton(parent.getResources().getString(R.string.Cancel), null);
        builder.show();
    }

    /**
     * The callback shows an OK toast only when "result" is exactly the String "ok". Any other or
     * missing value shows Unknown_error. A failure shows MCAPIService.userReadableError's text on
     * a red toast.
     */
    public static void reportProfile(final String username, final String reason, final Activity parent) {
        if (parent == null) return;
        MCAPICallback callback = new MCAPICallback(parent) {

            @SuppressWarnings("ThrowableInstanceNeverThrown")
            @Override
            public void MCsuccess(Map<String, Object> map) {
                if (parent == null) return;
                Object o = map.get("result");
                if (o != null && o instanceof String && ((String) o).equals("ok")) {
                    String mess = parent.getResources().getString(R.string.OK);
                    Toast.makeText(parent, mess, Toast.LENGTH_SHORT).show();
                } else {
                    String mess = parent.getResources().getString(R.string.Unknown_error);
                    Toast.makeText(parent, mess, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void MCfailure(RuntimeException error) {
                if (parent == null) return;
                String mess = MCAPIService.userReadableError(error, parent);
                Toast toast = Toast.makeText(parent, mess, Toast.LENGTH_SHORT);
                toast.getView().setBackgroundColor(parent.getResources().getColor(R.color.red));
                toast.show();
            }

            // A not-allowed response gives the user no feedback.
            @Override
            public void MCnotallowed() {
            }

        };
        MCAPIService.sharedInterface().reportProfile(username, reason, callback);
    }



    //----------------------------- BLOCK FROM HERE ----------------------------
    public static void promptUserToBlockProfile(final String username, final Activity parent) {
        // The message is the Block_ string with every "%@" replaced by the username plus a
        // trailing "?", so a template "Block %@" with user "bob" would read "Block bob?".
        if (parent == null) return;
        String title = parent.getResources().getString(R.string.Block);
        String message = (parent.getResources().getString(R.string.Block_).replace("%@", username)) + "?";

        AlertDialog.Builder builder = MCDialog.create(parent, parent.getLayoutInflater(), title, message);
        builder.setPositiveButton(parent.getResources().getString(R.string.Yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // No null check here, because blockProfile makes its own.
                MCProfile.blockProfile(username, parent);
            }
        });
        builder.setNegativeButton(parent.getResources().getString(R.string.No), null);
        builder.show();
    }

    /**
     * The callback reads "block" as a list. A Boolean true at index 0 shows OK; otherwise a String
     * at index 1 is shown as a long red toast. A missing or non-list "block", a list shorter than
     * two, or a non-String at index 1 returns silently.
     */
    static public void blockProfile(final String username, final Activity parent) {
        if (parent == null) return;
        MCAPICallback callback = new MCAPICallback(parent) {
            @Override
            public void MCsuccess(Map<String, Object> map) {
                if (parent == null) return;
                Object o = map.get("block");
                if (o == null || !(o instanceof ArrayList)) return;
                ArrayList lst = (ArrayList) o;

                // An empty "block" list throws IndexOutOfBoundsException here.
                o = lst.get(0);
                if (o instanceof Boolean && ((Boolean) o)) {
                    String disp = parent.getResources().getString(R.string.OK);
                    Toast.makeText(parent, disp, Toast.LENGTH_SHORT).show();
                } else {
                    if (lst.size() < 2) return;
                    o = lst.get(1);
                    if (!(o instanceof String)) return;
                    String str = (String) o;
                    Toast toast = Toast.makeText(parent, str, Toast.LENGTH_LONG);
                    toast.getView().setBackgroundColor(parent.getResources().getColor(R.color.red));
                    toast.show();
                }
            }

            // Same failure handling as reportProfile: a readable error on a red short toast.
            @SuppressWarnings("ThrowableInstanceNeverThrown")
            @Override
            public void MCfailure(RuntimeException error) {
                if (parent == null) return;
                String mess = MCAPIService.userReadableError(error, parent);
                Toast toast = Toast.makeText(parent, mess, Toast.LENGTH_SHORT);
                toast.getView().setBackgroundColor(parent.getResources().getColor(R.color.red));
                toast.show();
            }

            @Override
            public void MCnotallowed() {
            }

        };

        // The request is sent at once; all user feedback comes later through the callback.
        MCAPIService.sharedInterface().block(username, callback);
    }
}
