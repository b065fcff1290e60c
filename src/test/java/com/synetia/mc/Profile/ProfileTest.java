/*
 * Robolectric tests for viewing another member's profile: its rows and photo pages, moving between
 * grid profiles, messages, flashes, favorites, reports, blocks, private-picture access and
 * interests. They also cover how MCProfile.loadFromMap reads profile JSON. Each test puts members
 * and their data on the server through act, then opens ProfileActivity with start, which waits
 * until loading ends. It then acts on views and checks toasts, dialogs or server answers. The
 * package-level helpers are shared with MyProfileViewTest. rows flattens every row's visible text
 * into one string to search in. Private-photo access is also checked outside the app, with
 * java.net.http requests carrying a session cookie.
 */
package com.synetia.mc.Profile;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.PictureDrawable;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.synetia.mc.AppTestBase;
import com.synetia.mc.MainActivity;
import com.synetia.mc.R;
import com.synetia.mc.model.MCProfile;
import com.synetia.mc.model.MiniMCProfile;
import com.synetia.mc.vip.VIPActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Another member's profile and the rules it rests on. */
public class ProfileTest extends AppTestBase {

    @Test
    public void viewsAMembersProfileFromTheGrid() {
        String me = member("Gridviewer", 2, 1), him = member("Gridman", 1, 2);
        // His texts, a detail and an interest are stored before the profile is opened, so all of
        // them must show up in the rows.
        act(him, "myprofile.php", "text1", "I draw maps", "text2", "Someone curious");
        act(him, "mydetails.php", "columnid", "height", "value", "3");
        act(him, "interest.php", "articlename", "Hiking");
        ProfileActivity a = fromGrid(me, him);
        assertEquals(him, text(a, R.id.usernameLine));
        // Whole years from the birth date in the code to today, so the expected age stays right as
        // time passes.
        int age = Period.between(LocalDate.of(1990, 5, 17), LocalDate.now()).getYears();
        // The line is the friendly name, trimmed, then a comma and the age.
        assertEquals(MiniMCProfile.friendlyNameFromUsername(him).trim() + ", " + age, text(a, R.id.genderAgeLine));
        // Height value 3 is shown as 170-180 cm.
        for (String shown : new String[]{"Paris", "I draw maps", "Someone curious", "Height", "170-180 cm", "Hiking"}) {
            assertTrue(shown, rows(a).contains(shown));
        }

        // A name the server doesn't know, and a suspended member, show their messages.
        assertTrue(rows(open("Nobody" + System.nanoTime())).contains(a.getString(R.string.You_cannot_see_this_profile)));
        // A suspended member gets a message of its own, distinct from the unknown name's.
        String gone = member("Gone", 1, 2);
        server.suspend(gone);
        assertTrue(rows(open(gone)).contains(a.getString(R.string.This_profile_has_been_suspended_as_is_no_longer_available)));
    }

    @Test
    public void swipesThroughThePhotosAndShowsOneFullScreen() {
        String me = member("Swiper", 2, 1), him = member("Photoman", 1, 2);
        for (int i = 0; i < 3; i++) server.act(him, "upload.php", photo());
        act(him, "myphotos.php", "makeprivate", "2");
        login(me);
        ProfileActivity a = open(him);
        ViewPager pager = a.findViewById(R.id.pager);
        View dots = a.findViewById(R.id.circlePageIndicator);
        // Main, public, and one placeholder page for the private photo I may not see.
        assertEquals(3, pager.getAdapter().getCount());
        // The placeholder page has no URL to load.
        assertNull(a.urlForPhotoAtPosition(2));
        assertEquals(View.VISIBLE, dots.getVisibility());
        ProfileBigImageView main = page(a, 0).mImageView;
        // settle waits until the main photo's image has finished loading.
        settle(() -> main.correctlyLoaded);

        // Tapping the main photo hides the action bar. The first back only brings the bar back and
        // leaves the screen open.
        main.performClick();
        assertFalse(a.getSupportActionBar().isShowing());
        a.onBackPressed();
        assertTrue(a.getSupportActionBar().isShowing());
        assertFalse(a.isFinishing());

        for (int p = 1; p <= 2; p++) {
            pager.setCurrentItem(p, false);
            // The indicator's private mCurrentPage must follow the pager at each page.
            assertEquals(p, (int) ReflectionHelpers.getField(dots, "mCurrentPage"));
        }
        // Back first steps back through the photos.
        a.onBackPressed();
        // From page 2, back lands on page 1 instead of closing the screen.
        assertEquals(1, pager.getCurrentItem());

        // A member without a photo shows the gender's silhouette.
        ProfileActivity none = open(member("Nophoto", 2, 1));
        ProfileBigImageView silhouette = page(none, 0).mImageView;
        // Without any upload, page 0 holds a PictureDrawable and still counts as correctly loaded.
        assertTrue(silhouette.correctlyLoaded);
        assertTrue(silhouette.getDrawable() instanceof PictureDrawable);
    }

