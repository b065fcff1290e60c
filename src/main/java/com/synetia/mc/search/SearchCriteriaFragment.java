/*
 * Holds a dating-style search form: the gender sought, the searcher's own gender, an age range and
 * a location scope, kept in plain fields. onCreate fills those fields from stored preferences and
 * user defaults, then lets saved state or fragment arguments override them. onCreateView shows
 * them as list rows, and the row clicks, context menus and number-picker dialogs write straight
 * back into the fields. After each write, prepareSearchFields must rebuild the rows and the
 * adapter must be notified. submitSearch turns the fields into a string map for SearchActivity and
 * stores the age and gender choices as preferences for next time.
 */
package com.synetia.mc.search;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.synetia.mc.R;
import com.synetia.mc.core.MCGeography;
import com.synetia.mc.core.UserStatus;
import com.synetia.mc.model.MCCountry;
import com.synetia.mc.ui.MCDialog;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Fragment that keeps the search criteria in its own fields and redraws them as rows of a
 * CriteriaAdapter; it expects its host activity to be a SearchActivity, whose mcLocator it reads
 * directly.
 */
public class SearchCriteriaFragment extends Fragment {
    private static final String TAG = "SearchCriteriaFragment";
    private static final String SAVEDINSTANCESTATE_KEY_CRITERIA = "criteria";
    /**
     * Keys of the string map shared by createCriteriaMap, initializeFromMap, the saved-state
     * bundle and SearchActivity.submitCriteria; every value is a string, including the numeric
     * ones.
     */
    public static final String CRITERIAMAP_KEY_AGE1 = "age1";
    public static final String CRITERIAMAP_KEY_AGE2 = "age2";
    public static final String CRITERIAMAP_KEY_PHOTO = "photo";
    public static final String CRITERIAMAP_KEY_COUNTRYCODE = "countrycode";
    public static final String CRITERIAMAP_KEY_REGIONID = "regionid";
    public static final String CRITERIAMAP_KEY_SUBREGION = "subregion";
    public static final String CRITERIAMAP_KEY_CITYID = "cityid";
    public static final String CRITERIAMAP_KEY_GENDER = "gender";
    public static final String CRITERIAMAP_KEY_WANTS_GENDER = "wantsgender";
    public static final String CRITERIAMAP_KEY_LAT = "lat";
    public static final String CRITERIAMAP_KEY_LNG = "lng";
    public static final String CRITERIAMAP_KEY_LOCATIONMODE = "locationmode";

    /**
     * Preference keys for the only criteria that outlive a search (ages and genders); location
     * criteria are never written to preferences.
     */
    private static final String USERPREFERENCES_GENDER = "com.synetia.mc.searchcriteria.gender";
    private static final String USERPREFERENCES_WANTS_GENDER = "com.synetia.mc.searchcriteria.wantsgender";
    private static final String USERPREFERENCES_AGE1 = "com.synetia.mc.searchcriteria.age1";
    private static final String USERPREFERENCES_AGE2 = "com.synetia.mc.searchcriteria.age2";

    CriteriaAdapter mSearchAdapter;

    /**
     * Age range bounds, kept inside 18..99 by initialize and the pickers, with age1 <= age2
     * enforced only by the age picker listeners.
     */
    int age1;
    int age2;
    /**
     * Gender sought: 0 man or woman, 1 man, 2 woman; wants_gender is set from the current user's
     * own gender whenever a gender is chosen from the menu.
     */
    int gender;
    int wants_gender;

    SharedPreferences mSharedPref;

    /**
     * Location scope values, also sent as the locationmode map value; only NEARBY depends on a
     * device location.
     */
    public static final int LOCATION_MODE_ANYWHERE = 0;
    public static final int LOCATION_MODE_COUNTRY = 1;
    public static final int LOCATION_MODE_REGION = 2;
    public static final int LOCATION_MODE_SUBREGION = 3;
    public static final int LOCATION_MODE_NEARBY = 4;
    /**
     * countryCode, region and subregion matter only when locationMode is COUNTRY or REGION.
     */
    int locationMode;
    String countryCode;
    int region;
    int subregion;

