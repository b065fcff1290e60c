/*
 * Shows one member's profile as a photo pager on top and a draggable lower sheet listing profile
 * rows, which the user slides up over the photos or back down. The profile lives in a retained
 * ProfileDataFragment, so it survives recreation. onCreate fills it from the launching intent,
 * requestProfileInfoFromServer fetches it, processData loads the reply, and updateContent redraws
 * the header, buttons, menu and pager. Page selection and finishedPhotoDownload call
 * updateLayoutToFitPhotoDimensions, which sets lowerPartPositionWhenDown; after that the touch
 * listener and moveLowerPartUp/Down move the sheet through moveLowerPartTo. Messages, flashes,
 * favourites and private-photo access each call MCAPIService and update the shared profile from
 * their callbacks.
 */
package com.synetia.mc.Profile;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.VelocityTrackerCompat;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.synetia.mc.API.MCAPICallback;
import com.synetia.mc.API.MCAPIService;
import com.synetia.mc.MCApplication;
import com.synetia.mc.MyProfile.EditDetailsActivity;
import com.synetia.mc.MyProfile.EditLocation;
import com.synetia.mc.MyProfile.EditMySearchCriteria;
import com.synetia.mc.MyProfile.EditTextActivity;
import com.synetia.mc.MyProfile.MyPhotosActivity;
import com.synetia.mc.R;
import com.synetia.mc.core.MCProgressHUD;
import com.synetia.mc.core.MCToolbarActivity;
import com.synetia.mc.core.MCWebViewActivity;
import com.synetia.mc.core.UserStatus;
import com.synetia.mc.model.MCProfile;
import com.synetia.mc.model.MiniMCProfile;
import com.synetia.mc.ui.MCDialog;
import com.synetia.mc.vip.VIPActivity;
import com.larvalabs.svgandroid.SVGParser;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.Map;

/**
 * onCreate calls the MCToolbarActivity createToolbar only after setContentView and all view wiring
 * are done.
 */
public class ProfileActivity extends MCToolbarActivity {

    protected static final String TAG = "ProfileActivity";
    /**
     * Tag under which the UI-less data fragment is added. onCreate looks this tag up first, so a
     * recreated activity reuses the profile it already holds instead of starting over.
     */
    private static final String PROFILE_DATA_FRAGMENT_TAG = "profiledatafragmenttag";
    /**
     * Single request code for every VIP screen launched from here. onActivityResult matches on it
     * to reload the profile.
     */
    private static final int REQUEST_CODE_VIP = 60078;
    public ProfileDataFragment mProfileDataFragment;
    /**
     * Upper bound on the share of the root layout's height the photo may take while the sheet is
     * down. With a 1600 px root, the photo area is capped at 0.70 * 1600 = 1120 px.
     */
    protected static float maxProportionOfWindowDevotedToImage = (float) 0.70;

    /**
     * isLoading is true from the getProfile call until a callback clears it. failedLoading is set
     * by a failure, a not-allowed reply or a non-map reply, and it blocks the tap toggle in
     * lowerPartTouch.
     */
    protected boolean isLoading;
    protected boolean failedLoading;
    /**
     * Set in onPause and cleared at the end of onResume. This lets onResume tell a return from
     * another screen apart from the first resume after onCreate.
     */
    boolean hasPaused;

    /**
     * Sheet top in pixels from the root layout's top while the sheet is down. It stays null until
     * a photo height is known; while it is null, the touch listener ignores touches and
     * moveLowerPartDown does not move the sheet.
     */
    protected Integer lowerPartPositionWhenDown;
    /**
     * Direction of the last animated move, so a tap toggles the sheet the other way.
     */
    protected boolean lowerPartIsUp;
    /**
     * The running sheet animation. moveLowerPartTo ends it before starting a new one, so moves do
     * not overlap on translationY.
     */
    protected ObjectAnimator lowerPartTranslationAnimator;
    /**
     * Sheet position recorded on the first move. Every later translationY is an offset from this
     * baseline, so it is kept once set.
     */
    protected Integer lowerPartInitialPosition;
    protected Integer lowerPartInitialTopMargin;

    protected boolean lowerPartTouchIsAMovement;
    /**
     * Raw screen Y of the finger at ACTION_DOWN. It is used on ACTION_UP to compute the average
     * speed of the whole gesture.
     */
    protected int lowerPartTouchDownPosition;
    protected ProfileContentAdapter mProfileContentAdapter;
    protected ProfileContentListView mProfileContentListView;
    protected RelativeLayout mLowerPartView;
    protected RelativeLayout mProfileRootLayout;
    protected CirclePageIndicator circlePageIndicator;
    protected ImageView onlineStatusDot;
    protected TextView onlineStatusTV;
    protected ImageView vipBadgeImage;
    /**
     * True while the photo fills the screen. While set, the sheet touch listener returns false and
     * moveLowerPartTo leaves the pager's translation alone.
     */
    protected boolean inPhotoViewMode;
    protected ImageButton editProfileImageButton;



    /**
     * Clears the loading flags, replaces the profile with an empty MCProfile and builds a new
     * pager adapter, which drops the cached photo fragments of the previous profile. Callers set
     * the username afterwards and then fetch, as onResume and the up/down menu items do. When
     * onCreate calls this, mPager is still null, so only the profile and adapter are reset.
     */
    protected void reinitializeProfileInfo() {
        isLoading = false;
        failedLoading = false;
        mProfileDataFragment.mProfile = new MCProfile();
        mPagerAdapter = new ProfileBigImageAdapter(getFragmentManager());
        if (mPager != null) {
            mPager.setAdapter(mPagerAdapter);
        }

    }


    /**
     * Only marks the pause; any reload is left to onResume.
     */
    @Override
    public void onPause() {
        super.onPause();

        hasPaused = true;
    }


    @Override
    public void onResume() {
        super.onResume();

        // Refetches after a real pause only when UserStatus.is accepts the shown username, which
        // is also the case that gets the profile_mine menu. Changes made in the editors opened
        // from the row links therefore show up on return. Other profiles keep the data they
        // already loaded.
        if (hasPaused && UserStatus.is(mProfileDataFragment.mProfile.username)) {
            reinitializeProfileInfo();
            requestProfileInfoFromServer();
        }

        hasPaused = false;
    }


