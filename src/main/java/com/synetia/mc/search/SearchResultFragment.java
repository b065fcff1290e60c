/*
 * Shows paged search results for a criteria map passed in the fragment arguments, fetching
 * PROFILES_PER_BATCH profiles per request from the search service. onCreate resets state and reads
 * the criteria. onCreateView attaches a SearchResultAdapter and starts the first load, and later
 * loads come from scrolling near the bottom or from tapping the status row. Each load sets
 * isLoading. Its callback clears that flag, then either sets hasFailed or appends parsed profiles
 * and may set hasReachedEnd, and it follows each change with reloadAdapter because the adapter
 * reads these fields directly. Tapping a profile opens ProfileActivity with every loaded username.
 */
package com.synetia.mc.search;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.synetia.mc.API.MCAPICallback;
import com.synetia.mc.API.MCAPIService;
import com.synetia.mc.Profile.ProfileActivity;
import com.synetia.mc.R;
import com.synetia.mc.core.MCProgressHUD;
import com.synetia.mc.model.MCProfile;
import com.synetia.mc.model.MiniMCProfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SearchResultFragment extends Fragment {

    /**
     * Set when a response has no profiles entry or a short batch; it stops scroll-triggered
     * loading and makes a status-row tap go back to the criteria.
     */
    boolean hasReachedEnd;
    /**
     * True from the start of a request until its callback runs; the scroll and tap handlers check
     * it so requests do not overlap.
     */
    boolean isLoading;
    boolean hasFailed;
    /**
     * Written only by MCfailure; the status row shows it only while hasFailed is set.
     */
    String  lastLoadErrorMessage;
    /**
     * Controls the progress HUD, which is shown for requests only until the first successful
     * response.
     */
    boolean hasFinishedInitialLoad;

    HashMap<String, String> criteriaMap;

    /**
     * The list order is the row order, and its size doubles as the offset for the next request.
     */
    ArrayList<MCProfile> profiles;

    SearchResultAdapter mSearchAdapter;

    private static final String TAG = "SearchResultFragment";

    private static final int PROFILES_PER_BATCH = 50;

    /**
     * Resets all paging state to an empty, unloaded search. It runs in onCreate before the view
     * and adapter exist, so its reloadAdapter call finds no adapter.
     */
    protected void initialize() {
        hasReachedEnd = false;
        isLoading = false;
        hasFailed = false;
        hasFinishedInitialLoad = false;
        lastLoadErrorMessage = "";
        profiles = new ArrayList<MCProfile>();
        criteriaMap = new HashMap<String, String>();
        reloadAdapter();
    }

    @Override
    public void onDestroy() {
        // Clearing the adapter makes reloadAdapter a no-op for API callbacks that arrive after
        // destruction.
        mSearchAdapter = null;
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initialize();

        Bundle extras = getArguments();
        if (extras == null) {
            Log.wtf(TAG, "extras is null!");
        } else {
            // Replaces the empty map set by initialize; without arguments the empty map stays and
            // every criterion lookup yields null.
            criteriaMap = (HashMap<String, String>) extras.getSerializable("criteria");
        }

        Log.i(TAG, "Got criteria map: " + criteriaMap);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_search_results, container, false);

        ListView listView = (ListView) v.findViewById(R.id.search_result_view);

        // A new adapter is created for each view, and it reads this fragment's fields on every
        // call.
        mSearchAdapter = new SearchResultAdapter(SearchResultFragment.this);
        listView.setAdapter(mSearchAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Get profile
                if (profiles == null || position >= profiles.size()) {
                    // Past the last profile: go back to the criteria at the end, otherwise load more
                    if (hasReachedEnd) {
                        ((SearchActivity)getActivity()).goBackToCriteria();
                    } else if (!isLoading) {
                        loadMoreProfiles();
                    }
                    return;
                }
                // The tapped profile's name and big picture, plus every loaded username in list
                // order, go to ProfileActivity as extras.
                MCProfile profile = profiles.get(position);

                Bundle bundle = new Bundle();
                bundle.putString("name", profile.username);
                bundle.putString("picbig", profile.picbig);

                ArrayList<String> arr = new ArrayList<String>();
                for (MCProfile pr : profiles) {
                    arr.add(pr.username);
                }
                bundle.putStringArrayList("profilearray", arr);

                Intent intent = new Intent(getActivity(), ProfileActivity.class);
                intent.putExtras(bundle);
                getActivity().startActivity(intent);
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) { }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Prefetches before the user reaches the bottom. With 50 profiles,
                // firstVisibleItem 30 and 6 visible rows, 36 >= 35 triggers a load. The flag
                // checks keep this from firing during a request, after the end or after a failure;
                // in that last case a tap on the status row retries.
                if (profiles != null && profiles.size() > 0
                        && firstVisibleItem + visibleItemCount >= profiles.size() - 15
                        && !isLoading && !hasReachedEnd && !hasFailed) {
                    loadMoreProfiles();
                }
            }
        });

        // The first batch starts as soon as the view exists, at offset 0 because initialize left
        // the list empty.
        loadMoreProfiles();

        return v;
    }

    protected void loadMoreProfiles() {
        // The flags change before reloadAdapter, so the status row appears with the loading text
        // and any earlier failure text is hidden.
        isLoading = true;
        hasFailed = false;
        reloadAdapter();

        if(!hasFinishedInitialLoad) {
            MCProgressHUD.show(getActivity());
        }

        MCAPICallback callback = new MCAPICallback(getActivity()) {
            @Override
            public void MCsuccess(Map<String, Object> map) {
                Log.w(TAG, "bun succ");
                MCProgressHUD.dismiss(null);
                isLoading = false;
                // processData runs before reloadAdapter so that the appended rows and a newly set
                // hasReachedEnd show up together.
                hasFinishedInitialLoad = true;
                processData(map);
                reloadAdapter();
            }

            @Override
            public void MCnotallowed() {
                Log.w(TAG, "bun not allow");
                isLoading = false;
                hasFailed = true;
                reloadAdapter();
                MCProgressHUD.dismiss(null);
            }

            @Override
            public void MCfailure(RuntimeException error) {
                isLoading = false;
                hasFailed = true;
                MCProgressHUD.dismiss(null);
                // Building the message needs the activity, so a detached fragment keeps the
                // previous message.
                if (isAdded()) {
                    lastLoadErrorMessage = MCAPIService.userReadableError(error, getActivity());
                }
                reloadAdapter();
            }
        };

        // The offset is the number of profiles kept; after a first batch of 50, the next request
        // starts at 50.
        int loadOffset = 0;
        if (profiles != null) {
            loadOffset = profiles.size();
        }

        // Each criterion is looked up by key, and any key absent from the map passes null.
        MCAPIService.sharedInterface().doSearch(
                PROFILES_PER_BATCH,
                loadOffset,
                criteriaMap.get("gender"),
                criteriaMap.get("wantsgender"),
                criteriaMap.get("countrycode"),
                criteriaMap.get("regionid"),
                criteriaMap.get("age1"),
                criteriaMap.get("age2"),
                criteriaMap.get("photo"),
                criteriaMap.get("cityid"),
                criteriaMap.get("lat"),
                criteriaMap.get("lng"),
                callback);
    }

    public void reloadAdapter() {
        if (mSearchAdapter != null) {
            mSearchAdapter.notifyDataSetChanged();
        }
    }

    protected boolean isAlreadyLoaded(String username) {
        if (profiles == null) {
            return false;
        }

        // The comparison ignores case, so username must be non-null here, as must every stored
        // username.
        username = username.toLowerCase();

        for (MCProfile existingProfile : profiles) {
            if (existingProfile.username.toLowerCase().equals(username)) {
                return true;
            }
        }

        return false;
    }

    public void processData(Map<String, Object> map) {
        // A response with no profiles entry is treated as the end of results.
        if (map.get("profiles") == null) {
            hasReachedEnd = true;
            return;
        }

        int rcvCount = 0;
        // If profiles is present but not an ArrayList, nothing is added and hasReachedEnd keeps
        // its value.
        if (map.get("profiles") instanceof ArrayList) {
            for (Object profile : (ArrayList)map.get("profiles")) {
                // Counts every received entry, duplicates included, so end detection depends on
                // batch size and not on how many entries were new.
                rcvCount += 1;
                Map<String, Object> profileMap = (Map<String, Object>)profile;
                String username = (String)profileMap.get("name");

                // Profiles already listed, matched by name ignoring case, are skipped. For
                // example, 50 received with 3 repeats takes the list from 50 to 97, which becomes
                // the next offset.
                if (!isAlreadyLoaded(username)) {
                    MCProfile obj = new MCProfile();
                    obj.username = username;
                    obj.friendlyname = MiniMCProfile.friendlyNameFromUsername(obj.username);
                    obj.pic180 = (String)profileMap.get("pic");
                    obj.picbig = (String)profileMap.get("picbig");
                    // Gender arrives as a string and age as a Double; these casts and parseInt
                    // throw if the response uses other types.
                    obj.gender = Integer.parseInt((String) profileMap.get("gndr"));
                    obj.city = (String)profileMap.get("ville");
                    obj.region = (String)profileMap.get("region");
                    obj.country = (String)profileMap.get("pays");
                    obj.dep = (String)profileMap.get("dep");
                    obj.online_status = (String)profileMap.get("online");
                    obj.age = ((Double)profileMap.get("age")).intValue();
                    obj.vip = (Boolean)profileMap.get("vip");

                    obj.interests = (ArrayList<String>)profileMap.get("int");
                    obj.title = (String)profileMap.get("tit");
                    if (profileMap.get("ds") != null) {
                        obj.searchDescription = (String)profileMap.get("ds");
                        String genderText = "";
                        if (isAdded()) {
                            // Gender 1 gets the Man resource as prefix and any other value gets
                            // Woman; when the fragment is detached the prefix is empty, which
                            // leaves a leading space.
                            genderText = getString((obj.gender == 1) ? R.string.Man : R.string.Woman);
                        }
                        // An empty description stays empty rather than becoming a lone gender
                        // word.
                        if (obj.searchDescription.length() > 0) {
                            obj.searchDescription = genderText + " " +obj.searchDescription;
                        }
                    }

                    profiles.add(obj);
                }
            }

            // Fewer entries than requested ends paging, so a batch of 20 against 50 sets the end.
            // A full batch leaves paging open, and the next request settles it.
            if (rcvCount < PROFILES_PER_BATCH) {
                hasReachedEnd = true;
            }
        }
    }
}