    /**
     * Row identifiers given to the adapter and returned by getFieldType, telling the click
     * listener which control a row opens.
     */
    private static final int FIELD_GENDER = 1;
    private static final int FIELD_AGE = 2;
    private static final int FIELD_LOCATION = 3;
    private static final int FIELD_SUBMIT = 99;

    /**
     * Set just before openContextMenu so onCreateContextMenu knows whether to build the location
     * menu or the gender menu.
     */
    private int context_menu_type;
    private static final int CONTEXT_MENU_LOCATION_TYPE = 1;
    private static final int CONTEXT_MENU_GENDER = 2;

    /** /////////////////////////////////////////////////////////////
     * Helpers
     * ///////////////////////////////////////////////////////////// */
    protected HashMap<String,String> createCriteriaMap() {
        // Builds a fresh map on each call, so it never returns null; only the location keys vary
        // with the mode.
        HashMap<String,String> criteria = new HashMap<>();

        // REGION also sends the country code and subregion; SUBREGION and ANYWHERE add no location
        // keys at all.
        switch (locationMode) {
            case LOCATION_MODE_ANYWHERE:
                break;
            case LOCATION_MODE_COUNTRY:
                criteria.put(CRITERIAMAP_KEY_COUNTRYCODE, countryCode);
                break;
            case LOCATION_MODE_REGION:
                criteria.put(CRITERIAMAP_KEY_COUNTRYCODE, countryCode);
                criteria.put(CRITERIAMAP_KEY_REGIONID, region + "");
                criteria.put(CRITERIAMAP_KEY_SUBREGION, subregion + "");
                break;
            case LOCATION_MODE_NEARBY:
                // Reads the locator's last fix at build time rather than storing it, so lat and
                // lng reflect the newest location each time the map is built.
                Location loc =((SearchActivity)getActivity()).mcLocator.latestLocation;
                // With no fix yet, nearby mode is sent without coordinates; submitSearch refuses
                // that case before building the map.
                if (loc!=null) {
                    criteria.put(CRITERIAMAP_KEY_LAT, loc.getLatitude() + "");
                    criteria.put(CRITERIAMAP_KEY_LNG, loc.getLongitude() + "");
                }
                break;
        }
        // These five entries are present in every map, whatever the location mode.
        criteria.put(CRITERIAMAP_KEY_LOCATIONMODE, locationMode + "");
        criteria.put(CRITERIAMAP_KEY_AGE1, age1 + "");
        criteria.put(CRITERIAMAP_KEY_AGE2, age2 + "");
        criteria.put(CRITERIAMAP_KEY_GENDER, gender + "");
        criteria.put(CRITERIAMAP_KEY_WANTS_GENDER, wants_gender + "");

        return criteria;
    }

    /** /////////////////////////////////////////////////////////////
     * Initialisation
     * ///////////////////////////////////////////////////////////// */
    protected void initialize() {
        // Activity.getPreferences uses a file private to the host activity class, so the stored
        // criteria are shared by every fragment instance inside that activity.
        mSharedPref = getActivity().getPreferences(Context.MODE_PRIVATE);
        // -1 marks "never saved" here because 0 is a valid gender (man or woman); the unset
        // default is the current user's wants_gender.
        gender = mSharedPref.getInt(USERPREFERENCES_GENDER, -1);
        if (gender==-1)
            gender = UserStatus.sharedUser().wants_gender;

        // For wants_gender, 0 is treated as unset and replaced by the current user's gender.
        wants_gender = mSharedPref.getInt(USERPREFERENCES_WANTS_GENDER, 0);
        if (wants_gender==0)
            wants_gender = UserStatus.sharedUser().gender;

        // Unset ages default to ten years around the user's age, clamped to 18..99: age 30 gives
        // 20-40, age 25 gives 18-35, age 95 gives 85-99.
        age1 = mSharedPref.getInt(USERPREFERENCES_AGE1, 0);
        if (age1==0)
            age1 = Math.max(18,UserStatus.sharedUser().age - 10);

        age2 = mSharedPref.getInt(USERPREFERENCES_AGE2, 0);
        if (age2==0)
            age2 = Math.min(99,UserStatus.sharedUser().age + 10);

        // Location always starts at "anywhere", because it is never stored in preferences.
        locationMode = LOCATION_MODE_ANYWHERE;
        countryCode = "";
        region = 0;
        subregion = 0;
    }