    /**
     * Stores the username under the same "name" key that the launching intent uses.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (mProfileDataFragment != null && mProfileDataFragment.mProfile != null) {
            savedInstanceState.putString("name", mProfileDataFragment.mProfile.username);
        }
    }


    /**
     * Setup order matters here. The data fragment and profile are resolved first, then the layout,
     * pager and list, and only then the first fetch or redraw. updateContent and
     * requestProfileInfoFromServer both use the views and adapters built in between.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentManager fm = getFragmentManager();
        // Finding a retained fragment that still holds a profile means the activity was recreated.
        // In that case the profile is kept and the intent is not read again.
        mProfileDataFragment = (ProfileDataFragment) fm.findFragmentByTag(PROFILE_DATA_FRAGMENT_TAG);
        if (mProfileDataFragment == null || mProfileDataFragment.mProfile == null) {
            mProfileDataFragment = new ProfileDataFragment();
            // Retaining the instance keeps this fragment, and the profile inside it, across
            // configuration changes.
            mProfileDataFragment.setRetainInstance(true);
            fm.beginTransaction().add(mProfileDataFragment, PROFILE_DATA_FRAGMENT_TAG).commit();

            reinitializeProfileInfo();

            // recuperer l'object intent, si il existe
            // puis recuperer le nom envoyé a travers l'intent
            Intent intent = getIntent();
            // getIntent() is never null, so the saved-state branch below is not reached: after a
            // configuration change the retained data fragment above keeps the profile instead.
            if (intent != null) {
                // picbig lets the main photo show before the full profile arrives. profilearray is
                // the ordered list of usernames that the up/down arrows step through.
                mProfileDataFragment.mProfile.username = intent.getStringExtra("name");
                mProfileDataFragment.mProfile.picbig = intent.getStringExtra("picbig");
                mProfileDataFragment.profileArray = intent.getStringArrayListExtra("profilearray");
            } else if (savedInstanceState != null) {
                mProfileDataFragment.mProfile.username = savedInstanceState.getString("name");
            }

            // set your actual ranking in the profile array
            if (mProfileDataFragment.profileArray != null) {
                // Compares usernames ignoring case. If several entries match, the last matching
                // index wins; if none match, positionInProfileArray is left unchanged.
                for (int i = 0; i < mProfileDataFragment.profileArray.size(); i++) {
                    if (mProfileDataFragment.mProfile.username.toLowerCase().equals(mProfileDataFragment.profileArray.get(i).toLowerCase()))
                        mProfileDataFragment.positionInProfileArray = i;
                }
            }

        }

        setContentView(R.layout.activity_profile);

        mPager = (ViewPager) findViewById(R.id.pager);
        // This adapter replaces the one made in reinitializeProfileInfo, so the pager starts with
        // an empty fragment cache.
        mPagerAdapter = new ProfileBigImageAdapter(getFragmentManager());
        mPager.setAdapter(mPagerAdapter);

        circlePageIndicator = (CirclePageIndicator) findViewById(R.id.circlePageIndicator);
        circlePageIndicator.setViewPager(mPager);

        mLowerPartView = (RelativeLayout) findViewById(R.id.lowerPartView);
        mProfileContentAdapter = new ProfileContentAdapter(this);

        mProfileContentListView = (ProfileContentListView) findViewById(R.id.profileContentListView);
        mProfileContentListView.setAdapter(mProfileContentAdapter);
        // Gives the list view a back reference to this activity.
        mProfileContentListView.parent = this;

        onlineStatusDot = (ImageView) findViewById(R.id.onlineStatusDot);
        onlineStatusTV = (TextView) findViewById(R.id.onlineStatusLine);
        vipBadgeImage = (ImageView) findViewById(R.id.vipBadge);
        editProfileImageButton = (ImageButton) findViewById(R.id.editProfileImageButton);

        // Drags the lower sheet with the finger while it moves. On release, it decides from the
        // gesture's speed, duration and position whether the sheet settles up or down.
        mLowerPartView.setOnTouchListener(new View.OnTouchListener() {
            private long touchStartTime = 0;
            private int latestY;
            // MAX_TOUCH_DURATION and NO_MOVE_SPEED define a tap: shorter than 400 ms with a
            // tracked speed within ±25 px/s at release. SPEED_LIMIT is the speed that counts as a
            // fling, and the same number is passed to moveLowerPartUp/Down as an animation length
            // in ms.
            private static final long MAX_TOUCH_DURATION = 400; // ms
            private static final int NO_MOVE_SPEED = 25; // pixels per second
            private static final int SPEED_LIMIT = 300; // pixels per second

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Returning false leaves touches to other views while the photo fills the screen
                // or before any down position is known.
                if (inPhotoViewMode) {
                    return false;
                }

                if (lowerPartPositionWhenDown == null) {
                    return false;
                }

                // The pointer id lets the velocity tracker report the speed of the finger that
                // lifted.
                final int index = event.getActionIndex();
                final int pointerId = event.getPointerId(index);

                // Raw Y is screen-based, so it does not shift as the sheet's own translation moves
                // the view under the finger.
                int y = (int) event.getRawY();
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    mVelocityTracker.addMovement(event);
                    // A unit of 1000 makes the tracker report pixels per second, the same unit as
                    // speedSinceTouch.
                    mVelocityTracker.computeCurrentVelocity(1000);

                    float yVelocity = VelocityTrackerCompat.getYVelocity(mVelocityTracker, pointerId);
                    int position = getCurrentPositionOfLowerPart();
                    long duration = System.currentTimeMillis() - touchStartTime;
                    // Average speed over the whole gesture in px/s, positive when the finger moved
                    // down. A 150 px drag down in 300 ms gives 1000 * 150 / 300 = 500.
                    long speedSinceTouch = 1000 * (y - lowerPartTouchDownPosition) / duration;
                    Log.d(TAG, "Touch UP. Velocity = " + yVelocity
                            + " duration=" + duration
                            + " position=" + position
                            + " speedSinceTouch=" + speedSinceTouch);

                    // The release rules are checked in this order. Example: an average of 500 px/s
                    // against a tracked velocity of 200 beats both 200 and 300, so the sheet goes
                    // down over 300 ms. A fast gesture that slowed before release is thus judged
                    // by its average rather than its final speed.
                    if (Math.abs(speedSinceTouch) > Math.abs(yVelocity) && Math.abs(speedSinceTouch) > SPEED_LIMIT) {
                        if (speedSinceTouch > 0) {
                            moveLowerPartDown(SPEED_LIMIT);
                        } else {
                            moveLowerPartUp(SPEED_LIMIT);
                        }
                    } else if (speedSinceTouch < yVelocity && yVelocity < 0) {
                        moveLowerPartUp(SPEED_LIMIT);
                    } else if (yVelocity < -SPEED_LIMIT) {
                        moveLowerPartUp(SPEED_LIMIT);
                        Log.d(TAG, "Up because yVelocity negative big");
                    } else if (yVelocity > SPEED_LIMIT) {
                        moveLowerPartDown(SPEED_LIMIT);
                        Log.d(TAG, "Down because yVelocity big");
                    } else if (duration < MAX_TOUCH_DURATION && yVelocity < NO_MOVE_SPEED && yVelocity > -NO_MOVE_SPEED) {
                        lowerPartTouch(view);
                        Log.d(TAG, "Up OR down (lowerparttouch)");
                    } else if (position < lowerPartPositionWhenDown / 2) {
                        moveLowerPartUp();
                        Log.d(TAG, "Up because position high");
                    } else {
                        moveLowerPartDown();
                        Log.d(TAG, "Down by default");
                    }
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    mVelocityTracker.addMovement(event);
                    // Moves by the change since the last event, not since the touch began, so the
                    // sheet keeps following the finger even after a clamp.
                    int delta = y - latestY;
                    int newPosition = getCurrentPositionOfLowerPart() + delta;

                    // The top clamp is the root layout's top edge, position 0.
                    if ((newPosition < 0)) {
                        newPosition = 0;
                    } else if (newPosition > lowerPartPositionWhenDown) {
                        // A drag that crosses the down position from above stops exactly on it.
                        if (getCurrentPositionOfLowerPart() < lowerPartPositionWhenDown) {
                            newPosition = lowerPartPositionWhenDown;
                        } else {
                            // We're already below the lowerPart when down position. We apply a "force" from further down,
                            //  which results in decreasing move amplitude
                            int alreadyBelowAmount = getCurrentPositionOfLowerPart() - lowerPartPositionWhenDown;
                            // The divisor grows with the distance already below the down position.
                            // At 30 px below, a 10 px drag moves 10 * 30 / 60 = 5 px; at 0 px
                            // below it moves the full 10. Integer division rounds each step toward
                            // zero.
                            newPosition = getCurrentPositionOfLowerPart() + delta * 30 / (30 + alreadyBelowAmount);
                        }
                    }

                    // Zero duration makes the move immediate, so the sheet tracks the finger.
                    moveLowerPartTo(newPosition, 0);
                    latestY = y;

                } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // ACTION_DOWN starts a gesture: it stamps the start time, resets the Y
                    // baselines used by MOVE and UP, and prepares the velocity tracker.
                    touchStartTime = System.currentTimeMillis();
                    latestY = y;
                    lowerPartTouchDownPosition = y;
                    lowerPartTouchIsAMovement = false;

                    // Reset the velocity tracker back to its initial state.
                    if (mVelocityTracker == null) {
                        mVelocityTracker = VelocityTracker.obtain();
                    } else {
                        mVelocityTracker.clear();
                    }
                    // Add the current user movement to the velocity tracker.
                    mVelocityTracker.addMovement(event);

                } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                    // On cancel the tracker is released. The next ACTION_DOWN obtains a new one,
                    // since the null check there handles the missing tracker.
                    mVelocityTracker.recycle();
                    mVelocityTracker = null;
                }

                // Consuming every event, including ACTION_DOWN, keeps the MOVE and UP events of
                // the same gesture coming to this view.
                return true;
            }
        });

        // Each content row carries a link code from the adapter, and that code picks the screen or
        // action to run. ROW_LINK_NONE rows do nothing, and unknown codes are only logged.
        mProfileContentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int itemLink = mProfileContentAdapter.getItemLink(position);

                switch (itemLink) {
                    case ProfileContentAdapter.ROW_LINK_NONE: {
                        break;
                    }

                    case ProfileContentAdapter.ROW_LINK_RELOAD: {
                        // Retries the profile fetch, e.g. from the row shown after Loading_failed.
                        requestProfileInfoFromServer();
                        break;
                    }
                    case ProfileContentAdapter.ROW_LINK_MESS1: {
                        Intent editMessageIntent = new Intent(ProfileActivity.this, EditTextActivity.class);
                        // The text editor is told which message it edits and gets the current text
                        // as its starting value.
                        editMessageIntent.putExtra("com.meetcrunch.edittext.type", EditTextActivity.TYPE_MESS1);
                        editMessageIntent.putExtra("com.meetcrunch.edittext.currenttext", mProfileDataFragment.mProfile.mess1);
                        startActivity(editMessageIntent);
                        break;
                    }
                    case ProfileContentAdapter.ROW_LINK_MESS2: {
                        Intent editMessageIntent = new Intent(ProfileActivity.this, EditTextActivity.class);
                        editMessageIntent.putExtra("com.meetcrunch.edittext.type", EditTextActivity.TYPE_MESS2);
                        editMessageIntent.putExtra("com.meetcrunch.edittext.currenttext", mProfileDataFragment.mProfile.mess2);
                        startActivity(editMessageIntent);
                        break;
                    }
                    case ProfileContentAdapter.ROW_LINK_DETAILS: {
                        Intent editDetailsIntent = new Intent(ProfileActivity.this, EditDetailsActivity.class);
                        startActivity(editDetailsIntent);
                        break;
                    }
                    case ProfileContentAdapter.ROW_LINK_MYSEARCHCRITERIA: {
                        Intent editCriteriaIntent = new Intent(ProfileActivity.this, EditMySearchCriteria.class);
                        // Wanted gender and the age range are passed only when a profile is
                        // present; otherwise the criteria editor starts without extras.
                        if ((mProfileDataFragment != null) && (mProfileDataFragment.mProfile != null)) {

                            Bundle wantsCriteria = new Bundle();
                            wantsCriteria.putInt("wgender", mProfileDataFragment.mProfile.wants_gender);
                            wantsCriteria.putInt("wage1", mProfileDataFragment.mProfile.age1);
                            wantsCriteria.putInt("wage2", mProfileDataFragment.mProfile.age2);

                            editCriteriaIntent.putExtras(wantsCriteria);
                        }
                        startActivity(editCriteriaIntent);
                        break;
                    }
                    case ProfileContentAdapter.ROW_LINK_EDIT_LOCATION: {
                        Intent editLocationIntent = new Intent(ProfileActivity.this, EditLocation.class);
                        // City and postal code seed the location editor, the same extras the
                        // edit-location menu item sends.
                        editLocationIntent.putExtra("city", mProfileDataFragment.mProfile.city);
                        editLocationIntent.putExtra("pc", mProfileDataFragment.mProfile.postalCode);
                        startActivity(editLocationIntent);
                        break;
                    }
                    case ProfileContentAdapter.ROW_LINK_BLOCK: {
                        // The block and report prompts are run by MCProfile for the shown
                        // username, with this activity as their context.
                        MCProfile.promptUserToBlockProfile(mProfileDataFragment.mProfile.username, ProfileActivity.this);
                        break;
                    }
                    case ProfileContentAdapter.ROW_LINK_AUTHORIZE_PRIVATE_PICS: {
                        authorizeToSeeMyPrivatePics();
                        break;
                    }
                    case ProfileContentAdapter.ROW_LINK_REMOVE_AUTHORIZATION_PRIVATE_PICS: {
                        removeAuthorizationToSeeMyPrivatePics();
                        break;
                    }

                    case ProfileContentAdapter.ROW_LINK_REPORT: {
                        MCProfile.promptUserToReportProfile(mProfileDataFragment.mProfile.username, "from android profile", ProfileActivity.this);
                        break;
                    }
                    default: {
                        Log.e(TAG, "Unknown row link = " + itemLink);
                    }
                }

            }
        });


        // Reacts only to page selection. A page whose image height is already known re-fits the
        // layout at once; pages still loading report later through finishedPhotoDownload.
        circlePageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float offset, int offsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageSelected(int position) {
                // getProfileBigImageFragment goes through getItem, so it creates and caches the
                // fragment if this adapter has not made it yet.
                ProfileBigImageFragment currentFragment = mPagerAdapter.getProfileBigImageFragment(position);
                if (currentFragment != null && currentFragment.mHeight > 0) {
                    updateLayoutToFitPhotoDimensions(position, currentFragment.mHeight);
                }
            }
        });

        mProfileRootLayout = (RelativeLayout) findViewById(R.id.profileRootLayout);
        lowerPartIsUp = false;
        inPhotoViewMode = false;

        // A retained, fully loaded profile is redrawn from memory; otherwise it is fetched. On a
        // fresh activity lowerPartPositionWhenDown is still null, so moveLowerPartDown only fades
        // in the page indicator here and does not move the sheet.
        if (!mProfileDataFragment.mProfile.isFullyLoaded) {
            requestProfileInfoFromServer();
            moveLowerPartDown();
        } else {
            mProfileContentAdapter.prepareProfileData();
            updateContent();
            moveLowerPartDown();
        }

        super.createToolbar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // A missing or empty username gets the My_profile title.
        if (mProfileDataFragment.mProfile.username == null || mProfileDataFragment.mProfile.username.length() == 0) {
            setTitle(getResources().getString(R.string.My_profile));
        }

    }


    @Override
    public void onBackPressed() {
        // Back first walks the pager back one photo, then leaves photo view mode, and only then
        // closes the screen. Example: on the third photo in photo view, the fourth press closes
        // the screen.
        if (mPager.getCurrentItem() > 0) {
            mPager.setCurrentItem(mPager.getCurrentItem() - 1);
        } else {
            if (inPhotoViewMode) {
                exitPhotoViewMode();
            } else {
                super.onBackPressed();
            }
        }
    }


    /**
     * Shows a loading row, then asks the server for the current username's profile. A map reply
     * goes through the callback's parentActivity into processData. Failures set failedLoading,
     * call makeNotRigid on the list and show a Loading_failed row. isLoading is set just before
     * the call and cleared by the callbacks.
     */
    protected void requestProfileInfoFromServer() {

        mProfileContentAdapter.prepareToDisplayInfo(getString(R.string.LoadingEL), false);
        updateContent();

        MCAPICallback callback = new MCAPICallback(this) {

            @Override
            public void MCsuccess(Map<String, Object> map) {
                Object profileToLoad = map.get("profile");
                isLoading = false;
                // A valid reply carries the profile as a map under "profile"; anything else is
                // treated like a failed load.
                if (profileToLoad instanceof Map) {
                    failedLoading = false;
                    // If the callback's parentActivity reference yields null, the reply is
                    // dropped.
                    if (parentActivity.get() == null) {
                        return;
                    }
                    ((ProfileActivity) parentActivity.get()).moveLowerPartDown();
                    ((ProfileActivity) parentActivity.get()).processData((Map<String, Object>) profileToLoad);
                } else {
                    failedLoading = true;
                    Log.wtf(TAG, "Profile is not a map! It's a " + (profileToLoad == null ? null : profileToLoad.getClass().getName()));
                    mProfileContentListView.makeNotRigid();
                    mProfileContentAdapter.prepareToDisplayInfo(getString(R.string.Loading_failed), true);
                    updateContent();
                }
            }

            @Override
            public void MCnotallowed() {
                isLoading = false;
                failedLoading = true;
            }

            @Override
            public void MCfailure(RuntimeException e) {
                // Nothing is touched once the callback's activity reference is gone, so isLoading
                // keeps its value in that case.
                if (parentActivity.get() == null) {
                    return;
                }
                isLoading = false;
                failedLoading = true;
                mProfileContentListView.makeNotRigid();
                // MCAPIService turns the exception into a message for the user, which is shown as
                // a long toast at the top of the screen.
                String userReadableError = MCAPIService.userReadableError(e, parentActivity.get());
                Toast toast = Toast.makeText(getApplicationContext(), userReadableError, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.TOP, 0, 0);
                toast.show();
                mProfileContentAdapter.prepareToDisplayInfo(getString(R.string.Loading_failed), true);
                updateContent();
            }

        };

        // Set after the callback is built and before the request starts, so any callback that
        // arrives clears it afterwards.
        isLoading = true;
        MCAPIService.sharedInterface()
                .getProfile(mProfileDataFragment.mProfile.username, callback);

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.

        menu.clear();

        // A null profile leaves the menu empty.
        if (mProfileDataFragment.mProfile == null) {
            return true;
        }

        // UserStatus.is picks the own-profile menu. Other profiles get the up/down arrows only
        // when profileArray has at least two names.
        if (UserStatus.is(mProfileDataFragment.mProfile.username)) {
            getMenuInflater().inflate(R.menu.profile_mine, menu);

        } else {
            if (mProfileDataFragment.profileArray == null || mProfileDataFragment.profileArray.size() < 2) {
                return true;
            }

            getMenuInflater().inflate(R.menu.profile, menu);
            // The arrows past either end of the list are hidden and disabled. With three names at
            // index 2, only the up arrow remains. updateContent calls invalidateOptionsMenu, so
            // this reruns after every load.
            if (mProfileDataFragment.positionInProfileArray == 0) {
                MenuItem item = menu.findItem(R.id.action_profile_up);
                item.setEnabled(false);
                item.setVisible(false);
            }
            if (mProfileDataFragment.positionInProfileArray == mProfileDataFragment.profileArray.size() - 1) {
                MenuItem item = menu.findItem(R.id.action_profile_down);
                item.setEnabled(false);
                item.setVisible(false);
            }
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Edit items open native editors or server pages. The arrows step through profileArray,
        // and home handles the back navigation.
        if (id == R.id.action_edit_pictures) {
            Intent intent = new Intent(this, MyPhotosActivity.class);
            startActivity(intent);
            return true;

        } else if (id == R.id.action_edit_location) {
            Intent intent = new Intent(this, EditLocation.class);
            intent.putExtra("city", mProfileDataFragment.mProfile.city);
            intent.putExtra("pc", mProfileDataFragment.mProfile.postalCode);
            startActivity(intent);
            return true;

        } else if (id == R.id.action_edit_birthday) {
            String webServer = ((MCApplication)getApplication()).getWebServer();
            Intent intent = new Intent(this, MCWebViewActivity.class);
            // Server pages are reached by appending a page path to the web server base from
            // MCApplication and opening it in MCWebViewActivity.
            intent.putExtra("url", webServer + "/modif_age.php");
            startActivity(intent);
            return true;

        } else if (id == R.id.action_edit_blacklist) {
            String webServer = ((MCApplication)getApplication()).getWebServer();
            Intent intent = new Intent(this, MCWebViewActivity.class);
            intent.putExtra("url", webServer + "/listerouge.php");
            startActivity(intent);
            return true;

        } else if (id == R.id.action_edit_options) {
            String webServer = ((MCApplication)getApplication()).getWebServer();
            Intent intent = new Intent(this, MCWebViewActivity.class);
            intent.putExtra("url", webServer + "/compte.php");
            startActivity(intent);
            return true;

        } else if (id == R.id.action_profile_up) {
            // The index is clamped at 0. reinitializeProfileInfo runs before the username is set
            // because it replaces mProfile with an empty profile; setting the name first would
            // lose it.
            mProfileDataFragment.positionInProfileArray--;
            if (mProfileDataFragment.positionInProfileArray < 0) mProfileDataFragment.positionInProfileArray = 0;
            reinitializeProfileInfo();
            mProfileDataFragment.mProfile.username = mProfileDataFragment.profileArray.get(mProfileDataFragment.positionInProfileArray);
            requestProfileInfoFromServer();
            return true;

        } else if (id == R.id.action_profile_down) {
            mProfileDataFragment.positionInProfileArray++;
            // Clamped at the last index, e.g. 2 for a list of three names, before the profile is
            // reset and refetched under the new name.
            if (mProfileDataFragment.positionInProfileArray > mProfileDataFragment.profileArray.size()-1) mProfileDataFragment.positionInProfileArray
                    = mProfileDataFragment.profileArray.size()-1;
            reinitializeProfileInfo();
            mProfileDataFragment.mProfile.username = mProfileDataFragment.profileArray.get(mProfileDataFragment.positionInProfileArray);
            requestProfileInfoFromServer();
            return true;

        } else if (id == android.R.id.home) {
            // Up closes only other members' profiles; for the user's own profile it falls through
            // to the default handling.
            if (mProfileDataFragment != null && mProfileDataFragment.mProfile != null &&
                    !UserStatus.is(mProfileDataFragment.mProfile.username)) {
                finish();
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Interprets the reply's "rsp" code. "noprofile", "suspended" and "block" show a message row;
     * "ok" loads the "content" map into a new MCProfile; any other code shows Unknown_error. The
     * first check stops late replies from touching a gone activity. isDestroyed exists only from
     * API 17, so older versions check isFinishing instead.
     */
    protected void processData(Map<String, Object> data) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (isDestroyed()) {
                return;
            }
        } else {
            if (isFinishing()) {
                return;
            }
        }
        String rsp = data.get("rsp").toString();
        if (rsp.equals("noprofile")) {
            Log.i(TAG, "Profile does not exist");
            mProfileContentAdapter.prepareToDisplayInfo(getString(R.string.You_cannot_see_this_profile), false);
            updateContent();
        } else if (rsp.equals("suspended")) {
            Log.i(TAG, "Profile is suspended");
            mProfileContentAdapter.prepareToDisplayInfo(getString(R.string.This_profile_has_been_suspended_as_is_no_longer_available), false);
            updateContent();
        } else if (rsp.equals("block")) {
            Log.i(TAG, "Profile blocking or is blocked"); // you cannot see this profile because blocked
            mProfileContentAdapter.prepareToDisplayInfo(getString(R.string.You_cannot_see_this_profile), false);
            updateContent();
        } else if (rsp.equals("ok")) {
            Object contentToLoad = data.get("content");
            if (contentToLoad instanceof Map) {
                Map<String, Object> content = (Map<String, Object>) contentToLoad;
                // A reply whose name differs from the username now being shown is dropped. This
                // covers a profile the user already left with the up/down arrows. An empty current
                // username accepts any name.
                if (content.get("name") != null && mProfileDataFragment.mProfile.username != null &&
                        !mProfileDataFragment.mProfile.username.equals("") &&
                        !content.get("name").equals(mProfileDataFragment.mProfile.username)) {
                    return;
                }
                // The whole profile object is replaced with the one built from the reply, and the
                // adapter then rebuilds its rows from it.
                mProfileDataFragment.mProfile = MCProfile.loadFromMap(content);
                mProfileContentAdapter.prepareProfileData();
                updateContent();
            } else {
                Log.e(TAG, "Content is not a Map!!");
            }
        } else {
            Log.wtf(TAG, "Unknown rsp field=" + rsp);
            mProfileContentAdapter.prepareToDisplayInfo(getString(R.string.Unknown_error), true);
            updateContent();
        }
    }


    /**
     * Redraws everything derived from the profile: list rows, pager pages, menu, header and
     * buttons. Before the profile is fully loaded, all header views and buttons are hidden.
     * Afterwards, the own profile hides the contact buttons, and other profiles show them with
     * done/not-done icons.
     */
    public void updateContent() {

        mProfileContentAdapter.notifyDataSetChanged();

        mPagerAdapter.notifyDataSetChanged();

        invalidateOptionsMenu();

        TextView userNameTV = (TextView) findViewById(R.id.usernameLine);
        TextView genderAgeTV = (TextView) findViewById(R.id.genderAgeLine);

        ImageView sendMessageButton = (ImageView) findViewById(R.id.sendMessageButton);
        ImageView sendFlashButton = (ImageView) findViewById(R.id.sendFlashButton);
        ImageView addToFavoritesButton = (ImageView) findViewById(R.id.addToFavoritesButton);

        if (!mProfileDataFragment.mProfile.isFullyLoaded) {
            userNameTV.setText("");
            genderAgeTV.setText("");

            sendMessageButton.setVisibility(View.GONE);
            sendFlashButton.setVisibility(View.GONE);
            addToFavoritesButton.setVisibility(View.GONE);

            onlineStatusTV.setVisibility(View.GONE);
            onlineStatusDot.setVisibility(View.GONE);
            vipBadgeImage.setVisibility(View.GONE);
            circlePageIndicator.setVisibility(View.GONE);
            editProfileImageButton.setVisibility(View.GONE);

        } else {

            // Page 0 is always the main photo. Its fragment is refreshed with picbig and gender,
            // and getProfileBigImageFragment creates it if needed.
            mPagerAdapter.getProfileBigImageFragment(0).setUrlAndGender(mProfileDataFragment.mProfile.picbig, mProfileDataFragment.mProfile.gender);
            mPagerAdapter.notifyDataSetChanged();

            // The dots appear only when there are at least two pages.
            if (mPagerAdapter.getCount() <= 1) {
                circlePageIndicator.setVisibility(View.GONE);
            } else {
                circlePageIndicator.setVisibility(View.VISIBLE);
            }

            if (UserStatus.is(mProfileDataFragment.mProfile.username)) {
                sendMessageButton.setVisibility(View.GONE);
                sendFlashButton.setVisibility(View.GONE);
                addToFavoritesButton.setVisibility(View.GONE);
            } else {
                sendMessageButton.setVisibility(View.VISIBLE);

                if (mProfileDataFragment.mProfile.hasBeenFlashed) {
                    sendFlashButton.setImageResource(R.drawable.button_flash);
                } else {
                    sendFlashButton.setImageResource(R.drawable.button_flash_notdone);
                }
                sendFlashButton.setVisibility(View.VISIBLE);

                if (mProfileDataFragment.mProfile.isInMyFavorites) {
                    addToFavoritesButton.setImageResource(R.drawable.button_star);
                } else {
                    addToFavoritesButton.setImageResource(R.drawable.button_star_notdone);
                }
                addToFavoritesButton.setVisibility(View.VISIBLE);
            }

            userNameTV.setText(mProfileDataFragment.mProfile.username);

            if (mProfileDataFragment.mProfile.gender == 2) {
                SVGParser.getSVGFromResource(getResources(), R.raw.svg_female_white);
            } else {
                SVGParser.getSVGFromResource(getResources(), R.raw.svg_male_white);
            }

            // The second line joins the trimmed friendly name and the age with a comma.
            genderAgeTV.setText(
                    MiniMCProfile.friendlyNameFromUsername(mProfileDataFragment.mProfile.username).trim()
                            + ", " + mProfileDataFragment.mProfile.age);

            // Each known online_status value picks a text and a dot image; "week" shows text with
            // no dot. An unknown value changes neither view and leaves their visibility as it was.
            if (mProfileDataFragment.mProfile.online_status.equals("online")) {
                onlineStatusTV.setText(R.string.Online);
                onlineStatusDot.setImageResource(R.drawable.dot_online);
            } else if (mProfileDataFragment.mProfile.online_status.equals("away")) {
                onlineStatusTV.setText(R.string.A_moment_ago);
                onlineStatusDot.setImageResource(R.drawable.dot_away);

            } else if (mProfileDataFragment.mProfile.online_status.equals("hour")) {
                onlineStatusTV.setText(R.string.Less_than_1h_ago);
                onlineStatusDot.setImageResource(R.drawable.dot_hour);
            } else if (mProfileDataFragment.mProfile.online_status.equals("today")) {
                onlineStatusTV.setText(R.string.Today);
                onlineStatusDot.setImageResource(R.drawable.dot_today);
            } else if (mProfileDataFragment.mProfile.online_status.equals("week")) {
                onlineStatusTV.setText(R.string.This_week);
                onlineStatusDot.setImageDrawable(null);
            }

            if (onlineStatusHasInformation()) {
                onlineStatusTV.setVisibility(View.VISIBLE);
                onlineStatusDot.setVisibility(View.VISIBLE);
            }

            // The click handler is attached only for the user's own profile, while the button
            // itself is set hidden here. moveLowerPartUp and photo view mode fade it in later.
            if (UserStatus.is(mProfileDataFragment.mProfile.username)) {
                editProfileImageButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(ProfileActivity.this, MyPhotosActivity.class);
                        startActivity(intent);
                    }
                });
            }
            editProfileImageButton.setVisibility(View.GONE);

            // A VIP profile gets a badge that opens the VIP screen under REQUEST_CODE_VIP, so
            // returning from it reloads this profile.
            if (mProfileDataFragment.mProfile.vip) {
                vipBadgeImage.setVisibility(View.VISIBLE);
                vipBadgeImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(ProfileActivity.this, VIPActivity.class);
                        startActivityForResult(intent, REQUEST_CODE_VIP);
                    }
                });

            } else {
                vipBadgeImage.setVisibility(View.GONE);
            }

        }
    }

    /**
     * True for exactly the five online_status values that updateContent can display. The
     * photo-mode fades use it so they never reveal empty status views.
     */
    private boolean onlineStatusHasInformation() {
        if (mProfileDataFragment.mProfile.online_status.equals("online")) {
            return true;
        } else if (mProfileDataFragment.mProfile.online_status.equals("away")) {
            return true;

        } else if (mProfileDataFragment.mProfile.online_status.equals("hour")) {
            return true;
        } else if (mProfileDataFragment.mProfile.online_status.equals("today")) {
            return true;
        } else if (mProfileDataFragment.mProfile.online_status.equals("week")) {
            return true;
        }

        return false;
    }

    /**
     * Opens the message dialog when the profile allows contact. Otherwise it turns
     * canNotContactBecause into feedback. The photo-related reasons offer Add_a_picture,
     * "spam_upgrade" and "convtoolong" open the VIP screen with a title, and the rest, including
     * unknown codes, fall through to a plain OK dialog.
     */
    public void sendMessageTouch(View v) {

        if (mProfileDataFragment.mProfile.canBeContacted) {
            openReplyDialogWithText("");

        } else {
            String reasonId = mProfileDataFragment.mProfile.canNotContactBecause;
            String message;
            if (reasonId.equals("blocked")) {
                message = getString(R.string.You_cannot_contact_this_member);

            } else if (reasonId.equals("wrong_age")) {
                message = getString(R.string.This_member_does_not_accept_messages_from_members_your_ag);

            } else if (reasonId.equals("wrong_country")) {
                message = getString(R.string.This_member_does_not_accept_messages_from_your_country);

            } else if (reasonId.equals("wrong_gender_man")) {
                message = getString(R.string.This_member_wants_to_meet_men);

            } else if (reasonId.equals("wrong_gender_woman")) {
                message = getString(R.string.This_member_wants_to_meet_women);

            } else if (reasonId.equals("wrong_photo")) {
                message = getString(R.string.This_member_does_not_accept_messages_from_members_without);

                // This branch shows its own dialog with an Add_a_picture action and returns, so it
                // skips the shared dialog at the end.
                AlertDialog.Builder builder = MCDialog.create(this, getLayoutInflater(),
                        getResources().getString(R.string.Impossible), message);

                builder.setPositiveButton(R.string.Add_a_picture, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent(ProfileActivity.this, MyPhotosActivity.class);
                        startActivity(intent);
                    }
                });
                builder.setNegativeButton(R.string.Cancel, null);

                builder.show();
                return;

            } else if (reasonId.equals("spam_upgrade")) {
                // The VIP screen gets a title explaining why it opened; its result reloads this
                // profile through onActivityResult.
                Intent intent = new Intent(this, VIPActivity.class);
                Bundle bundle = new Bundle();
                String contact  = getString(R.string.Become_a_VIP_to_continue_sending_messages);
                bundle.putString("vip.title", contact);
                intent.putExtras(bundle);
                startActivityForResult(intent, REQUEST_CODE_VIP);
                return;

            } else if (reasonId.equals("spam_add_photo")) {
                message = getString(R.string.Add_your_picture_to_be_able_to_contact_more_people_and_se);

                AlertDialog.Builder builder = MCDialog.create(this, getLayoutInflater(),
                        getResources().getString(R.string.Impossible), message);

                builder.setPositiveButton(R.string.Add_a_picture, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent(ProfileActivity.this, MyPhotosActivity.class);
                        startActivity(intent);
                    }
                });
                builder.setNegativeButton(R.string.Cancel, null);

                builder.show();

                return;

            } else if (reasonId.equals("spam_premium")) {
                message = getString(R.string.You_have_reached_the_maximum_daily_new_contacts_for_VIP_m);

            } else if (reasonId.equals("convtoolong")) {
                String title = getString(R.string.Become_a_VIP_to_continue_the_conversation);
                Intent intent = new Intent(this, VIPActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("vip.title", title);
                intent.putExtras(bundle);
                startActivityForResult(intent, REQUEST_CODE_VIP);
                return;

            } else {
                Log.e(TAG, "Unknown error=" + reasonId);
                message = getString(R.string.You_cannot_contact_this_member);
            }

            // Shared dialog for reasons that only need an explanation and an OK button.
            AlertDialog.Builder builder = MCDialog.create(this, getLayoutInflater(),
                    getResources().getString(R.string.Impossible), message);

            builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });

            builder.show();
        }
    }

    /**
     * Opens a message composer pre-filled with replyText. sendMessage calls this again with the
     * unsent text on failure, so the user's text survives a failed send. The dialog cannot be
     * cancelled by back or an outside tap, only by its Cancel button, and the keyboard is forced
     * visible as it opens.
     */
    private void openReplyDialogWithText(String replyText) {
        String title = getResources().getString(R.string.Message);
        AlertDialog.Builder builder = MCDialog.createWithEditText(this, getLayoutInflater(), title, replyText);

        builder.setCancelable(false);
        builder.setPositiveButton(R.string.Send, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The edit text is found by id inside the dialog that MCDialog.createWithEditText
                // built.
                Dialog dialogCast = Dialog.class.cast(dialog);
                EditText editText = (EditText) dialogCast.findViewById(R.id.editTextContentDialog);

                String userInput = editText.getText().toString();

                // A blank or whitespace-only message gets a toast and is not sent. The dialog
                // still closes, because an AlertDialog button dismisses it after the click.
                if (userInput.trim().length() == 0) {
                    Toast.makeText(ProfileActivity.this, R.string.You_cant_send_an_empty_message, Toast.LENGTH_SHORT).show();
                } else {
                    sendMessage(userInput);
                }
            }
        });
        builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        AlertDialog dialog = builder.create();

        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        dialog.show();
    }

    public void sendFlashTouch(View v) {

        // A flash already recorded on the profile is refused locally without calling the server.
        if (mProfileDataFragment.mProfile.hasBeenFlashed) {
            Toast.makeText(this, getString(R.string.You_have_already_flashed_on_this_person),
                    Toast.LENGTH_SHORT).show();
        } else {
            sendFlash();
        }
    }

    public void addToFavoritesTouch(View v) {

        // Toggles the favourite: a favourite is removed, anything else is added. The icon changes
        // only when the server replies.
        if (mProfileDataFragment.mProfile.isInMyFavorites) {
            removeFromFavorites();
        } else {
            addToFavorites();
        }
    }


    public void finishedPhotoDownload(int position, float imageHeight) {
        // Only the page currently shown re-fits the layout; other pages apply their heights when
        // they are selected.
        if (position == mPager.getCurrentItem()) {
            updateLayoutToFitPhotoDimensions(position, imageHeight);
        }
    }


    /**
     * Sets the sheet's down position so the photo above it gets its own height, capped at 70% of
     * the root layout, minus the transparent part's height. Example: root 1600 px caps at 1120; a
     * 900 px image stays at 900; with a 100 px transparent part, the down position becomes 800 and
     * the sheet animates there over 500 ms. It stops early, only logging, if the fragment or its
     * view does not exist yet.
     */
    protected void updateLayoutToFitPhotoDimensions(int position, float imageHeight) {
        Log.i(TAG, "updateLayoutToFitPhotoDim #" + position + " h=" + imageHeight);

        ProfileBigImageFragment frag = mPagerAdapter.getProfileBigImageFragment(position);

        if (frag == null) {
            Log.e(TAG, "Impossible to update layout. UpdateLayout called for null fragment, at position=" + position + ", " + frag);
            return;
        }

        if (frag.getView() == null) {
            Log.e(TAG, "Impossible to update layout. UpdateLayout called for fragment with null view, at position=" + position);
            return;
        }

        RelativeLayout profileRootLayout = (RelativeLayout) findViewById(R.id.profileRootLayout);
        int newHeight = Math.round(Math.min(imageHeight,
                maxProportionOfWindowDevotedToImage * profileRootLayout.getMeasuredHeight()));
        newHeight -= findViewById(R.id.transparentPart).getMeasuredHeight();

        ////// SLIDES IMAGE POSITION!!!
        lowerPartPositionWhenDown = newHeight;

        moveLowerPartTo(newHeight, 500);
    }


    /**
     * Converts the sheet's window Y into a position relative to the root layout's top, taking the
     * root's top as screen height minus root height. Example: on a 1920 px screen with a 1700 px
     * root, a sheet drawn at window Y 1000 is at 1000 - (1920 - 1700) = 780.
     */
    private int getCurrentPositionOfLowerPart() {
        int[] howHigher = new int[2];
        mLowerPartView.getLocationInWindow(howHigher);
        int y = howHigher[1];

        RelativeLayout profileRootLayout = (RelativeLayout) findViewById(R.id.profileRootLayout);

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int screenHeight = displaymetrics.heightPixels;

        return y - (screenHeight - profileRootLayout.getMeasuredHeight());

    }

    /**
     * Animates the sheet to position `to` over `duration` ms, with 0 meaning instant. The first
     * call records the current position as the baseline; after that, both ends of the animation
     * are offsets from it. Example: baseline 900, moving from 800 to 0 animates translationY from
     * -100 to -900.
     */
    private void moveLowerPartTo(int to, int duration) {
        if (lowerPartTranslationAnimator != null) {
            lowerPartTranslationAnimator.end();
        }
        int start;
        start = getCurrentPositionOfLowerPart();
        if (lowerPartInitialPosition != null) {
            lowerPartTranslationAnimator = ObjectAnimator.ofFloat(mLowerPartView, "translationY", (float) start - lowerPartInitialPosition, (float) to - lowerPartInitialPosition);
        } else {
            lowerPartInitialPosition = start;
            lowerPartTranslationAnimator = ObjectAnimator.ofFloat(mLowerPartView, "translationY", 0, (float) to - start);
        }
        lowerPartTranslationAnimator.setDuration(duration);
        lowerPartTranslationAnimator.start();

        if (!inPhotoViewMode) {
            if (lowerPartInitialPosition != null && lowerPartPositionWhenDown != null) {
                // Outside photo view, the pager moves by a quarter of the sheet's travel, counting
                // only the part above the down position. Example: down 800, baseline 900, moving
                // from 800 to 0: the pager goes from (0.25*800 - 900) - 200 = -900 to (0 - 900) -
                // 200 = -1100, a 200 px shift for an 800 px move.
                double newPagerHeightWhenDown = 0.25 * Math.min(start, lowerPartPositionWhenDown) - lowerPartInitialPosition;
                double newPagerHeightWhenUp = 0.25 * Math.min(to, lowerPartPositionWhenDown) - lowerPartInitialPosition;
                ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(mPager, "translationY"
                        , (int) (newPagerHeightWhenDown - 0.25 * lowerPartPositionWhenDown)
                        , (int) (newPagerHeightWhenUp - 0.25 * lowerPartPositionWhenDown));
                objectAnimator.setDuration(duration);
                objectAnimator.start();
            }
        }
    }

    public void lowerPartTouch(View v) {
        // After a failed load a tap leaves the sheet where it is; the reload row stays reachable
        // in the list.
        if (failedLoading) return;

        if (lowerPartIsUp) {
            moveLowerPartDown();
        } else {
            moveLowerPartUp();
        }
    }

    public void moveLowerPartDown() {
        // Default down move takes 500 ms; the touch listener passes 300 for flings.
        moveLowerPartDown(500);
    }

    public void moveLowerPartDown(int duration) {
        // The page dots fade in even before a down position is known; the rest of the method runs
        // only once it is known.
        if (mPagerAdapter != null && mPagerAdapter.getCount() >= 2) {
            fadeIn(circlePageIndicator);
        }

        if (lowerPartPositionWhenDown == null) return;
        moveLowerPartTo(lowerPartPositionWhenDown, duration);

        // List rigidity follows the sheet: makeRigid when down, makeNotRigid when up.
        mProfileContentListView.makeRigid();
        if (mProfileDataFragment.mProfile != null && mProfileDataFragment.mProfile.vip) {
            fadeIn(vipBadgeImage);
        }
        // The own profile hides the edit-photos button while the sheet is down and shows it when
        // the sheet is up.
        if (mProfileDataFragment.mProfile != null && UserStatus.is(mProfileDataFragment.mProfile.username)) {
            fadeOut(editProfileImageButton);
        }

        lowerPartIsUp = false;
    }

    public void moveLowerPartUp() {
        moveLowerPartUp(500);
    }

    public void moveLowerPartUp(int duration) {
        fadeOut(circlePageIndicator);
        // Position 0 puts the sheet's top at the root's top edge, covering the photo; the dots and
        // the VIP badge fade out.
        moveLowerPartTo(0, duration);
        mProfileContentListView.makeNotRigid();
        if (mProfileDataFragment.mProfile != null && mProfileDataFragment.mProfile.vip) {
            fadeOut(vipBadgeImage);
        }
        if (mProfileDataFragment.mProfile != null && UserStatus.is(mProfileDataFragment.mProfile.username)) {
            fadeIn(editProfileImageButton);
        }

        lowerPartIsUp = true;
    }


    /**
     * Callbacks use this to drop replies for an activity that is gone. A null reference counts as
     * gone, and isDestroyed is checked only on API levels that have it.
     */
    protected static boolean activityFinishing(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return true;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (activity.isDestroyed()) {
                return true;
            }
        }
        return false;
    }


    /**
     * Created on ACTION_DOWN, fed on every MOVE and UP, and released on ACTION_CANCEL.
     */
    private VelocityTracker mVelocityTracker = null;

    /**
     * Sends a flash to the shown username. The reply's "result" is a list: [true] on success, or
     * [false, errorCode]. Success records the flash and redraws. Error codes map to messages,
     * except that "need_photo" opens an Add_a_picture dialog and "spam_upgrade" opens the VIP
     * screen instead of the red toast.
     */
    private void sendFlash() {

        MCAPICallback callback = new MCAPICallback(this) {

            @Override
            public void MCsuccess(Map<String, Object> data) {
                if (activityFinishing(parentActivity.get())) {
                    return;
                }
                Object result = data.get("result");
                if (result instanceof ArrayList) {
                    ArrayList<Object> flashResult = (ArrayList<Object>) result;
                    if ((Boolean) flashResult.get(0)) {
                        // flash correctly sent

                        String message = getString(R.string.Flash_sent);
                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();

                        mProfileDataFragment.mProfile.hasBeenFlashed = true;
                        updateContent();

                    } else {
                        // flash not sent

                        String error = (String) flashResult.get(1);
                        String message;
                        if (error.equals("myself")) {
                            message = getString(R.string.You_cant_send_a_flash_to_yourself);

                        } else if (error.equals("alreadydone")) {
                            message = getString(R.string.You_have_already_flashed_on_this_person);

                        } else if (error.equals("hell")) {
                            // The "hell" code shows the same Flash_sent text as a success, but the
                            // profile is still marked not flashed below.
                            message = getString(R.string.Flash_sent);

                        } else if (error.equals("blocked")) {
                            message = getString(R.string.Not_authorized);

                        } else if (error.equals("need_photo")) {
                            message = getString(R.string.Please_add_your_picture_first);

                            AlertDialog.Builder builder = MCDialog.create(ProfileActivity.this, getLayoutInflater(),
                                    getResources().getString(R.string.Impossible), message);

                            builder.setPositiveButton(R.string.Add_a_picture, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    Intent intent = new Intent(ProfileActivity.this, MyPhotosActivity.class);
                                    startActivity(intent);
                                }
                            });
                            builder.setNegativeButton(R.string.Cancel, null);

                            builder.show();
                            return;

                        } else if (error.equals("spam_upgrade")) {
                            String contact = getString(R.string.Become_a_VIP_to_continue_sending_flashes);
                            Intent intent = new Intent(ProfileActivity.this, VIPActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putString("vip.title", contact);
                            intent.putExtras(bundle);
                            startActivityForResult(intent, REQUEST_CODE_VIP);

                            return;

                        } else {
                            Log.e(TAG, "Unknown error=" + error);
                            message = getString(R.string.Unknown_error);
                        }

                        Toast toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT);
                        // Error toasts get a red background, unlike the plain success toast.
                        toast.getView().setBackgroundColor(getResources().getColor(R.color.red));
                        toast.show();

                        // The profile is marked as not flashed; no redraw follows here.
                        mProfileDataFragment.mProfile.hasBeenFlashed = false;
                    }
                } else {
                    Log.e(TAG, "Result object is not an array !");
                }
            }

            @Override
            public void MCnotallowed() {
                if (activityFinishing(parentActivity.get())) {
                    return;
                }
            }

            @Override
            public void MCfailure(RuntimeException e) {
                if (activityFinishing(parentActivity.get())) {
                    return;
                }
                String userReadableError = MCAPIService.userReadableError(e, ProfileActivity.this);

                Toast toast = Toast.makeText(getApplicationContext(), userReadableError, Toast.LENGTH_SHORT);
                toast.getView().setBackgroundColor(getResources().getColor(R.color.red));
                toast.show();
            }

        };

        MCAPIService.sharedInterface()
                .sendFlash(mProfileDataFragment.mProfile.username, callback);

    }


    /**
     * Shows a progress HUD until a reply arrives, then handles the same [true] / [false,
     * errorCode] list as flashes. Every callback dismisses the HUD before the finishing check, so
     * the HUD does not stay up. On a transport failure, the composer reopens holding the unsent
     * text.
     */
    private void sendMessage(final String messageContent) {

        MCProgressHUD.show(this);

        MCAPICallback callback = new MCAPICallback(this) {

            @Override
            public void MCsuccess(Map<String, Object> data) {
                MCProgressHUD.dismiss(ProfileActivity.this);
                if (activityFinishing(parentActivity.get())) {
                    return;
                }
                Object result = data.get("result");
                if (result instanceof ArrayList) {
                    ArrayList<Object> sendMessageResult = (ArrayList<Object>) result;
                    // Success only shows a toast; no profile field changes, so no redraw is
                    // needed.
                    if ((Boolean) sendMessageResult.get(0)) {
                        // message correctly sent

                        String message = getString(R.string.Message_sent);
                        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();

                    } else {

                        // message not sent

                        String error = (String) sendMessageResult.get(1);
                        String message;
                        if (error.equals("blocked")) {
                            message = getString(R.string.You_cannot_contact_this_member);

                        } else if (error.equals("wrong_age")) {
                            message = getString(R.string.This_member_does_not_accept_messages_from_members_your_ag);

                        } else if (error.equals("wrong_country")) {
                            message = getString(R.string.This_member_does_not_accept_messages_from_your_country);

                        } else if (error.equals("wrong_photo")) {
                            message = getString(R.string.This_member_does_not_accept_messages_from_members_without);

                        } else if (error.equals("spam_upgrade")) {
                            String contact = getString(R.string.Become_a_VIP_to_continue_sending_messages);
                            Intent intent = new Intent(ProfileActivity.this, VIPActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putString("vip.title", contact);
                            intent.putExtras(bundle);
                            startActivityForResult(intent, REQUEST_CODE_VIP);
                            return;

                        } else if (error.equals("spam_add_photo")) {
                            message = getString(R.string.Add_your_picture_to_be_able_to_contact_more_people_and_se);

                            AlertDialog.Builder builder = MCDialog.create(ProfileActivity.this, getLayoutInflater(),
                                    getResources().getString(R.string.Impossible), message);

                            builder.setPositiveButton(R.string.Add_a_picture, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    Intent intent = new Intent(ProfileActivity.this, MyPhotosActivity.class);
                                    startActivity(intent);
                                }
                            });
                            builder.setNegativeButton(R.string.Cancel, null);

                            builder.show();
                            return;

                        } else if (error.equals("spam_premium")) {
                            message = getString(R.string.You_have_reached_the_maximum_daily_new_contacts_for_VIP_m);

                        } else if (error.equals("convtoolong")) {
                            String contact = getString(R.string.Become_a_VIP_to_continue_the_conversation);
                            Intent intent = new Intent(ProfileActivity.this, VIPActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putString("vip.title", contact);
                            intent.putExtras(bundle);
                            startActivityForResult(intent, REQUEST_CODE_VIP);
                            return;

                        } else {
                            Log.e(TAG, "Unknown error=" + error);
                            message = getString(R.string.Unknown_error);
                        }

                        // Remaining codes, including unknown ones, end in a long plain toast.
                        Toast.makeText(ProfileActivity.this, message, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Log.e(TAG, "Result object is not an array !");
                }
            }

            @Override
            public void MCnotallowed() {
                MCProgressHUD.dismiss(ProfileActivity.this);
                if (activityFinishing(parentActivity.get())) {
                    return;
                }
            }


            @Override
            public void MCfailure(RuntimeException e) {
                MCProgressHUD.dismiss(ProfileActivity.this);
                if (activityFinishing(parentActivity.get())) {
                    return;
                }
                String userReadableError = MCAPIService.userReadableError(e, ProfileActivity.this);

                Toast toast = Toast.makeText(ProfileActivity.this, userReadableError, Toast.LENGTH_SHORT);
                toast.getView().setBackgroundColor(getResources().getColor(R.color.red));
                toast.show();

                openReplyDialogWithText(messageContent);
            }

        };

        // sendReply gets the profile's username and the text, with empty strings in its first and
        // third arguments.
        MCAPIService.sharedInterface()
                .sendReply("", mProfileDataFragment.mProfile.username, "", messageContent, callback);

    }

    /**
     * A "result" of "ok" or "duplicate" both mark the profile as a favourite and redraw, so the
     * star turns on either way. Anything else shows Unknown_error and clears the flag without a
     * redraw.
     */
    private void addToFavorites() {

        MCAPICallback callback = new MCAPICallback(this) {

            @Override
            public void MCsuccess(Map<String, Object> data) {
                if (activityFinishing(parentActivity.get())) {
                    return;
                }
                Object result = data.get("result");
                if (result != null && result instanceof String && ((String) result).equals("ok")) {
                    String message = getString(R.string.Favorite_saved);

                    Toast.makeText(ProfileActivity.this, message, Toast.LENGTH_SHORT).show();

                    mProfileDataFragment.mProfile.isInMyFavorites = true;
                    updateContent();

                } else if (result != null && result instanceof String && ((String) result).equals("duplicate")) {
                    String message = getString(R.string.Favorite_already_saved);

                    Toast.makeText(ProfileActivity.this, message, Toast.LENGTH_SHORT).show();

                    mProfileDataFragment.mProfile.isInMyFavorites = true;
                    updateContent();

                } else {
                    String message = getString(R.string.Unknown_error);

                    Toast.makeText(ProfileActivity.this, message, Toast.LENGTH_SHORT).show();

                    mProfileDataFragment.mProfile.isInMyFavorites = false;
                }
            }

            @Override
            public void MCnotallowed() {
                if (activityFinishing(parentActivity.get())) {
                    return;
                }
            }

            @Override
            public void MCfailure(RuntimeException e) {
                if (activityFinishing(parentActivity.get())) {
                    return;
                }
                String userReadableError = MCAPIService.userReadableError(e, ProfileActivity.this);

                Toast toast = Toast.makeText(ProfileActivity.this, userReadableError, Toast.LENGTH_SHORT);
                toast.getView().setBackgroundColor(getResources().getColor(R.color.red));
                toast.show();
            }

        };

        MCAPIService.sharedInterface()
                .addToFavorites(mProfileDataFragment.mProfile.username, callback);
    }

    /**
     * Any successful reply clears the favourite flag and redraws; the reply body is not read.
     */
    private void removeFromFavorites() {

        MCAPICallback callback = new MCAPICallback(this) {

            @Override
            public void MCsuccess(Map<String, Object> data) {
                if (activityFinishing(parentActivity.get())) {
                    return;
                }

                mProfileDataFragment.mProfile.isInMyFavorites = false;
                updateContent();
            }

            @Override
            public void MCnotallowed() {
                if (activityFinishing(parentActivity.get())) {
                    return;
                }
            }


            @Override
            public void MCfailure(RuntimeException e) {
                if (activityFinishing(parentActivity.get())) {
                    return;
                }
                String userReadableError = MCAPIService.userReadableError(e, ProfileActivity.this);
                Toast toast = Toast.makeText(ProfileActivity.this, userReadableError, Toast.LENGTH_SHORT);
                toast.getView().setBackgroundColor(getResources().getColor(R.color.red));
                toast.show();
            }

        };

        MCAPIService.sharedInterface()
                .removeFromFavorites(mProfileDataFragment.mProfile.username, callback);

    }


    /**
     * Checks VIP status locally first. Non-VIP users get a dialog leading to the VIP screen, and
     * no request is sent. On an "ok" reply, canSeePrivatePicsOfSharedUser is set and the rows are
     * rebuilt from it before the redraw. "notvip" and other replies only show a toast.
     */
    private void authorizeToSeeMyPrivatePics() {

        if (!UserStatus.sharedUser().isVIP) {
            // User must be VIP
            String title = getResources().getString(R.string.Allow_to_see_my_private_pictures);
            String message = getResources().getString(R.string.This_feature_is_only_available_to_VIP_members);

            AlertDialog.Builder builder = MCDialog.create(this, getLayoutInflater(), title, message);

            builder.setPositiveButton(R.string.Become_a_VIP, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    Intent intent = new Intent(ProfileActivity.this, VIPActivity.class);
                    startActivityForResult(intent, REQUEST_CODE_VIP);
                }
            });
            builder.setNegativeButton(R.string.Cancel, null);

            builder.show();

            return;
        }


        MCAPICallback callback = new MCAPICallback(this) {

            @Override
            public void MCsuccess(Map<String, Object> data) {
                if (activityFinishing(parentActivity.get())) {
                    return;
                }

                String result = (String) data.get("result");
                Log.e(TAG, "result=" + result);
                if (result.equals("ok")) {
                    String message = ProfileActivity.this.getString(R.string.OK);

                    Toast.makeText(ProfileActivity.this, message, Toast.LENGTH_SHORT).show();

                    if (mProfileDataFragment != null && mProfileDataFragment.mProfile != null) {
                        mProfileDataFragment.mProfile.canSeePrivatePicsOfSharedUser = true;
                    }
                    if (mProfileContentAdapter != null) {
                        mProfileContentAdapter.prepareProfileData();
                    }
                    updateContent();
                } else if (result.equals("notvip")) {
                    String message = ProfileActivity.this.getString(R.string.This_feature_is_only_available_to_VIP_members);

                    Toast.makeText(ProfileActivity.this, message, Toast.LENGTH_SHORT).show();
                } else {
                    String errorStr = ProfileActivity.this.getString(R.string.Error_i);
                    // The %i placeholder of Error_i is filled with a fixed code for this case.
                    errorStr = errorStr.replace("%i", "7721");
                    Toast.makeText(ProfileActivity.this, errorStr, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void MCnotallowed() {
                if (activityFinishing(parentActivity.get())) {
                    return;
                }
            }


            @Override
            public void MCfailure(RuntimeException e) {
                if (activityFinishing(parentActivity.get())) {
                    return;
                }
                String userReadableError = MCAPIService.userReadableError(e, ProfileActivity.this);
                Toast toast = Toast.makeText(ProfileActivity.this, userReadableError, Toast.LENGTH_SHORT);
                toast.getView().setBackgroundColor(getResources().getColor(R.color.red));
                toast.show();
            }

        };

        MCAPIService.sharedInterface()
                .authorizeToSeeMyPrivatePics(mProfileDataFragment.mProfile.username, callback);

    }

    /**
     * Any successful reply clears canSeePrivatePicsOfSharedUser and rebuilds the rows; the reply
     * body is not read.
     */
    private void removeAuthorizationToSeeMyPrivatePics() {

        MCAPICallback callback = new MCAPICallback(this) {

            @Override
            public void MCsuccess(Map<String, Object> data) {
                if (activityFinishing(parentActivity.get())) {
                    return;
                }

                String message = ProfileActivity.this.getString(R.string.OK);

                Toast.makeText(ProfileActivity.this, message, Toast.LENGTH_SHORT).show();

                if (mProfileDataFragment!=null && mProfileDataFragment.mProfile!=null) {
                    mProfileDataFragment.mProfile.canSeePrivatePicsOfSharedUser = false;
                }
                if (mProfileContentAdapter != null)  {
                    mProfileContentAdapter.prepareProfileData();
                }
                updateContent();
            }

            @Override
            public void MCnotallowed() {
                if (activityFinishing(parentActivity.get())) {
                    return;
                }
            }


            @Override
            public void MCfailure(RuntimeException e) {
                if (activityFinishing(parentActivity.get())) {
                    return;
                }
                String userReadableError = MCAPIService.userReadableError(e, ProfileActivity.this);
                Toast toast = Toast.makeText(ProfileActivity.this, userReadableError, Toast.LENGTH_SHORT);
                toast.getView().setBackgroundColor(getResources().getColor(R.color.red));
                toast.show();
            }

        };

        MCAPIService.sharedInterface()
                .removeAuthorizationToSeeMyPrivatePics(mProfileDataFragment.mProfile.username, callback);

    }

    public void profilePhotoTouch(View v) {

        // A tap on the photo toggles photo view mode. It enters only when the current page's image
        // loaded correctly. A failed image that is not already loading is reloaded instead, and a
        // missing fragment or image view ignores the tap.
        ProfileBigImageFragment frag = mPagerAdapter.getProfileBigImageFragment(mPager.getCurrentItem());

        if (inPhotoViewMode) {
            exitPhotoViewMode();
        } else {
            if (frag == null || frag.mImageView == null) {
                return;
            }
            if (frag.mImageView.correctlyLoaded) {
                enterPhotoViewMode();
            } else {
                if (!frag.mImageView.isLoading) {
                    frag.reloadImage();
                }
            }
        }
    }

    /**
     * Fills the screen with the photo: it hides the toolbar, dims the system bars and fades out
     * the status line, badge, dots and the whole sheet. The flag is set before the fades, so the
     * sheet touch listener stops reacting at once.
     */
    protected void enterPhotoViewMode() {
        //Hide the toolbar
        getSupportActionBar().hide();

        //Dim the system bars
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);

        inPhotoViewMode = true;

        if (onlineStatusHasInformation()) {
            fadeOut(onlineStatusTV);
            fadeOut(onlineStatusDot);
        }
        if (mProfileDataFragment.mProfile != null && mProfileDataFragment.mProfile.vip) {
            fadeOut(vipBadgeImage);
        }
        if (mProfileDataFragment.mProfile != null && UserStatus.is(mProfileDataFragment.mProfile.username)) {
            fadeIn(editProfileImageButton);
        }
        if (mPagerAdapter != null && mPagerAdapter.getCount() >= 2) {
            fadeOut(circlePageIndicator);
        }
        fadeOut(mLowerPartView);

    }


    /**
     * Reverses enterPhotoViewMode step for step. The same conditions decide which views fade back,
     * so views that were not shown before stay hidden.
     */
    protected void exitPhotoViewMode() {
        //Show the toolbar
        getSupportActionBar().show();

        //Restore the system bars
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);

        inPhotoViewMode = false;
        if (onlineStatusHasInformation()) {
            fadeIn(onlineStatusTV);
            fadeIn(onlineStatusDot);
        }
        if (mProfileDataFragment.mProfile != null && mProfileDataFragment.mProfile.vip) {
            fadeIn(vipBadgeImage);
        }
        if (mProfileDataFragment.mProfile != null && UserStatus.is(mProfileDataFragment.mProfile.username)) {
            fadeOut(editProfileImageButton);
        }
        if (mPagerAdapter != null && mPagerAdapter.getCount() >= 2) {
            fadeIn(circlePageIndicator);
        }
        fadeIn(mLowerPartView);
    }

    /**
     * Fades a view out over 500 ms and sets it GONE only when the animation ends. Until then it
     * stays laid out.
     */
    private void fadeOut(final View view) {
        AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
        anim.setDuration(500); //duration in miliseconds
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        view.startAnimation(anim);
    }

    /**
     * Makes the view visible as the 300 ms fade-in starts, so the animation can be seen.
     */
    private void fadeIn(final View view) {
        AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(300); //duration in miliseconds
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        view.startAnimation(anim);
    }

    // Photo pager

    public String urlForPhotoAtPosition(int pos) {
        // Page 0 is picbig. Later pages index into the public photos followed by the private ones,
        // at pos - 1. Example: with two public photos and one private photo, pos 3 reads index 2,
        // the private photo. A page beyond the list returns null.
        if (pos == 0) {
            return mProfileDataFragment.mProfile.picbig;
        }
        if (mProfileDataFragment.mProfile == null) {
            return null;
        }

        ArrayList<String> photos = new ArrayList<>();
        if (mProfileDataFragment.mProfile.publicPhotosBig != null) {
            photos.addAll(mProfileDataFragment.mProfile.publicPhotosBig);
        }
        if (mProfileDataFragment.mProfile.privatePhotosBig != null) {
            photos.addAll(mProfileDataFragment.mProfile.privatePhotosBig);
        }

        Log.i(TAG, "Asking for position " + pos + " and photos=" + photos.toString());

        if (photos.size() <= pos - 1) {
            return null;
        } else {
            return photos.get(pos - 1);
        }
    }

    // Pager for all profile photos
    private ViewPager mPager;
    private ProfileBigImageAdapter mPagerAdapter;

    /**
     * Pager adapter with its own cache of photo fragments by position, so updateContent and page
     * selection reach the same fragment that the pager shows. getItemPosition returns a cached
     * fragment's index or POSITION_NONE, so notifyDataSetChanged keeps known fragments in place.
     */
    private class ProfileBigImageAdapter extends FragmentStatePagerAdapter {

        private ArrayList<ProfileBigImageFragment> imageFragments = new ArrayList<>();

        public ProfileBigImageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            if (position > getCount()) {
                Log.e("", "Asking for fragment after limit");
                return null;
            }
            // A cached fragment is returned as is; a new one is built with the URL and gender for
            // its position.
            if (imageFragments != null && position < imageFragments.size() && imageFragments.get(position) != null) {
                return imageFragments.get(position);
            }

            Log.d("", "PBIF #" + position + " created by profiel activity");

            ProfileBigImageFragment frag = new ProfileBigImageFragment();
            frag.myPosition = position;
            frag.setUrlAndGender(urlForPhotoAtPosition(position), mProfileDataFragment.mProfile.gender);

            // Pads the cache with nulls so the fragment can be stored at its own index. Position 3
            // in an empty cache adds four slots.
            while (position >= imageFragments.size()) {
                imageFragments.add(null);
            }
            imageFragments.set(position, frag);
            return frag;

        }

        public ProfileBigImageFragment getProfileBigImageFragment(int position) {
            return (ProfileBigImageFragment) getItem(position);
        }

        @Override
        public int getCount() {
            // Counts pages as public photos, plus 1 for picbig, plus private photos. With private
            // pics reported but no URL list, a single private page is shown. Example: three public
            // photos, nbOfPrivatePics 2 and privatePhotosBig null give 3 + 1 + 1 = 5 pages.
            int privatePics;
            if (mProfileDataFragment.mProfile.nbOfPrivatePics == 0 &&
                    (mProfileDataFragment.mProfile.privatePhotosBig == null || mProfileDataFragment.mProfile.privatePhotosBig.size() == 0)) {
                privatePics = 0;
            } else if (mProfileDataFragment.mProfile.privatePhotosBig != null) {
                privatePics = mProfileDataFragment.mProfile.privatePhotosBig.size();
            } else {
                privatePics = 1;
            }

            if (mProfileDataFragment == null) return 0;
            if (mProfileDataFragment.mProfile == null) return 1;
            if (mProfileDataFragment.mProfile.publicPhotosBig == null) {
                return 1 + privatePics;
            } else {
                return mProfileDataFragment.mProfile.publicPhotosBig.size() + 1 + privatePics;
            }

        }

        @Override
        public int getItemPosition(Object object) {
            ProfileBigImageFragment f = (ProfileBigImageFragment) object;

            int pos = imageFragments.indexOf(f);

            return (pos >= 0) ? pos : POSITION_NONE;
        }

    }

    /**
     * Returning from any VIP screen, whatever its result, relaunches this screen with the same
     * name, picbig and profile list and closes the current one. The profile is then reloaded from
     * scratch, so any status gained there is reflected.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check which request we're responding to
        if (requestCode == REQUEST_CODE_VIP) {
            Log.i(TAG, "refreshing!");

            Intent intent = new Intent(ProfileActivity.this, ProfileActivity.class);
            intent.putExtra("name", mProfileDataFragment.mProfile.username);
            intent.putExtra("picbig", mProfileDataFragment.mProfile.picbig);
            intent.putExtra("profilearray", mProfileDataFragment.profileArray);
            startActivity(intent);

            finish();

        }
    }

}
