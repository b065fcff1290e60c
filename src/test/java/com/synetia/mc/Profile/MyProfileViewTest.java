/*
 * A Robolectric test that opens one's own profile from the main screen's drawer header. It checks
 * that each editable row, the add-interest button and each options menu item start the expected
 * screen with the expected extras. It ends by changing the profile on the server and pausing and
 * resuming the screen, expecting the new text among the rows.
 */
package com.synetia.mc.Profile;

import android.content.Intent;
import android.support.design.widget.NavigationView;

import com.synetia.mc.AppTestBase;
import com.synetia.mc.InterestSearchActivity;
import com.synetia.mc.MainActivity;
import com.synetia.mc.MyProfile.EditDetailsActivity;
import com.synetia.mc.MyProfile.EditLocation;
import com.synetia.mc.MyProfile.EditMySearchCriteria;
import com.synetia.mc.MyProfile.EditTextActivity;
import com.synetia.mc.MyProfile.MyPhotosActivity;
import com.synetia.mc.R;
import com.synetia.mc.core.MCWebViewActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

import static com.synetia.mc.Profile.ProfileTest.clickRow;
import static com.synetia.mc.Profile.ProfileTest.find;
import static com.synetia.mc.Profile.ProfileTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** My own profile, opened from the drawer header. */
public class MyProfileViewTest extends AppTestBase {

    @Test
    public void myProfileFromTheDrawerOpensItsEditors() {
        String me = member("Selfie", 2, 1);
        // login(me) gives the intent the main screen is built from, so it opens as that member.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, login(me)).setup().get();
        ((NavigationView) main.findViewById(R.id.left_drawer)).getHeaderView(0).performClick();
        // start waits until the profile has loaded before its rows are read.
        ActivityController<ProfileActivity> c = ProfileTest.start(nextStarted(main, ProfileActivity.class));
        ProfileActivity a = c.get();
        assertEquals("My profile", a.getTitle().toString());
        assertEquals(me, text(a, R.id.usernameLine));

        clickRow(a, a.getString(R.string.Tap_to_describe_yourself_in_a_few_words));
        // Type 1 is the describe-yourself text and type 2 the looking-for text, read under the key
        // the editor uses.
        assertEquals(1, nextStarted(a, EditTextActivity.class).getIntExtra("com.meetcrunch.edittext.type", 0));
        clickRow(a, a.getString(R.string.Say_what_you_are_looking_for));
        assertEquals(2, nextStarted(a, EditTextActivity.class).getIntExtra("com.meetcrunch.edittext.type", 0));
        clickRow(a, a.getString(R.string.Edit));
        nextStarted(a, EditDetailsActivity.class);
        clickRow(a, a.getString(R.string.I_want_to_meet));
        Intent criteria = nextStarted(a, EditMySearchCriteria.class);
        // The criteria extras carry the member's own settings: gender 1 and upper age 99 here.
        assertEquals(1, criteria.getIntExtra("wgender", 0));
        assertEquals(99, criteria.getIntExtra("wage2", 0));
        // The location row shows the city, and its editor gets the postal code under pc.
        clickRow(a, "Paris");
        assertEquals("75011", nextStarted(a, EditLocation.class).getStringExtra("pc"));
        find(ProfileTest.row(a, a.getString(R.string.I_like)), "+ " + a.getString(R.string.add)).performClick();
        nextStarted(a, InterestSearchActivity.class);

        RoboMenu menu = new RoboMenu(a);
        // A RoboMenu stands in for the action bar's menu and is filled by the activity itself.
        a.onCreateOptionsMenu(menu);
        assertNotNull(menu.findItem(R.id.action_edit_birthday));
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_edit_pictures));
        nextStarted(a, MyPhotosActivity.class);
        a.onOptionsItemSelected(new RoboMenuItem(R.id.action_edit_location));
        assertEquals("Paris", nextStarted(a, EditLocation.class).getStringExtra("city"));
        // Each of the three items opens a web page, checked by the URL's ending only.
        int[] items = {R.id.action_edit_birthday, R.id.action_edit_blacklist, R.id.action_edit_options};
        String[] pages = {"/modif_age.php", "/listerouge.php", "/compte.php"};
        for (int i = 0; i < items.length; i++) {
            a.onOptionsItemSelected(new RoboMenuItem(items[i]));
            assertTrue(nextStarted(a, MCWebViewActivity.class).getStringExtra("url").endsWith(pages[i]));
        }

        // Back from an editor, the profile is loaded again.
        act(me, "myprofile.php", "text1", "Fresh words");
        // Pausing and resuming stands for coming back from an editor; settle waits for the
        // reloaded rows to show the server's new text.
        c.pause().resume();
        settle(() -> rows(a).contains("Fresh words"));
    }
}
