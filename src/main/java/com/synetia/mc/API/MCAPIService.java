/*
 * Wraps a Retrofit REST client for the app's server in a static singleton, and turns failed
 * requests into localized messages for the user. configure must run first: it builds the client
 * that sharedInterface hands out and stores the server base URL that the cookie helpers read. The
 * cookie helpers work on the process-wide default cookie handler, which is cast to CookieManager.
 * saveCookiesToPersistentStorage writes the server's cookies to SharedPreferences as a
 * comma-joined key list plus one entry per cookie. getSessionIDFromPersistentStorage reads that
 * same layout back to find the session cookie. The nested interface declares each server endpoint
 * under a versioned path, with an asynchronous callback.
 */
package com.synetia.mc.API;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.synetia.mc.MCApplication;
import com.synetia.mc.R;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.http.Query;
import retrofit.mime.TypedFile;

/**
 * Keeps one instance, created eagerly, whose fields carry the state; callers reach everything
 * through the static methods.
 */
public class MCAPIService {

    private static final String TAG = "MCAPIService";
    /**
     * SharedPreferences file name; the save and read methods must agree on it, or saved cookies
     * are never found.
     */
    private static final String COOKIE_SHARED_PREFERENCES = "com.synetia.mc.cookiesharedpref";
    /**
     * Preference key whose value lists every stored cookie key, joined by commas, in store order.
     */
    private static final String COOKIE_NAME_LIST = "cookieNameList";

    /**
     * Prepended to each cookie key for its own preference entry. For example, cookie "sid" on
     * domain "host" is stored under "cookie_sidhost".
     */
    private static final String COOKIE_PREFIX = "cookie_";
    /**
     * Created when the class loads, so configure can fill it before any other static call.
     */
    private static MCAPIService INSTANCE = new MCAPIService();

    /**
     * Base URL set by configure. While it is still empty, new URL("") in
     * saveCookiesToPersistentStorage throws MalformedURLException and nothing is saved.
     */
    public String APIserver = "";

    public static String currentSessionID;

    /**
     * Retrofit-generated proxy; it is null until configure has run.
     */
    private MCAPIInterface sharedInterface;

    /**
     * Private so the static INSTANCE is the only object.
     */
    private MCAPIService() {

    }

    /**
     * Each call builds a new adapter and replaces the shared interface, so a later call redirects
     * every subsequent request. The request interceptor is given the supplied context, and logging
     * is switched off.
     */
    public static void configure(String inAPIserver, Context context) {
        INSTANCE.APIserver = inAPIserver;
        RestAdapter adapter = new RestAdapter.Builder()
                .setEndpoint(inAPIserver) // The base API endpoint.
                .setRequestInterceptor(new MCAPIRequestInterceptor(context)) // Set the common definition for API requests
                .setLogLevel(RestAdapter.LogLevel.NONE)
                .build();

        // Retrofit generates an implementation of the annotated interface; each method call starts
        // an asynchronous HTTP request.
        INSTANCE.sharedInterface = adapter.create(MCAPIInterface.class);
    }

    /**
     * Returns null if configure has not been called yet.
     */
    public static MCAPIInterface sharedInterface() {

        return INSTANCE.sharedInterface;
    }