    /**
     * Overlays the map onto the fields set by initialize; it must run after initialize.
     * Non-numeric values make Integer.parseInt throw NumberFormatException.
     */
    protected void initializeFromMap(HashMap<String,String> criteria) {
        if (criteria==null)
            return;
        // The two gender fields reset to 0 when their key is absent, unlike the fields below,
        // which keep their earlier value. The lat and lng keys are never read back.
        if (criteria.get(CRITERIAMAP_KEY_GENDER)!=null)
            gender = Integer.parseInt(criteria.get(CRITERIAMAP_KEY_GENDER));
        else
            gender = 0;

        if (criteria.get(CRITERIAMAP_KEY_WANTS_GENDER)!=null)
            wants_gender = Integer.parseInt(criteria.get(CRITERIAMAP_KEY_WANTS_GENDER));
        else
            wants_gender = 0;

        if (criteria.get(CRITERIAMAP_KEY_AGE1)!=null)
            age1 = Integer.parseInt(criteria.get(CRITERIAMAP_KEY_AGE1));
        if (criteria.get(CRITERIAMAP_KEY_AGE2)!=null)
            age2 = Integer.parseInt(criteria.get(CRITERIAMAP_KEY_AGE2));
        if (criteria.get(CRITERIAMAP_KEY_LOCATIONMODE)!=null)
            locationMode = Integer.parseInt(criteria.get(CRITERIAMAP_KEY_LOCATIONMODE));
        if (criteria.get(CRITERIAMAP_KEY_COUNTRYCODE)!=null)
            countryCode = criteria.get(CRITERIAMAP_KEY_COUNTRYCODE);
        if (criteria.get(CRITERIAMAP_KEY_REGIONID)!=null)
            region = Integer.parseInt(criteria.get(CRITERIAMAP_KEY_REGIONID));
        if (criteria.get(CRITERIAMAP_KEY_SUBREGION)!=null)
            subregion = Integer.parseInt(criteria.get(CRITERIAMAP_KEY_SUBREGION));
    }

    /** /////////////////////////////////////////////////////////////
     * Saving preferences
     * ///////////////////////////////////////////////////////////// */
    protected void saveSearchCriteriaToSharedPreferences() {
        // mSharedPref is null before initialize and after onDestroy, so a save at those times is
        // only logged.
        if (mSharedPref!=null) {
            SharedPreferences.Editor editor = mSharedPref.edit();
            editor.putInt(USERPREFERENCES_AGE1, age1);
            editor.putInt(USERPREFERENCES_AGE2, age2);
            editor.putInt(USERPREFERENCES_GENDER, gender);
            editor.putInt(USERPREFERENCES_WANTS_GENDER, wants_gender);
            // commit writes synchronously, so the new defaults are on disk before submitSearch
            // hands the criteria to the activity.
            editor.commit();
        } else {
            Log.e(TAG,"sharedPref null pointer exception");
        }
    }

