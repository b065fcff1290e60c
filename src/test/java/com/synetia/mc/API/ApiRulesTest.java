/*
 * Tests the rules every API answer passes through, without a real request: MCAPICallback is fed
 * parsed JSON directly and the hooks it calls are recorded, then UserStatus and
 * MCAPIService.currentSessionID are checked. The cookie test saves the cookie store and reads the
 * session id back from it, and the last test checks each kind of failure against the text
 * userReadableError gives it. UserStatus is one shared instance, so each assertion depends on what
 * earlier answers in the same test left in it.
 */
package com.synetia.mc.API;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;

import com.google.gson.Gson;
import com.synetia.mc.AppTestBase;
import com.synetia.mc.MCApplication;
import com.synetia.mc.R;
import com.synetia.mc.WelcomeActivity;
import com.synetia.mc.core.UserStatus;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.converter.ConversionException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules every request's answer goes through: MCAPICallback, the saved session, the error texts. */
public class ApiRulesTest extends AppTestBase {

    /** The hooks a screen's callback overrides, noted in the order they are called. */
    private static class Hooks extends MCAPICallback {
        /**
         * Hook names are kept in call order, so one assertion checks both which hooks ran and
         * their sequence, such as "alerts" before "success".
         */
        final List<String> called = new ArrayList<>();

        Hooks(Activity activity) {
            super(activity);
        }

        @Override
        public void MCsuccess(Map<String, Object> json) {
            called.add("success");
        }

        @Override
        public void MCnotallowed() {
            called.add("notallowed");
        }

        @Override
        public void MCfailure(RuntimeException e) {
            called.add("failure " + e.getMessage());
        }

        @Override
        public void MCalertNumberUpdated() {
            called.add("alerts");
        }
    }

    /** The hooks called for this answer, parsed as Retrofit's Gson converter parses it. */
    @SuppressWarnings("unchecked")
    private static List<String> answer(Activity screen, String json) {
        Hooks hooks = new Hooks(screen);
        // Retrofit's success is called directly with a null Response; a null json passes a null
        // map, the case expected to give "failure No answer". Gson reads the single-quoted JSON
        // and turns every number into a Double, so the callback sees 3.0 for 'c':3.
        hooks.success(json == null ? null : new Gson().fromJson(json, Map.class), null);
        return hooks.called;
    }

    private static Activity screen() {
        // setup() takes the activity through create, start and resume, so it can start another
        // screen and be finished as a live one would.
        return Robolectric.buildActivity(WelcomeActivity.class).setup().get();
    }