    /**
     * Maps an exception to a string resource. It returns "" when context is null, "Unknown error"
     * for a null error, and otherwise branches on whether the error is a RetrofitError and on its
     * HTTP status.
     */
    public static String userReadableError(RuntimeException error, Context context) {
        if (context == null) {
            Log.d(TAG,"Quitting userReadableError in advance because Context is null");
            return "";
        }
        if (error == null) {
            Log.e(TAG,"Null error");
            return context.getResources().getString(R.string.Unknown_error);
        }

        else if (error instanceof RetrofitError) {
            RetrofitError retrofitError = (RetrofitError) error;
            Response response = retrofitError.getResponse();
            // No response at all, or a status below 400, counts as a transport-level problem. A
            // status of 400 or more (for example 404 or 500) falls to the generic
            // connection-failure message further down.
            if (response == null || response.getStatus() < 400 ) {
                if (retrofitError.isNetworkError()) {
                    ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                    // A null active network means the device has no default network, so it is
                    // reported as offline.
                    boolean isConnected = activeNetwork != null &&
                            activeNetwork.isConnected();
                    if (!isConnected) {
                        return context.getResources().getString(R.string.Your_device_is_not_connected_to_the_Internet);
                    } else {
                        // A timeout is recognized only by the "SocketTimeoutException" text in the
                        // message. It gets the same connection-failed text, returned early without
                        // the diagnostic logs below.
                        if (retrofitError.getMessage() != null && retrofitError.getMessage().contains("SocketTimeoutException")) return context.getResources().getString(R.string.Connection_failed);
                        Log.e(TAG,"Error is networkerror, but connectivitymanager says we are connected!");
                        if (response == null) {
                            Log.e(TAG, "Request response is null");
                        } else {
                            Log.e(TAG, "Request response is not null. Has body = " + response.getBody());
                        }
                        return context.getResources().getString(R.string.Connection_failed);
                    }
                } else {
                    // A non-network RetrofitError with no error status, for example a response
                    // body that could not be converted, ends up here.
                    Log.e(TAG,"unknown error 309843");
                    return context.getResources().getString(R.string.Unknown_error);
                }

            } else {
                return context.getResources().getString(R.string.Connection_failed);
            }
        } else {
            // Errors that are not from Retrofit show their raw message after the generic text. A
            // null message is appended as the word "null" by string concatenation.
            Log.e(TAG, "Unknown response field sent by server=" + error.getMessage());
            return context.getResources().getString(R.string.Unknown_error) + " " + error.getMessage();
        }
    }

    /**
     * Asks the cookie store for cookies tied to the full configured server URI. It returns true
     * only for a non-empty list. A URI syntax error is logged and gives false.
     */
    public static boolean hasCookiesForAPIServer () {
        try {
            URI apiUri = new URI(INSTANCE.APIserver);
            CookieManager cookieManager = (CookieManager) CookieHandler.getDefault();
            CookieStore cookieStore = cookieManager.getCookieStore();
            List<HttpCookie> cookies = cookieStore.get(apiUri);
            if (cookies == null) {
                return false;
            } else {
                if (cookies.size() > 0) return true;
            }
        } catch (URISyntaxException e) {
            e.printStackTrace();
            Log.wtf(TAG, "URISyntaxException for url " + INSTANCE.APIserver);
        }
        return false;
    }

