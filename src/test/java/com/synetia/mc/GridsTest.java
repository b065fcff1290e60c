/*
 * Robolectric tests drive the thumbnail grids of the matches, visits, flashes and favorites
 * screens against the server that AppTestBase's member, act and login helpers reach. Each test
 * first builds server state with act calls, then starts an activity, waits on a
 * ThumbnailFragment's isLoadingProfiles or hasReachedEnd flag, and checks its categories, its
 * footers and the intents it starts. The helpers flatten a grid's profiles into usernames in
 * display order, scroll far enough to make the fragment ask for its next page, and tap cells or
 * footer buttons the way a touch would. The last tests call processData and getTargetColumnWidth
 * on fragments that have no server behind them.
 */
package com.synetia.mc;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.synetia.mc.API.MCImager;
import com.synetia.mc.Profile.ProfileActivity;
import com.synetia.mc.model.MiniMCProfile;
import com.synetia.mc.vip.VIPActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GridsTest extends AppTestBase {

    // Aged 85, within the 80 to 90 asked for below: apart from the members of other tests, who are younger.
    private static String old(String firstname, String country, String postalCode) {
        // Returns the new member's username, which is what the grid lists and what the expected
        // lists below hold.
        return member(firstname, 2, 1, bornAged(85), country, postalCode, "Town");
    }

    /**
     * Walks the categories in header order and each category in its own order, so a test can
     * compare the whole grid, every loaded page included, with one flat list.
     */
    private static List<String> names(ThumbnailFragment grid) {
        List<String> names = new ArrayList<>();
        for (ArrayList<MiniMCProfile> category : grid.categories) {
            for (MiniMCProfile p : category) names.add(p.username);
        }
        return names;
    }

    private static void scrollDown(ThumbnailFragment grid) {
        // Each call moves the grid down by its own visible height; ten of them bring the bottom
        // cells on screen, which is what makes the fragment request its next page.
        for (int i = 0; i < 10; i++) grid.thumbGridView.scrollListBy(grid.thumbGridView.getHeight());
    }

    // Scrolls down to the last cell, then waits for the page this asked for.
    private static void scrollToTheEnd(ThumbnailFragment grid) {
        scrollDown(grid);
        // Asserting that the load started keeps the wait below honest: with no request in flight
        // the flag would already be false and the wait would pass with no new page.
        assertTrue(grid.isLoadingProfiles);
        waitFor(() -> !grid.isLoadingProfiles);
        // The next frame lays the new cells out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    // Taps the cell on screen that the predicate picks, as a finger does.
    private static void tap(GridView grid, java.util.function.Predicate<View> which) {
        // Only the cells laid out now are children, so the wanted cell must already be scrolled
        // into view; the click listener receives the adapter position from getPositionForView, not
        // the child index.
        for (int i = 0; i < grid.getChildCount(); i++) {
            View cell = grid.getChildAt(i);
            if (which.test(cell)) {
                int position = grid.getPositionForView(cell);
                grid.performItemClick(cell, position, grid.getItemIdAtPosition(position));
                return;
            }
        }
        // Reached when no visible cell matches, for instance when the cell lies below the screen.
        throw new AssertionError("no such cell on screen");
    }

    private static View footer(ThumbnailFragment grid, int id) {
        // Footers live in the fragment's own view, so the lookup fails before the fragment has
        // one.
        return grid.getView().findViewById(id);
    }

    // The footer's button (each footer holds its text, then its button).
    private static void press(View footer) {
        ((ViewGroup) footer).getChildAt(1).performClick();
    }

    private static String footerText(ThumbnailFragment grid) {
        return text(grid.getView(), R.id.GridViewFooterMessageText);
    }

    @Test
    public void matchesGridShowsCategoriesLoadsMoreOnScrollingAndOpensAProfile() {
        // Marc searches for members of sex 2 aged 80 to 90, so only the members made by old()
        // below fall in his results.
        String me = member("Marc", 1, 2);
        act(me, "myprofile.php", "cherche_sexe", "2", "cherche_age1", "80", "cherche_age2", "90");
        List<String> expected = new ArrayList<>();
        // Inserting each new member at the front gives newest first, the order the grid shows.
        // With 31 of them, one more than the first page of 30, the last Parisienne only arrives
        // with the second page.
        for (int i = 0; i < 31; i++) expected.add(0, old("Parisienne", "FR", "75002"));
        String lyon = old("Lyonnaise", "FR", "69001");
        String brussels = old("Bruxelloise", "BE", "1000");
        // The expected total is 33: the 31 of the first category, then one for each of the other
        // two, in that order.
        expected.addAll(asList(lyon, brussels));

        MainActivity main = Robolectric.buildActivity(MainActivity.class, login(me)).setup().get();
        ThumbnailFragment grid = main.thbFragments.get(0);
        // The first page stops at 30 profiles; scrollToTheEnd then loads the remaining three,
        // which are appended to their categories.
        waitFor(() -> names(grid).size() == 30);
        scrollToTheEnd(grid);
        assertEquals(expected, names(grid));
        assertEquals(asList("Near you", "In France", "Elsewhere"), grid.categoryNames);
        // One header for each category name.
        assertEquals(3, grid.mThumbnailAdapter.getNumHeaders());

        // After the second page the Lyonnaise cell sits near the new bottom, so the grid is
        // scrolled again to bring it on screen.
        scrollDown(grid);
        // Header cells have no R.id.name view, and the null check skips them.
        tap(grid.thumbGridView, cell -> cell.findViewById(R.id.name) != null
                && text(cell, R.id.name).equals("Lyonnaise"));
        Intent profile = nextStarted(main, ProfileActivity.class);
        assertEquals(lyon, profile.getStringExtra("name"));
        // Category 1 is "In France", whose first and only profile is Lyon.
        assertEquals(grid.categories.get(1).get(0).picbig, profile.getStringExtra("picbig"));
        // The profile screen gets every username in grid order, all 33, not just the tapped
        // category.
        assertEquals(expected, profile.getStringArrayListExtra("profilearray"));
    }

    @Test
    public void visitsReceivedAndMineInTwoTabsWithThePlusTileLeadingToVip() {
        // Vera visits Victor and Victor visits Vanessa, so each tab holds exactly one profile.
        String me = member("Victor", 1, 2), visitor = member("Vera", 2, 1), visited = member("Vanessa", 2, 1);
        act(visitor, "profile.php", "name", me);
        act(me, "profile.php", "name", visited);

        VisitsActivity visits = open(VisitsActivity.class, me);
        ThumbnailFragment received = visits.thbFragments.get(0), mine = visits.thbFragments.get(1);
        waitFor(() -> names(received).size() == 1 && names(mine).size() == 1);
        assertEquals(asList(visitor), names(received));
        assertEquals(asList(visited), names(mine));
        // Position 0 of the received tab is the plus tile, not a profile; the mine tab starts
        // straight with a picture.
        assertEquals(ThumbnailAdapter.ROW_TYPE_PLUS, received.mThumbnailAdapter.getItemViewType(0));
        assertEquals(ThumbnailAdapter.ROW_TYPE_PICTURE, mine.mThumbnailAdapter.getItemViewType(0));

        // Tapping the plus tile, found by its adapter position 0, opens the VIP screen rather than
        // a profile.
        tap(received.thumbGridView, cell -> received.thumbGridView.getPositionForView(cell) == 0);
        nextStarted(visits, VIPActivity.class);
    }

    @Test
    public void secondPageOfReceivedVisitsStartsAfterTheLastProfileShown() {
        String me = member("Paul", 1, 2);
        List<String> visitors = new ArrayList<>();
        // Visitors are listed newest first, hence the insert at index 0; 31 visits overflow the
        // 30-profile first page by one.
        for (int i = 0; i < 31; i++) {
            visitors.add(0, member("Visitor", 2, 1));
            act(visitors.get(0), "profile.php", "name", me);
        }
        ThumbnailFragment received = open(VisitsActivity.class, me).thbFragments.get(0);
        waitFor(() -> names(received).size() == 30);
        scrollToTheEnd(received);
        // The second page adds exactly the 31st and oldest visitor: no one from page one is
        // repeated and no one is skipped.
        assertEquals(visitors, names(received));
    }

    @Test
    public void flashesBothWaysFavoritesBothWaysAndBecomeVipOnWhoAddedMe() {
        String me = member("Felix", 1, 2), flasher = member("Flora", 2, 1), flashed = member("Fanny", 2, 1);
        String favorite = member("Fiona", 2, 1), fan = member("Fabienne", 2, 1);
        // Flora flashes Felix, Felix flashes Fanny, Felix favors Fiona and Fabienne favors Felix:
        // one entry for each of the four tabs checked below.
        act(flasher, "flash.php", "to", me);
        act(me, "flash.php", "to", flashed);
        act(me, "favorites_add.php", "p", favorite);
        act(fan, "favorites_add.php", "p", me);

        FlashActivity flashes = open(FlashActivity.class, me);
        waitFor(() -> names(flashes.thbFragments.get(0)).size() == 1 && names(flashes.thbFragments.get(1)).size() == 1);
        assertEquals(asList(flasher), names(flashes.thbFragments.get(0)));
        assertEquals(asList(flashed), names(flashes.thbFragments.get(1)));

        // Built with no intent, it runs under the session of the login done when FlashActivity was
        // opened.
        FavoritesActivity favorites = Robolectric.buildActivity(FavoritesActivity.class).setup().get();
        ThumbnailFragment addedMe = favorites.thbFragments.get(1);
        // The who-added-me tab is checked by its end flag and its footer, not by names: for Felix
        // it ends with the become-VIP footer.
        waitFor(() -> names(favorites.thbFragments.get(0)).size() == 1 && addedMe.hasReachedEnd);
        assertEquals(asList(favorite), names(favorites.thbFragments.get(0)));
        assertEquals(View.VISIBLE, footer(addedMe, R.id.GridViewBecomeVIP).getVisibility());
        press(footer(addedMe, R.id.GridViewBecomeVIP));
        nextStarted(favorites, VIPActivity.class);
    }

    @Test
    public void addPictureFooterUploadsTheCameraPicture() throws Exception {
        String me = member("Adam", 1, 2);
        FlashActivity flashes = open(FlashActivity.class, me);
        ThumbnailFragment received = flashes.thbFragments.get(0);
        // The add-picture footer is checked once the empty received-flashes grid has finished
        // loading.
        waitFor(() -> received.hasReachedEnd);
        View addPicture = footer(received, R.id.GridViewFooterAddPicture);
        assertEquals(View.VISIBLE, addPicture.getVisibility());

        // Without an app that answers the capture intent, the popup item would have nothing to
        // start.
        installPhotoApp(new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
        press(addPicture);
        choosePopupItem(R.id.take_picture);
        ShadowActivity.IntentForResult camera = shadowOf(flashes).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera writes the photo where it was asked to, a file of the app.
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        byte[] photo = photo();
        // Acts as the camera: the photo bytes go to the file in the app's files directory named by
        // the output Uri's last segment.
        Files.write(new File(flashes.getFilesDir(), output.getLastPathSegment()).toPath(), photo);
        // No data intent is returned, since the app reads the picture from the file it named
        // itself.
        shadowOf(flashes).receiveResult(camera.intent, Activity.RESULT_OK, null);

        waitFor(() -> "Picture sent".equals(ShadowToast.getTextOfLatestToast()));
        String state = act(me, "mydetails.php");
        assertTrue(state.contains("\"ph\":1"));
        // Pulls the value of sp180 out of the JSON text; fetching that address and comparing bytes
        // shows the stored picture is the one written.
        String url = state.replaceAll("^.*\"sp180\":\"([^\"]*)\".*$", "$1");
        try (InputStream in = new URL(url).openStream()) {
            assertArrayEquals(photo, in.readAllBytes());
        }
    }

    @Test
    public void grantingTheStoragePermissionOpensTheGallery() throws Exception {
        FlashActivity flashes = open(FlashActivity.class, member("Gaston", 1, 2));
        ThumbnailFragment received = flashes.thbFragments.get(0);
        waitFor(() -> received.hasReachedEnd);
        installPhotoApp(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI));
        press(footer(received, R.id.GridViewFooterAddPicture));
        choosePopupItem(R.id.choose_picture);
        // Robolectric records the runtime permission request as an activity started for result,
        // carrying MCImager's storage request code.
        assertEquals(MCImager.PERMISSION_EXTERNAL_STORAGE, shadowOf(flashes).getNextStartedActivityForResult().requestCode);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With the permissions granted, the permission answer makes the app go on to the gallery
        // pick.
        allowStorage(flashes);
        ShadowActivity.IntentForResult gallery = shadowOf(flashes).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        assertEquals(MCImager.PICK_PHOTO, gallery.requestCode);
    }

    @Test
    public void invisibleModeLeadsANonVipToVip() {
        VisitsActivity visits = open(VisitsActivity.class, member("Ivan", 1, 2));
        waitFor(() -> visits.thbFragments.get(0).hasReachedEnd);
        // For Ivan, who is not a VIP, the invisible-mode item opens the dialog instead of
        // switching modes.
        shadowOf(visits).clickMenuItem(R.id.ghost_off);
        assertEquals(visits.getString(R.string.Activate_the_invisible_mode_to_navigate_on_other_profiles), dialogText());
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        nextStarted(visits, VIPActivity.class);
    }

    @Test
    public void processDataGroupsProfilesByCategoryKeepingDuplicatesOut() {
        // The fragment is never attached; processData only needs the two lists, which it fills, so
        // they are created by hand.
        ThumbnailFragment grid = new ThumbnailFragment();
        grid.categories = new ArrayList<>();
        grid.categoryNames = new ArrayList<>();
        // Traced: anna and bea fill "Today", and ANNA, the same name in other case, is left out;
        // the plain string is skipped as not a profile map; anna under "This week" is kept because
        // it is another category; cleo's null category becomes the empty name "".
        grid.processData(new ArrayList<Object>(asList(thumb("anna", "Today"), thumb("ANNA", "Today"),
                thumb("bea", "Today"), "not a profile", thumb("anna", "This week"), thumb("cleo", null))));

        assertEquals(asList("Today", "This week", ""), grid.categoryNames);
        assertEquals(asList("anna", "bea", "anna", "cleo"), names(grid));
    }

    /**
     * Builds one grid entry in the shape processData reads: a name, the three picture sizes, an
     * online state, a gender and a category.
     */
    private static Map<String, Object> thumb(String name, String category) {
        Map<String, Object> t = new HashMap<>();
        t.put("name", name);
        for (String key : new String[]{"pic180", "pic300", "picbig"}) t.put(key, "http://127.0.0.1/img/1_" + key);
        t.put("online", "online");
        t.put("gndr", "2");
        t.put("cat", category);
        return t;
    }

    @Test
    public void emptyGridsSayWhatIsMissingAndAFailedLoadOffersToReload() {
        String me = member("Eric", 1, 2), flasher = member("Emma", 2, 1);
        // Gives Eric a photo, unlike Adam above, whose empty received-flashes grid showed the
        // add-picture footer.
        server.act(me, "upload.php", photo());
        act(flasher, "flash.php", "to", me);

        VisitsActivity visits = open(VisitsActivity.class, me);
        waitFor(() -> visits.thbFragments.get(0).hasReachedEnd && visits.thbFragments.get(1).hasReachedEnd);
        assertEquals("No visits yet…", footerText(visits.thbFragments.get(0)));
        // For the visits-I-made tab, only the presence of the message footer is checked, not its
        // text.
        assertEquals(View.VISIBLE, footer(visits.thbFragments.get(1), R.id.GridViewFooterMessage).getVisibility());
        ThumbnailFragment favorites = Robolectric.buildActivity(FavoritesActivity.class).setup().get().thbFragments.get(0);
        waitFor(() -> favorites.hasReachedEnd);
        assertEquals("No favorites for the moment…", footerText(favorites));

        // Only the build runs offline, so the first loads fail; the server can be reached again by
        // the time the reload is pressed.
        FlashActivity flashes = offline(() -> Robolectric.buildActivity(FlashActivity.class).setup().get());
        ThumbnailFragment received = flashes.thbFragments.get(0), sent = flashes.thbFragments.get(1);
        View error = footer(received, R.id.GridViewFooterConnectionError);
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        // Presses the error footer's button, which loads the tabs again.
        press(error);
        waitFor(() -> names(received).size() == 1 && sent.hasReachedEnd);
        // A successful reload hides the error footer again.
        assertEquals(View.GONE, error.getVisibility());
        assertEquals("No flash for the moment…", footerText(sent));
    }

    @Test
    public void columnWidthFollowsTheScreenWidth() {
        String[] screens = {"w320dp-h470dp-mdpi", "w360dp-h640dp-xxhdpi", "w400dp-h700dp-xxxhdpi", "w1000dp-h700dp-mdpi"};
        // 2 columns, 3, 3 + 1 since 1600px / 3 is over 500px, 7
        int[] widths = {155, 356, 397, 140};
        for (int i = 0; i < screens.length; i++) {
            // The qualifiers set width, height and density: 360dp at xxhdpi is 1080px wide and
            // 1000dp at mdpi is 1000px, and the expected widths are taken from these pixel widths.
            RuntimeEnvironment.setQualifiers(screens[i]);
            Activity host = Robolectric.buildActivity(Activity.class).create().get();
            ThumbnailFragment grid = new ThumbnailFragment();
            // The fragment gets an empty arguments bundle before it is added.
            grid.setArguments(new Bundle());
            // commitNow attaches the fragment at once, so its activity and screen configuration
            // exist when the width is asked for.
            host.getFragmentManager().beginTransaction().add(grid, "grid").commitNow();
            // The qualifier string is the failure message, naming the screen that failed.
            assertEquals(screens[i], widths[i], grid.getTargetColumnWidth());
        }
    }
}
