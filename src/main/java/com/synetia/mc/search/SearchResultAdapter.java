/*
 * Turns the host fragment's loaded profiles into list rows and adds one status row at the end
 * while a load runs, after a failure, or once results run out. The adapter keeps no data of its
 * own. Every count, row type and view is computed at call time from the fragment's profiles list
 * and its isLoading, hasFailed, hasReachedEnd and lastLoadErrorMessage fields. So the fragment
 * must call notifyDataSetChanged after changing any of them. Positions below profiles.size() are
 * result rows, and the single position equal to that size is the status row.
 */
package com.synetia.mc.search;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.synetia.mc.R;
import com.synetia.mc.core.ProfileImageView;
import com.synetia.mc.model.MCProfile;

public class SearchResultAdapter extends BaseAdapter {

    private static final String TAG = "SearchResultAdapter";
    /**
     * Package-private so the fragment's fields can be read directly; a null fragment makes the
     * adapter report no rows.
     */
    SearchResultFragment mFragment;

    public static final int ROW_TYPE_RESULT = 0;
    public static final int ROW_TYPE_INFO = 1;
    /**
     * Returned by getViewTypeCount so ListView recycles a result row only into a result row and
     * the status row only into a status row; both type values must stay below this count.
     */
    public static final int ROW_TYPE_COUNT = 2;

    public SearchResultAdapter(SearchResultFragment fragment) {
        super();
        mFragment = fragment;
    }

    @Override
    public int getViewTypeCount() {
        return ROW_TYPE_COUNT;
    }

    @Override
    public int getItemViewType(int position) {
        if (mFragment == null || mFragment.profiles == null) {
            return ROW_TYPE_INFO;
        }
        // Any position at or past the profile count is the status row; getCount adds at most one
        // extra row, so with 10 profiles only position 10 lands here.
        if (position >= mFragment.profiles.size()) {
            return ROW_TYPE_INFO;
        } else {
            return ROW_TYPE_RESULT;
        }
    }

    @Override
    public int getCount() {
        if (mFragment == null || mFragment.profiles == null) {
            return 0;
        }
        // Profiles + 1 info row while loading, after a failure or once the end is reached
        if (mFragment.isLoading) {
            return mFragment.profiles.size() + 1;
        }
        if (mFragment.hasFailed) {
            return mFragment.profiles.size() + 1;
        }
        if (mFragment.hasReachedEnd) {
            return mFragment.profiles.size() + 1;
        }
        // With none of the three flags set, the list ends at the last profile and no status row is
        // shown.
        return mFragment.profiles.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns null for the status row position, so callers must check the row type before
        // casting the result.
        if (mFragment == null || mFragment.profiles == null || mFragment.profiles.size() <= position) {
            return null;
        }
        return mFragment.profiles.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = null;

        // Inflation needs the activity's inflater service, so a detached fragment yields no view.
        if (mFragment == null || mFragment.getActivity() == null) {
            Log.e(TAG, "mFragment or mFragment.getActivity() is null!");
            return null;
        }

        LayoutInflater vi = (LayoutInflater) mFragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        switch (getItemViewType(position)) {
            case ROW_TYPE_RESULT: {
                // convertView can be reused as is, because the view type split guarantees it was
                // inflated from the same layout.
                if (convertView == null) {
                    v = vi.inflate(R.layout.search_profile, parent, false);
                } else {
                    v = convertView;
                }

                MCProfile profile = (MCProfile)getItem(position);

                ImageView vipBadge = (ImageView)v.findViewById(R.id.vipBadge);
                // Visibility is set in both branches because a recycled row may still carry the
                // previous profile's state.
                if (profile.vip) {
                    vipBadge.setVisibility(View.VISIBLE);
                } else {
                    vipBadge.setVisibility(View.GONE);
                }

                TextView textView = (TextView) v.findViewById(R.id.titleView);
                textView.setText(profile.friendlyname + ", " + profile.age);

                textView = (TextView) v.findViewById(R.id.subtitleView);
                textView.setText(profile.city + ", " + profile.region + ", " + profile.country);

                textView = (TextView) v.findViewById(R.id.contentView);

                // The content line takes the first usable source: a title longer than five
                // characters, else the interests joined after the Likes string resource, else the
                // search description, else empty text. A title "Hi" with interests ["music",
                // "travel"] shows the Likes text followed by " music, travel".
                if (profile.title != null && profile.title.length() > 5) {
                    textView.setText(profile.title);
                } else if (profile.interests != null && profile.interests.size() > 0) {
                    String interestText = mFragment.getString(R.string.Likes) + " ";
                    int index = 0;
                    for (String s : profile.interests) {
                        // The separator goes before every item except the first, so the list has
                        // no trailing comma.
                        if (index > 0) {
                            interestText += ", ";
                        }
                        interestText += s;
                        index += 1;
                    }
                    textView.setText(interestText);
                } else if (profile.searchDescription != null) {
                    textView.setText(profile.searchDescription);
                } else {
                    // Cleared explicitly so a recycled row does not keep the previous profile's
                    // text.
                    textView.setText("");
                }

                ProfileImageView imageView = (ProfileImageView) v.findViewById(R.id.profilePhotoView);
                imageView.loadFromUrl(profile.pic180, profile.gender, false);

                ImageView statusView = (ImageView) v.findViewById(R.id.onlineStatus);
                if (profile.online_status.equals("online")) {
                    statusView.setVisibility(View.VISIBLE);
                } else {
                    statusView.setVisibility(View.GONE);
                }

                break;
            }
            case ROW_TYPE_INFO:
                if (convertView == null) {
                    v = vi.inflate(R.layout.inbox_info, parent, false);
                } else {
                    v = convertView;
                }

                TextView infoView = (TextView) v.findViewById(R.id.inboxInfoText);
                // Status text goes by precedence. Loading wins over everything. Next is the end of
                // results: No_result when nothing was found, New_search otherwise. Then comes a
                // failure with a stored message, and any other state shows empty text.
                if (mFragment.isLoading) {
                    infoView.setText(R.string.LoadingEL);
                } else if (mFragment.hasReachedEnd && (mFragment.profiles == null || mFragment.profiles.size() == 0)) {
                    infoView.setText(R.string.No_result);
                } else if (mFragment.hasReachedEnd) {
                    infoView.setText(R.string.New_search);
                } else if (mFragment.hasFailed && mFragment.lastLoadErrorMessage != null) {
                    infoView.setText(mFragment.lastLoadErrorMessage);
                } else {
                    infoView.setText("");
                }
                break;
            default:
                Log.wtf(TAG, "Unknown item view type=" + getItemViewType(position));
                break;
        }

        return v;
    }
}
