/*
 * Base activity that adds a navigation drawer to a toolbar screen: its items switch between the
 * app's main screens, its header opens the profile, and badges on items and in the toolbar show
 * counts from UserStatus. A subclass must call createDrawer after setting a layout with
 * drawer_layout and left_drawer, and before onPostCreate, since onPostCreate, onBackPressed, the
 * options menu and the badge click handler all use the fields it sets. Opening or closing the
 * drawer swaps the toolbar title and rebuilds the options menu. updateHeader and updateAlerts can
 * be called again to refresh from UserStatus.
 */
package com.synetia.mc.Drawer;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.synetia.mc.FavoritesActivity;
import com.synetia.mc.FlashActivity;
import com.synetia.mc.MCApplication;
import com.synetia.mc.MP.ConversationListActivity;
import com.synetia.mc.MainActivity;
import com.synetia.mc.Profile.ProfileActivity;
import com.synetia.mc.R;
import com.synetia.mc.VisitsActivity;
import com.synetia.mc.core.MCToolbarActivity;
import com.synetia.mc.core.MCWebViewActivity;
import com.synetia.mc.core.ProfileImageView;
import com.synetia.mc.core.UserStatus;
import com.synetia.mc.search.SearchActivity;
import com.synetia.mc.ui.MCDialog;
import com.synetia.mc.vip.VIPActivity;

/**
 * Acts as the click listener of the toolbar alert badge; a click opens the drawer.
 */
public class DrawerActivity extends MCToolbarActivity implements View.OnClickListener
{
    private final static String TAG = "DrawerActivity";

    private DrawerLayout mDrawerLayout;
    private NavigationView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * Title shown while the drawer is open; mTitle is the one restored when it closes.
     */
    private CharSequence mDrawerTitle;
    private CharSequence mTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void setTitle(CharSequence title)
    {
        // Stored so onDrawerClosed can put it back after the drawer title replaced it.
        mTitle = title;
        getSupportActionBar().setTitle(mTitle);
    }

