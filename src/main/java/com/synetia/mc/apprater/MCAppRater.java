package com.synetia.mc.apprater;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.synetia.mc.R;
import com.synetia.mc.ui.MCDialog;

public class MCAppRater {
    /**
     This class manages the "When should we ask the user if he likes our app and if he wants to rate it"-logic.
     It is used on an activity (e.g. the main entry point of an app) like this:

     appRater.show();

     And it's all handled from there.

     Rules are currently:

     - nothing is shown until show() has been called more than 4 times since the last dialog
     - do not show if user has already refused to rate or has already rated
     - first we ask "Do you like this app?" then "Could you rate us?" (but not directly on app
     start, at least 60000 seconds after the first launch)
     - if the user does not like the app, nothing more is shown
     - at least 250000 seconds pass between two dialogs shown by show()
    **/

    private static final String TAG = "MCAppRater";
    private static final String PREFERENCE_FILE_KEY = "mcapprater_pref";

    private static final int USER_LIKES_APP_UNKNOWN = 0;
    private static final int USER_LIKES_APP_YES = 1;
    private static final int USER_LIKES_APP_NO = 2;

    private static final String MCAPPRATER_USER_LIKES_APP = "userlikesapp";
    private static final String MCAPPRATER_RATING_STATUS_KEY = "accept_prompt";
    private static final int RATING_STATUS_UNKNOWN = 0;
    private static final int RATING_STATUS_REFUSED = 1;
    private static final int RATING_STATUS_LATER = 2;
    private static final int RATING_STATUS_DONE = 3;

    private static final String MCAPPRATER_FIRST_LAUNCH_KEY = "1stlaunchts";
    private static final String MCAPPRATER_LAST_TIME_DIALOG_WAS_SHOWN = "lastdialogshow";
    private static final String MCAPPRATER_CALLS = "callstome";

    /**
     * These are seconds, not milliseconds, so the thresholds in show() are in seconds too.
     */
    Long firstLaunchTS; // UNIX timestamp of first app-launch
    Long lastDialogShowTS; // UNIX timestamp of last dialog-show
    int appRaterCallsSinceLastDialog;
    int userLikesApp;
    int userAcceptsPrompt;
    Activity mParent;

    public MCAppRater(Activity a) {
        mParent = a;
        load();
    }

    protected void load() {
        SharedPreferences sp = mParent.getSharedPreferences(PREFERENCE_FILE_KEY, Context.MODE_PRIVATE);
        userAcceptsPrompt = sp.getInt(MCAPPRATER_RATING_STATUS_KEY, RATING_STATUS_UNKNOWN);
        userLikesApp = sp.getInt(MCAPPRATER_USER_LIKES_APP, USER_LIKES_APP_UNKNOWN);

        firstLaunchTS = sp.getLong(MCAPPRATER_FIRST_LAUNCH_KEY, 0);
        // Zero means no stored value, so the first run records the current time as the first
        // launch and commits it right away.
        if (firstLaunchTS == 0) {
            firstLaunchTS = System.currentTimeMillis() / 1000;
            SharedPreferences.Editor prefedit = sp.edit();
            prefedit.putLong(MCAPPRATER_FIRST_LAUNCH_KEY, firstLaunchTS);
            prefedit.commit();
        }

        lastDialogShowTS = sp.getLong(MCAPPRATER_LAST_TIME_DIALOG_WAS_SHOWN, 0);
        appRaterCallsSinceLastDialog = sp.getInt(MCAPPRATER_CALLS, 0);
    }

