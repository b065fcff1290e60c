package com.synetia.mc.core;

import android.app.Activity;
import android.app.ProgressDialog;
import android.util.Log;

/**
 * The busy indicator shown while a request runs: one spinner dialog for the whole app, with an
 * optional status line (an upload's percentage).
 */
public class MCProgressHUD {
    private static final String TAG = "MCProgressHUD";

    /**
     * Only one dialog exists at a time. It holds its activity until dismissed.
     */
    private static ProgressDialog sDialog;

    public static void show(Activity activity) {
        showWithStatus(activity, null);
    }

    /**
     * Shows the indicator on the activity, or updates the one already shown there. One shown by
     * another activity is closed first.
     */
    public static void showWithStatus(Activity activity, String status) {
        // A finishing activity cannot show a dialog.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // A dialog belongs to its activity's window and cannot move to another one.
        if (sDialog != null && sDialog.getOwnerActivity() != activity) {
            dismiss(null);
        }
        if (sDialog == null) {
            sDialog = new ProgressDialog(activity);
            sDialog.setOwnerActivity(activity);
            sDialog.setIndeterminate(true);
            sDialog.setCanceledOnTouchOutside(false);
        }
        // Null removes the status line.
        sDialog.setMessage(status);
        if (!sDialog.isShowing()) {
            sDialog.show();
        }
    }

    /**
     * Closes the indicator. With null it closes whichever is shown; with an activity, only the
     * one shown on that activity.
     */
    public static void dismiss(Activity activity) {
        if (sDialog == null || (activity != null && sDialog.getOwnerActivity() != activity)) {
            return;
        }
        try {
            sDialog.dismiss();
        } catch (IllegalArgumentException e) {
            // The activity's window is already gone.
            Log.w(TAG, "Dismissed after its activity was destroyed");
        }
        // Cleared even when dismiss threw, so the next show builds a new dialog.
        sDialog = null;
    }
}
