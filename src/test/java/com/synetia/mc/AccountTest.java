/*
 * Drives the account flows against the test API server that AppTestBase sets up. The flows covered
 * are sign-up from the welcome screen, login and its refusals, staying signed in across a restart,
 * logout, unknown or suspended sessions, and the lost-password page. Each test builds real
 * activities, clicks their views and follows the intents they start through nextStarted. It then
 * checks the screen and, through act or matchesAnswerWith, what the server holds. The session
 * lives in the static MCAPIService.currentSessionID and in UserStatus.sharedUser(), both reset or
 * overwritten as the steps go.
 */
package com.synetia.mc;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.synetia.mc.API.MCAPIService;
import com.synetia.mc.core.MCLocator;
import com.synetia.mc.core.MCWebViewActivity;
import com.synetia.mc.core.UserStatus;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountTest extends AppTestBase {

    @Test
    public void joinFromWelcomeCreatesTheMemberAndOpensTheGrid() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The location permissions are granted before any screen is built, so the sign-up screen's
        // locator may take the simulated fix below.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        click(welcome, R.string.Sign_up);
        // The sign-up screen is built from the very intent the welcome screen started, so whatever
        // that intent carries reaches it.
        SubscribeActivity join = Robolectric.buildActivity(SubscribeActivity.class,
                nextStarted(welcome, SubscribeActivity.class)).setup().get();

        // The device is in Lyon; its geocoder knows the town and postal code, not the country.
        Address address = new Address(Locale.FRANCE);
        address.setLocality("Lyon");
        address.setPostalCode("69001");
        // The locator's geocoder sits in a private field, so reflection reaches it and its shadow
        // is told which address every reverse lookup returns.
        Field geocoder = MCLocator.class.getDeclaredField("mGeocoder");
        geocoder.setAccessible(true);
        shadowOf((Geocoder) geocoder.get(join.mcLocator)).setFromLocation(Collections.singletonList(address));
        // The fix comes only after the geocoder is primed, so the lookup it causes returns the
        // Lyon address; waitFor idles the main looper until the locator has stored it.
        simulateLocation(45.76, 4.83);
        waitFor(() -> join.mcLocator.latestAddress != null);

        // Section 1: a woman looking for a man, born on 17 May 1990.
        row(join, 0).performClick();
        row(join, 1).performClick();
        // Row 2 opens the birthday picker, read back as the latest dialog.
        row(join, 2).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The latest allowed date must lie before now minus 18 × 365 days, i.e. 567 648 000 000
        // ms; the L suffixes keep the product in long arithmetic, where an int would overflow.
        assertTrue(picker.getDatePicker().getMaxDate() < System.currentTimeMillis() - 18 * 365L * 86400000L);
        // DatePicker months count from zero, so 4 is May.
        picker.updateDate(1990, 4, 17);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(join).clickMenuItem(R.id.action_accept);

        // Section 2: postal code and city come from the location, the country from the dialog.
        assertEquals("69001", edit(join, 1).getText().toString());
        assertEquals("Lyon", edit(join, 2).getText().toString());
        row(join, 0).performClick();
        // The country chooser is a DialogFragment whose transaction is posted; idling the main
        // looper commits it so findFragmentByTag finds it.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment countries = (DialogFragment) join.getFragmentManager().findFragmentByTag("fragment_choose_country");
        ((ListView) countries.getDialog().findViewById(R.id.country_name_list)).performItemClick(null, 0, 0);
        shadowOf(join).clickMenuItem(R.id.action_accept);

        // Section 3: the terms link to the web server's pages; then the account, and Finish.
        TextView terms = (TextView) row(join, 3).findViewById(R.id.checkboxDetailLine);
        // The terms line carries two URLSpans, checked in order against the conditions and
        // privacy-policy paths the application builds.
        URLSpan[] links = ((Spanned) terms.getText()).getSpans(0, terms.length(), URLSpan.class);
        assertEquals(((MCApplication) app).getConditionsPath(), links[0].getURL());
        assertEquals(((MCApplication) app).getPrivacyPolicyPath(), links[1].getURL());
        // nanoTime keeps the address unique on the one server that every test in the JVM shares.
        String email = "zoe." + System.nanoTime() + "@example.test";
        edit(join, 0).setText("Zoe");
        edit(join, 1).setText(PASSWORD);
        edit(join, 2).setText(email);
        row(join, 3).findViewById(R.id.checkbox_1).performClick();
        row(join, 4).findViewById(R.id.checkbox_1).performClick();
        // Row 5 finishes the form; it must submit the account and start the matches screen.
        row(join, 5).performClick();

        MainActivity main = Robolectric.buildActivity(MainActivity.class, nextStarted(join, MainActivity.class)).setup().get();
        // The first grid fragment's initial load is awaited so the signed-in member is known
        // before its username is read.
        waitFor(() -> main.thbFragments.get(0).hasCompletedInitialLoad);
        String me = UserStatus.sharedUser().username;
        // The server chooses the username; only its first-name prefix is predictable.
        assertTrue(me.startsWith("Zoe"));
        // The profile is fetched as the member itself, so the checks cover what sign-up actually
        // stored on the server.
        String profile = act(me, "profile.php", "name", me);
        // Whole years since the birthday as of today, so the expected age is one less on the day
        // before the birthday than on the birthday itself.
        int age = Period.between(LocalDate.of(1990, 5, 17), LocalDate.now()).getYears();
        // Each field is matched as a raw JSON substring, so every value must appear quoted exactly
        // as the server writes it.
        for (String field : new String[]{"\"sexe\":\"2\"", "\"cherche_sexe\":\"1\"", "\"age\":\"" + age + "\"",
                "\"pays\":\"France\"", "\"code_postal\":\"69001\"", "\"ville\":\"Lyon\""}) {
            // The field is the failure message, naming the one that is missing.
            assertTrue(field, profile.contains(field));
        }
    }

    @Test
    public void joinRefusesAStepWithAMissingField() {
        SubscribeActivity join = Robolectric.buildActivity(SubscribeActivity.class).setup().get();
        // The first accept passes section 1 as it is built; the second meets section 2 with no
        // country chosen.
        shadowOf(join).clickMenuItem(R.id.action_accept);
        shadowOf(join).clickMenuItem(R.id.action_accept);

        assertEquals(join.getString(R.string.Please_fill_out_all_fields), ShadowToast.getTextOfLatestToast());
        // The Country row still at position 0 shows the form stayed on section 2.
        assertEquals(join.getString(R.string.Country), text(row(join, 0), R.id.leftLine));
    }

    @Test
    public void logInRefusesWrongEntriesThenOpensTheGridAndKeepsTheEmail() {
        String me = member("Lea", 2, 1);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText email = (EditText) login.findViewById(R.id.email);
        EditText password = (EditText) login.findViewById(R.id.password);

        // Only the password is set; the empty email must be refused with its error on the email
        // field.
        password.setText(PASSWORD);
        login.findViewById(R.id.sign_in_button).performClick();
        assertEquals(login.getString(R.string.Please_fill_out_all_fields), email.getError().toString());

        email.setText(emailOf(me));
        password.setText("wrong-password");
        login.findViewById(R.id.sign_in_button).performClick();
        // A wrong password needs the server's answer, so the test waits for the error to appear,
        // and no screen may have been started.
        waitFor(() -> password.getError() != null);
        assertEquals(login.getString(R.string.Unknown_username_or_password), password.getError().toString());
        assertNull(shadowOf(login).getNextStartedActivity());

        password.setText(PASSWORD);
        login.findViewById(R.id.sign_in_button).performClick();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, nextStarted(login, MainActivity.class)).setup().get();
        waitFor(() -> main.thbFragments.get(0).hasCompletedInitialLoad);
        assertEquals(me, UserStatus.sharedUser().username);

        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // A fresh login screen must show the email of the last successful login.
        assertEquals(emailOf(me), text(again, R.id.email));
    }

    @Test
    public void aNewStartOfTheAppStaysSignedIn() {
        String me = member("Anna", 2, 1);
        login(me);
        String session = MCAPIService.currentSessionID;

        // The process ends: what it held in memory is gone, the preferences stay; then the app starts again.
        UserStatus.sharedUser().hasBeenDisconnected();
        // Running the Application's onCreate again plays the restart; it must bring back the same
        // session ID from what was kept.
        RuntimeEnvironment.getApplication().onCreate();
        assertEquals(session, MCAPIService.currentSessionID);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // The launcher intent targets the MainActivity of the com.synetia.meetcrunch package, not
        // the grid class of this one; it must start no login screen and load the grid itself.
        com.synetia.meetcrunch.MainActivity main = Robolectric.buildActivity(
                com.synetia.meetcrunch.MainActivity.class, launch).setup().get();

        assertNull(shadowOf(main).getNextStartedActivity());
        waitFor(() -> main.thbFragments.get(0).hasCompletedInitialLoad);
        assertEquals(me, UserStatus.sharedUser().username);
    }

    @Test
    public void logOutFromTheDrawerEndsTheSession() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, login(member("Clara", 2, 1))).setup().get();
        waitFor(() -> main.thbFragments.get(0).hasCompletedInitialLoad);
        String session = MCAPIService.currentSessionID;

        ((NavigationView) main.findViewById(R.id.left_drawer)).getMenu().performIdentifierAction(R.id.nav_options, 0);
        // The options entry of the drawer opens a popup menu, whose disconnect item is chosen.
        choosePopupItem(R.id.disconnect);

        nextStarted(main, LoginActivity.class);
        assertFalse(UserStatus.sharedUser().isLoggedIn);
        // The old session ID is sent again directly; needlogin shows the server ended it, not just
        // the app forgetting it.
        assertEquals("needlogin", matchesAnswerWith(session));
    }

    @Test
    public void anUnknownSessionLeadsToLoginAndASuspendedOneToTheBlockingDialog() {
        String me = member("Eva", 2, 1);
        Intent grid = login(me);
        // The app holds a session that the server does not know.
        ((CookieManager) CookieHandler.getDefault()).getCookieStore().removeAll();
        MCAPIService.currentSessionID = "PHPSESSID=unknown00session";
        MainActivity refused = Robolectric.buildActivity(MainActivity.class, grid).setup().get();
        nextStarted(refused, LoginActivity.class);

        grid = login(me);
        // The member is suspended on the server after login, so the grid's own requests meet the
        // suspension.
        server.suspend(me);
        MainActivity suspended = Robolectric.buildActivity(MainActivity.class, grid).setup().get();
        String blocked = suspended.getString(R.string.Access_blocked);
        // Other dialogs may show first, so the wait lasts until the latest one has the blocking
        // title.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && blocked.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // It cannot be cancelled, so only its button leaves it.
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals(suspended.getString(R.string.Your_account_has_been_suspended), shadowOf(dialog).getMessage().toString());
        // The member stays until the dialog's OK.
        assertEquals(me, UserStatus.sharedUser().username);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Only the OK button clears the member.
        assertNull(UserStatus.sharedUser().username);
        nextStarted(suspended, LoginActivity.class);
    }

    @Test
    public void passwordLostOpensTheWebServersPage() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.string.layout_a_password_lost);

        Intent page = nextStarted(login, MCWebViewActivity.class);
        // The page is the web server's base plus a fixed path; the intent extra and the URL the
        // web view loaded must both equal it.
        String url = ((MCApplication) login.getApplication()).getWebServer() + "/mdp_perdu_access_create.php";
        assertEquals(url, page.getStringExtra("url"));
        MCWebViewActivity web = Robolectric.buildActivity(MCWebViewActivity.class, page).setup().get();
        assertEquals(url, shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    /** Clicks the view showing the given text, as a user does. */
    private static void click(android.app.Activity activity, int text) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches text contained in a view's text, ignoring case, and the first
        // match is clicked; when nothing matches, get(0) throws.
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(text), View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    /** The sign-up form's row at this position (separators lie between the rows). */
    private static View row(SubscribeActivity join, int position) {
        // A separator follows each row, so rows sit at even child indexes: position 3 is child 6.
        return ((LinearLayout) join.findViewById(R.id.subscribeFieldContainer)).getChildAt(2 * position);
    }

    private static EditText edit(SubscribeActivity join, int position) {
        return (EditText) row(join, position).findViewById(R.id.editLine);
    }

    /** The "response" of a matches request sent with the given session cookie. */
    private static Object matchesAnswerWith(String session) {
        // This overwrites the app's session for the rest of the test.
        MCAPIService.currentSessionID = session;
        // A one-element array lets the anonymous callback hand back its result, since captured
        // locals must be effectively final.
        Object[] answer = new Object[1];
        MCAPIService.sharedInterface().getMatches(0, new Callback<Map<String, Object>>() {
            @Override
            public void success(Map<String, Object> json, Response response) {
                answer[0] = json.get("response");
            }

            @Override
            public void failure(RetrofitError error) {
                // A failure is stored too, so the wait ends either way; a success whose response
                // is null keeps the slot empty and the wait times out.
                answer[0] = error;
            }
        });
        waitFor(() -> answer[0] != null);
        return answer[0];
    }
}