    /**
     * The first-launch timestamp is not written here because load() already saved it once.
     */
    protected void save() {
        if (mParent != null) {
            SharedPreferences sp = mParent.getSharedPreferences(PREFERENCE_FILE_KEY, Context.MODE_PRIVATE);
            SharedPreferences.Editor prefedit = sp.edit();
            prefedit.putInt(MCAPPRATER_USER_LIKES_APP, userLikesApp);
            prefedit.putLong(MCAPPRATER_LAST_TIME_DIALOG_WAS_SHOWN, lastDialogShowTS);
            prefedit.putInt(MCAPPRATER_CALLS, appRaterCallsSinceLastDialog);
            prefedit.putInt(MCAPPRATER_RATING_STATUS_KEY, userAcceptsPrompt);
            prefedit.commit();
        }
    }

    public void show() {
        // Setting the number of calls to this function since last dialog
        appRaterCallsSinceLastDialog++;
        save();

        // Reasons not to show dialogs
        if (appRaterCallsSinceLastDialog <= 4) return;
        if ( (userAcceptsPrompt == RATING_STATUS_REFUSED) ||
                (userAcceptsPrompt == RATING_STATUS_DONE) ) return;
        // 60000 seconds is about 16.7 hours after first launch.
        if ((System.currentTimeMillis() / 1000) - firstLaunchTS < 60000l) return;
        // 250000 seconds is about 2.9 days; a lastDialogShowTS of 0 always passes this check.
        if ((System.currentTimeMillis() / 1000) - lastDialogShowTS < 250000l) return;

        // Logic is ok so we can show dialogs.
        switch(userLikesApp) {
            case (USER_LIKES_APP_UNKNOWN):
                showDoYouLikeMeDialog();
                break;
            case (USER_LIKES_APP_YES):
                showRateMeDialog();
                break;
            case (USER_LIKES_APP_NO):
                // A user who disliked the app is never asked again, and the call counter keeps
                // growing.
                return;
            default:
                Log.e(TAG, "Unknown USER_LIKES_APP value="+userLikesApp);
        }
    }

    protected void showDoYouLikeMeDialog() {
        // Resetting the counter and timestamp before showing means a dismissed dialog still
        // restarts both waits.
        appRaterCallsSinceLastDialog = 0;
        lastDialogShowTS = System.currentTimeMillis() / 1000;;
        save();

        AlertDialog.Builder builder = MCDialog.create(mParent, mParent.getLayoutInflater(),
                "", mParent.getResources().getString(R.string.Do_you_like_this_app));
        builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                userLikesApp = USER_LIKES_APP_YES;
                save();
                // A "yes" leads straight to the rating prompt without waiting out the usual gaps.
                showRateMeDialog();
            }
        });
        builder.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                userLikesApp = USER_LIKES_APP_NO;
                save();
            }
        });
        builder.show();
    }

    protected void showRateMeDialog() {
        appRaterCallsSinceLastDialog = 0;
        lastDialogShowTS = System.currentTimeMillis() / 1000;
        save();

        AlertDialog.Builder builder = MCDialog.create(mParent,
                mParent.getLayoutInflater(),
                mParent.getResources().getString(R.string.Five_stars),
                mParent.getResources().getString(R.string.If_you_have_30_seconds_give_us_a_rating));
        builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                // Marked done before the store opens, so the prompt never returns even if no store
                // app is present.
                userAcceptsPrompt = RATING_STATUS_DONE;
                save();

                if (mParent != null) {
                    final String appPackageName = mParent.getApplicationContext().getPackageName();
                    Uri u = Uri.parse("market://details?id=" + appPackageName);
                    Intent marketIntent = new Intent(Intent.ACTION_VIEW, u);
                    // Only open the store page if some app can handle it
                    if (mParent.getPackageManager().queryIntentActivities(marketIntent, 0).size() > 0) {
                        mParent.startActivity(marketIntent);
                    }
                }
            }
        });
        builder.setNeutralButton(R.string.Later, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                // LATER only lets the usual call-count and time limits apply again; it does not
                // block future prompts.
                userAcceptsPrompt = RATING_STATUS_LATER;
                save();
            }
        });
        builder.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                userAcceptsPrompt = RATING_STATUS_REFUSED;
                save();
            }
        });
        builder.show();
    }
}