    /**
     * Reads back the layout written by saveCookiesToPersistentStorage. It scans the stored keys in
     * order and returns the first matching session cookie's value chunk, or null if none matches.
     */
    public static String getSessionIDFromPersistentStorage (MCApplication app, CookieManager cookieManager) {
        SharedPreferences prefs = app.getSharedPreferences(COOKIE_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        Log.w("","Accessing cookies from persistent storage");

        String commaDelimitedCookieNames = prefs.getString(COOKIE_NAME_LIST,"");

        // An empty or missing list splits into one empty key, which fails the length test below,
        // so the method returns null.
        String[] keys = commaDelimitedCookieNames.split(",");
        if (keys != null) {
            for (String key : keys) {
                Log.w("","Found cookieName " + key);

                String value = prefs.getString(COOKIE_PREFIX + key,"");

                // Stored keys are the cookie name plus its domain, so a session key must be longer
                // than nine characters. For example, "PHPSESSIDhost" has length 13, and its first
                // nine characters, lowercased, equal "phpsessid".
                if (key.length() > 9 && key.substring(0, 9).toLowerCase().equals("phpsessid")) {
                    Log.w("","Found the correct cookie");
                    String [] valueChunks = value.split(";");
                    // Keeps the text before the first semicolon. For a stored value
                    // "PHPSESSID=abc; domain=host; path=/" this yields "PHPSESSID=abc".
                    if (valueChunks != null) return valueChunks[0];
                }
            }
        }

        return null;
    }

    /**
     * Snapshots the cookies the default CookieManager holds for the server's scheme and host. It
     * rewrites the key list and one entry per cookie, then commits.
     */
    public static void saveCookiesToPersistentStorage (Activity activity) {

        String baseUrl = INSTANCE.APIserver;

        URI baseUri = null;

        try {
            URL url = new URL(baseUrl);

            String baseUrlWithoutPath = url.getProtocol() + "://" + url.getHost();

            baseUri = new URI(baseUrlWithoutPath);

        } catch (URISyntaxException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        if (baseUri != null) {
            Log.w("","baseuri not null");

            CookieManager cookieManager = (CookieManager) CookieHandler.getDefault();

            CookieStore cookieStore = cookieManager.getCookieStore();

            SharedPreferences prefs = activity.getSharedPreferences(COOKIE_SHARED_PREFERENCES, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();

            String cookieNameList = "";
            // Iterates only the cookies the store returns for baseUri; cookies for other hosts are
            // not saved.
            for (HttpCookie currentCookie: cookieStore.get(baseUri)) {
                // Name and domain are joined with no separator, so a cookie with the same name on
                // two domains gets two distinct keys.
                String key = currentCookie.getName() + currentCookie.getDomain();

                if (cookieNameList.equals("")) {
                    cookieNameList = key;
                } else {
                    cookieNameList += "," + key;
                }

                // The value is the cookie's own text plus explicit domain and path attributes, so
                // the reader's split on ";" finds the name=value part first.
                String value = new StringBuilder(currentCookie.toString())
                        .append("; domain=").append(currentCookie.getDomain())
                        .append("; path=").append(currentCookie.getPath())
                        .toString();

                editor.putString(COOKIE_PREFIX + key, value);

                Log.w("","Should be saving cookiename=" + key);
            }

            // Written even when empty, which replaces the earlier list. Entries for cookies no
            // longer present stay in the file but are no longer listed.
            editor.putString(COOKIE_NAME_LIST, cookieNameList);
            // commit writes synchronously, so the data is on disk when the method returns.
            editor.commit();
        } else {
            Log.e("","No cookie found, because baseUri is null");
        }
    }

    //===============NETWORK==============
    public interface MCAPIInterface {
        /**
         * Version segment in every path. For example, login resolves to "/0.6/login.php" under the
         * configured endpoint.
         */
        public final static String API_VERSION = "0.6";
        /**
         * Leading slash joined before the version to build each relative path.
         */
        public final static String API_DIRECTORY = "/";

        //====SEARCH & BROWSE RELATED CALLS====
        @FormUrlEncoded
        @POST(API_DIRECTORY + API_VERSION + "/login.php")
        void doLogin(@Field("username") String email, @Field("pwd") String password, Callback<Map<String, Object>> cb);

        @FormUrlEncoded
        @POST(API_DIRECTORY + API_VERSION + "/join.php")
        void join(@Field("email") String email, @Field("firstname") String firstName, @Field("pwd") String password,
                  @Field("gender") String mygender, @Field("wants_gender") String wants_gender, @Field("postalcode") String postalcode,
                  @Field("city") String city, @Field("birthday") String birthday, @Field("ISOcountry") String isocountry,
                  @Field("uuid") String uuid, @Field("sig") String sig, @Field("devicetype") String devicetype,
                  Callback<Map<String, Object>> cb);

        @GET(API_DIRECTORY + API_VERSION + "/disconnect.php")
        void logout(Callback<Map<String, Object>> cb);

        /**
         * Results are paged by "n" (page size) and "after" (offset marker), alongside the filter
         * values sent as strings.
         */
        @GET(API_DIRECTORY + API_VERSION + "/search.php")
        void doSearch(@Query("n") int count, @Query("after") int after, @Query("gender") String mygender, @Query("w_gender") String wants_gender,
                      @Query("countrycode") String isocountry, @Query("regionid") String regionid, @Query("age1") String age1, @Query("age2") String age2,
                      @Query("photo") String photo, @Query("cityid") String cityid, @Query("lat") String lat, @Query("lng") String lng, Callback<Map<String, Object>> cb);

        @GET(API_DIRECTORY + API_VERSION + "/profile.php")
        void getProfile(@Query("name") String pseudo, Callback<Map<String, Object>> cb);

        @GET(API_DIRECTORY + API_VERSION + "/visits.php")
        void getVisits(@Query("n") int limit, Callback<Map<String, Object>> cb);

        @GET(API_DIRECTORY + API_VERSION + "/visits_mine.php")
        void getVisitsByMe(@Query("n") int limit, Callback<Map<String, Object>> cb);

        @GET(API_DIRECTORY + API_VERSION + "/favorites.php")
        void getFavorites(@Query("n") int limit, Callback<Map<String, Object>> cb);

        @GET(API_DIRECTORY + API_VERSION + "/favorites_onme.php")
        void getFavoritesOnMe(@Query("n") int limit, Callback<Map<String, Object>> cb);

        @GET(API_DIRECTORY + API_VERSION + "/flashes.php")
        void getFlashes(@Query("n") int limit, Callback<Map<String, Object>> cb);

        @GET(API_DIRECTORY + API_VERSION + "/flashes_mine.php")
        void getFlashesByMe(@Query("n") int limit, Callback<Map<String, Object>> cb);

        @GET(API_DIRECTORY + API_VERSION + "/matches.php")
        void getMatches(@Query("n") int limit, Callback<Map<String, Object>> cb);

        @GET(API_DIRECTORY + API_VERSION + "/mydetails.php")
        void getMyDetails(Callback<Map<String, Object>> cb);

        @GET(API_DIRECTORY + API_VERSION + "/myphotos.php")
        void getMyPhotos(@Query("delnum") String delnum, @Query("movenum") String movenum, @Query("makeprivate") String makeprivate, @Query("makepublic") String makepublic,
                         @Query("delprivate") String delprivate, Callback<Map<String, Object>> cb);

        @GET(API_DIRECTORY + API_VERSION + "/interest.php")
        void getInterestSuggestions(Callback<Map<String, Object>> cb);

        /**
         * Same endpoint as getInterestSuggestions; only the presence of the "s" query separates a
         * search from plain suggestions.
         */
        @GET(API_DIRECTORY + API_VERSION + "/interest.php")
        void getInterestsContainig(@Query("s") String searchterm, Callback<Map<String, Object>> cb);

        @FormUrlEncoded
        @POST(API_DIRECTORY + API_VERSION + "/interest.php")
        void addInterest(@Field("articlename") String interest, Callback<Map<String, Object>> cb);

        /**
         * Posts to the same endpoint as addInterest; the extra "delete" field is what turns it
         * into a removal.
         */
        @FormUrlEncoded
        @POST(API_DIRECTORY + API_VERSION + "/interest.php")
        void removeInterest(@Field("articlename") String interest, @Field("delete") int deletekey, Callback<Map<String, Object>> cb);

        @FormUrlEncoded
        @POST(API_DIRECTORY + API_VERSION + "/block.php")
        void block(@Field("block") String profileEncryptedId, Callback<Map<String, Object>> cb);

        @FormUrlEncoded
        @POST(API_DIRECTORY + API_VERSION + "/profile_report.php")
        void reportProfile(@Field("name") String profileName, @Field("raison") String reason, Callback<Map<String, Object>> cb);

        @FormUrlEncoded
        @POST(API_DIRECTORY + API_VERSION + "/vip_android_check.php")
        void verifyVIP(@Field("data") String signedData, @Field("sig") String signature, Callback<Map<String, Object>> cb);

        //====MESSAGING RELATED CALLS====
        @GET(API_DIRECTORY + API_VERSION + "/conversations.php")
        void getConversations(@Query("number") int number, @Query("after") int after, Callback<Map<String, Object>> cb);

        @GET(API_DIRECTORY + API_VERSION + "/conversation.php")
        void getConversation(@Query("n") String profileEncryptedId, Callback<Map<String, Object>> cb);

        @FormUrlEncoded
        @POST(API_DIRECTORY + API_VERSION + "/emails_send.php")
        void sendReply(@Field("num") String previousMessageHashKey, @Field("to") String profileEncryptedId, @Field("title") String title, @Field("message") String message,
                       Callback<Map<String, Object>> cb);

        /**
         * Same endpoint as sendReply, sent as multipart so an image can travel in the "fichier"
         * part.
         */
        @Multipart
        @POST(API_DIRECTORY + API_VERSION + "/emails_send.php")
        void sendMessageWithPhoto(@Part("fichier") TypedFile file,
                                  @Part("num") String previousMessageHashKey, @Part("to") String profileEncryptedId, @Part("title") String title, @Part("message") String message,
                                  Callback<Map<String, Object>> cb);

        /**
         * The callback receives the raw Response rather than a converted Map, so the caller reads
         * the body itself.
         */
        @Multipart
        @POST(API_DIRECTORY + API_VERSION + "/upload.php")
        void uploadPhoto(@Part("files") TypedFile image, Callback<Response> cb);

        @FormUrlEncoded
        @POST(API_DIRECTORY + API_VERSION + "/conversations_deletelist.php")
        void deleteConversations(@Field("deletelist[]") ArrayList<String> idsToDelete, Callback<Map<String, Object>> cb);

        @FormUrlEncoded
        @POST(API_DIRECTORY + API_VERSION + "/email_report.php")
        void reportMessage(@Field("n") String profileEncryptedId, @Field("sig") String previousMessageHashKey, Callback<Map<String, Object>> cb);

        @FormUrlEncoded
        @POST(API_DIRECTORY + API_VERSION + "/flash.php")
        void sendFlash(@Field("to") String profileId, Callback<Map<String, Object>> cb);

        //====PROFILE RELATED CALLS====

        @FormUrlEncoded
        @POST(API_DIRECTORY + API_VERSION + "/mydetails.php")
        void updateMyDetails(@Field("columnid") String field_type, @Field("value") String field_value, Callback<Map<String, Object>> cb);

        /**
         * updateLocation, updateMySearchCriteria, updateMess1 and updateMess2 all post to
         * myprofile.php and differ only in which form fields they send.
         */
        @FormUrlEncoded
        @POST(API_DIRECTORY + API_VERSION + "/myprofile.php")
        void updateLocation(@Field("code_postal") String postalCode, @Field("ville") String city, Callback<Map<String, Object>> cb);

        @FormUrlEncoded
        @POST(API_DIRECTORY + API_VERSION + "/myprofile.php")
        void updateMySearchCriteria(@Field("cherche_age1") int searchAge1, @Field("cherche_age2") int searchAge2, @Field("cherche_sexe") int gender, Callback<Map<String, Object>> cb);

        @FormUrlEncoded
        @POST(API_DIRECTORY + API_VERSION + "/myprofile.php")
        void updateMess1(@Field("text1") String message, Callback<Map<String, Object>> cb);

        @FormUrlEncoded
        @POST(API_DIRECTORY + API_VERSION + "/myprofile.php")
        void updateMess2(@Field("text2") String message, Callback<Map<String, Object>> cb);

        /**
         * The mode string goes in the query of a GET request.
         */
        @GET(API_DIRECTORY + API_VERSION + "/invisible.php")
        void changeInvisibleMode(@Query("mode") String mode, Callback<Map<String, Object>> cb);

        @FormUrlEncoded
        @POST(API_DIRECTORY + API_VERSION + "/favorites_add.php")
        void addToFavorites(@Field("p") String profileEncryptedId, Callback<Map<String, Object>> cb);

        @FormUrlEncoded
        @POST(API_DIRECTORY + API_VERSION + "/favorites_remove.php")
        void removeFromFavorites(@Field("p") String profileEncryptedId, Callback<Map<String, Object>> cb);

        /**
         * Shares its endpoint with removeAuthorizationToSeeMyPrivatePics; the "add" query
         * parameter sets the direction.
         */
        @GET(API_DIRECTORY + API_VERSION + "/change_private_pic_authorization.php")
        void authorizeToSeeMyPrivatePics(@Query("add") String profileId, Callback<Map<String, Object>> cb);

        /**
         * The "remove" query parameter selects revoking access on the same endpoint.
         */
        @GET(API_DIRECTORY + API_VERSION + "/change_private_pic_authorization.php")
        void removeAuthorizationToSeeMyPrivatePics(@Query("remove") String profileId, Callback<Map<String, Object>> cb);
    }


}
