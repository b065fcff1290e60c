/*
 * Shows a grid of profile thumbnails for one request type, read from the fragment arguments, and
 * groups the loaded profiles by category. onStart, reinitialize and the scroll listener all call
 * performRequest, which asks MCAPIService for the next page, starting at the number of profiles
 * already shown. The callback adds each page through processData into the parallel categories and
 * categoryNames lists and then calls reloadAdapter, which refreshes the grid and picks a footer.
 * The flags isLoadingProfiles, hasReachedEnd and failedLoading decide whether scrolling may start
 * another request.
 */
package com.synetia.mc;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.synetia.mc.API.MCAPICallback;
import com.synetia.mc.API.MCAPIService;
import com.synetia.mc.Profile.ProfileActivity;
import com.synetia.mc.core.MCProgressHUD;
import com.synetia.mc.core.UserStatus;
import com.synetia.mc.model.MiniMCProfile;
import com.synetia.mc.vip.VIPActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class ThumbnailFragment extends Fragment {

	private static final String TAG = "ThumbnailFragment";

	public static final String ARGS_REQUEST_TYPE = "com.ThumbnailFragment.requestType";
	
	/**
	 * Will be set using ARGS_REQUEST_TYPE
	 */
	protected int requestType;

	/**
	 * Cached column width in pixels. Any value below 1 means it has not been computed yet, and
	 * onCreate sets it to 0 so each new instance computes it again.
	 */
	private float columnWidth_px;

	protected GridView thumbGridView;

	protected ThumbnailAdapter mThumbnailAdapter;
	
	/**
	 * True while a request is in flight. It is cleared by the success, not-allowed and failure
	 * callbacks, and while it is set the scroll listener starts no second request.
	 */
	protected boolean isLoadingProfiles;
	
	/**
	 * Set by the first successful response. After that, performRequest no longer shows the
	 * progress HUD, and reloadAdapter may show the empty-list footers.
	 */
	protected boolean hasCompletedInitialLoad;
	
	/**
	 * Set when a response has no "profiles" value. It stops scroll paging until reinitialize
	 * clears it.
	 */
	protected boolean hasReachedEnd;
	
	/**
	 * Set by the failure callback. It blocks scroll paging and shows the connection-error footer
	 * until the next performRequest or reinitialize clears it.
	 */
	protected boolean failedLoading;
	
	/**
	 * Set for request types 2 and 4 when the user is not a VIP
	 */
	public boolean showPlusSignWhenResultsNotEmpty;

	/**
	 * Parallel to categoryNames: categories.get(i) holds the profiles of the category named
	 * categoryNames.get(i), and processData keeps both lists in the same order.
	 */
	public ArrayList<ArrayList<MiniMCProfile>> categories;

	public ArrayList<String> categoryNames;

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Computes the width once and then returns the cached value. It needs an attached activity,
	 * because it reads the display size from getActivity().
	 */
	public int getTargetColumnWidth() {
		if (columnWidth_px < 1) {
			// Division has not been calculated yet
			Display display = getActivity().getWindowManager()
					.getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			int screenWidth_px = size.x;

			float density = getResources().getDisplayMetrics().density;

			int screenWidth_dp = Math.round(screenWidth_px / density);

			Log.d(TAG, "Screen has width = " + screenWidth_dp + "dp, "
					+ screenWidth_px + "px. Density=" + density);

			// Pick the number of columns from the screen width in dp
			int numberOfColumns = 2;
			if (screenWidth_dp >= 1000)
				numberOfColumns = 7;
			else if (screenWidth_dp >= 750)
				numberOfColumns = 6;
			else if (screenWidth_dp >= 600)
				numberOfColumns = 5;
			else if (screenWidth_dp >= 480)
				numberOfColumns = 4;
			else if (screenWidth_dp >= 360)
				numberOfColumns = 3;

			// Adds one column when each column would be wider than 500px. For example, 1200px at
			// density 3.5 is 343dp, which gives 2 columns of 600px, so 3 columns are used.
			if (screenWidth_px / numberOfColumns > 500) {
				numberOfColumns += 1;
			}

			// The division is done on ints, so the result is truncated before it is stored as a
			// float. One pixel per column plus 8 are taken off first. For example, 1080px with 3
			// columns gives (1080-3-8)/3 = 356.
			columnWidth_px = (screenWidth_px - numberOfColumns - 8)
					/ numberOfColumns;
		}
		return Math.round(columnWidth_px);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		columnWidth_px = 0;

		mThumbnailAdapter = new ThumbnailAdapter(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ViewGroup rootView = (ViewGroup) inflater.inflate(
				R.layout.fragment_thumbnails, container, false);

		// Retrieve onscreen components
		requestType = getArguments().getInt(ARGS_REQUEST_TYPE);

		// Only visits and flashes show the leading plus cell, and only for users who are not
		// VIP. The click handler relies on this flag to shift positions by one.
		if (requestType == ThumbnailActivity.REQUEST_TYPE_VISITS || requestType == ThumbnailActivity.REQUEST_TYPE_FLASHES)
			showPlusSignWhenResultsNotEmpty = !UserStatus.sharedUser().isVIP;
		else
			showPlusSignWhenResultsNotEmpty = false;
		
		// Fresh lists and cleared flags each time the view is created, so a recreated view starts
		// empty.
		categories = new ArrayList<ArrayList<MiniMCProfile>>();
		categoryNames = new ArrayList<String>();
		hasCompletedInitialLoad = false;
		hasReachedEnd = false;
		failedLoading = false;

		thumbGridView = (GridView) rootView.findViewById(R.id.thumbGridView);
		// Width is set before the adapter is attached, and getActivity() is available during
		// onCreateView.
		thumbGridView.setColumnWidth(getTargetColumnWidth());
		thumbGridView.setAdapter(mThumbnailAdapter);

		// Bind callbacks
		thumbGridView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// If user gets close to the end of the loaded profiles, load
				// more
				if (!isLoadingProfiles
						&& firstVisibleItem + visibleItemCount > mThumbnailAdapter.getCount() - 20
						&& !hasReachedEnd && !failedLoading) {
					// Only matches and visits page on scroll, once the user is within 20 items of
					// the end. The other types load only from onStart and reinitialize.
					if (requestType == ThumbnailActivity.REQUEST_TYPE_VISITS
							|| requestType == ThumbnailActivity.REQUEST_TYPE_VISITSBYME
							|| requestType == ThumbnailActivity.REQUEST_TYPE_MATCHES)
						performRequest();
				}
			}
		});

		thumbGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
					long id) {
				// Picture cells open a profile, and the plus cell opens the VIP screen.
				switch (mThumbnailAdapter.getItemViewType(position)) {
				case ThumbnailAdapter.ROW_TYPE_PICTURE:
					// This is a normal profile view
					if (showPlusSignWhenResultsNotEmpty)
						position -= 1;
					break;
				// The plus cell is the VIP cell. It opens the VIP screen and no profile is involved.
				case ThumbnailAdapter.ROW_TYPE_PLUS:
					Intent vipIntent = new Intent(getActivity(), VIPActivity.class);
					startActivity(vipIntent);
					return;
				// Any other type is only logged, and the code falls through to open a profile with
				// the position unchanged.
				default:
					Log.wtf(TAG,
							"Unknown row view type = "
									+ mThumbnailAdapter.getItemViewType(position));
				}
				Intent intent = new Intent(getActivity(), ProfileActivity.class);

				// Get the user
				int[] superIndices = mThumbnailAdapter
						.getSectionAndPosition(position);
				int profilesSectionIndex = superIndices[0];
				int profileIndex = superIndices[1];

				MiniMCProfile mcProfile =  categories.get(profilesSectionIndex).get(profileIndex);

				// Get the list of all user names

				ArrayList<String> array = new ArrayList<String>();

				// Flattens every username in category order. The list is passed as "profilearray"
				// next to the tapped profile's name and its "picbig" value.
				for (ArrayList<MiniMCProfile> profiles : categories) {
					for (MiniMCProfile profile : profiles) {
						array.add(profile.username);
					}
				}

				Bundle bundle = new Bundle();
				bundle.putString("name", mcProfile.username);
				bundle.putString("picbig", mcProfile.picbig);
				bundle.putStringArrayList("profilearray", array);
				intent.putExtras(bundle);

				// Perform action on click
				startActivity(intent);
			}
		});

		return rootView;
	}

	@Override
	public void onStart() {
		super.onStart();

		// Runs each time the fragment starts, so every start issues a request from the current
		// start index.
		performRequest();
	}

	/**
	 * Empty the profiles and reload from the first position.
	 * To retrieve the data that has been changed on the server or by the user.
	 */
	public void reinitialize() {
		// hasCompletedInitialLoad is left as it is, so after the first load a reload shows no
		// progress HUD.
		hasReachedEnd	= false;
		failedLoading	= false;
		categories		= new ArrayList<ArrayList<MiniMCProfile>>();
		categoryNames	= new ArrayList<String>();
		
		performRequest();
	}
	
	public void performRequest() {
		// Set before the request is sent, so scroll events that arrive in the meantime cannot
		// start a second request.
		isLoadingProfiles = true;
		failedLoading = false;
		if (!hasCompletedInitialLoad)
			MCProgressHUD.show(getActivity());
		
		// The not-allowed path only dismisses the HUD and clears the loading flag. It leaves
		// failedLoading unset and does not refresh the adapter.
		MCAPICallback callback = new MCAPICallback(getActivity()) {
			@Override
			public void MCsuccess(Map<String, Object> map) {
				isLoadingProfiles = false;
				hasCompletedInitialLoad = true;

				// Three outcomes: a list is appended and shown; no value marks the end; any other
				// type is logged, nothing is added and hasReachedEnd stays false.
				Object obj = map.get("profiles");
				if (obj instanceof ArrayList<?>) {
					MCProgressHUD.dismiss(ThumbnailFragment.this.getActivity());
					@SuppressWarnings("unchecked")
					ArrayList<Object> newProfiles = (ArrayList<Object>) obj;
					processData(newProfiles);
					reloadAdapter();
				} else if (obj == null) {
					hasReachedEnd = true;
					MCProgressHUD.dismiss(ThumbnailFragment.this.getActivity());
					reloadAdapter();
				} else {
					MCProgressHUD.dismiss(ThumbnailFragment.this.getActivity());
					Log.wtf(TAG, "Profiles are not an array! It's a "
							+ obj.getClass().getName());
				}
			}

			@Override
			public void MCalertNumberUpdated() {
				// The activity may already be detached when the callback runs, so the menu refresh
				// is skipped then.
				if (ThumbnailFragment.this.getActivity() != null)
					ThumbnailFragment.this.getActivity().invalidateOptionsMenu();
			}

			@Override
			public void MCnotallowed() {
				MCProgressHUD.dismiss(ThumbnailFragment.this.getActivity());
				isLoadingProfiles = false;
			}

			@Override
			public void MCfailure(RuntimeException e) {
				MCProgressHUD.dismiss(ThumbnailFragment.this.getActivity());
				isLoadingProfiles = false;
				failedLoading = true;
				reloadAdapter();
			}
		};
		
		// The number of profiles already loaded is the start index of the next page; the "+"
		// tile counted by the adapter is not a profile.
		int startIndex = mThumbnailAdapter.getCount();
		// For example, an adapter count of 21 with the plus tile showing gives a start index of
		// 20.
		if (showPlusSignWhenResultsNotEmpty && startIndex > 0)
			startIndex--;
		
		// Each request type maps to one MCAPIService call that takes the same start index and
		// callback.
		switch (requestType) {
		case ThumbnailActivity.REQUEST_TYPE_MATCHES:
			MCAPIService.sharedInterface().getMatches(startIndex, callback);
			break;
		case ThumbnailActivity.REQUEST_TYPE_VISITS:
			MCAPIService.sharedInterface().getVisits(startIndex, callback);
			break;
		case ThumbnailActivity.REQUEST_TYPE_VISITSBYME:
			MCAPIService.sharedInterface().getVisitsByMe(startIndex, callback);
			break;
		case ThumbnailActivity.REQUEST_TYPE_FLASHES:
			MCAPIService.sharedInterface().getFlashes(startIndex, callback);
			break;
		case ThumbnailActivity.REQUEST_TYPE_FLASHESBYME:
			MCAPIService.sharedInterface().getFlashesByMe(startIndex, callback);
			break;
		case ThumbnailActivity.REQUEST_TYPE_FAVORITES:
			MCAPIService.sharedInterface().getFavorites(startIndex, callback);
			break;
		case ThumbnailActivity.REQUEST_TYPE_FAVORITESONME:
			MCAPIService.sharedInterface().getFavoritesOnMe(startIndex, callback);
			break;
		default:
			Log.e(TAG, "Unknown request type, no request made! type=" + requestType);
			break;
		}
	}

	/**
	 * Notifies the adapter, then makes one footer visible and hides the others. Footers are looked
	 * up each time, and when the view is gone they stay null and only the adapter is notified.
	 */
	public void reloadAdapter() {
		mThumbnailAdapter.notifyDataSetChanged();

		// Add no profiles message if needed. Check that there aren't any
		// profiles as well.
		View rootView = getView();
		LinearLayout addPictureFooter = null;
		LinearLayout messageFooter = null;
		LinearLayout connectionErrorFooter = null;
		LinearLayout becomeVipFooter = null;
		if (rootView != null) {
			addPictureFooter = (LinearLayout) getView().findViewById(
					R.id.GridViewFooterAddPicture);
			messageFooter = (LinearLayout) getView().findViewById(
					R.id.GridViewFooterMessage);
			connectionErrorFooter = (LinearLayout) getView().findViewById(
					R.id.GridViewFooterConnectionError);
			becomeVipFooter = (LinearLayout) getView().findViewById(
					R.id.GridViewBecomeVIP);
		}

		// Empty-state footers appear only after a first successful load. Before that, and whenever
		// there are items, only the connection-error footer can show, and only when failedLoading
		// is set.
		if (mThumbnailAdapter.getCount() == 0 && hasCompletedInitialLoad) {
			// For favorites on me, a user who is not VIP sees the VIP prompt instead of an empty
			// message.
			if (! UserStatus.sharedUser().isVIP && requestType == ThumbnailActivity.REQUEST_TYPE_FAVORITESONME) {
				if (becomeVipFooter != null)
					becomeVipFooter.setVisibility(View.VISIBLE);
				if (messageFooter != null)
					messageFooter.setVisibility(View.GONE);
				if (connectionErrorFooter != null)
					connectionErrorFooter.setVisibility(View.GONE);
				if (addPictureFooter != null)
					addPictureFooter.setVisibility(View.GONE);
			} else if (UserStatus.sharedUser().photo == 0
					&& addPictureFooter != null) {
				// They don't have a picture, so tell them to add one

				if (addPictureFooter != null)
					addPictureFooter.setVisibility(View.VISIBLE);
				if (messageFooter != null)
					messageFooter.setVisibility(View.GONE);
				if (connectionErrorFooter != null)
					connectionErrorFooter.setVisibility(View.GONE);
				if (becomeVipFooter != null)
					becomeVipFooter.setVisibility(View.GONE);
			} else {

				// Show the empty-list message for this request type

				if (messageFooter != null)
					messageFooter.setVisibility(View.VISIBLE);
				if (connectionErrorFooter != null)
					connectionErrorFooter.setVisibility(View.GONE);
				if (becomeVipFooter != null)
					becomeVipFooter.setVisibility(View.GONE);

				// Checked again because the message text is looked up separately from the footers
				// above.
				if (getView() != null) {
					TextView messageText = (TextView) getView().findViewById(
							R.id.GridViewFooterMessageText);

					switch (requestType) {
					case ThumbnailActivity.REQUEST_TYPE_VISITS:
					case ThumbnailActivity.REQUEST_TYPE_VISITSBYME:
						messageText.setText(R.string.No_visits_yetEL);
						break;
					case ThumbnailActivity.REQUEST_TYPE_FLASHES:
					case ThumbnailActivity.REQUEST_TYPE_FLASHESBYME:
						messageText.setText(R.string.No_flash_for_the_momentEL);
						break;
					case ThumbnailActivity.REQUEST_TYPE_FAVORITES:
					case ThumbnailActivity.REQUEST_TYPE_FAVORITESONME:
						messageText
								.setText(R.string.No_favorites_for_the_momentEL);
						break;
					default:
						Log.wtf(TAG, "Unknown lastRequestType=" + requestType);
						messageText.setText("");
						break;
					}
				}

				if (addPictureFooter != null)
					addPictureFooter.setVisibility(View.GONE);
			}
		} else {
			if (addPictureFooter != null)
				addPictureFooter.setVisibility(View.GONE);
			if (messageFooter != null)
				messageFooter.setVisibility(View.GONE);
			if (connectionErrorFooter != null)
				if (failedLoading)
					connectionErrorFooter.setVisibility(View.VISIBLE);
				else
					connectionErrorFooter.setVisibility(View.GONE);
			if (becomeVipFooter != null) {
				becomeVipFooter.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Builds a MiniMCProfile from each map entry and files it under its "cat" value, using "" when
	 * the key is absent. A category not yet known is appended to both parallel lists. Entries that
	 * are not maps are logged and skipped.
	 */
	public void processData(ArrayList<Object> data) {
		for (Object obj : data) {
			if (obj instanceof Map) {
				Map map = (Map) obj;
				MiniMCProfile user = MiniMCProfile.loadFromMap(map);

				String categoryName = "";
				// The value is cast to String, so a "cat" value of any other type throws
				// ClassCastException.
				if (map.get("cat") != null)
					categoryName = (String) map.get("cat");

				// Do the insertion in the categories.
				// If the category already exists, insert in the specific index.
				// Multiple checks for the duplicate, just in case it happens.
				boolean isDuplicate = true;
				// isDuplicate starts true and is cleared only when the category is found. It
				// matters only on the existing-category path, because a new category always takes
				// the profile.
				boolean addEntry = false;
				boolean addNewCategory = false;
				int catIndex = 0;
				// After the loop, catIndex is the position of the matching name. That index is
				// valid in categories only because the two lists are parallel.
				for (String cat : categoryNames) {
					if (cat.equals(categoryName)) {
						addEntry = true;
						isDuplicate = false;
						break;
					}
					catIndex++;
				}

				if (addEntry == true) {
					ArrayList<MiniMCProfile> subcategFinalList = categories
							.get(catIndex);
					if (subcategFinalList != null) {
						for (MiniMCProfile entry : subcategFinalList) {
							// Usernames are compared case-insensitively and only within the same
							// category. For example, "bob" is skipped in a category that already
							// holds "Bob", but is added to a different category.
							if (entry.username.toLowerCase().equals(
									user.username.toLowerCase()))
								isDuplicate = true;
						}
					}
				} else
					addNewCategory = true;

				if (addNewCategory) {
					categoryNames.add(categoryName);
					ArrayList<MiniMCProfile> temp = new ArrayList<MiniMCProfile>();
					temp.add(user);
					categories.add(temp);
				} else if (!isDuplicate)
					categories.get(catIndex).add(user);

			} else {
				Log.w(TAG,
						"profile is not a map, it's a "
								+ obj.getClass().getName());
			}
		}
	}
}
