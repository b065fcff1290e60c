/*
 * Builds a photo record from a server map: three picture strings copied as-is, a number read from
 * either a numeric or a text value, and two flags derived from the type string.
 */
package com.synetia.mc.model;

import java.util.Map;

public class MCPhoto {
    public boolean isPrivate;
    public boolean isWaitingForModeration;
    public int number;
    public String pic180;
    public String picsmall;
    public String picbig;
    /**
     * Creates an instance from a map containing particular key values
     */
    public static MCPhoto loadFromMap(Map<String,Object> map){

        MCPhoto photo = new MCPhoto();

        photo.isPrivate = false;
        photo.isWaitingForModeration = false;


        photo.picsmall = (String) map.get("pic");
        photo.pic180 = (String) map.get("pic180");
        photo.picbig = (String) map.get("picbig");

        // n may arrive as a Double or as text. Text is parsed as a double and then truncated, so
        // "3.7" gives 3; a value of any other type fails the String cast.
        if(map.get("n") instanceof Double) {
            photo.number = ((Double) map.get("n")).intValue();
        } else {
            photo.number = (int) (Double.parseDouble((String) map.get("n")));
        }

        /*
         * "private" = private photo
         * "mainnotmoderated" = waiting for moderation
         */
        photo.isPrivate = ((String) map.get("t")).equals("private");
        // t must be present. Each flag tests one exact value, so at most one can be true, and any
        // other value leaves both false.
        photo.isWaitingForModeration = ((String) map.get("t")).equals("mainnotmoderated");

        return photo;
    }
}
