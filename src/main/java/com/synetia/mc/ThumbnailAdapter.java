/*
 * Lays out the profiles in a fragment's categories as one flat grid, with a sticky header for each
 * category, reading the fragment's categories, categoryNames and plus-sign flag on every call.
 * Flat positions run through the categories in order. When the flag is set and there is at least
 * one profile, position 0 is a plus tile and every picture position is shifted by one. getView
 * turns a flat position into a category and an index through getSectionAndPosition, then fills a
 * new or recycled tile with the picture, name, online dot and new banner. Headers are dropped when
 * there is a single category.
 */
package com.synetia.mc;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.synetia.mc.core.ProfileThumbnailImageView;
import com.synetia.mc.model.MiniMCProfile;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersBaseAdapter;

import java.util.ArrayList;

/******************************************************************************
 * Thumbnail adapter (for the grid & its sections)
 ******************************************************************************/
public class ThumbnailAdapter extends BaseAdapter implements StickyGridHeadersBaseAdapter {
    /**
     * View types for adapter recycling: the convertView handed back always matches the type of its
     * position, so plus tiles and picture tiles never swap layouts.
     */
    public static final int ROW_TYPE_PICTURE = 0;
    public static final int ROW_TYPE_PLUS = 1;
    public static final int ROW_TYPE_COUNT = 2;
    /**
     * Tile height over width; a column width of 200 gives a height of floor(250.0) = 250.
     */
    public static final double HEIGHT_ON_WIDTH_RATIO = 1.25;

    private ThumbnailFragment mFragment;
    private static final String TAG = "ThumbnailAdapter";

    public ThumbnailAdapter(ThumbnailFragment fragment) {
        mFragment = fragment;
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is the plus tile whenever the flag is set; getCount reports zero when there
        // are no profiles, so the tile is not requested in that case.
        if(position == 0 && mFragment.showPlusSignWhenResultsNotEmpty)
            return ROW_TYPE_PLUS;
        else
            return ROW_TYPE_PICTURE;
    }

    @Override
    public int getViewTypeCount() {
        return ROW_TYPE_COUNT;
    }

    @Override
    public int getCount() {
        int count = 0;
        // Example: category sizes 3 and 2 give 5, plus one for the plus tile when the flag is set,
        // so 6.
        for(ArrayList<MiniMCProfile> category : mFragment.categories)
            count += category.size();
        if(count > 0 && mFragment.showPlusSignWhenResultsNotEmpty)
            count++;
        return count;
    }

    @Override
    public Object getItem(int i) {
        // Tiles are filled straight from the fragment's categories in getView, so no item object
        // is exposed.
        return null;
    }

