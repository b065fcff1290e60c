/*
 * Robolectric tests for the screens that edit one's own profile: the two free texts, the detail
 * rows, the location, the search criteria and the photo manager. Each test makes a member and
 * drives an activity the way a user would, through menu clicks, list item clicks, picker changes
 * and activity results. It then waits for the asynchronous work and reads the server's answer back
 * through act to check what was stored. The private helpers at the end find views, dialogs and
 * grid cells, and fire picker changes, so the tests can reach them.
 */
package com.synetia.mc.MyProfile;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.synetia.mc.API.MCImager;
import com.synetia.mc.AppTestBase;
import com.synetia.mc.R;
import com.synetia.mc.core.ProfileImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MyProfileTest extends AppTestBase {

    @Test
    public void editedTextsAreSavedAndShownOnMyProfile() {
        String me = member("Tess", 2, 1);
        login(me);
        // Each pass opens a fresh EditTextActivity with an empty current text for one type. The
        // profile check after the loop shows that type 1 ends up in mess1 and type 2 in mess2.
        for (int type = 1; type <= 2; type++) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditTextActivity.class)
                    .putExtra(EditTextActivity.TYPE_KEY, type).putExtra(EditTextActivity.CURRENTTEXT_KEY, "");
            EditTextActivity edit = Robolectric.buildActivity(EditTextActivity.class, intent).setup().get();
            ((EditText) edit.findViewById(R.id.editTextField)).setText("New text " + type);
            shadowOf(edit).clickMenuItem(R.id.action_accept_edit);
            // Waiting on isFinishing holds the loop until the screen closes after the accept,
            // before the next type or the profile read starts.
            waitFor(edit::isFinishing);
        }
        String profile = act(me, "profile.php");
        assertTrue(profile, profile.contains("\"mess1\":\"New text 1\"")
                && profile.contains("\"mess2\":\"New text 2\""));
    }

    @Test
    public void detailRowsFollowTheCategoriesAndAChosenDetailIsSavedAndShown() {
        String me = member("Dora", 2, 1);
        // The smoker detail is stored before the screen opens, so its row must show a saved value
        // rather than the placeholder.
        act(me, "mydetails.php", "columnid", "smoker", "value", "1");
        EditDetailsActivity details = open(EditDetailsActivity.class, me);
        ListView list = details.findViewById(R.id.editDetailsListView);
        // The rows come from an asynchronous load, so the count is polled until it is non-zero.
        waitFor(() -> list.getAdapter().getCount() > 0);
        // Two categories of 3 and 2 fields: a header row each, then the fields.
        assertEquals(7, list.getAdapter().getCount());
        // Worked layout: header at 0, three fields at 1 to 3, the second header at 4, and its two
        // fields at 5 and 6. Row 5 is the smoker field stored above.
        assertEquals("Lifestyle", text(row(list, 4), R.id.leftLine));
        TextView smoker = detailOf(list, 5);
        assertEquals("No", smoker.getText().toString());
        // A saved value is drawn in mcblue; an unset one, as in row 2 below, is drawn in
        // textmuted.
        assertEquals(details.getResources().getColor(R.color.mcblue), smoker.getCurrentTextColor());
        // A header opens no chooser.
        list.performItemClick(list, 4, 4);
        // A condition that is already true just gives any queued work a turn before the fragment
        // check.
        waitFor(() -> true);
        // The chooser for details is looked up under the tag fragment_choose_country, the same tag
        // chooseDetail waits on.
        assertEquals(null, details.getFragmentManager().findFragmentByTag("fragment_choose_country"));

        // Row 2 is "Eyes", the second field of the first category (row 0 is its header); value 0 is "Not provided".
        assertEquals("Not provided", detailOf(list, 2).getText().toString());
        assertEquals(details.getResources().getColor(R.color.textmuted), detailOf(list, 2).getCurrentTextColor());
        list.performItemClick(list, 2, 2);
        // Index 2 in the chooser's value list is the one the row then shows as Green.
        chooseDetail(details, 2);
        waitFor(() -> detailOf(list, 2).getText().toString().equals("Green"));
        // The server's profile lists each detail as a name and value pair, so the check looks for
        // that exact JSON object.
        assertTrue(act(me, "profile.php").contains("{\"n\":\"Eyes\",\"v\":\"Green\"}"));
    }

    @Test
    public void newLocationIsSaved() {
        String me = member("Lea", 2, 1);
        login(me);
        EditLocation edit = startEditLocation();
        // The spaces around the code must not reach the server: the profile check expects 69001
        // bare.
        edit.mPostalCodeEditText.setText(" 69001 ");
        edit.mCityEditText.setText("Lyon");
        shadowOf(edit).clickMenuItem(R.id.action_accept_edit_location);
        waitFor(edit::isFinishing);
        String profile = act(me, "profile.php");
        assertTrue(profile, profile.contains("\"ville\":\"Lyon\"")
                && profile.contains("\"code_postal\":\"69001\""));
    }

    @Test
    public void locationIsRefusedByTheFormOrTheServer() {
        String me = member("Mia", 2, 1);
        login(me);
        EditLocation edit = startEditLocation();
        // The form refuses a blank code at once, without waiting for the server.
        edit.mPostalCodeEditText.setText(" ");
        shadowOf(edit).clickMenuItem(R.id.action_accept_edit_location);
        assertEquals("Postal code not valid", ShadowToast.getTextOfLatestToast());
        edit.mPostalCodeEditText.setText("69001");
        edit.mCityEditText.setText("");
        shadowOf(edit).clickMenuItem(R.id.action_accept_edit_location);
        assertEquals("City required", ShadowToast.getTextOfLatestToast());
        // A French postal code has five digits: the server refuses and says why.
        edit.mCityEditText.setText("Lyon");
        // 690 passes the form's own checks but not the server's. The server's reason comes back as
        // the toast, the screen stays open, and the stored city is still the Paris the screen
        // started with.
        edit.mPostalCodeEditText.setText("690");
        shadowOf(edit).clickMenuItem(R.id.action_accept_edit_location);
        waitFor(() -> "A postal code in France has 5 digits.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(edit.isFinishing());
        assertTrue(act(me, "profile.php").contains("\"ville\":\"Paris\""));
    }

    @Test
    public void searchCriteriaAreSavedAndTheMatchesFollowThem() {
        String me = member("Sam", 1, 1);
        String young = member("Young", 2, 1, bornAged(25), "FR", "75011", "Paris");
        String older = member("Older", 2, 1);
        login(me);
        // Before the criteria change, Young is not among the matches.
        assertFalse(act(me, "matches.php").contains(young));
        // The screen starts with gender 1 and the widest range, 18 to 99.
        EditMySearchCriteria edit = startCriteria(1, 18, 99);
        ListView list = edit.findViewById(R.id.mysearch_list_view);
        // Tapping the gender row switches the wanted gender from 1 to 2.
        list.performItemClick(list, 0, 0);
        assertEquals(2, edit.wants_gender);
        // Tapping the age row opens the dialog holding the two pickers.
        list.performItemClick(list, 1, 1);
        NumberPicker[] pickers = agePickers();
        // The upper picker goes to 30, then the lower one to 20. The row reads the pair as lower -
        // upper.
        pick(pickers[1], 30);
        pick(pickers[0], 20);
        assertEquals("20 - 30", detailOf(list, 1).getText().toString());
        shadowOf(edit).clickMenuItem(R.id.action_accept);
        waitFor(edit::isFinishing);
        String matches = act(me, "matches.php");
        // With 20 to 30, Young, made with bornAged(25), is matched and Older is not.
        assertTrue(matches.contains("\"name\":\"" + young + "\""));
        assertFalse(matches.contains("\"name\":\"" + older + "\""));
    }

    @Test
    public void ageRangeStaysWithinBoundsAndInOrder() {
        login(member("Tom", 1, 2));
        // Starting at 25 to 40 lets the pickers' bounds and start value be checked against the
        // extras.
        EditMySearchCriteria edit = startCriteria(2, 25, 40);
        ListView list = edit.findViewById(R.id.mysearch_list_view);
        list.performItemClick(list, 1, 1);
        NumberPicker[] pickers = agePickers();
        assertEquals(18, pickers[0].getMinValue());
        assertEquals(99, pickers[1].getMaxValue());
        assertEquals(25, pickers[0].getValue());
        // The lower age can't pass the upper one, nor the upper one go below the lower one.
        pick(pickers[0], 45);
        // Worked clamp: with the upper age at 40, asking for 45 on the lower one leaves it at 40,
        // and the row reads 40 - 40.
        assertEquals(40, pickers[0].getValue());
        assertEquals("40 - 40", detailOf(list, 1).getText().toString());
        // Likewise, 30 on the upper picker, below the lower 40, is pushed back to 40 and the row
        // is unchanged.
        pick(pickers[1], 30);
        assertEquals(40, pickers[1].getValue());
        assertEquals("40 - 40", detailOf(list, 1).getText().toString());
    }

    @Test
    public void myPhotosAreUploadedMovedMadePrivateAndPublicAndDeleted() throws IOException {
        String me = member("Pia", 2, 1);
        // The storage permissions are granted up front so the gallery opens without a request; the
        // next test covers the request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // One app for each intent the popup can fire: the gallery pick and the camera capture.
        installPhotoApp(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI));
        installPhotoApp(new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
        MyPhotosActivity photos = open(MyPhotosActivity.class, me);
        waitFor(() -> photos.hasLoaded);
        // Three sections: main, public and private.
        assertEquals(3, photos.mImageAdapter.getNumHeaders());
        assertEquals("Main picture", header(photos, 0));
        assertEquals("Public pictures", header(photos, 1));
        assertEquals("Private pictures", header(photos, 2));

        // The main photo's add cell, then the gallery.
        tapCell(photos, 0);
        choosePopupItem(R.id.choose_picture);
        // The popup starts the pick intent. The test answers it as a gallery would, with a temp
        // file holding the photo() bytes.
        Intent pick = shadowOf(photos).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File picked = File.createTempFile("picked", ".jpg", photos.getCacheDir());
        Files.write(picked.toPath(), photo());
        shadowOf(photos).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // While the upload runs, a progress dialog shows a percentage.
        assertTrue(progressMessage().endsWith("%"));
        waitFor(() -> photos.mainPhoto != null);
        assertEquals("Picture sent", ShadowToast.getTextOfLatestToast());

        // The public section's add cell, then the camera.
        tapCell(photos, 1);
        choosePopupItem(R.id.take_picture);
        Intent camera = shadowOf(photos).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera writes to the path the app chose before starting it; here the test writes the
        // photo there itself.
        Files.write(Paths.get(MCImager.sharedClient().mCurrentPhotoPath), photo());
        // The process was killed while the camera app was open: the new one has no path in memory.
        MCImager.sharedClient().mCurrentPhotoPath = null;
        // The result comes with no data intent at all. With the path cleared above, the app must
        // still find the photo for the upload to add a public one.
        shadowOf(photos).receiveResult(camera, Activity.RESULT_OK, null);
        waitFor(() -> photos.publicPhotos.size() == 1);

        // The new public photo's pic180 identifies it once it has been moved to main.
        String second = photos.publicPhotos.get(0).pic180;
        tapCell(photos, 1);
        choosePopupItem(R.id.move_to_main);
        waitFor(() -> photos.mainPhoto != null && photos.mainPhoto.pic180.equals(second));

        // After the move, cell 1 holds a public photo again, which is then made private.
        tapCell(photos, 1);
        choosePopupItem(R.id.change_privacy);
        waitFor(() -> photos.privatePhotos.size() == 1 && photos.publicPhotos.isEmpty());
        // The private photo is fetched with the session's cookie and shown in its cell.
        settle(() -> photoShown(photos.thumbGridView));
        // Cell 2 is the private photo, after the main one and the public add cell.
        tapCell(photos, 2);
        // The privacy item's title follows the photo's state: a private one offers Make public.
        assertEquals("Make public", popupItem(R.id.change_privacy).getTitle());
        choosePopupItem(R.id.change_privacy);
        waitFor(() -> photos.publicPhotos.size() == 1 && photos.privatePhotos.isEmpty());

        // The main photo can only be deleted; the public one then becomes main.
        tapCell(photos, 0);
        // Move to main is hidden when the tapped photo is already the main one.
        assertFalse(popupItem(R.id.move_to_main).isVisible());
        choosePopupItem(R.id.remove_picture);
        waitFor(() -> photos.publicPhotos.isEmpty());
        assertNotEquals(second, photos.mainPhoto.pic180);
        String left = act(me, "myphotos.php");
        // The server's photo array must open with entry n 0 of type main and hold no other ']'
        // before it closes.
        assertTrue(left, left.matches(".*\"photos\":\\[\\{\"n\":0,\"t\":\"main\"[^]]*\\}\\].*"));
    }

    @Test
    public void grantingTheStoragePermissionOpensTheGallery() {
        installPhotoApp(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI));
        MyPhotosActivity photos = open(MyPhotosActivity.class, member("Ivy", 2, 1));
        waitFor(() -> photos.hasLoaded);
        tapCell(photos, 0);
        choosePopupItem(R.id.choose_picture);
        // The permission is asked for; the gallery waits for the answer.
        assertEquals(MCImager.PERMISSION_EXTERNAL_STORAGE, shadowOf(photos).getLastRequestedPermission().requestCode);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS",
                shadowOf(photos).getNextStartedActivity().getAction());
        assertEquals(null, shadowOf(photos).getNextStartedActivity());
        allowStorage(photos);
        // Once storage is allowed, the pick intent follows with no second tap.
        assertEquals(Intent.ACTION_PICK, shadowOf(photos).getNextStartedActivity().getAction());
    }

    @Test
    public void aConnectionErrorIsShownAndReloadTriesAgain() {
        login(member("Zoe", 2, 1));
        // Built while offline, so the first load fails and the error fragment replaces the photos.
        ActivityController<MyPhotosActivity> screen = offline(() -> Robolectric.buildActivity(MyPhotosActivity.class).setup());
        MyPhotosActivity first = screen.get();
        waitFor(() -> first.connectionErrorFragment != null && first.connectionErrorFragment.getView() != null);
        assertEquals("Connection failed", text(first.connectionErrorFragment.getView(), R.id.connection_error_text));
        // Turned while still offline: the error shown is the restored one, with no second one on it.
        offline(screen::recreate);
        // recreate keeps the same controller, so get() now returns the new activity.
        MyPhotosActivity photos = screen.get();
        // The loading dialog must close before the count of error views means anything.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, errorsShown(photos));
        ((ViewGroup) photos.connectionErrorFragment.getView()).getChildAt(1).performClick();
        // The second child of the error view is tapped, and the load then runs online.
        waitFor(() -> photos.hasLoaded);
        assertEquals(null, photos.connectionErrorFragment);
        // After a successful reload, the fragment field is cleared and no error view is left in
        // the frame.
        assertEquals(0, errorsShown(photos));
        assertEquals(2, photos.mImageAdapter.getCount());
    }

    /**
     * Counts the direct children of content_frame that contain the error text view. Two stacked
     * error fragments would give 2.
     */
    private static int errorsShown(MyPhotosActivity photos) {
        ViewGroup frame = photos.findViewById(R.id.content_frame);
        int errors = 0;
        for (int i = 0; i < frame.getChildCount(); i++) {
            if (frame.getChildAt(i).findViewById(R.id.connection_error_text) != null) errors++;
        }
        return errors;
    }

    private static TextView detailOf(ListView list, int position) {
        return row(list, position).findViewById(R.id.detailLine);
    }

    private static void chooseDetail(EditDetailsActivity details, int index) {
        // A one-slot array lets the lambda keep the fragment it found. The wait needs both the
        // fragment and its view, since the value list lives inside the view.
        ChooseDetailFragment[] chooser = new ChooseDetailFragment[1];
        waitFor(() -> (chooser[0] = (ChooseDetailFragment) details.getFragmentManager()
                .findFragmentByTag("fragment_choose_country")) != null && chooser[0].getView() != null);
        ListView values = chooser[0].getView().findViewById(R.id.country_name_list);
        values.performItemClick(values, index, index);
    }

    private static EditLocation startEditLocation() {
        // The screen starts from 75011 and Paris, which is why a refused change leaves Paris
        // stored.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditLocation.class)
                .putExtra(EditLocation.BUNDLE_POSTAL_CODE, "75011").putExtra(EditLocation.BUNDLE_CITY, "Paris");
        return Robolectric.buildActivity(EditLocation.class, intent).setup().get();
    }

    private static EditMySearchCriteria startCriteria(int gender, int age1, int age2) {
        // Same extra keys that ProfileActivity puts in the intent it starts for this screen.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditMySearchCriteria.class)
                .putExtra("wgender", gender).putExtra("wage1", age1).putExtra("wage2", age2);
        return Robolectric.buildActivity(EditMySearchCriteria.class, intent).setup().get();
    }

    private static NumberPicker[] agePickers() {
        // The pickers live in the latest alert dialog: index 0 is the lower age and index 1 the
        // upper.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return new NumberPicker[]{dialog.findViewById(R.id.agePicker1), dialog.findViewById(R.id.agePicker2)};
    }

    // What the picker does when the user turns its wheel to a value.
    private static void pick(NumberPicker picker, int value) {
        // NumberPicker.setValue does not call the listener. The test calls it itself, passing the
        // value the picker kept after clamping to its min and max.
        int old = picker.getValue();
        picker.setValue(value);
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, old, picker.getValue());
    }

    private static String header(MyPhotosActivity photos, int section) {
        // Builds a fresh header view for the section and reads its text.
        return text(photos.mImageAdapter.getHeaderView(section, null, photos.thumbGridView), R.id.thumbnailHeaderText);
    }

    // Whether a cell on screen shows a photo fetched with the session's cookie (not through Picasso).
    private static boolean photoShown(GridView grid) {
        // Only an exact BitmapDrawable whose bitmap is 8 pixels wide counts; subclasses and other
        // drawables do not. Cells without a profilepic view are skipped.
        for (int i = 0; i < grid.getChildCount(); i++) {
            ProfileImageView cell = grid.getChildAt(i).findViewById(R.id.profilepic);
            Drawable shown = cell == null ? null : cell.getDrawable();
            if (shown != null && shown.getClass() == BitmapDrawable.class
                    && ((BitmapDrawable) shown).getBitmap().getWidth() == 8) return true;
        }
        return false;
    }

    // Taps the cell at a position of MyPhotosAdapter, found among the grid's headers and fillers.
    private static void tapCell(MyPhotosActivity photos, int position) {
        // The grid's adapter also holds headers and fillers. A cell is found by its item id equal
        // to the wanted position, and the first match is clicked with that position as its id. No
        // match fails the test.
        GridView grid = photos.thumbGridView;
        Adapter cells = grid.getAdapter();
        for (int i = 0; i < cells.getCount(); i++) {
            if (cells.getItemId(i) == position) {
                grid.performItemClick(grid, i, position);
                return;
            }
        }
        throw new AssertionError("no cell " + position);
    }

    private static MenuItem popupItem(int id) {
        // Looks the item up in the latest popup menu, so a tap must have opened one first.
        return ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(id);
    }

    private static String progressMessage() {
        // Casts the latest dialog to ProgressDialog, so it only works while the upload dialog is
        // the newest one.
        return shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
    }
}
