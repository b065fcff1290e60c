/*
 * Feeds the photo grid of MyPhotosActivity as three sticky-header sections, read straight from the
 * activity's public fields. The sections are main (always one slot), public (each photo plus a
 * trailing add tile) and private (photos only). Positions run through the sections in order, and
 * getSectionAndPosition maps a flat position to a section and an index within it. getItem returns
 * the photo at that spot or null for an empty slot, which getView draws as a plus icon. Every
 * count is zero until the activity sets hasLoaded.
 */
package com.synetia.mc.MyProfile;

import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.synetia.mc.R;
import com.synetia.mc.core.ProfileImageView;
import com.synetia.mc.model.MCPhoto;
import com.larvalabs.svgandroid.SVG;
import com.larvalabs.svgandroid.SVGParser;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersBaseAdapter;

public class MyPhotosAdapter extends BaseAdapter implements StickyGridHeadersBaseAdapter {
    private MyPhotosActivity mActivity;

    public MyPhotosAdapter(MyPhotosActivity _activity) {
        mActivity = _activity;
    }

    /**
     * Sums the three section counts. With two public photos and one private photo that is 1 + 3 +
     * 1 = 5.
     */
    @Override
    public int getCount() {
        if (!mActivity.hasLoaded) {
            return 0;
        }

        int count = 0;
        for (int i = 0; i < getNumHeaders(); i++) {
            count += getCountForHeader(i);
        }

        return count;
    }

    /**
     * Returns null for the main slot when no main photo is set, and for the index just past the
     * public photos, which is the add tile.
     */
    @Override
    public Object getItem(int i) {
        MCPhoto retour = null;

        int[] array = getSectionAndPosition(i);
        int section = array[0];
        int realPosition = array[1];

        if (section == 0) {
            if (realPosition == 0) {
                retour = mActivity.mainPhoto;
            }
        } else if (section == 1) {
            if (realPosition < mActivity.publicPhotos.size()) {
                retour = mActivity.publicPhotos.get(realPosition);
            }
        } else {
            if (realPosition < mActivity.privatePhotos.size()) {
                retour = mActivity.privatePhotos.get(realPosition);
            }
        }

        return retour;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RelativeLayout thumbnailView;
        // The square size and the hidden name and status views are set only when inflating,
        // because a recycled view already has them.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService("layout_inflater");
            thumbnailView = (RelativeLayout) inflater.inflate(R.layout.mc_thumbnail, parent, false);

            int targetColumnWidth = mActivity.getTargetColumnWidth();
            thumbnailView.setLayoutParams(new RelativeLayout.LayoutParams(targetColumnWidth, targetColumnWidth));

            TextView nameText = (TextView) thumbnailView.findViewById(R.id.name);
            nameText.setVisibility(View.GONE);

            ImageView onlineStatus = (ImageView) thumbnailView.findViewById(R.id.onlineStatus);
            onlineStatus.setVisibility(View.GONE);
        } else {
            thumbnailView = (RelativeLayout) convertView;
        }

        ProfileImageView profilePic = (ProfileImageView) thumbnailView.findViewById(R.id.profilepic);

        MCPhoto photo = (MCPhoto) getItem(position);
        if (photo == null) {
            // The plus icon marks an empty slot; tapping it opens the add-picture menu.
            SVG svg = SVGParser.getSVGFromResource(profilePic.getResources(), R.raw.svg_plus);

            // The SVG is shown as a picture drawable and drawn through a software layer on
            // versions that have layer types.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                profilePic.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
            profilePic.setImageDrawable(svg.createPictureDrawable());

            //Add a padding of 25dp on each side
            int paddingDp = 25;
            float density = profilePic.getContext().getResources().getDisplayMetrics().density;
            // Rounds to the nearest pixel: at density 1.5, 25 dp gives 37.5 + 0.5, truncated to 38
            // px.
            int paddingPixel = (int) (paddingDp * density + 0.5f);
            profilePic.setPadding(paddingPixel, paddingPixel, paddingPixel, paddingPixel);
        } else {
            profilePic.loadFromUrl(photo.pic180, photo.isPrivate);
            // Clears any padding a recycled view still carries from the plus icon.
            profilePic.setPadding(0, 0, 0, 0);
        }


        return thumbnailView;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        View headerView;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService("layout_inflater");
            headerView = inflater.inflate(R.layout.mc_thumbnail_header, parent, false);
        } else {
            headerView = convertView;
        }

        TextView headerText = (TextView) headerView.findViewById(R.id.thumbnailHeaderText);
        String headerTextString;
        // Header 2 is private and 0 is main; any other index gets the public label.
        if (position == 2) {
            headerTextString = mActivity.getResources().getString(R.string.Private_pictures);
        } else if (position == 0) {
            if (mActivity.mainPhoto == null) {
                headerTextString = mActivity.getResources().getString(R.string.Main_picture);
            } else if (mActivity.mainPhoto.isWaitingForModeration) {
                headerTextString = mActivity.getResources().getString(R.string.Main_picture_waiting_for_validation);
            } else {
                headerTextString = mActivity.getResources().getString(R.string.Main_picture);
            }
        } else {
            headerTextString = mActivity.getResources().getString(R.string.Public_pictures);
        }

        headerText.setText(headerTextString);

        return headerView;
    }

    @Override
    public int getCountForHeader(int header) {
        if (!mActivity.hasLoaded) {
            return 0;
        }
        if (header == 0) {
            return 1;
        }
        else if (header == 1) {
            if (mActivity.publicPhotos == null) {
                return 1;
            } else {
                return mActivity.publicPhotos.size()+1;
            }
        } else {
            if (mActivity.privatePhotos == null) {
                return 0;
            } else {
                return mActivity.privatePhotos.size();
            }
        }
    }

    @Override
    public int getNumHeaders() {
        if (!mActivity.hasLoaded) {
            return 0;
        }
        return 3;
    }

    /**
     * Position 0 is the main slot. For later positions, the main count (1) is subtracted, and
     * anything at or past the public count moves to section 2. With two public photos and one
     * private photo, position 3 maps to section 1 index 2 (the add tile) and position 4 to section
     * 2 index 0.
     */
    public int[] getSectionAndPosition(int i) {
        int section, realPosition;
        if (i > 0) {
            realPosition = i - getCountForHeader(0);
            if (realPosition >= getCountForHeader(1)) {
                section = 2;
                realPosition -= getCountForHeader(1);
            } else {
                section = 1;
            }
        } else {
            section = 0;
            realPosition = i;
        }

        return new int[]{section, realPosition};
    }
}
