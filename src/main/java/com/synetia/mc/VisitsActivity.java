/*
 * Visits screen with two tabs, plus an action-bar toggle for invisible mode. onCreate fills
 * fragmentTitles and thbFragments and then calls super.onCreate. The menu shows ghost_on or
 * ghost_off from the VIP status and the invisible-mode flag, and shows the opposite icon while a
 * change is pending. A tap sends changeInvisibleMode through one shared callback, which clears the
 * pending flag and rebuilds the menu. A user who is not VIP and taps ghost_off gets a dialog that
 * leads to the VIP screen.
 */
package com.synetia.mc;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.synetia.mc.API.MCAPICallback;
import com.synetia.mc.API.MCAPIService;
import com.synetia.mc.core.UserStatus;
import com.synetia.mc.ui.MCDialog;
import com.synetia.mc.vip.VIPActivity;

import java.util.ArrayList;
import java.util.Map;

/**
 * Two tabs: received visits (REQUEST_TYPE_VISITS) and the user's own visits
 * (REQUEST_TYPE_VISITSBYME).
 */
public class VisitsActivity extends ThumbnailActivity {
	
	private final static String TAG = "VisitsActivity";
	
	/**
	 * True between sending a mode change and getting its callback. While set, it flips the
	 * displayed icon and makes further ghost taps fall through to super.
	 */
	boolean isChangingInvisibleMode;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		isChangingInvisibleMode = false;
		
		// Received visits come first and the user's own visits second, in both the title list and
		// the fragment list.
		fragmentTitles = new ArrayList<String>();
		fragmentTitles.add(getString(R.string.Visits_received));
		fragmentTitles.add(getString(R.string.My_visits));
		
		thbFragments = new ArrayList<ThumbnailFragment>();
		ThumbnailFragment tf = new ThumbnailFragment();
		Bundle args = new Bundle();
		args.putInt(ThumbnailFragment.ARGS_REQUEST_TYPE, REQUEST_TYPE_VISITS);
		tf.setArguments(args);
		thbFragments.add(tf);
		// "Visites par moi"
		tf = new ThumbnailFragment();
		args = new Bundle();
		args.putInt(ThumbnailFragment.ARGS_REQUEST_TYPE, REQUEST_TYPE_VISITSBYME);
		tf.setArguments(args);
		thbFragments.add(tf);

		super.onCreate(savedInstanceState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.visits, menu);
		
		// Show "ghost on" iff is VIP and has invisible mode
		boolean hasInvisible = UserStatus.sharedUser().isVIP && UserStatus.sharedUser().hasActivatedInvisibleMode;

		// For example, a VIP with invisible mode off normally sees ghost_off. Right after tapping
		// it, the pending flag flips this, so ghost_on shows until the callback arrives.
		if (isChangingInvisibleMode)
			hasInvisible = !hasInvisible;
		
		menu.findItem(R.id.ghost_on).setVisible(hasInvisible);
		menu.findItem(R.id.ghost_off).setVisible(!hasInvisible);
		return true;
	}
	
	/**
	 * One callback serves both the switch-on and the switch-off request. It is built as a field
	 * initializer, with the activity as its context.
	 */
	MCAPICallback invisibleModeChangeCb = new MCAPICallback(VisitsActivity.this) {
		@Override
		public void MCsuccess(final Map<String, Object> map) {
			isChangingInvisibleMode = false;
			VisitsActivity.this.invalidateOptionsMenu();
			
			// The toast appears only when UserStatus reports invisible mode as active after the
			// change, so switching it off shows no message.
			if (UserStatus.sharedUser().hasActivatedInvisibleMode) {
				String msg = VisitsActivity.this.getString(R.string.Invisible_mode_activated);
				Toast.makeText(VisitsActivity.this, msg, Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void MCnotallowed() {
			isChangingInvisibleMode = false;
			VisitsActivity.this.invalidateOptionsMenu();
		}

		@Override
		public void MCfailure(RuntimeException e) {
			isChangingInvisibleMode = false;
			VisitsActivity.this.invalidateOptionsMenu();
			// The exception is turned into a message for the user before being shown.
			String readableError = MCAPIService.userReadableError(e,
					VisitsActivity.this);
			Toast.makeText(VisitsActivity.this, readableError, Toast.LENGTH_SHORT)
					.show();
		}
	};

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int itemId = item.getItemId();
		
		if (! isChangingInvisibleMode && itemId == R.id.ghost_off) {
			// See if we should ask the user to become a VIP
			if (UserStatus.sharedUser().isVIP) {
				Log.i(TAG, "turn on invisible");
				isChangingInvisibleMode = true;
				invalidateOptionsMenu();
				MCAPIService.sharedInterface().changeInvisibleMode("yes", invisibleModeChangeCb);
			} else {
				Log.i(TAG, "correctly inside");
				
				AlertDialog.Builder alert = MCDialog.create(VisitsActivity.this, VisitsActivity.this.getLayoutInflater(), 
						getString(R.string.Activate_the_invisible_mode), getString(R.string.Activate_the_invisible_mode_to_navigate_on_other_profiles));

				alert.setPositiveButton(R.string.Become_a_VIP,new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						Intent intent = new Intent(VisitsActivity.this, VIPActivity.class);
						startActivity(intent);
					}
				});
				// A null listener means Cancel only dismisses the dialog.
				alert.setNegativeButton(R.string.Cancel, null);
				alert.show();
			}
			return true;
		} else if (! isChangingInvisibleMode && itemId == R.id.ghost_on) {
			Log.i(TAG, "turn off invisible");
			isChangingInvisibleMode = true;
			invalidateOptionsMenu();
			MCAPIService.sharedInterface().changeInvisibleMode("no", invisibleModeChangeCb);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
}
