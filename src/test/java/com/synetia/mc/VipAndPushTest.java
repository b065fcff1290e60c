/*
 * Robolectric tests that drive the VIP screen and the push path end to end against the test server
 * of AppTestBase. The first opens the VIP screen from the drawer and checks its layout with no
 * store. It then repeats with a canned store answer whose owned purchase the server refuses, so
 * the member stays non-VIP. The second waits for a push registration id to be stored, then checks
 * that a login sends it and the UUID to the server. The third feeds typed pushes through
 * receivePush, which runs the manifest's receiver and then the job's work directly, and checks the
 * notification and refresh broadcast.
 */
package com.synetia.mc;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.design.widget.NavigationView;
import android.support.v4.app.JobIntentService;
import android.view.View;

import com.synetia.mc.API.GcmIntentService;
import com.synetia.mc.API.MCGCMService;
import com.synetia.mc.MP.ConversationListActivity;
import com.synetia.mc.core.MCWebViewActivity;
import com.synetia.mc.core.UserStatus;
import com.synetia.mc.util.IabHelper;
import com.synetia.mc.vip.VIPActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class VipAndPushTest extends AppTestBase {

    @Test
    public void vipScreenShowsStateAndTheServerRefusesAnOwnedPurchase() throws Exception {
        String me = member("Vera", 2, 1);
        // The drawer's VIP item is triggered through the menu, as a tap on it would be, on a
        // MainActivity started as the logged-in member.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, login(me)).setup().get();
        ((NavigationView) main.findViewById(R.id.left_drawer)).getMenu().performIdentifierAction(R.id.nav_vip, 0);
        // The captured entry intent is reused below, so both VIP screens start exactly as the
        // drawer starts them.
        Intent entry = nextStarted(main, VIPActivity.class);

        // No store here: billing is unavailable.
        VIPActivity vip = Robolectric.buildActivity(VIPActivity.class, entry).setup().get();
        assertEquals("Become a VIP", text(vip, R.id.becomeVIPText));
        assertEquals(View.GONE, vip.findViewById(R.id.enjoyYourVIPText).getVisibility());
        assertEquals(View.VISIBLE, vip.findViewById(R.id.inAppUnavailableText).getVisibility());
        assertEquals(View.GONE, vip.findViewById(R.id.one_month).getVisibility());
        vip.findViewById(R.id.seeConditionsLink).performClick();
        assertEquals(((MCApplication) vip.getApplication()).getWebServer() + "/conditions.php",
                nextStarted(vip, MCWebViewActivity.class).getStringExtra("url"));

        // A store that lists the offer and reports it owned, with the payload the app makes for me.
        Method produce = VIPActivity.class.getDeclaredMethod("produceDeveloperPayload");
        // The payload method is private, so it is reached by reflection; the canned purchase then
        // carries the payload this activity produces, and the refusal checked below comes from the
        // server answer.
        produce.setAccessible(true);
        String purchase = new JSONObject().put("productId", "mc.vip.1m").put("purchaseToken", "t1")
                .put("developerPayload", produce.invoke(vip)).toString();
        try {
            // The product details carry the price text "4,99 €", which the button subtitle shows
            // verbatim as "1 month for 4,99 €".
            IabHelper.setStoreAnswerForTests(0, "{\"productId\":\"mc.vip.1m\",\"price\":\"4,99 €\"}", purchase, "c2lnbmF0dXJl");
            // Adding the title extra to the same intent replaces the default heading, as the next
            // assertion on becomeVIPText checks.
            entry.putExtra(VIPActivity.BUNDLE_KEY_TITLE, "Become a VIP to read it");
            VIPActivity offer = Robolectric.buildActivity(VIPActivity.class, entry).setup().get();
            assertEquals("Become a VIP to read it", text(offer, R.id.becomeVIPText));
            assertEquals(View.VISIBLE, offer.findViewById(R.id.one_month).getVisibility());
            assertEquals("1 month for 4,99 €", text(offer, R.id.buttonSubTitle));
            // vip_android_check.php answers for the member with vip false.
            waitFor(() -> logged("VIPActivity", "Purchase finished"));
            assertTrue(logged("VIPActivity", "The server did not confirm the purchase"));
            assertFalse(UserStatus.sharedUser().isVIP);
        } finally {
            // Reset in finally so the canned store answer cannot leak into later tests, even when
            // an assertion above fails.
            IabHelper.setStoreAnswerForTests(3, null, null, null);
        }
    }

    @Test
    public void pushRegistrationIsSentUntilTheServerHasIt() {
        // Registration runs in the background from application start; the test polls until the
        // shared preferences hold a non-empty id.
        Application app = RuntimeEnvironment.getApplication();
        waitFor(() -> !app.getSharedPreferences("MCGCMService", Context.MODE_PRIVATE)
                .getString(MCGCMService.PROPERTY_REG_ID, "").isEmpty());
        String gcmid = UserStatus.sharedUser().gcmRegistrationId;
        assertEquals(gcmid, app.getSharedPreferences("MCGCMService", Context.MODE_PRIVATE)
                .getString(MCGCMService.PROPERTY_REG_ID, ""));

        String me = member("Gina", 2, 1);
        Intent main = login(me);
        // Neither flag is set right after login, so the wait below proves that setting up
        // MainActivity is what sends both values.
        assertFalse(UserStatus.sharedUser().hasSentGCMRegistrationId || UserStatus.sharedUser().hasSentUUID);
        Robolectric.buildActivity(MainActivity.class, main).setup();
        waitFor(() -> UserStatus.sharedUser().hasSentGCMRegistrationId && UserStatus.sharedUser().hasSentUUID);
        // gcmidOf reads what the test server recorded for the member, which must equal the locally
        // stored id.
        assertEquals(gcmid, server.gcmidOf(me));
    }

    @Test
    public void pushPostsANotificationOpeningTheScreenOfItsType() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // Each row holds the push type, the expected title and the activity the notification
        // opens; an unknown type falls back to the title "New" and MainActivity.
        Object[][] cases = {
                {"newmess", "You have a new message", ConversationListActivity.class},
                {"newvisit", "Visits received", VisitsActivity.class},
                {"newflash", "Flashes received", FlashActivity.class},
                {"newsomething", "New", MainActivity.class}};
        for (Object[] c : cases) {
            // Broadcasts from earlier cases are cleared so the scan below sees only those caused
            // by this push.
            shadowOf(app).clearBroadcastIntents();
            receivePush(app, c[0] + "", "Hello from Ana");
            // All push types post under the same NOTIFICATION_ID, so this reads the notification
            // of the current case.
            Notification n = shadowOf(notifications).getNotification(GcmIntentService.NOTIFICATION_ID);
            assertEquals(c[1], n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
            assertEquals("Hello from Ana", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            assertEquals(((Class<?>) c[2]).getName(),
                    shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
            boolean refreshed = false;
            for (Intent b : shadowOf(app).getBroadcastIntents()) {
                refreshed |= "com.synetia.mc.filter.newmess".equals(b.getAction());
            }
            // Only a newmess push may send the newmess refresh broadcast; every other type must
            // not.
            assertEquals(c[0].equals("newmess"), refreshed);
        }

        notifications.cancelAll();
        // A push without a type extra posts nothing; cancelAll beforehand makes the count of zero
        // a real check.
        receivePush(app, null, "Hello from Ana");
        assertEquals(0, shadowOf(notifications).size());
    }

    /** GCM hands the push to the receiver the manifest declares for it; JobScheduler then runs the job's work in GcmIntentService. */
    private static void receivePush(Application app, String type, String message) throws Exception {
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", message);
        if (type != null) push.putExtra("type", type);
        // The first receiver the package manager resolves for the RECEIVE action is built by class
        // name and called, as the system would deliver the push.
        ResolveInfo receiver = app.getPackageManager().queryBroadcastReceivers(push, 0).get(0);
        ((BroadcastReceiver) Class.forName(receiver.activityInfo.name).getDeclaredConstructor().newInstance()).onReceive(app, push);
        // The receiver only schedules the work; the pending job with this id must target
        // GcmIntentService.
        JobInfo job = shadowOf(app.getSystemService(JobScheduler.class)).getPendingJob(50);
        assertEquals(GcmIntentService.class.getName(), job.getService().getClassName());
        GcmIntentService service = Robolectric.buildService(GcmIntentService.class, push).create().get();
        // onHandleWork is protected in JobIntentService, so reflection calls it synchronously with
        // the push instead of letting the job run.
        Method work = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
        work.setAccessible(true);
        work.invoke(service, push);
        // Cancelling the job lets the next call find the job its own push schedules.
        app.getSystemService(JobScheduler.class).cancel(50);
    }

    /**
     * True when any log entry under the tag contains the substring; a tag with no entries gives
     * false.
     */
    private static boolean logged(String tag, String part) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(part)) return true;
        }
        return false;
    }
}