    @Test
    public void movesToThePreviousAndNextProfileOfTheGrid() {
        String me = member("Browser", 2, 1);
        String first = member("Navfirst", 1, 2), second = member("Navsecond", 1, 2), third = member("Navthird", 1, 2);
        ProfileActivity a = fromGrid(me, second);
        ArrayList<String> list = a.mProfileDataFragment.profileArray;
        // The list comes from the grid, so its order is the grid's order.
        int at = list.indexOf(second);
        // Newest first: the third is just above the second, the first just below.
        assertEquals(Arrays.asList(third, second, first), list.subList(at - 1, at + 2));

        // Down moves to first, just below. Up twice then passes second and reaches third.
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_profile_down));
        settle(() -> first.equals(text(a, R.id.usernameLine)));
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_profile_up));
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_profile_up));
        settle(() -> third.equals(text(a, R.id.usernameLine)));
        RoboMenu menu = new RoboMenu(a);
        a.onCreateOptionsMenu(menu);
        // Up shows only when a profile sits above third. Third is at at - 1, so with second at
        // index 1, third is at 0 and up is hidden.
        assertEquals(at - 1 > 0, menu.findItem(R.id.action_profile_up).isVisible());
        assertTrue(menu.findItem(R.id.action_profile_down).isVisible());
    }

    @Test
    public void sendsAMessage() {
        String me = member("Writer", 2, 1), him = member("Reader", 1, 2);
        login(me);
        ProfileActivity a = open(him);
        reply(a, "Hello there");
        settle(() -> a.getString(R.string.Message_sent).equals(ShadowToast.getTextOfLatestToast()));
        String conversations = act(him, "conversations.php");
        assertTrue(conversations.contains("\"from\":\"" + me + "\"") && conversations.contains("Hello there"));

        // Spaces only count as empty. The toast comes at once, with no server answer to wait for.
        reply(a, "   ");
        assertEquals(a.getString(R.string.You_cant_send_an_empty_message), ShadowToast.getTextOfLatestToast());

        // A refusal from the server shows its reason: here he blocked me after the profile loaded.
        act(him, "block.php", "block", me);
        reply(a, "Still there?");
        settle(() -> a.getString(R.string.You_cannot_contact_this_member).equals(ShadowToast.getTextOfLatestToast()));
        // nb is still 1: only the first message reached him.
        assertTrue(act(him, "conversations.php").contains("\"nb\":\"1\""));

        // The profile itself may say why I can't write: he wants to meet men.
        ProfileActivity other = open(member("Notforme", 1, 1));
        // For this member the button answers with a dialog, whose text is checked below, instead
        // of the message box.
        other.findViewById(R.id.sendMessageButton).performClick();
        assertEquals(a.getString(R.string.This_member_wants_to_meet_men), dialogText());
    }

    @Test
    public void sendsAFlashOnlyOnce() {
        String me = member("Flasher", 2, 1), him = member("Flashed", 1, 2);
        login(me);
        // Both screens are loaded before any flash, so before still thinks none was sent.
        ProfileActivity a = open(him), before = open(him);
        a.findViewById(R.id.sendFlashButton).performClick();
        settle(() -> a.getString(R.string.Flash_sent).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(act(me, "flashes_mine.php").contains("\"name\":\"" + him + "\""));

        String already = a.getString(R.string.You_have_already_flashed_on_this_person);
        // The reset keeps the earlier toast from satisfying the next check.
        ShadowToast.reset();
        a.findViewById(R.id.sendFlashButton).performClick();
        // a knows about its own flash, so the refusal is shown at once.
        assertEquals(already, ShadowToast.getTextOfLatestToast());
        // A screen loaded before the flash asks the server, which refuses a second one.
        ShadowToast.reset();
        before.findViewById(R.id.sendFlashButton).performClick();
        settle(() -> already.equals(ShadowToast.getTextOfLatestToast()));
        // Splitting on the entry and subtracting one counts its occurrences: one flash gives two
        // pieces, hence 1.
        assertEquals(1, act(him, "flashes.php").split("\"name\":\"" + me + "\"").length - 1);
    }

    @Test
    public void addsAndRemovesAFavorite() {
        String me = member("Collector", 2, 1), him = member("Favorite", 1, 2);
        login(me);
        ProfileActivity a = open(him);
        String listed = "\"name\":\"" + him + "\"";
        a.findViewById(R.id.addToFavoritesButton).performClick();
        settle(() -> a.getString(R.string.Favorite_saved).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(act(me, "favorites.php").contains(listed));
        // The same button removes the favorite on the second tap. The check waits on
        // isInMyFavorites turning false, then reads the server list.
        a.findViewById(R.id.addToFavoritesButton).performClick();
        settle(() -> !a.mProfileDataFragment.mProfile.isInMyFavorites);
        assertFalse(act(me, "favorites.php").contains(listed));
    }

    @Test
    public void reportsAndBlocksAProfile() {
        String me = member("Guard", 2, 1), him = member("Pest", 1, 2);
        login(me);
        ProfileActivity a = open(him);
        clickRow(a, a.getString(R.string.Report_this_profile));
        assertEquals(a.getString(R.string.Do_you_really_want_to_report_this_profile), dialogText());
        // The report only goes out after the confirmation dialog's positive button.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        settle(() -> "OK".equals(ShadowToast.getTextOfLatestToast()));

        String listed = "\"name\":\"" + him + "\"";
        // Reporting alone keeps him in my matches; blocking below removes him.
        assertTrue(act(me, "matches.php").contains(listed));
        ShadowToast.reset();
        clickRow(a, "Block " + him);
        assertEquals("Block " + him + "?", dialogText());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        settle(() -> "OK".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(act(me, "matches.php").contains(listed));
        assertTrue(rows(open(him)).contains(a.getString(R.string.You_cannot_see_this_profile)));
    }

    @Test
    public void privatePicturesAreForVipsAndTheAuthorizationIsTakenBack() throws Exception {
        String me = member("Owner", 2, 1), him = member("Allowed", 1, 2);
        server.act(me, "upload.php", photo());
        server.act(me, "upload.php", photo());
        act(me, "myphotos.php", "makeprivate", "1");
        // Takes the URL of my private photo from my own photo list on the server.
        Matcher m = Pattern.compile("\"t\":\"private\",\"pic\":\"([^\"]+)\"").matcher(act(me, "myphotos.php"));
        assertTrue(m.find());
        String url = m.group(1);
        login(me);
        ProfileActivity a = open(him);
        // Not VIP: the row offers VIP instead.
        clickRow(a, a.getString(R.string.Allow_to_see_my_private_pictures));
        assertEquals(a.getString(R.string.This_feature_is_only_available_to_VIP_members), dialogText());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        nextStarted(a, VIPActivity.class);

        String his = session(him);
        // Before any authorization, his cookie gets 403 on the private URL.
        assertEquals(403, status(url, his));
        // The authorization is added straight through the server's page, since the app's row
        // needed VIP above.
        assertTrue(act(me, "change_private_pic_authorization.php", "add", him).contains("\"result\":\"ok\""));
        assertEquals(200, status(url, his));

        // Taking it back goes through the app's row.
        ProfileActivity again = open(him);
        // Taking it back works through the app's row even without VIP.
        clickRow(again, a.getString(R.string.Remove_authorization_to_see_my_private_pics));
        settle(() -> "OK".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(403, status(url, his));
        // After removal, the row offers the authorization again.
        assertTrue(rows(again).contains(a.getString(R.string.Allow_to_see_my_private_pictures)));
    }

    @Test
    public void addsOneOfTheMembersInterestsToMine() {
        String me = member("Curious", 2, 1), him = member("Hiker", 1, 2);
        act(him, "interest.php", "articlename", "Hiking");
        login(me);
        ProfileActivity a = open(him);
        // Tapping the interest's text opens the popup with the add item.
        find(row(a, "Hiking"), "Hiking").performClick();
        choosePopupItem(R.id.add_interest);
        settle(() -> a.getString(R.string.Interest_added).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(act(me, "profile.php").contains("\"interets\":[\"Hiking\"]"));
    }

    @Test
    public void photoPagesMadeOutOfOrderLandAtTheirPositions() {
        String me = member("Jumper", 2, 1), him = member("Album", 1, 2);
        // Five uploads give five pages, enough to jump past pages not yet made.
        for (int i = 0; i < 5; i++) server.act(him, "upload.php", photo());
        login(me);
        ProfileActivity a = open(him);
        ViewPager pager = a.findViewById(R.id.pager);
        // Jumping to page 3 makes page 3 before page 2.
        pager.setCurrentItem(3, false);
        settle(() -> true);
        // Each page's myPosition equals its index, page 3 included, though it was made before page
        // 2.
        for (int p = 0; p < 5; p++) assertEquals(p, page(a, p).myPosition);
        assertEquals(3, (int) ReflectionHelpers.getField(a.findViewById(R.id.circlePageIndicator), "mCurrentPage"));
    }

    @Test
    public void aRotationKeepsTheProfileReachedWithNext() {
        String me = member("Rotator", 2, 1), first = member("Before", 1, 2), second = member("After", 1, 2);
        login(me);
        // The profilearray extra gives the screen a two-profile list to move through without the
        // grid.
        ActivityController<ProfileActivity> c = start(intent(first).putStringArrayListExtra("profilearray",
                new ArrayList<>(Arrays.asList(first, second))));
        // Down moves from the first profile to the second.
        c.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_profile_down));
        settle(() -> second.equals(text(c.get(), R.id.usernameLine)));
        // The new activity must keep second, not fall back to the intent's first name.
        c.recreate();
        settle(() -> !c.get().isLoading);
        assertEquals(second, text(c.get(), R.id.usernameLine));
        assertEquals(second, c.get().mProfileDataFragment.mProfile.username);
    }

    @Test
    public void rowsAndPagesFollowTheProfilesData() {
        String me = member("Reader", 1, 2), her = member("Picky", 2, 1);
        // Her criteria are stored as a wanted gender plus an age range, which the row turns into a
        // sentence.
        act(her, "myprofile.php", "cherche_sexe", "1", "cherche_age1", "25", "cherche_age2", "40");
        server.act(her, "upload.php", photo());
        server.act(her, "upload.php", photo());
        act(her, "myphotos.php", "makeprivate", "1");
        login(me);
        ProfileActivity a = open(her);
        String rows = rows(a);
        // Gender 1 reads as a man, and 25 and 40 are the range's bounds.
        assertTrue(rows.contains("I want to meet a man between 25 and 40 years"));
        // City and region make two places, so the country is left out; no texts, no "Who I am".
        assertTrue(rows.contains("Paris") && rows.contains("Ile-de-France") && !rows.contains(" France "));
        assertFalse(rows.contains(a.getString(R.string.Who_I_am)));
        // The main photo, then one placeholder page for her private one.
        assertEquals(2, ((ViewPager) a.findViewById(R.id.pager)).getAdapter().getCount());
        // The page for her private photo has no URL until she allows me.
        assertNull(a.urlForPhotoAtPosition(1));

        // Once she allows me, her private photo takes that page.
        act(her, "change_private_pic_authorization.php", "add", me);
        // With the authorization added, a fresh screen gets a private_pic URL for page 1.
        assertTrue(open(her).urlForPhotoAtPosition(1).contains("/private_pic/"));

        // What profile.php's JSON becomes (numbers come as Doubles, some as strings).
        Map<String, Object> json = new HashMap<>();
        // Gender and ages come as strings, as the JSON sends them.
        json.put("cherche_sexe", "2");
        json.put("age1", "18");
        json.put("age2", "99");
        // privpnb as the Double 2.0 becomes 2; the same field as the string 3 becomes 3 below.
        json.put("privpnb", 2.0);
        // csmp is a list: false, then the reason, which land in canBeContacted and
        // canNotContactBecause.
        json.put("csmp", new ArrayList<>(Arrays.asList(false, "wrong_age")));
        MCProfile p = MCProfile.loadFromMap(json);
        assertEquals(2, p.nbOfPrivatePics);
        // Fields missing from the map give empty interests and no big public photos, and the
        // profile still counts as fully loaded.
        assertTrue(p.interests.isEmpty() && p.publicPhotosBig == null && p.isFullyLoaded);
        assertFalse(p.canBeContacted);
        assertEquals("wrong_age", p.canNotContactBecause);
        json.put("privpnb", "3");
        assertEquals(3, MCProfile.loadFromMap(json).nbOfPrivatePics);
    }

    // Helpers

    private static ProfileActivity fromGrid(String me, String him) {
        // The main screen is built from the login intent, so its grid lists profiles as seen by
        // me.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, login(me)).setup().get();
        GridView grid = main.findViewById(R.id.thumbGridView);
        // The grid shows the trimmed friendly name, so cells are matched on that, not on the
        // username.
        String name = MiniMCProfile.friendlyNameFromUsername(him).trim();
        // A one-slot array lets the lambda keep the cell it found across settle's retries.
        View[] cell = new View[1];
        settle(() -> {
            for (int i = 0; i < grid.getChildCount() && cell[0] == null; i++) {
                if (find(grid.getChildAt(i), name) != null) cell[0] = grid.getChildAt(i);
            }
            return cell[0] != null;
        });
        // The cell is clicked at its grid position, and the started intent must carry his
        // username.
        grid.performItemClick(cell[0], grid.getPositionForView(cell[0]), 0);
        Intent next = nextStarted(main, ProfileActivity.class);
        assertEquals(him, next.getStringExtra("name"));
        return start(next).get();
    }

    /**
     * The profile to show is passed under the name extra.
     */
    static Intent intent(String name) {
        return new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class).putExtra("name", name);
    }

    static ProfileActivity open(String name) {
        return start(intent(name)).get();
    }

    /** Starts the screen and waits for the profile's answer. */
    static ActivityController<ProfileActivity> start(Intent intent) {
        // setup runs the activity to resumed, then settle waits until isLoading turns false.
        ActivityController<ProfileActivity> c = Robolectric.buildActivity(ProfileActivity.class, intent).setup();
        settle(() -> !c.get().isLoading);
        return c;
    }

    /** The texts of every row of the profile, as the list shows them. */
    static String rows(ProfileActivity a) {
        // Each row's texts are preceded by '|' so rows stay apart in the string. Rows are built
        // fresh from the adapter rather than read from the screen.
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < a.mProfileContentAdapter.getCount(); i++) texts(row(a, i), s.append('|'));
        return s.toString();
    }

    static View row(ProfileActivity a, int i) {
        // A null convertView makes the adapter build a new view for row i.
        return a.mProfileContentAdapter.getView(i, null, a.mProfileContentListView);
    }

    static View row(ProfileActivity a, String text) {
        // Finds the first row whose texts contain the given text.
        return row(a, rowIndex(a, text));
    }

    static void clickRow(ProfileActivity a, String text) {
        // The first row containing the text is clicked with its index as both position and id.
        int i = rowIndex(a, text);
        a.mProfileContentListView.performItemClick(row(a, i), i, i);
    }

    private static int rowIndex(ProfileActivity a, String text) {
        // Matches on a substring of the row's joined texts and returns the first hit. When no row
        // matches, the test fails.
        for (int i = 0; i < a.mProfileContentAdapter.getCount(); i++) {
            if (texts(row(a, i), new StringBuilder()).toString().contains(text)) return i;
        }
        throw new AssertionError("no row " + text);
    }

    private static StringBuilder texts(View v, StringBuilder s) {
        // Depth first: each TextView adds its text and a space, then any children are walked in
        // order.
        if (v instanceof TextView) s.append(((TextView) v).getText()).append(' ');
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            texts(((ViewGroup) v).getChildAt(i), s);
        }
        return s;
    }

    static View find(View v, String text) {
        // Matches the whole text exactly, depth first, and returns the first hit or null.
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private static ProfileBigImageFragment page(ProfileActivity a, int p) {
        // Returns the pager adapter's item for page p.
        return (ProfileBigImageFragment) ((FragmentStatePagerAdapter) ((ViewPager) a.findViewById(R.id.pager)).getAdapter()).getItem(p);
    }

    private static void reply(ProfileActivity a, String text) {
        // Opens the message dialog, types the text and presses its positive button.
        a.findViewById(R.id.sendMessageButton).performClick();
        ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.editTextContentDialog)).setText(text);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * One client serves both the login and the photo requests.
     */
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    /** A session cookie of the member, from login.php. */
    private static String session(String username) throws Exception {
        // The form is posted to /0.6/login.php with the shared PASSWORD.
        HttpRequest login = HttpRequest.newBuilder(URI.create(server.baseUrl() + "/0.6/login.php"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("username=" + username + "&pwd=" + PASSWORD)).build();
        // Only the first Set-Cookie header is used, cut at the first ';' to keep name=value. get()
        // throws when the server sets no cookie.
        return HTTP.send(login, HttpResponse.BodyHandlers.discarding()).headers().firstValue("Set-Cookie").get().split(";")[0];
    }

    /** The HTTP status of a photo fetched with the cookie; HttpClient sends no other cookie. */
    private static int status(String url, String cookie) throws Exception {
        // A plain GET with that one cookie; the body is discarded and only the status is kept.
        HttpRequest get = HttpRequest.newBuilder(URI.create(url)).header("Cookie", cookie).build();
        return HTTP.send(get, HttpResponse.BodyHandlers.discarding()).statusCode();
    }
}