    @Test
    public void eachResponseValueGoesToItsHookAndScreen() {
        UserStatus user = UserStatus.sharedUser();
        Activity screen = screen();
        assertEquals(Arrays.asList("success"), answer(screen, "{'response':'member','f':'anna'}"));
        assertEquals("anna", user.username);
        assertEquals(Arrays.asList("success"), answer(screen, "{'response':'visitor','f':'bob'}"));
        assertEquals(Arrays.asList("notallowed"), answer(screen, "{'response':'loginerror'}"));
        assertEquals(Arrays.asList("failure strange"), answer(screen, "{'response':'strange'}"));
        assertEquals(Arrays.asList("failure No answer"), answer(screen, null));
        // A numeric response value is expected to call no hook at all and, as the next line
        // checks, to leave the username unchanged.
        assertEquals(Collections.emptyList(), answer(screen, "{'response':1}"));
        assertEquals("anna", user.username);

        // A session id is set first so the test can see the 'deleted' answer clear it.
        MCAPIService.currentSessionID = "PHPSESSID=abc123";
        assertEquals(Arrays.asList("notallowed"), answer(screen, "{'response':'deleted'}"));
        assertNull(user.username);
        assertNull(MCAPIService.currentSessionID);
        // 'deleted' resets the member but opens no screen, unlike 'needlogin' below.
        assertNull(shadowOf(screen).getNextStartedActivity());

        // needlogin before any account was used here: the welcome screen (after one, AccountTest: the login screen).
        user.username = "anna";
        assertEquals(Arrays.asList("notallowed"), answer(screen, "{'response':'needlogin'}"));
        assertNull(user.username);
        assertEquals(WelcomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theStateBlockIsReadWithItsJsonTypes() {
        UserStatus user = UserStatus.sharedUser();
        Activity screen = screen();
        // Every key of the state block at once: uuidreception 'ok' sets only hasSentUUID, the GCM
        // flag stays false, and 'c':3 is expected to give country 3 and the code "CA". The alerts
        // hook comes before success because the total of 3 differs from what the earlier test
        // left.
        assertEquals(Arrays.asList("alerts", "success"), answer(screen, "{'response':'member','uuidreception':'ok',"
                + "'vip':true,'caatm':true,'f':'anna','c':3,'ph':1,'gndr':2,'age':31,'w_gndr':1,"
                + "'sp180':'http://x/1_180.jpg','nm':2,'nv':1,'nf':0,'invs':true}"));
        assertTrue(user.hasSentUUID && !user.hasSentGCMRegistrationId);
        assertTrue(user.isVIP && user.canAddAttachmentToPrivateMessages && user.hasActivatedInvisibleMode);
        assertEquals("anna", user.username);
        assertEquals("CA", user.countryCode);
        assertEquals(Arrays.asList(3, 1, 2, 31, 1, 2, 1, 0), Arrays.asList(user.country, user.photo, user.gender,
                user.age, user.wants_gender, user.newMessages, user.newVisits, user.newFlashes));
        assertEquals("http://x/1_180.jpg", user.thumbnailpic180);

        // Absent keys keep their value, except caatm and invs, which reset; the same total of alerts is no update.
        assertEquals(Arrays.asList("success"), answer(screen, "{'response':'member','f':'','nm':1,'nv':1,'nf':1,'invs':'yes'}"));
        assertTrue(user.isVIP);
        assertFalse(user.canAddAttachmentToPrivateMessages || user.hasActivatedInvisibleMode);
        assertEquals("anna", user.username);
        assertEquals(2, user.gender);
        assertEquals(3, user.numberOfAlerts());
        // Only nm changes, to 0, so the total drops from 3 to 0+1+1 = 2, and the alerts hook is
        // expected again.
        assertEquals(Arrays.asList("alerts", "success"), answer(screen, "{'response':'member','nm':0}"));
    }

    @Test
    public void theSessionIdIsReadBackFromTheSavedCookies() {
        Activity screen = screen();
        MCApplication app = (MCApplication) screen.getApplication();
        // Before anything is saved, no session id is found.
        assertNull(MCAPIService.getSessionIDFromPersistentStorage(app, null));

        CookieManager cookies = (CookieManager) CookieHandler.getDefault();
        // Two cookies come in one Set-Cookie header; only the PHPSESSID one is expected back, as
        // name=value without its Path attribute.
        Map<String, List<String>> headers = Collections.singletonMap("Set-Cookie",
                Arrays.asList("MC_ST=1; Path=/", "PHPSESSID=abc123; Path=/"));
        try {
            // CookieManager.put declares IOException, so it is rethrown unchecked to keep the
            // test's signature plain.
            cookies.put(URI.create(server.baseUrl() + "/0.6/login.php"), headers);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        MCAPIService.saveCookiesToPersistentStorage(screen);
        assertEquals("PHPSESSID=abc123", MCAPIService.getSessionIDFromPersistentStorage(app, null));

        // Once logged out the store is empty, and so is what is saved.
        cookies.getCookieStore().removeAll();
        MCAPIService.saveCookiesToPersistentStorage(screen);
        assertNull(MCAPIService.getSessionIDFromPersistentStorage(app, null));
    }

    @Test
    public void errorsAreToldInTheUsersWords() {
        Context context = RuntimeEnvironment.getApplication();
        String url = server.baseUrl() + "/0.6/matches.php";
        String unknown = context.getString(R.string.Unknown_error), failed = context.getString(R.string.Connection_failed);
        RetrofitError network = RetrofitError.networkError(url, new IOException("Connection refused"));

        // Without a context there are no string resources, and the text expected is empty.
        assertEquals("", MCAPIService.userReadableError(network, null));
        assertEquals(unknown, MCAPIService.userReadableError(null, context));
        assertEquals(failed, MCAPIService.userReadableError(network, context));
        Response status500 = new Response(url, 500, "Internal Server Error", Collections.emptyList(), null);
        // A 500 from the server is expected to read as a failed connection, the same text as a
        // network error.
        assertEquals(failed, MCAPIService.userReadableError(RetrofitError.httpError(url, status500, null, null), context));
        Response ok = new Response(url, 200, "OK", Collections.emptyList(), null);
        // A 200 whose body is not JSON is an unknown error, not a connection failure.
        assertEquals(unknown, MCAPIService.userReadableError(
                RetrofitError.conversionError(url, ok, null, null, new ConversionException("not JSON")), context));
        // Any other exception gives the unknown-error text, a space, then its message.
        assertEquals(unknown + " strange", MCAPIService.userReadableError(new RuntimeException("strange"), context));

        // With no active network the same network error is expected to say the device is offline
        // instead of that the connection failed.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals(context.getString(R.string.Your_device_is_not_connected_to_the_Internet),
                MCAPIService.userReadableError(network, context));
    }
}