    public void createDrawer()
    {
        // Both titles start as the activity title, so opening the drawer shows the same title
        // until setTitle changes mTitle.
        mTitle = mDrawerTitle = getTitle();
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (NavigationView) findViewById(R.id.left_drawer);

        // ActionBarDrawerToggle ties together the the proper interactions
        // between the sliding drawer and the action bar app icon
        mDrawerToggle = new ActionBarDrawerToggle(
                this,
                mDrawerLayout,
                R.drawable.ic_menu,
                R.string.drawer_open,// "open drawer"
                R.string.drawer_close// "close drawer"
        )
        {
            public void onDrawerClosed(View view)
            {
                getSupportActionBar().setTitle(mTitle);
                // invalidateOptionsMenu makes onPrepareOptionsMenu run again, which hides or shows
                // the alert badge for the new drawer state.
                invalidateOptionsMenu();
            }

            public void onDrawerOpened(View drawerView)
            {
                getSupportActionBar().setTitle(mDrawerTitle);
                invalidateOptionsMenu();
            }
        };

        // Set the drawer toggle as the DrawerListener
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        // The same view as mDrawerList, fetched again.
        NavigationView navigationView = (NavigationView) findViewById(R.id.left_drawer);
        final DrawerActivity activity = this;
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener()
        {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem)
            {
                // Checking the item highlights it in the drawer before the new screen starts.
                menuItem.setChecked(true);

                int id = menuItem.getItemId();
                // Screen items start their activity and finish this one, so Back from the new
                // screen doesn't return here; the VIP item and the header's profile screen keep
                // this activity underneath.
                if (id == R.id.nav_tour)
                {
                    Intent mainActivityIntent = new Intent(activity, MainActivity.class);
                    startActivity(mainActivityIntent);
                    finish();
                }
                else if (id == R.id.nav_search)
                {
                    Intent searchActivityIntent = new Intent(activity, SearchActivity.class);
                    startActivity(searchActivityIntent);
                    finish();
                }
                else if (id == R.id.nav_messages)
                {
                    Intent messagesIntent = new Intent(activity, ConversationListActivity.class);
                    startActivity(messagesIntent);
                    finish();
                }
                else if (id == R.id.nav_visits)
                {
                    Intent visitsIntent = new Intent(activity, VisitsActivity.class);
                    startActivity(visitsIntent);
                    finish();
                }
                else if (id == R.id.nav_flashes)
                {
                    Intent flashesIntent = new Intent(activity, FlashActivity.class);
                    startActivity(flashesIntent);
                    finish();
                }
                else if (id == R.id.nav_favorites)
                {
                    Intent favoritesIntent = new Intent(activity, FavoritesActivity.class);
                    startActivity(favoritesIntent);
                    finish();
                }
                else if (id == R.id.nav_vip)
                {
                    Intent vipIntent = new Intent(activity, VIPActivity.class);
                    startActivity(vipIntent);
                }
                else if (id == R.id.nav_options)
                {
                    // The popup anchors on the item's action view, the same counter layout
                    // updateAlerts uses.
                    showOptionsPopupMenu(MenuItemCompat.getActionView(menuItem));
                }



                // Returning true shows the item as the selected one.
                return true;
            }
        });

        // Header at index 0; a click opens the profile without finishing this screen.
        View header = navigationView.getHeaderView((0));
        header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent profileIntent = new Intent(activity, ProfileActivity.class);
                startActivity(profileIntent);
            }
        });

        // Fills the header and badges once at creation; later changes need another call.
        updateHeader();
        updateAlerts();
    }

    public void updateHeader()
    {
        NavigationView navigationView = (NavigationView) findViewById(R.id.left_drawer);
        View header = navigationView.getHeaderView((0));
        // The header layout must hold a TextView header_name and a ProfileImageView header_pic, or
        // the casts fail.
        View headerName = header.findViewById(R.id.header_name);
        ((TextView) headerName).setText(UserStatus.sharedUser().username);

        View headerPic = header.findViewById(R.id.header_pic);
        ((ProfileImageView)headerPic).loadFromUrl(UserStatus.sharedUser().thumbnailpic180, false);
    }

    public void updateAlerts()
    {
        NavigationView navigationView = (NavigationView) findViewById(R.id.left_drawer);

        Menu menu = navigationView.getMenu();
        // Each item looked up below must exist and have an action view holding a TextView
        // counter_view, or these lookups throw.
        if (menu != null)
        {
            MenuItem msgsItem = menu.findItem(R.id.nav_messages);
            TextView msgsNums = (TextView) msgsItem.getActionView().findViewById(R.id.counter_view);
            int nums = 0;

            // Messages show the word "new" instead of a count, so their number is never displayed.
            if (UserStatus.sharedUser().newMessages > 0)
            {
                msgsNums.setText("new");
                msgsNums.setVisibility(View.VISIBLE);
            }
            else
            {
                msgsNums.setVisibility(View.GONE);
            }


            MenuItem visitsItem = menu.findItem(R.id.nav_visits);
            TextView visitNums = (TextView) visitsItem.getActionView().findViewById(R.id.counter_view);
            // Visits and flashes show their exact count, e.g. 4 new visits reads "4"; zero or less
            // hides the counter.
            nums = UserStatus.sharedUser().newVisits;
            if (nums > 0)
            {
                visitNums.setText(""+nums);
                visitNums.setVisibility(View.VISIBLE);
            }
            else
            {
                visitNums.setVisibility(View.GONE);
            }

            MenuItem flashesItem = menu.findItem(R.id.nav_flashes);
            TextView flashNums = (TextView) flashesItem.getActionView().findViewById(R.id.counter_view);
            nums = UserStatus.sharedUser().newFlashes;
            if (nums > 0)
            {
                flashNums.setText(""+nums);
                flashNums.setVisibility(View.VISIBLE);
            }
            else
            {
                flashNums.setVisibility(View.GONE);
            }

            MenuItem favoritesItem = menu.findItem(R.id.nav_favorites);
            TextView favoritesNums = (TextView) favoritesItem.getActionView().findViewById(R.id.counter_view);
            // Favourites and options counters are always hidden.
            favoritesNums.setVisibility(View.GONE);

            MenuItem optionsItem = menu.findItem(R.id.nav_options);
            TextView optionsNums = (TextView) optionsItem.getActionView().findViewById(R.id.counter_view);
            optionsNums.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed()
    {
        // Back first closes an open drawer; only with the drawer closed does it ask before
        // leaving.
        if (mDrawerLayout.isDrawerOpen(mDrawerList))
        {
            mDrawerLayout.closeDrawer(Gravity.START);
        }
        else
        {
            String name = ((MCApplication)getApplication()).getName();
            // The dialog title is the application name. Yes finishes the activity; Cancel has no
            // listener, so it only dismisses the dialog.
            MCDialog.create(this, getLayoutInflater(), name, getResources().getString(R.string.Do_you_really_want_to_leave)).setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    finish();
                }
            }).setNegativeButton(R.string.Cancel, null).show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Adds the toolbar alert badge item that onPrepareOptionsMenu fills.
        getMenuInflater().inflate(R.menu.notification, menu);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        if (menu != null)
        {
            int numberOfAlerts = UserStatus.sharedUser().numberOfAlerts();
            boolean drawerOpen = mDrawerLayout.isDrawerOpen(mDrawerList);
            MenuItem item = menu.findItem(R.id.notification_badge);
            if (item != null)
            {
                // Visible only with the drawer closed and at least one alert; e.g. 3 alerts and a
                // closed drawer show a badge reading 3.
                item.setVisible(!drawerOpen && numberOfAlerts > 0);
                Button alertCountBadge = (Button) item.getActionView().findViewById(R.id.notif_count);
                alertCountBadge.setText(String.valueOf(numberOfAlerts));

                // Set again on every prepare, routing badge clicks to onClick, which opens the
                // drawer.
                alertCountBadge.setOnClickListener(this);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onClick(View v)
    {
        mDrawerLayout.openDrawer(Gravity.LEFT);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (mDrawerToggle.onOptionsItemSelected(item))
        {
            // The toggle consumes the app icon tap and opens or closes the drawer itself.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggls
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    private void showOptionsPopupMenu(View v)
    {
        PopupMenu popup = new PopupMenu(this, v);
        popup.getMenuInflater().inflate(R.menu.options, popup.getMenu());

        // Exactly one of these two items is visible, chosen by isVIP; both lead to VIPActivity.
        MenuItem vipItem = popup.getMenu().findItem(com.synetia.mc.R.id.become_vip);
        MenuItem vipStatusItem = popup.getMenu().findItem(com.synetia.mc.R.id.vip_status);

        vipItem.setVisible(!UserStatus.sharedUser().isVIP);
        vipStatusItem.setVisible(UserStatus.sharedUser().isVIP);

        popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu menu) {
            }
        });

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                int itemId = item.getItemId();

                if ( (itemId == R.id.become_vip) || (itemId == R.id.vip_status))
                {
                    Intent vipIntent = new Intent(DrawerActivity.this, VIPActivity.class);
                    startActivity(vipIntent);
                }
                else if(itemId == R.id.disconnect)
                {
                    UserStatus.sharedUser().disconnect(DrawerActivity.this);
                }
                else if(itemId == R.id.report_issue)
                {
                    MCApplication application = (MCApplication)getApplication();
                    // The feedback page URL is built from the application's web server and passed
                    // to the web view under the "url" extra.
                    String url = application.getWebServer() + "/feedback_inapp.php";

                    Intent webviewIntent = new Intent(DrawerActivity.this, MCWebViewActivity.class);
                    webviewIntent.putExtra("url", url);
                    startActivity(webviewIntent);
                }
                else
                {
                    Log.wtf("DrawerActivity", "Unknown edit picture menu item id =" + item.getItemId());
                }
                // Every click counts as handled, including ids logged as unknown.
                return true;
            }
        });

        Log.w(TAG, "showing popupmenu");
        popup.show();
    }
}