    /** /////////////////////////////////////////////////////////////
     * Lifecycle
     * ///////////////////////////////////////////////////////////// */
    @Override
    public void onDestroy() {
        // Dropping these references means any later call into prepareSearchFields or the save
        // method finds null.
        mSharedPref = null;
        mSearchAdapter = null;
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Preference-based defaults are loaded first so that a map missing some keys still leaves
        // sensible values.
        initialize();
        
        Bundle args = getArguments();

        // Saved state wins over fragment arguments. Both are read under the same "criteria" key,
        // so a caller can pass a map from createCriteriaMap as an argument.
        if (savedInstanceState!=null) {
            HashMap<String,String> criteria = (HashMap<String,String>)savedInstanceState.getSerializable(SAVEDINSTANCESTATE_KEY_CRITERIA);
            if (criteria != null) {
                initializeFromMap(criteria);
            }
        } else if (args!=null) {
            HashMap<String,String> criteria = (HashMap<String,String>)args.getSerializable(SAVEDINSTANCESTATE_KEY_CRITERIA);
            if (criteria != null) {
                initializeFromMap(criteria);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // A new adapter is built on each view creation, and prepareSearchFields fills it from the
        // current fields.
        View v = inflater.inflate(R.layout.fragment_search_criteria, container, false);
        ListView listView = (ListView)v.findViewById(R.id.search_list_view);
        mSearchAdapter = new CriteriaAdapter(getActivity());
        listView.setAdapter(mSearchAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // The row position is mapped to a field id by the adapter, so the order of rows
                // can change without touching this switch.
                int field = mSearchAdapter.getFieldType(position);
                switch (field) {
                    case FIELD_AGE:
                        showAgePicker();
                        break;
                    case FIELD_LOCATION:
                        showLocationTypePicker(view);
                        break;
                    case FIELD_GENDER:
                        showGenderPicker(view);
                        break;
                    case FIELD_SUBMIT:
                        submitSearch();
                        break;
                    default:
                        Log.wtf(TAG,"Unknown field type = "+field);
                        break;
                }
                // Rows are rebuilt after every click. Dialog pickers open asynchronously, so their
                // own listeners refresh the rows again when values change.
                prepareSearchFields();
                mSearchAdapter.notifyDataSetChanged();
            }
        });

        prepareSearchFields();
        mSearchAdapter.notifyDataSetChanged();

        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the full criteria, including NEARBY coordinates when available, although only the
        // non-coordinate keys are restored on recreation.
        HashMap criteria = createCriteriaMap();
        if(criteria!=null)
            outState.putSerializable(SAVEDINSTANCESTATE_KEY_CRITERIA,criteria);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        MenuItem womanItem;
        // Both menus are inflated into the same ContextMenu; context_menu_type picks which one.
        switch (context_menu_type) {
            case CONTEXT_MENU_LOCATION_TYPE:
                MenuInflater inflater = getActivity().getMenuInflater();
                inflater.inflate(R.menu.location_type, menu);

                MenuItem byCountry = menu.findItem(R.id.by_country);
                MenuItem byRegion = menu.findItem(R.id.by_region);
                MenuItem byCity = menu.findItem(R.id.by_city);
                MenuItem nearby = menu.findItem(R.id.nearby);
                MenuItem anywhere = menu.findItem(R.id.anywhere);
                // City search is always hidden, so only country, region, nearby and anywhere can
                // be chosen here.
                byCity.setVisible(false);
                // Nearby is offered only when the activity's locator reports location services,
                // but a fix may still be missing at submit time.
                if (((SearchActivity)getActivity()).mcLocator.hasLocationServices)
                    nearby.setVisible(true);
                else
                    nearby.setVisible(false);
                // Regions are looked up for the user's own country, not the selected countryCode,
                // which matches what showRegionPicker lists; with none, region search is hidden.
                ArrayList<Integer> regionIds = MCGeography.sharedGeography(getActivity()).getRegionIdsForCountry(UserStatus.sharedUser().countryCode);
                if (regionIds==null||regionIds.size()==0)
                    byRegion.setVisible(false);

                // Returning true from each menu listener marks the click as handled.
                byCountry.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        showCountryPicker();
                        return true;
                    }
                });
                byRegion.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        showRegionPicker();
                        return true;
                    }
                });
                byCity.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        showCityPicker();
                        return true;
                    }
                });
                // Nearby and anywhere change the mode at once and redraw; country and region first
                // open a picker dialog.
                nearby.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        locationMode = LOCATION_MODE_NEARBY;
                        prepareSearchFields();
                        mSearchAdapter.notifyDataSetChanged();
                        return true;
                    }
                });
                anywhere.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        locationMode = LOCATION_MODE_ANYWHERE;
                        prepareSearchFields();
                        mSearchAdapter.notifyDataSetChanged();
                        return true;
                    }
                });

                break;
            case CONTEXT_MENU_GENDER:
                inflater = getActivity().getMenuInflater();
                inflater.inflate(R.menu.gender_type, menu);

                womanItem = menu.findItem(R.id.choose_woman);
                MenuItem manItem = menu.findItem(R.id.choose_man);
                MenuItem womanOrManItem = menu.findItem(R.id.choose_woman_or_man);

                // gender values: 0 = man or woman, 1 = man, 2 = woman
                womanItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        // Each gender choice also resets wants_gender to the user's own gender,
                        // replacing any value restored from a map.
                        gender = 2;
                        wants_gender = UserStatus.sharedUser().gender;
                        prepareSearchFields();
                        mSearchAdapter.notifyDataSetChanged();
                        return true;
                    }
                });
                manItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        gender = 1;
                        wants_gender = UserStatus.sharedUser().gender;
                        prepareSearchFields();
                        mSearchAdapter.notifyDataSetChanged();
                        return true;
                    }
                });
                womanOrManItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        gender = 0;
                        wants_gender = UserStatus.sharedUser().gender;
                        prepareSearchFields();
                        mSearchAdapter.notifyDataSetChanged();
                        return true;
                    }
                });

                break;
        }
    }

    /** /////////////////////////////////////////////////////////////
     * Interface
     * ///////////////////////////////////////////////////////////// */
    public void prepareSearchFields() {
        // Requires mSearchAdapter from onCreateView. Rows are rebuilt in a fixed order: gender,
        // age, location, then the search button.
        String value = "";

        mSearchAdapter.resetRows();

        // A gender outside 0..2 leaves the row value as the empty string.
        switch (gender) {
            case 1: value = getString(R.string.Man); break;
            case 2: value = getString(R.string.Woman); break;
            case 0: value = getString(R.string.Man_or_woman); break;
        }
        mSearchAdapter.addSwitchRow(FIELD_GENDER, getString(R.string.Gender), value);

        // Shown as "min - max", for example "20 - 40".
        value = age1 + " - " + age2;
        mSearchAdapter.addSwitchRow(FIELD_AGE, getString(R.string.Age), value);

        switch (locationMode) {
            case LOCATION_MODE_ANYWHERE:
                value = getString(R.string.Anywhere);
                break;
            case LOCATION_MODE_COUNTRY:
                // The country row shows the looked-up country name, so countryCode must be one
                // MCGeography knows.
                value = MCGeography.sharedGeography(getActivity()).getCountry(countryCode).name;
                break;
            case LOCATION_MODE_REGION:
                value = MCGeography.sharedGeography(getActivity()).getRegionName(region);
                break;
            case LOCATION_MODE_SUBREGION:
                break;
            case LOCATION_MODE_NEARBY:
                value = getString(R.string.Nearby);
                break;
            default:
                Log.wtf(TAG,"Unknown location mode = "+locationMode);
                break;
        }
        mSearchAdapter.addSwitchRow(FIELD_LOCATION, getString(R.string.Location), value);

        // The button row carries FIELD_SUBMIT, so tapping it reaches submitSearch through the
        // click listener.
        mSearchAdapter.addButtonRow(FIELD_SUBMIT, getString(R.string.Search));
    }

    protected void submitSearch() {
        if (getActivity() instanceof SearchActivity) {
            // Nearby with no fix shows an error dialog and returns before anything is saved or
            // submitted.
            if (locationMode == LOCATION_MODE_NEARBY && ((SearchActivity) getActivity()).mcLocator.latestLocation==null) {
                LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                android.app.AlertDialog.Builder builder = MCDialog.create(getActivity(), inflater, getString(R.string.Error), getString(R.string.Unable_to_get_location));
                        builder.setPositiveButton(getString(R.string.OK), null)
                        .show();
                return;
            }
            // Preferences are saved only on a successful submit, and only for ages and genders.
            saveSearchCriteriaToSharedPreferences();
            HashMap<String,String> criteria=createCriteriaMap();
            if (criteria!=null)
                ((SearchActivity)getActivity()).submitCriteria(criteria);
        } else {
            Log.wtf(TAG, "getActivity in SearchCriteriaFragment is not of type SearchActivity");
        }
    }

    protected void showAgePicker() {
        // Uses the activity's agePickerRoot view, if present, as the parent for layout inflation.
        View dialoglayout = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_age_picker, (ViewGroup)getActivity().findViewById(R.id.agePickerRoot));
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialoglayout);
        builder.setTitle("");
        // OK does nothing because each picker change is already written to age1 or age2 as it
        // happens; closing the dialog never reverts them.
        builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        final NumberPicker picker1 = (NumberPicker) dialoglayout.findViewById(R.id.agePicker1);
        final NumberPicker picker2 = (NumberPicker) dialoglayout.findViewById(R.id.agePicker2);
        // Both pickers share the 18..99 range with no wrap-around, matching the clamps used in
        // initialize.
        picker1.setMaxValue(99);
        picker2.setMaxValue(99);
        picker1.setMinValue(18);
        picker2.setMinValue(18);
        picker1.setWrapSelectorWheel(false);
        picker2.setWrapSelectorWheel(false);

        picker1.setValue(age1);
        picker2.setValue(age2);

        // Blocking descendant focus keeps the picker's text field from taking focus and opening
        // the keyboard, so values change only by scrolling.
        picker1.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        picker2.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        picker1.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // keep the lower bound from exceeding the upper bound
                if (newVal>age2) {
                    newVal = age2;
                    picker1.setValue(age2);
                }
                age1 = newVal;
                prepareSearchFields();
                mSearchAdapter.notifyDataSetChanged();
            }
        });
        picker2.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // keep the upper bound from going below the lower bound
                if (newVal < age1) {
                    newVal = age1;
                    picker2.setValue(age1);
                }
                age2 = newVal;
                prepareSearchFields();
                mSearchAdapter.notifyDataSetChanged();
            }
        });

        builder.show();
    }

    /**
     * The view is registered only for the length of this call so the menu opens once on a click;
     * unregistering right after keeps a long press on the row from reopening it.
     */
    protected void showLocationTypePicker(View view) {
        context_menu_type = CONTEXT_MENU_LOCATION_TYPE;
        registerForContextMenu(view);
        getActivity().openContextMenu(view);
        unregisterForContextMenu(view);
    }

    protected void showGenderPicker(View view) {
        context_menu_type = CONTEXT_MENU_GENDER;
        registerForContextMenu(view);
        getActivity().openContextMenu(view);
        unregisterForContextMenu(view);
    }

    protected void showCountryPicker() {
        // Names are collected in the same order as countries, so a picker index maps straight back
        // to a country.
        final ArrayList<MCCountry> countries = MCGeography.sharedGeography(getActivity()).countryList;
        ArrayList<String> countryNames = new ArrayList<>();

        int index = 0;
        int indexSelected = 0;
        for (MCCountry country : countries) {
            countryNames.add(country.name);
            // If no country matches the current countryCode (for example the "" set by
            // initialize), the first country is preselected.
            if (country.code.equals(countryCode))
                indexSelected = index;
            index++;
        }

        LayoutInflater inflater = LayoutInflater.from(this.getActivity());
        View view = inflater.inflate(R.layout.mc_dialog_picker,null);

        TextView tv1 = (TextView) view.findViewById(R.id.textViewTitleDialog);
        tv1.setText(getString(R.string.Country));

        final NumberPicker picker = ((NumberPicker) view.findViewById(R.id.mcPicker));
        picker.setMaxValue(countryNames.size() - 1);
        picker.setMinValue(0);
        picker.setDisplayedValues(countryNames.toArray(new String[countryNames.size()]));
        picker.setWrapSelectorWheel(false);
        picker.setValue(indexSelected);
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        // Opening the dialog already switches the search to country mode with the preselected
        // country, before the user scrolls.
        MCCountry country = countries.get(indexSelected);
        locationMode = LOCATION_MODE_COUNTRY;
        countryCode = country.code;
        prepareSearchFields();
        mSearchAdapter.notifyDataSetChanged();

        // Each scroll immediately stores the country at that index; OK only closes the dialog.
        picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                MCCountry country = countries.get(newVal);
                locationMode = LOCATION_MODE_COUNTRY;
                countryCode = country.code;
                prepareSearchFields();
                mSearchAdapter.notifyDataSetChanged();
            }
        });

        AlertDialog.Builder builder= new AlertDialog.Builder(getActivity());
        builder.setView(view).
            setPositiveButton(R.string.OK,null)
            .show();

    }

    protected void showRegionPicker() {
        // Names and ids come from the same country in the same order, so index i of regionNames
        // labels regionIds at index i.
        ArrayList<String> regionNames = MCGeography.sharedGeography(getActivity()).getRegionNamesForCountry(UserStatus.sharedUser().countryCode);
        final ArrayList<Integer> regionIds = MCGeography.sharedGeography(getActivity()).getRegionIdsForCountry(UserStatus.sharedUser().countryCode);

        int index = 0;
        int indexSelected = 0;
        for (Integer reg : regionIds) {
            // reg is unboxed for this comparison, so ids are matched by value; with no match the
            // first region is preselected.
            if (reg==region)
                indexSelected = index;
            index++;
        }

        LayoutInflater inflater = LayoutInflater.from(this.getActivity());
        View view = inflater.inflate(R.layout.mc_dialog_picker,null);

        TextView tv1 = (TextView) view.findViewById(R.id.textViewTitleDialog);
        tv1.setText(getString(R.string.layout_b_region));

        final NumberPicker picker = ((NumberPicker) view.findViewById(R.id.mcPicker));
        picker.setMaxValue(regionNames.size() - 1);
        picker.setMinValue(0);
        picker.setDisplayedValues(regionNames.toArray(new String[regionNames.size()]));
        picker.setValue(indexSelected);
        picker.setWrapSelectorWheel(false);
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        // As with countries, opening the dialog already switches to region mode and sets
        // countryCode to the user's country.
        Integer reg = regionIds.get(indexSelected);
        locationMode = LOCATION_MODE_REGION;
        region = reg;
        countryCode = UserStatus.sharedUser().countryCode;
        prepareSearchFields();
        mSearchAdapter.notifyDataSetChanged();

        // Each scroll stores the region id at that index; subregion is left unchanged.
        picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                Integer reg = regionIds.get(newVal);
                locationMode = LOCATION_MODE_REGION;
                region = reg;
                countryCode = UserStatus.sharedUser().countryCode;
                prepareSearchFields();
                mSearchAdapter.notifyDataSetChanged();
            }
        });

        AlertDialog.Builder builder= new AlertDialog.Builder(getActivity());
        builder.setView(view).
            setPositiveButton(R.string.OK,null)
            .show();

    }


    protected void showCityPicker() {
        // Only logs an error; locationMode and the other criteria stay as they were.
        Log.e(TAG,"City picker not implemented");
    }


}
