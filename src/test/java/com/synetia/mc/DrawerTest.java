/*
 * Checks the navigation drawer of the matches screen and the app-rating prompt. One test seeds the
 * server with a photo, a message, a visit and a flash for a member. After login, it reads the
 * drawer header, the per-item counters and the toolbar badge that adds them up. Another test
 * follows each drawer item and option to the activity it starts. The rater test drives MCAppRater
 * through repeated uses and through the times it saved in the mcapprater_pref preferences, which
 * backdate moves into the past.
 */
package com.synetia.mc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.synetia.mc.MP.ConversationListActivity;
import com.synetia.mc.Profile.ProfileActivity;
import com.synetia.mc.apprater.MCAppRater;
import com.synetia.mc.core.MCWebViewActivity;
import com.synetia.mc.search.SearchActivity;
import com.synetia.mc.vip.VIPActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DrawerTest extends AppTestBase {

    private static String counter(NavigationView drawer, int item) {
        TextView counter = drawer.getMenu().findItem(item).getActionView().findViewById(R.id.counter_view);
        // A hidden counter reads as the empty string, so a missing count and an empty one compare
        // the same.
        return counter.getVisibility() == TextView.VISIBLE ? counter.getText().toString() : "";
    }

    @Test
    public void drawerShowsMeAndMyCountersAndTheBadgeTheirTotal() {
        String me = member("Hugo", 1, 2), other = member("Helene", 2, 1);
        // A photo of its own gives the drawer header a picture to load.
        server.act(me, "upload.php", photo());
        send(other, me, "Hello Hugo");
        // Another member opening this profile is what the visits counter counts.
        act(other, "profile.php", "name", me);
        act(other, "flash.php", "to", me);

        MainActivity main = Robolectric.buildActivity(MainActivity.class, login(me)).setup().get();
        NavigationView drawer = main.findViewById(R.id.left_drawer);
        ImageView photo = drawer.getHeaderView(0).findViewById(R.id.header_pic);
        // The visits counter and the header picture arrive separately, so the wait covers both
        // before anything is checked.
        waitFor(() -> counter(drawer, R.id.nav_visits).equals("1") && photo.getDrawable() instanceof BitmapDrawable);
        assertEquals(me, text(drawer.getHeaderView(0), R.id.header_name));
        // The messages counter shows the word new rather than a number.
        assertEquals("new", counter(drawer, R.id.nav_messages));
        assertEquals("1", counter(drawer, R.id.nav_flashes));
        assertEquals("", counter(drawer, R.id.nav_favorites));

        MenuItem badge = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.notification_badge);
        TextView total = badge.getActionView().findViewById(R.id.notif_count);
        assertTrue(badge.isVisible());
        // Three is one message, one visit and one flash; favourites add nothing.
        assertEquals("3", total.getText().toString());
        total.performClick();
        // The drawer slides in over the frames drawn in the next second.
        Canvas screen = new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888));
        // 20 frames of 50 ms make one second; drawing each frame lets the drawer's slide advance.
        for (int frame = 0; frame < 20; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            main.getWindow().getDecorView().draw(screen);
        }
        assertTrue(((DrawerLayout) main.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START));

        drawer.getHeaderView(0).performClick();
        // The header opens the profile screen with no name extra.
        assertNull(nextStarted(main, ProfileActivity.class).getStringExtra("name"));
    }

    @Test
    public void drawerItemsAndOptionsOpenTheirScreensAndBackAsksFirst() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, login(member("Leo", 1, 2))).setup().get();
        main.onBackPressed();
        // Back must only ask at first; the screen finishes once the answer is yes.
        assertEquals("Do you really want to leave?", dialogText());
        assertFalse(main.isFinishing());
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());

        Menu items = ((NavigationView) main.findViewById(R.id.left_drawer)).getMenu();
        // The two arrays run in parallel, the item at each index expecting the screen at the same
        // index; the tour item starts MainActivity again.
        int[] ids = {R.id.nav_tour, R.id.nav_search, R.id.nav_messages, R.id.nav_visits, R.id.nav_flashes,
                R.id.nav_favorites, R.id.nav_vip};
        Class<?>[] screens = {MainActivity.class, SearchActivity.class, ConversationListActivity.class,
                VisitsActivity.class, FlashActivity.class, FavoritesActivity.class, VIPActivity.class};
        for (int i = 0; i < ids.length; i++) {
            items.performIdentifierAction(ids[i], 0);
            nextStarted(main, screens[i].asSubclass(Activity.class));
        }

        items.performIdentifierAction(R.id.nav_options, 0);
        PopupMenu options = ShadowPopupMenu.getLatestPopupMenu();
        // The VIP status entry is hidden for this newly created member.
        assertFalse(options.getMenu().findItem(R.id.vip_status).isVisible());
        choosePopupItem(R.id.become_vip);
        nextStarted(main, VIPActivity.class);
        choosePopupItem(R.id.report_issue);
        assertEquals(((MCApplication) main.getApplication()).getWebServer() + "/feedback_inapp.php",
                nextStarted(main, MCWebViewActivity.class).getStringExtra("url"));
    }

    @Test
    public void raterAsksAfterItsUsesAndDelaysAndRemembersTheAnswers() {
        Activity screen = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        for (int use = 1; use <= 5; use++) new MCAppRater(screen).show();
        // More than 4 uses, but not yet 60000 seconds after the first one.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // With the first launch 60000 seconds back, the sixth use asks.
        backdate(screen, "1stlaunchts", 60000);
        new MCAppRater(screen).show();
        assertEquals("Do you like this app?", dialogText());
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Five stars", title(ShadowAlertDialog.getLatestAlertDialog()));
        // The neutral answer postpones the prompt rather than ending it.
        clickDialogButton(AlertDialog.BUTTON_NEUTRAL);

        // Later: asked again, straight for the rating, on the 5th use 250000 seconds on.
        ShadowAlertDialog.reset();
        backdate(screen, "lastdialogshow", 250000);
        for (int use = 1; use <= 4; use++) new MCAppRater(screen).show();
        // Four uses after the delay are not enough.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        new MCAppRater(screen).show();
        assertEquals("Five stars", title(ShadowAlertDialog.getLatestAlertDialog()));
        // The negative answer is remembered, so ten more uses, even after a further delay, show
        // nothing.
        clickDialogButton(AlertDialog.BUTTON_NEGATIVE);

        // No: never asked again.
        ShadowAlertDialog.reset();
        backdate(screen, "lastdialogshow", 300000);
        for (int use = 1; use <= 10; use++) new MCAppRater(screen).show();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    // Moves a time the rater saved (in seconds) back, as if that much time had passed since.
    private static void backdate(Activity screen, String key, long seconds) {
        // Times are stored in whole seconds, so the saved value is now in seconds minus the shift;
        // commit writes before the next MCAppRater reads it.
        screen.getSharedPreferences("mcapprater_pref", Context.MODE_PRIVATE).edit()
                .putLong(key, System.currentTimeMillis() / 1000 - seconds).commit();
    }

    private static String title(AlertDialog dialog) {
        // The title comes from the app's own dialog layout, not the standard AlertDialog title.
        return ((TextView) dialog.findViewById(R.id.textViewTitleDialog)).getText().toString();
    }
}
