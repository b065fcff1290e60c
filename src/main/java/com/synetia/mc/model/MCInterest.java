/*
 * Represents one interest entry and wraps the server calls that read or change interests. Each
 * public method builds an anonymous MCAPICallback bound to the given Activity, hands it to the
 * shared MCAPIService, and maps the outcome onto one of the two plain callback classes. A "result"
 * entry that is Boolean true, or a list for the list queries, becomes success. Anything else, a
 * not-allowed answer or a reported failure becomes failure with a RuntimeException. Lists returned
 * by the server are turned into instances through createFromMap.
 */
package com.synetia.mc.model;

import android.app.Activity;

import com.synetia.mc.API.MCAPICallback;
import com.synetia.mc.API.MCAPIService;

import java.util.ArrayList;
import java.util.Map;

public class MCInterest {
    private static final String TAG = "MCInterest";
    public String interestId;
    public String baseName;
    public String articleName;
    public String categoryId;
    public String categoryName;

    private void initialize(){
        interestId = "0";
        baseName = "";
        articleName = "";
        categoryId = "0";
        categoryName = "";
    }

    /**
     * Copies the interestid, basename, articlename and categoryname values as-is, so a missing key
     * gives null. categoryid must be present as a Double: it is rounded and turned into text, so
     * 12.0 becomes "12" and 3.6 becomes "4". A missing or non-Double value makes the cast or the
     * unboxing throw.
     */
    private static MCInterest createFromMap(Map<String,Object> map){
        MCInterest interest = new MCInterest();

        interest.interestId = (String)map.get("interestid");
        interest.baseName = (String)map.get("basename");
        interest.articleName = (String)map.get("articlename");
        interest.categoryName = (String)map.get("categoryname");
        interest.categoryId = "" + Math.round((Double)map.get("categoryid"));

        return interest;
    }


    // The callbacks that receive the response
    public static class MCGetInterestsCallback {
        /**
         * Both methods have empty default bodies, so callers override only what they need; if
         * failure is not overridden, the error is dropped silently.
         */
        public void success(ArrayList<MCInterest> interests) {};
        public void failure(RuntimeException e) {};
    }

    public static class MCChangeInterestCallback {
        /**
         * Same pattern for change requests, whose success carries no data.
         */
        public void success() {};
        public void failure(RuntimeException e) {};
    }

    /**
     * Adds or removes the interest named by the given string rather than by an instance. The
     * method returns once the request is handed to MCAPIService; mcic is called only later, from
     * the callback methods.
     */
    public static void changeInterestOnMyProfile(String interest, final boolean add, Activity activity, final MCChangeInterestCallback mcic){
        MCAPICallback apiCallback = new MCAPICallback(activity) {
            @Override
            public void MCsuccess(Map<String,Object> dic){
                Object res = dic.get("result");
                // Only a Boolean true counts as success; false, a missing key or a value of any
                // other type becomes a failure.
                if(res !=null && res instanceof Boolean && (Boolean)res) {//success
                    mcic.success();
                } else {
                    RuntimeException e = new RuntimeException("Server refused or returned invalid response");
                    mcic.failure(e);
                }
            }
            @Override
            public void MCnotallowed() {
                RuntimeException e = new RuntimeException("not allowed");
                mcic.failure(e);
            }
            @Override
            public void MCfailure(RuntimeException e) {
                mcic.failure(e);
            }
        };  //  new MCAPICallback

        if(add) {
            MCAPIService.sharedInterface().addInterest(interest, apiCallback);
        } else {
            MCAPIService.sharedInterface().removeInterest(interest,1,apiCallback);
        }
    }

    /**
     * Instance form of changeInterestOnMyProfile with identical response handling, but the
     * interest sent is this object's articleName. articleName must therefore be set, as
     * createFromMap does from the articlename key.
     */
    public void changeOnMyProfile(final boolean add, Activity activity, final MCChangeInterestCallback mcic){
        MCAPICallback apiCallback = new MCAPICallback(activity) {
            @Override
            public void MCsuccess(Map<String,Object> dic){
                Object res = dic.get("result");
                if(res !=null && res instanceof Boolean && (Boolean)res) {//success
                   mcic.success();
                } else {
                    RuntimeException e = new RuntimeException("Server refused or returned invalid response");
                    mcic.failure(e);
                }
            }
            @Override
            public void MCnotallowed() {
                RuntimeException e = new RuntimeException("not allowed");
                mcic.failure(e);
            }
            @Override
            public void MCfailure(RuntimeException e) {
                mcic.failure(e);
            }
        };  //  new MCAPICallback

        if(add) {
            MCAPIService.sharedInterface().addInterest(articleName, apiCallback);
        } else {
            MCAPIService.sharedInterface().removeInterest(articleName,1,apiCallback);
        }
    }

    //Some interesting suggestion
    public static void getSuggestions(Activity activity, final MCGetInterestsCallback mgic){
        MCAPICallback apiCallback = new MCAPICallback(activity){

            @Override
            public void MCsuccess(Map<String,Object> dic) {
                Object res = dic.get("result");

                // The result must be a list. Elements that are not maps are skipped without error,
                // and an empty list still reaches success, with no interests.
                if (res != null && res instanceof ArrayList) {
                    ArrayList<MCInterest> interests = new ArrayList<>();
                    for (Object myObj: (ArrayList)res) {
                        if(myObj instanceof Map){
                            MCInterest interest = MCInterest.createFromMap((Map<String, Object>) myObj);
                            interests.add(interest);
                        }
                    }
                    mgic.success(interests);
                } else {
                    RuntimeException e = new RuntimeException("Server refused or returned invalid response");
                    mgic.failure(e);
                }
            }
            @Override
            public void MCnotallowed() {
                RuntimeException e = new RuntimeException("not allowed");
                mgic.failure(e);
            }
            @Override
            public void MCfailure(RuntimeException e){
                mgic.failure(e);
            }
        };

        MCAPIService.sharedInterface().getInterestSuggestions(apiCallback);
    }

    //All interests containig the given string.
    public static void interestsContaining(String interestStr, Activity activity, final MCGetInterestsCallback mgic){
        // Parses the response the same way as getSuggestions; only the request differs, sending
        // interestStr to getInterestsContainig.
        MCAPICallback apiCallback = new MCAPICallback(activity){

            @Override
            public void MCsuccess(Map<String,Object> dic) {
                Object res = dic.get("result");
                if (res != null && res instanceof ArrayList) {
                    ArrayList<MCInterest> interests = new ArrayList<>();
                    for (Object myObj: (ArrayList)res) {
                        if(myObj instanceof Map){
                            MCInterest interest = MCInterest.createFromMap((Map<String, Object>) myObj);
                            interests.add(interest);
                        }
                    }
                    mgic.success(interests);
                } else {
                    RuntimeException e = new RuntimeException("Server refused or returned invalid response");
                    mgic.failure(e);
                }
            }
            @Override
            public void MCnotallowed() {
                RuntimeException e = new RuntimeException("not allowed");
                mgic.failure(e);
            }
            @Override
            public void MCfailure(RuntimeException e){
                mgic.failure(e);
            }
        };

        MCAPIService.sharedInterface().getInterestsContainig(interestStr,apiCallback);

    }//end of interestsContaining
}
