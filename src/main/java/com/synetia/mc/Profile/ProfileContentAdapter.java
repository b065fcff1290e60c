/*
 * Builds the rows of a profile screen as a list of small maps, each holding a row type, a link
 * code for what a tap does, a main string and an optional detail string or string list.
 * prepareProfileData reads the profile held by the activity's data fragment and appends rows in
 * display order. When the profile is the user's own, it picks editing links and prompt rows.
 * prepareToDisplayInfo instead replaces everything with a single message row. getView inflates one
 * layout per row type, reusing recycled views, and lays out interest and location tags as wrapped
 * rows of buttons. Interest taps open a search screen or a popup that adds or removes the interest
 * through MCInterest.
 */
package com.synetia.mc.Profile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Build;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.synetia.mc.API.MCAPIService;
import com.synetia.mc.InterestSearchActivity;
import com.synetia.mc.R;
import com.synetia.mc.core.UserStatus;
import com.synetia.mc.model.MCInterest;
import com.synetia.mc.model.MCProfile;
import com.larvalabs.svgandroid.SVG;
import com.larvalabs.svgandroid.SVGParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ProfileContentAdapter extends BaseAdapter implements ListAdapter
{
    private static final String TAG = "ProfileContentAdapter";

    /**
     * Row types select the layout in getView and must stay within 0 to ROW_TYPE_COUNT - 1, because
     * ListView recycles views by the value getItemViewType returns.
     */
    private static final int ROW_TYPE_TITLE = 0;
    private static final int ROW_TYPE_SUBTITLE = 1;
    private static final int ROW_TYPE_TEXT = 2;
    private static final int ROW_TYPE_EDIT_BUTTON = 3;
    private static final int ROW_TYPE_DETAIL = 4;
    private static final int ROW_TYPE_INFO = 5;
    private static final int ROW_TYPE_ACTION = 6;
    private static final int ROW_TYPE_SPACER = 7;
    private static final int ROW_TYPE_INTERESTS = 8;
    private static final int ROW_TYPE_LOCATION = 9;
    private static final int ROW_TYPE_COUNT = 10;

    /**
     * Link codes stored per row. ROW_LINK_NONE makes a row disabled in isEnabled, and any other
     * value can be read back through getItemLink to decide what a tap does.
     */
    public static final int ROW_LINK_NONE = 0;
    public static final int ROW_LINK_RELOAD = 1;
    public static final int ROW_LINK_MESS1 = 2;
    public static final int ROW_LINK_DETAILS = 3;
    public static final int ROW_LINK_MESS2 = 4;
    public static final int ROW_LINK_MYSEARCHCRITERIA = 5;
    public static final int ROW_LINK_REPORT = 6;
    public static final int ROW_LINK_BLOCK = 7;
    public static final int ROW_LINK_AUTHORIZE_PRIVATE_PICS = 8;
    public static final int ROW_LINK_REMOVE_AUTHORIZATION_PRIVATE_PICS = 9;
    public static final int ROW_LINK_EDIT_LOCATION = 10;

    /**
     * Owning screen. It supplies resources, the list view whose divider height is changed, the
     * window size used for tag wrapping, and the profile through mProfileDataFragment.
     */
    private ProfileActivity mActivity;
    /**
     * One map per visible row, keyed "type", "link", "main" and optionally "detail". Each prepare
     * method swaps in a fresh list rather than clearing the old one.
     */
    private ArrayList<Map<String,Object>> profileContentData;

    public ProfileContentAdapter(ProfileActivity activity) {
        mActivity = activity;
        profileContentData = new ArrayList<Map<String,Object>>();
    }

    /**
     * Replaces all rows with one info row. With warning set, the row carries ROW_LINK_RELOAD and
     * becomes tappable; otherwise it is disabled. Dividers are hidden since only one row remains.
     * Neither prepare method calls notifyDataSetChanged itself.
     */
    public void prepareToDisplayInfo(String genericMessage, boolean warning) {
        profileContentData = new ArrayList<Map<String,Object>>();
        if (warning) {
            addContentData(ROW_TYPE_INFO,ROW_LINK_RELOAD, genericMessage);
        } else {
            addContentData(ROW_TYPE_INFO,ROW_LINK_NONE, genericMessage);
        }
        mActivity.mProfileContentListView.setDividerHeight(0);
    }

    public void prepareProfileData() {
        if (mActivity == null) { return; }

        // Restores the one-pixel divider that prepareToDisplayInfo sets to zero.
        mActivity.mProfileContentListView.setDividerHeight(1);

        MCProfile profile = mActivity.mProfileDataFragment.mProfile;
        // Whether the profile is the signed-in user's own decides the editing links, prompt rows
        // and options section below.
        boolean profileIsMine = UserStatus.is(profile.username);

        profileContentData = new ArrayList<Map<String,Object>>();

        addContentData(ROW_TYPE_SPACER,ROW_LINK_NONE,"");
        // Another user's profile gets a second leading spacer.
        if (!profileIsMine) {
            addContentData(ROW_TYPE_SPACER,ROW_LINK_NONE,"");
        }

        int location_link = profileIsMine ? ROW_LINK_EDIT_LOCATION : ROW_LINK_NONE;
        ArrayList<String> locations = new ArrayList<String>();
        // Location tags are city, department and region in that order, skipping empty ones. The
        // country is added only when fewer than two were found. For example, a city alone gives
        // city and country, while a city plus a region gives just those two.
        if (!profile.city.trim().equals("")) {
            locations.add(profile.city.trim());
        }
        if (!profile.dep.equals("")) {
            locations.add(profile.dep);
        }
        if (!profile.region.equals("")) {
            locations.add(profile.region);
        }
        if (locations.size() < 2 && !profile.country.equals("")) {
            locations.add(profile.country);
        }
        // On the owner's profile the location row links to location editing, and the tag list goes
        // into the detail slot.
        addContentData(ROW_TYPE_LOCATION,location_link,
                mActivity.getResources().getString(R.string.Location),locations);

        int edit_link = profileIsMine ? ROW_LINK_MYSEARCHCRITERIA : ROW_LINK_NONE;
        // A wants_gender of 1 picks the man wording and any other value the woman wording. The
        // "%1$i" and "%2$i" placeholders are replaced below as plain text, not through
        // String.format.
        String imwant = profile.wants_gender == 1 ? mActivity.getResources().getString(R.string.a_Man_between_1i_and_2i_years) : mActivity.getResources().getString(R.string.a_Woman_between_1i_and_2i_years);
        // A range starting at 18 or below and ending at 99 or above counts as no age limit, so the
        // gender-only phrase is used with its "##ACCUSATIVE" marker removed. Otherwise, ages 25
        // and 35 fill the template with 25 and 35.
        if (profile.wants_gender == 1 ? profile.age1 <= 18 && profile.age2 >= 99 : profile.age1 <= 18 && profile.age2 >= 99) {
            imwant = profile.wants_gender == 1 ?
                    mActivity.getResources().getString(R.string.a_ManACCUSATIVE).replace("##ACCUSATIVE","") : mActivity.getResources().getString(R.string.a_WomanACCUSATIVE).replace("##ACCUSATIVE","");
        } else {
            imwant = imwant.replace("%1$i",""+profile.age1);
            imwant = imwant.replace("%2$i",""+profile.age2);
        }
        // mpprivacy, when present, is appended after a space.
        if (profile.mpprivacy != null) { imwant += " " + profile.mpprivacy; }

        // For the owner, this row links to the search criteria screen.
        addContentData(ROW_TYPE_TEXT,edit_link,mActivity.getResources().getString(R.string.I_want_to_meet) + " " + imwant);

        // Who I am
        if (profileIsMine || profile.mess1.length() > 0 || profile.interests.size() > 0 || profile.adjectives.size() > 0)
            addContentData(ROW_TYPE_TITLE,ROW_LINK_NONE,mActivity.getResources().getString(R.string.Who_I_am));
        // An empty self description shows a prompt button to the owner and nothing to other users.
        if (profile.mess1.length() > 0) {
            addContentData(ROW_TYPE_TEXT,profileIsMine ? ROW_LINK_MESS1 : ROW_LINK_NONE,profile.mess1);
        } else if (profileIsMine) {
            addContentData(ROW_TYPE_EDIT_BUTTON,ROW_LINK_MESS1,mActivity.getResources().getString(R.string.Tap_to_describe_yourself_in_a_few_words));
        }
        // The owner always gets the interests row, even with no interests, so the add button built
        // in getView can be reached.
        if (profileIsMine || profile.interests.size() > 0) {
            addContentData(ROW_TYPE_INTERESTS,ROW_LINK_NONE,mActivity.getResources().getString(R.string.I_like),profile.interests);
        }
        if (profile.adjectives.size() > 0) {
            // Joins adjectives with a comma and space, so kind and funny give "kind, funny".
            String adjectives = "";
            for (String s : profile.adjectives) {
                if (!adjectives.equals("")) { adjectives += ", "; }
                adjectives += s;
            }
            addContentData(ROW_TYPE_TEXT,ROW_LINK_NONE,mActivity.getResources().getString(R.string.I_am) + " " + adjectives);
        }

        // More details
        if (profileIsMine || (profile.details != null && profile.details.isEmpty() == false)) {
            addContentData(ROW_TYPE_TITLE,ROW_LINK_NONE,mActivity.getResources().getString(R.string.More_details));
            ArrayList<Map<String,String>> criteriaArray = null;
            if (profile.details != null) {
                criteriaArray = profile.details.getCategoryArrayList(0);
            }
            int categoryIndex = 0;
            // Walks categories 0, 1, 2 and on until getCategoryArrayList returns null or an empty
            // list. For an owner with no details the loop is skipped, but the title and Edit
            // button still appear.
            while (criteriaArray != null && criteriaArray.size() > 0) {
                String categoryName = profile.details.getCategoryName(categoryIndex);
                // An empty category name adds no subtitle, so its entries follow the previous
                // heading.
                if (categoryName.length() > 0) {
                    addContentData(ROW_TYPE_SUBTITLE,ROW_LINK_NONE,categoryName);
                }
                for(Map<String,String> m : criteriaArray)
                {
                    // An entry with an "n" key is one name/value pair read from "n" and "v". An
                    // entry without it adds one detail row per key, in the map's own iteration
                    // order.
                    if (m.get("n") == null) {
                        for(String key : m.keySet())
                        {
                            addContentData(ROW_TYPE_DETAIL,ROW_LINK_NONE,key,m.get(key));
                        }
                    } else {
                        addContentData(ROW_TYPE_DETAIL,ROW_LINK_NONE,m.get("n"),m.get("v"));
                    }
                }
                categoryIndex++;
                criteriaArray = profile.details.getCategoryArrayList(categoryIndex);
            }
            // The owner's Edit button follows all categories.
            if (profileIsMine) {
                addContentData(ROW_TYPE_EDIT_BUTTON,ROW_LINK_DETAILS,mActivity.getResources().getString(R.string.Edit));
            }
        }

        // What I look for
        if (profileIsMine || profile.mess2.length() > 0) {
            addContentData(ROW_TYPE_TITLE,ROW_LINK_NONE,mActivity.getResources().getString(R.string.What_I_look_for));
        }
        // The owner sees either the text, tappable to edit, or a prompt button. Other users see
        // the text only when it is non-empty.
        if (profileIsMine) {
            if (profile.mess2.length() > 0) {
                addContentData(ROW_TYPE_TEXT,ROW_LINK_MESS2,profile.mess2);
            } else {
                addContentData(ROW_TYPE_EDIT_BUTTON,ROW_LINK_MESS2,mActivity.getResources().getString(R.string.Say_what_you_are_looking_for));
            }
        } else {
            if (profile.mess2.length() > 0) {
                addContentData(ROW_TYPE_TEXT,ROW_LINK_NONE,profile.mess2);
            }
        }

        // Options appear only on other users' profiles. The private pictures action shows either
        // removal or granting, depending on canSeePrivatePicsOfSharedUser.
        if (!profileIsMine) {
            addContentData(ROW_TYPE_TITLE,ROW_LINK_NONE,mActivity.getResources().getString(R.string.Options));
            addContentData(ROW_TYPE_ACTION,ROW_LINK_REPORT,mActivity.getResources().getString(R.string.Report_this_profile));
            // The "%@" placeholder in the block label is replaced with the username.
            addContentData(ROW_TYPE_ACTION,ROW_LINK_BLOCK,mActivity.getResources().getString(R.string.Block_).replace("%@",profile.username));
            if (profile.canSeePrivatePicsOfSharedUser) {
                addContentData(ROW_TYPE_ACTION,ROW_LINK_REMOVE_AUTHORIZATION_PRIVATE_PICS,mActivity.getResources().getString(R.string.Remove_authorization_to_see_my_private_pics));
            } else {
                addContentData(ROW_TYPE_ACTION,ROW_LINK_AUTHORIZE_PRIVATE_PICS,mActivity.getResources().getString(R.string.Allow_to_see_my_private_pictures));
            }
        }

        addContentData(ROW_TYPE_SPACER,ROW_LINK_NONE,"");
    }

    /**
     * Plain rows have no detail, so passing the empty string makes the four-argument variant leave
     * "detail" out.
     */
    private void addContentData(int type,int link,String mainStuff) {
        addContentData(type,link,mainStuff,"");
    }

    /**
     * An empty or null detail is left out of the map rather than stored, so the DETAIL view shows
     * an empty value.
     */
    private void addContentData(int type,int link,String mainStuff,String detailStuff) {
        Map<String,Object> data = new HashMap<String,Object>();
        data.put("type",type);
        data.put("main",mainStuff);
        data.put("link",link);
        if (detailStuff != null && !detailStuff.equals("")) {
            data.put("detail",detailStuff);
        }
        profileContentData.add(data);
    }
    /**
     * Stores the list itself, not a copy, so later changes to it, such as removing an interest
     * from the profile, show on the next getView without rebuilding rows. A null list leaves
     * "detail" out of the map.
     */
    private void addContentData(int type,int link,String mainStuff,ArrayList<String> detailArray) {
        Map<String,Object> data = new HashMap<String,Object>();
        data.put("type",type);
        data.put("main",mainStuff);
        data.put("link",link);
        if (detailArray != null) {
            data.put("detail",detailArray);
        }
        profileContentData.add(data);
    }

    @Override
    public int getCount() {
        return profileContentData.size();
    }

    @Override
    public Object getItem(int position) {
        return profileContentData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so an id names a different row after a rebuild.
        return position;
    }

    /**
     * Unboxes the Integer stored under "link", letting callers map a tapped position to an action.
     */
    public int getItemLink(int position) {
        return (int)profileContentData.get(position).get("link");
    }

    /**
     * Must exceed the largest ROW_TYPE value so that ListView keeps a separate recycle pool for
     * each type.
     */
    public int getViewTypeCount() {
        return ROW_TYPE_COUNT;
    }

    @Override
    public int getItemViewType(int pos) {
        return (int)profileContentData.get(pos).get("type");
    }

    @Override
    public boolean isEnabled(int position) {
        // Titles, spacers, plain details and any other row with ROW_LINK_NONE cannot be clicked.
        return getItemLink(position) != ROW_LINK_NONE;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View rowView;

        int rowType = getItemViewType(position);

        // A recycled view is reused as is. ListView only offers views of the same type, so the
        // layout matches rowType, but the bind step below must reset everything it shows.
        if (convertView != null) {
            rowView = convertView;
        } else {
            LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            switch (rowType) {
                case ROW_TYPE_TITLE:
                    rowView = inflater.inflate(R.layout.profile_title_row, parent, false);
                    break;
                case ROW_TYPE_SUBTITLE:
                    rowView = inflater.inflate(R.layout.profile_subtitle_row, parent, false);
                    break;
                case ROW_TYPE_TEXT:
                    rowView = inflater.inflate(R.layout.profile_text_row, parent, false);
                    break;
                case ROW_TYPE_DETAIL:
                    rowView = inflater.inflate(R.layout.profile_detail_row,parent,false);
                    break;
                case ROW_TYPE_INFO:
                    rowView = inflater.inflate(R.layout.profile_info_row,parent,false);
                    break;
                case ROW_TYPE_EDIT_BUTTON:
                    rowView = inflater.inflate(R.layout.profile_edit_row, parent, false);
                    ImageView editIv = (ImageView)rowView.findViewById(R.id.editIcon);
                    SVG edit_svgIcon = SVGParser.getSVGFromResource(mActivity.getResources(),R.raw.svg_pencil);
                    // The pencil is a picture drawable made from an SVG, so on Honeycomb and later
                    // the ImageView draws it in a software layer.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) editIv.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                    editIv.setImageDrawable(edit_svgIcon.createPictureDrawable());
                    break;
                case ROW_TYPE_ACTION:
                    rowView = inflater.inflate(R.layout.profile_action,parent,false);
                    break;
                case ROW_TYPE_SPACER:
                    rowView = inflater.inflate(R.layout.profile_spacer,parent,false);
                    break;
                case ROW_TYPE_LOCATION:
                    rowView = inflater.inflate(R.layout.profile_location_row,parent,false);
                    break;
                case ROW_TYPE_INTERESTS:
                    rowView = inflater.inflate(R.layout.profile_interest_row,parent,false);
                    break;
                default:
                    // An unknown type logs and returns no view.
                    Log.wtf(TAG,"Unknown ROW_TYPE=" + rowType);
                    return null;
            }
        }

        // Binds this position's data whether the view is new or recycled.
        Map<String,Object> ad = profileContentData.get(position);

        switch(rowType) {
            case ROW_TYPE_TITLE:
                TextView titleTV = (TextView)rowView.findViewById(R.id.textLine);
                titleTV.setText((String) ad.get("main"));
                break;
            case ROW_TYPE_SUBTITLE:
                TextView subtitleTV = (TextView)rowView.findViewById(R.id.textLine);
                subtitleTV.setText((String) ad.get("main"));
                break;
            case ROW_TYPE_TEXT:
                TextView contentTV = (TextView)rowView.findViewById(R.id.textLine);
                contentTV.setTextColor(mActivity.getResources().getColor(R.color.black));
                contentTV.setText((String) ad.get("main"));
                break;
            case ROW_TYPE_DETAIL:
                TextView leftTV = (TextView)rowView.findViewById(R.id.leftLine);
                leftTV.setText((String)ad.get("main"));
                TextView rightTV = (TextView)rowView.findViewById(R.id.detailLine);
                // Detail is absent when empty, so the right-hand text is cleared rather than
                // keeping a recycled row's value.
                if (ad.get("detail") instanceof String) {
                    rightTV.setText((String) ad.get("detail"));
                } else {
                    rightTV.setText("");
                }
                break;
            case ROW_TYPE_INFO:
                TextView infoTV = (TextView)rowView.findViewById(R.id.infoLine);
                infoTV.setText((String)ad.get("main"));
                break;
            case ROW_TYPE_EDIT_BUTTON:
                TextView beTV = (TextView)rowView.findViewById(R.id.textLine);
                beTV.setText((String)ad.get("main"));
                break;
            case ROW_TYPE_ACTION:
                TextView actionTV = (TextView)rowView.findViewById(R.id.actionText);
                actionTV.setText((String)ad.get("main"));
                break;
            case ROW_TYPE_SPACER:
                break;
            case ROW_TYPE_INTERESTS:
                TextView interestsTV = (TextView)rowView.findViewById(R.id.leftLine);
                interestsTV.setText((String)ad.get("main"));
                if (mActivity == null) {
                    break;
                }
                // Tags are wrapped by hand. Each tag's width is estimated from its measured text,
                // and a row is packed until it would reach 60% of the screen width.
                Point size = new Point();
                mActivity.getWindowManager().getDefaultDisplay().getSize(size);
                final int screenWidth = size.x;
                LinearLayout interestLayout = (LinearLayout)rowView.findViewById(R.id.detailLL);
                // Drops tags left over from a recycled view before rebuilding them.
                interestLayout.removeAllViews();
                LinearLayout currentLayout = new LinearLayout(mActivity);
                currentLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                currentLayout.setOrientation(LinearLayout.HORIZONTAL);
                float densityM = mActivity.getResources().getDisplayMetrics().density;
                float padding = (float)5 * densityM;
                float currentWidth = 0;
                // Always present for this row type, because prepareProfileData passes
                // profile.interests, which it has already sized.
                ArrayList<String> interests = (ArrayList<String>)ad.get("detail");
                // Editing access means the shown profile is the user's own. It adds one extra
                // slot, at index interests.size(), for the "+ add" button.
                final boolean isEditingAccess = (mActivity != null) && UserStatus.is(mActivity.mProfileDataFragment.mProfile.username);
                int roof = interests.size();
                if (isEditingAccess) { roof++; }
                for (int i=0;i<roof;i++) {
                    Button tv = new Button(mActivity);
                    final boolean isAddInterestButton = (i == interests.size() && isEditingAccess);
                    final String line = isAddInterestButton ?
                            "+ " + mActivity.getResources().getString(R.string.add)
                            : interests.get(i);
                    // Zero minimums and a very large maximum width let each button size to its
                    // text instead of the default button size.
                    tv.setPadding(5,0,5,0);
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
                    tv.setMinWidth(0);
                    tv.setMinimumWidth(0);
                    tv.setMaxWidth(999999);
                    tv.setMinHeight(0);
                    tv.setMinimumHeight(0);
                    tv.setText(line);
                    tv.setAllCaps(false);
                    if (isAddInterestButton) {
                        tv.setBackgroundResource(R.drawable.mc_add_interest_btn);
                    } else {
                        tv.setBackgroundResource(R.drawable.mc_interest_btn);
                    }
                    // Captured for the click listener and network callbacks, which run later.
                    final String interest = line;
                    tv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            // The add button opens the interest search screen.
                            if (isAddInterestButton) {
                                Activity ownerActivity = mActivity;
                                if (ownerActivity == null) {
                                    return;
                                }
                                Intent intent = new Intent(ownerActivity, InterestSearchActivity.class);
                                ownerActivity.startActivity(intent);
                            } else if (isEditingAccess) {
                                PopupMenu popup = new PopupMenu(mActivity,v);
                                MenuInflater inflater = popup.getMenuInflater();
                                inflater.inflate(R.menu.interets_remove,popup.getMenu());
                                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                    @Override
                                    public boolean onMenuItemClick(MenuItem item) {
                                        MCInterest.MCChangeInterestCallback intDoneCallback = new MCInterest.MCChangeInterestCallback() {
                                            @Override
                                            public void success() {
                                                // On success the interest is dropped from the
                                                // profile's list. That is the same list this row
                                                // holds, so notifyDataSetChanged redraws the tags
                                                // without it.
                                                ProfileActivity ma = mActivity;
                                                if (ma == null) {
                                                    return;
                                                }
                                                if (ma.mProfileDataFragment != null && ma.mProfileDataFragment.mProfile != null) {
                                                    ma.mProfileDataFragment.mProfile.interests.remove(interest);
                                                    ma.mProfileContentAdapter.notifyDataSetChanged();
                                                }
                                            }

                                            @Override
                                            public void failure(RuntimeException e) {
                                                ProfileActivity ma = mActivity;
                                                if (ma == null) {
                                                    return;
                                                }
                                                Toast.makeText(ma, MCAPIService.userReadableError(e,ma), Toast.LENGTH_SHORT).show();
                                            }
                                        };
                                        // false here and true in the other branch tell
                                        // changeInterestOnMyProfile to remove or to add the
                                        // interest.
                                        MCInterest.changeInterestOnMyProfile(interest,false,ProfileContentAdapter.this.mActivity,intDoneCallback);
                                        return true;
                                    }
                                });
                                popup.show();
                            } else {
                                PopupMenu popup = new PopupMenu(mActivity,v);
                                MenuInflater inflater = popup.getMenuInflater();
                                inflater.inflate(R.menu.interest_add,popup.getMenu());
                                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                    @Override
                                    public boolean onMenuItemClick(MenuItem item) {
                                        MCInterest.MCChangeInterestCallback intDoneCallback = new MCInterest.MCChangeInterestCallback() {
                                            @Override
                                            public void success() {
                                                ProfileActivity ma = mActivity;
                                                if (ma == null) {
                                                    return;
                                                }
                                                Toast.makeText(ma, ma.getResources().getString(R.string.Interest_added), Toast.LENGTH_SHORT).show();
                                            }

                                            @Override
                                            public void failure(RuntimeException e) {
                                                ProfileActivity ma = mActivity;
                                                if (ma == null) {
                                                    return;
                                                }
                                                Toast.makeText(ma, MCAPIService.userReadableError(e, ma), Toast.LENGTH_SHORT).show();
                                            }
                                        };
                                        MCInterest.changeInterestOnMyProfile(interest,true,ProfileContentAdapter.this.mActivity,intDoneCallback);
                                        return true;
                                    }
                                });
                                popup.show();
                            }
                        }
                    });
                    // wantedWidth is the text width plus twice the density-scaled padding plus 10
                    // pixels. On a 1080-pixel screen the limit is 648, so three tags of 200 fill
                    // 600 and a fourth (800) starts a new row. A tag wider than the limit gets a
                    // row to itself; if it comes first, an empty row layout is added before it.
                    float neededWidth = tv.getPaint().measureText(line);
                    float wantedWidth = neededWidth + 2 * padding + 10;
                    if (currentWidth + wantedWidth >= screenWidth * 0.6) {
                        interestLayout.addView(currentLayout);
                        currentLayout = new LinearLayout(mActivity);
                        currentLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        currentLayout.setOrientation(LinearLayout.HORIZONTAL);
                        currentWidth = 0;
                    }
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                    layoutParams.setMargins(5,5,5,5);
                    currentLayout.addView(tv,layoutParams);
                    currentWidth += wantedWidth;
                }
                // Adds the last, partly filled row. With no tags at all, this is an empty row.
                interestLayout.addView(currentLayout);
                break;
            case ROW_TYPE_LOCATION:
                if (mActivity == null) {
                    break;
                }
                {
                    Point size2 = new Point();
                    mActivity.getWindowManager().getDefaultDisplay().getSize(size2);
                    final int screenWidth2 = size2.x;
                    // Clears old tags from a recycled view.
                    LinearLayout locationLayout = (LinearLayout) rowView.findViewById(R.id.detailLoc);
                    locationLayout.removeAllViews();
                    LinearLayout currentLocLayout = new LinearLayout(mActivity);
                    currentLocLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    currentLocLayout.setOrientation(LinearLayout.HORIZONTAL);
                    float densityM2 = mActivity.getResources().getDisplayMetrics().density;
                    float padding2 = (float) 5 * densityM2;
                    float currentWidth2 = 0;
                    // Same wrapping as the interest tags, but with 16sp single-line text and an
                    // 85% limit (918 pixels on a 1080-pixel screen). These tags have no click
                    // handler.
                    ArrayList<String> locations = (ArrayList<String>) ad.get("detail");
                    UserStatus.is(mActivity.mProfileDataFragment.mProfile.username);
                    final int roof2 = locations.size();
                    for (int i = 0; i < roof2; i++) {
                        Button tv = new Button(mActivity);
                        final String line = locations.get(i);
                        tv.setPadding(5, 0, 5, 0);
                        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                        tv.setTextColor(mActivity.getResources().getColor(R.color.locationtagtext));
                        tv.setMinWidth(0);
                        tv.setMinimumWidth(0);
                        tv.setMaxWidth(999999);
                        tv.setMinHeight(0);
                        tv.setMinimumHeight(0);
                        tv.setText(line);
                        tv.setMaxLines(1);
                        tv.setAllCaps(false);
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                            // Removes the default pressed-state animation that buttons get from
                            // Lollipop on, so the tags stay flat.
                            tv.setStateListAnimator(null);
                        }
                        tv.setBackgroundResource(R.drawable.mc_location_tag);
                        float neededWidth = tv.getPaint().measureText(line);
                        float wantedWidth = neededWidth + 2 * padding2 + 10;
                        if (currentWidth2 + wantedWidth >= screenWidth2 * 0.85) {
                            locationLayout.addView(currentLocLayout);
                            currentLocLayout = new LinearLayout(mActivity);
                            currentLocLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                            currentLocLayout.setOrientation(LinearLayout.HORIZONTAL);
                            currentWidth2 = 0;
                        }
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        layoutParams.setMargins(5, 5, 5, 5);
                        currentLocLayout.addView(tv, layoutParams);
                        currentWidth2 += wantedWidth;
                    }
                    // Adds the last row of location tags.
                    locationLayout.addView(currentLocLayout);
                }
                break;
            default:
                Log.wtf(TAG,"Unknown row type = " + rowType);
        }

        return rowView;
    }
}