    @Override
    public long getItemId(int i) {
        // Not needed
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // For pictures, the position is shifted past the plus tile so it counts profiles only;
        // with sizes 3 and 2 and the flag set, flat position 4 becomes 3.
        switch (getItemViewType(position)) {
            case ROW_TYPE_PICTURE:
                if(mFragment.showPlusSignWhenResultsNotEmpty)
                    position--;
                break;
            case ROW_TYPE_PLUS:
                // Without an attached activity there is no inflater, so no view is returned for
                // the plus tile.
                if(mFragment != null && mFragment.getActivity() != null) {
                    LinearLayout view = (LinearLayout) ((LayoutInflater) mFragment.getActivity()
                                .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                                .inflate(R.layout.thumbnail_plus, parent, false);
                    return view;
                }
                else
                    return null;
            default:
                Log.wtf(TAG, "Unknown row view type = " + getItemViewType(position));
                break;
        }

        // Has the view been created?
        RelativeLayout view;
        // The size is set only on newly inflated tiles; a recycled tile keeps the size it was
        // given when it was created.
        if (convertView == null) {
            // Inflate from XML.
            view = (RelativeLayout) ((LayoutInflater) mFragment.getActivity()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.mc_thumbnail, parent, false);
            int size = mFragment.getTargetColumnWidth();
            view.setLayoutParams(new RelativeLayout.LayoutParams(size, (int)Math.floor(size * HEIGHT_ON_WIDTH_RATIO)));
        } else {
            // Reuse the view.
            view = (RelativeLayout) convertView;
        }

        // Grab current category and position
        int[] categoryAndPosition = getSectionAndPosition(position);
        // Continuing the example, position 3 passes the first category of 3 and lands in category
        // 1 at index 0.
        int category = categoryAndPosition[0];
        int positionInCategory = categoryAndPosition[1];

        // Load image, and the "new" label into the view.
        if(category >= mFragment.categories.size()) {
            Log.e("ImageAdapter", "Requesting an out of bounds category = " + category);
        }
        else {
            ArrayList<MiniMCProfile> items = mFragment.categories.get(category);
            if(positionInCategory >= items.size()) {
                Log.e("ImageAdapter", "Requesting an out of bounds position!");
            }
            else {
                MiniMCProfile current = items.get(positionInCategory);

                // Profile picture
                ProfileThumbnailImageView imgv = (ProfileThumbnailImageView) view.findViewById(R.id.profilepic);
                // The picture is requested at the tile's target size, which is the width and the
                // floor of width times the ratio, and the gender is passed along too.
                imgv.loadFromUrl(current.pic300, current.gender, mFragment.getTargetColumnWidth(), (int) Math.floor(mFragment.getTargetColumnWidth() * HEIGHT_ON_WIDTH_RATIO));

                // Name
                TextView text = (TextView) view.findViewById(R.id.name);
                text.setText(current.friendlyname);

                // Online status dot
                ImageView dot = (ImageView) view.findViewById(R.id.onlineStatus);
                // Three status strings each pick a dot drawable; any other value hides the dot,
                // which also clears a dot left over on a recycled tile.
                if(current.online_status.equals("online")) {
                    dot.setVisibility(View.VISIBLE);
                    dot.setImageResource(R.drawable.dot_online);
                }
                else if(current.online_status.equals("away")) {
                    dot.setVisibility(View.VISIBLE);
                    dot.setImageResource(R.drawable.dot_away);
                }
                else if(current.online_status.equals("hour")) {
                    dot.setVisibility(View.VISIBLE);
                    dot.setImageResource(R.drawable.dot_hour);
                }
                else {
                    dot.setVisibility(View.GONE);
                }

                // New banner
                TextView newBanner = (TextView) view.findViewById(R.id.new_banner);
                // Both branches set visibility so a recycled tile does not keep the banner of its
                // previous profile.
                if (current.showNewBanner) {
                    newBanner.setVisibility(View.VISIBLE);
                } else {
                    newBanner.setVisibility(View.GONE);
                }
            }
        }
        return view;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        View view;
        if(convertView == null) {
            view = ((LayoutInflater) mFragment.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.mc_thumbnail_header, parent, false);
        }
        else
            view = convertView;
        TextView text = (TextView)view.findViewById(R.id.thumbnailHeaderText);
        // The header position indexes categoryNames directly, so that list needs an entry for each
        // category.
        text.setText(mFragment.categoryNames.get(position));
        return view;
    }

    /**
     * With sizes 3 and 2 and the flag set, header 0 covers 4 positions and header 1 covers 2,
     * which add up to getCount's 6.
     */
    @Override
    public int getCountForHeader(int position) {
        // The first header also covers the plus tile, so its count is one more than its category
        // size to keep headers matched to the flat positions; as in getCount, only when the
        // results are not empty.
        if (position == 0 && mFragment.showPlusSignWhenResultsNotEmpty && getCount() > 0)
            return 1 + mFragment.categories.get(0).size();
        else
            return mFragment.categories.get(position).size();
    }

    @Override
    public int getNumHeaders() {
        // Zero categories also give zero headers, while two or more give one header per category.
        int n = mFragment.categories.size();
        // If only one category, no need for headers.
        if(n == 1)
            return 0;
        else
            return n;
    }

    // Maps a flat position to {category, position within that category}.
    public int[] getSectionAndPosition(int totalPosition) {
        // Subtracts each category's size until the remainder fits inside one category. A position
        // at or past the total yields a category equal to the number of categories: position 5
        // with sizes 3 and 2 gives {2, 0}, which getView logs as out of bounds.
        int category = 0;
        int remainingPosition = totalPosition;
        for(ArrayList<MiniMCProfile> profiles : mFragment.categories) {
            if(remainingPosition < profiles.size())
                break;
            remainingPosition -= profiles.size();
            category += 1;
        }
        return new int[] {category, remainingPosition};
    }
}
