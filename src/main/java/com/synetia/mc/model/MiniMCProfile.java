/*
 * Holds the summary fields of a profile and builds them from a response map. The constructor sets
 * empty or null defaults, and loadFromMap overwrites them. It derives a display name from the
 * username with friendlyNameFromUsername.
 */
package com.synetia.mc.model;

import java.util.Map;

public class MiniMCProfile {

    public String username;
    public String friendlyname;
    public int gender;
    public String pic180;
    public String pic300;
    public String picbig;
    public String online_status;
    public boolean showNewBanner;
    public boolean isLoaded;

    public MiniMCProfile() {
        username= "";
        friendlyname= "";
        gender= 0;
        pic180= null;
        pic300= null;
        picbig= null;
        online_status= "";
        showNewBanner = false;
    }

    /**
     * "name" is optional. "pic180", "pic300", "picbig", "online" and "gndr" must be present, as
     * toString() is called on them. showNewBanner is true only when "new" equals the String "1".
     */
    public static MiniMCProfile loadFromMap(Map<String,Object> map) {
        MiniMCProfile prof= new MiniMCProfile();
        Object tmp;
        
        if ((tmp= map.get("name"))!=null && tmp instanceof String) {
            prof.username = (String)tmp;
            prof.friendlyname = MiniMCProfile.friendlyNameFromUsername(prof.username);
        }
        prof.pic180 = map.get("pic180").toString();
        prof.pic300 = map.get("pic300").toString();
        prof.picbig = map.get("picbig").toString();
        prof.online_status = map.get("online").toString();
        prof.gender = Integer.parseInt(map.get("gndr").toString());
        if (map.get("new")!=null) {
            prof.showNewBanner = map.get("new").equals("1");
        }
        return prof;
    }

    /**
     * Strips digits and turns underscores into spaces, falling back to the raw username when under
     * three characters remain. The result is then capitalised, e.g. "john_doe42" gives "John doe"
     * and "ab12" gives "Ab12". An empty username throws StringIndexOutOfBoundsException.
     */
    public static String friendlyNameFromUsername(String username) {
        String name = username.replaceAll("[0-9]","").replaceAll("_", " ");
        if (name.length()<3)
            name = username;
        return name.substring(0,1).toUpperCase()+name.substring(1).toLowerCase();
                  
    }

}
