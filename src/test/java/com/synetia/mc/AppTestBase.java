package com.synetia.mc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import android.support.v4.content.FileProvider;

import com.squareup.picasso.PicassoProvider;
import com.synetia.mc.core.UserStatus;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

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

    protected static final ApiServer server = AppTestRunner.server;

    private static int members;

    @Before
    public void host() {
        Robolectric.setupContentProvider(PicassoProvider.class, "com.synetia.mc.com.squareup.picasso");
        UserStatus.sharedUser().hasBeenDisconnected();
        // FileProvider keeps its roots across tests, but each test has a data folder of its own.
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    /** Creates a member on the server, born in 1990, in France; its email is emailOf(username). */
    protected static String member(String firstname, int gender, int wantsGender) {
        String email = firstname.toLowerCase() + (++members) + "." + System.nanoTime() + "@example.test";
        String username = server.createMember(email, PASSWORD, firstname, gender, wantsGender,
                "1990-05-17", "FR", "75011", "Paris");
        emails.put(username, email);
        return username;
    }

    private static final java.util.Map<String, String> emails = new java.util.HashMap<>();

    protected static String emailOf(String username) {
        return emails.get(username);
    }

    /** Idles the main looper until done holds, for at most ten seconds. */
    protected static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The next activity that the given one started (waiting for it), checked to be of the given class. */
    protected static Intent nextStarted(Activity from, Class<? extends Activity> expected) {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertEquals(expected.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    /** Logs in as the member through LoginActivity, as a user does; returns the matches screen's intent. */
    protected static Intent login(String username) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.email)).setText(emailOf(username));
        ((EditText) login.findViewById(R.id.password)).setText(PASSWORD);
        login.findViewById(R.id.sign_in_button).performClick();
        return nextStarted(login, MainActivity.class);
    }
}
