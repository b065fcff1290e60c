package com.synetia.mc;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import android.support.v4.content.FileProvider;

import com.squareup.picasso.PicassoProvider;
import com.synetia.mc.API.MCAPIService;
import com.synetia.mc.API.MCImager;
import com.synetia.mc.core.UserStatus;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.time.LocalDate;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import apiserver.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app as Robolectric hosts it: its content providers, a fresh member state, and the API server. */
@RunWith(AppTestRunner.class)
@Config(shadows = AppTestBase.ToastWithView.class)
public abstract class AppTestBase {

    /**
     * Robolectric's text toasts have no view. At the app's target SDK (29) a device gives them
     * one, which the app colours red for errors.
     */
    @Implements(Toast.class)
    public static class ToastWithView extends ShadowToast {
        @Implementation
        protected static Toast makeText(Context context, CharSequence text, int duration) {
            Toast toast = ShadowToast.makeText(context, text, duration);
            toast.setView(new TextView(context));
            return toast;
        }
    }

    public static final String PASSWORD = "secret1";

    /**
     * The same instance the runner started, shared by every test class.
     */
    protected static final ApiServer server = AppTestRunner.server;

    /**
     * Static, so it keeps counting across tests; with nanoTime below, no two members share an
     * email.
     */
    private static int members;

    @Before
    public void host() {
        // Picasso is reached through its provider, set up again for each test under the app's
        // authority.
        Robolectric.setupContentProvider(PicassoProvider.class, "com.synetia.mc.com.squareup.picasso");
        // Clears the member left by the previous test.
        UserStatus.sharedUser().hasBeenDisconnected();
        // FileProvider keeps its roots across tests, but each test has a data folder of its own.
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    /** Creates a member on the server, born in 1990, in France; its email is emailOf(username). */
    protected static String member(String firstname, int gender, int wantsGender) {
        return member(firstname, gender, wantsGender, "1990-05-17", "FR", "75011", "Paris");
    }

    /** Creates a member with its own birthday (year-month-day) and place; returns its username. */
    protected static String member(String firstname, int gender, int wantsGender, String birthday,
                                   String country, String postalCode, String city) {
        // For example "lea3.<nanoTime>@example.test".
        String email = firstname.toLowerCase() + (++members) + "." + System.nanoTime() + "@example.test";
        String username = server.createMember(email, PASSWORD, firstname, gender, wantsGender,
                birthday, country, postalCode, city);
        // Emails are only known for members made here; emailOf returns null for any other
        // username.
        emails.put(username, email);
        return username;
    }

    /** The birthday of someone who turns the age today. */
    protected static String bornAged(int age) {
        // On 29 February this gives 28 February in a year without one.
        return LocalDate.now().minusYears(age).toString();
    }

    private static final java.util.Map<String, String> emails = new java.util.HashMap<>();

    protected static String emailOf(String username) {
        return emails.get(username);
    }

    /** Idles the main looper until done holds, for at most ten seconds. */
    protected static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // The condition is checked only after idling, so posted work runs first.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            // Fails "timed out" after ten seconds of real time.
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                // Sleeping lets background threads, such as network calls, move on.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Like waitFor, letting the clock run too (Picasso and the animations wait on it). */
    protected static void settle(BooleanSupplier done) {
        waitFor(() -> {
            // Each round also moves the clock 100 ms, so delayed posts run too.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return done.getAsBoolean();
        });
    }

    /** The next activity that the given one started (waiting for it), checked to be of the given class. */
    protected static Intent nextStarted(Activity from, Class<? extends Activity> expected) {
        Intent[] next = new Intent[1];
        // getNextStartedActivity takes the intent off the queue, so a second call gives the next
        // one.
        waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        // Only the class name is compared.
        assertEquals(expected.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    /** Logs in as the member through LoginActivity, as a user does; returns the matches screen's intent. */
    protected static Intent login(String username) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.email)).setText(emailOf(username));
        ((EditText) login.findViewById(R.id.password)).setText(PASSWORD);
        login.findViewById(R.id.sign_in_button).performClick();
        // The intent is only returned; the caller builds the screen from it.
        return nextStarted(login, MainActivity.class);
    }

    /** Logs in as the member, then starts the screen as the app starts it. */
    protected static <T extends Activity> T open(Class<T> screen, String me) {
        login(me);
        // Built with no intent, as a screen without extras.
        return Robolectric.buildActivity(screen).setup().get();
    }

    /** Starts what start makes while the API server cannot be reached, then points the app back at it. */
    protected static <T> T offline(Supplier<T> start) {
        // Nothing listens on port 1, so every request fails; the finally points the app back even
        // when start throws.
        MCAPIService.configure("http://127.0.0.1:1", RuntimeEnvironment.getApplication());
        try {
            return start.get();
        } finally {
            MCAPIService.configure(server.baseUrl(), RuntimeEnvironment.getApplication());
        }
    }

    /** The server's answer to the member's request (without a photo). */
    protected static String act(String username, String endpoint, String... params) {
        return server.act(username, endpoint, null, params);
    }

    /** A private message from one member to another, sent on the server; returns its answer. */
    protected static String send(String from, String to, String message) {
        return act(from, "emails_send.php", "num", "", "to", to, "title", "Hello", "message", message);
    }

    /** A small JPEG picture, as a camera or a gallery gives one. */
    protected static byte[] photo() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** The text of the view with this id on the screen. */
    protected static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    /** The text of the view with this id in the view (a row, a header). */
    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The row the list shows at the position. */
    protected static View row(ListView list, int position) {
        // With no view to reuse, each call builds a new row, not the one on screen.
        return list.getAdapter().getView(position, null, list);
    }

    /** The message of the latest alert dialog, in the app's dialog layout. */
    protected static String dialogText() {
        return ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.textViewContentDialog))
                .getText().toString();
    }

    /** Clicks a button of the latest alert dialog, then runs what that posted. */
    protected static void clickDialogButton(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Chooses an item of the latest popup menu, as a tap on it does. */
    protected static void choosePopupItem(int id) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The listener is called directly, so the popup need not be showing; an unknown id passes
        // null.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(id));
    }

    /** An app of the device that answers the intent, like a camera or a gallery. */
    protected static void installPhotoApp(Intent intent) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.packageName = info.activityInfo.applicationInfo.packageName = "com.example.photos";
        info.activityInfo.name = "com.example.photos.Main";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    /** The user allows the storage access that MCImager asked the screen for. */
    protected static void allowStorage(Activity screen) {
        // The request code must be MCImager's, or the screen will not treat it as its request.
        screen.onRequestPermissionsResult(MCImager.PERMISSION_EXTERNAL_STORAGE,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
    }

    /** The device's GPS reports this place, now. */
    protected static void simulateLocation(double latitude, double longitude) {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        // Stamped now, so the fix is current.
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(here);
    }
}
