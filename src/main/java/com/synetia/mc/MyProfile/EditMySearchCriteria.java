package com.synetia.mc.MyProfile;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Toast;

import com.synetia.mc.API.MCAPICallback;
import com.synetia.mc.API.MCAPIService;
import com.synetia.mc.R;
import com.synetia.mc.core.MCProgressHUD;
import com.synetia.mc.core.MCToolbarActivity;
import com.synetia.mc.core.UserStatus;
import com.synetia.mc.search.CriteriaAdapter;

import java.util.Map;

/**
 * Edits the wanted gender and age range. The age range is kept with wants_age1 <= wants_age2, both
 * between 18 and 99.
 */
public class EditMySearchCriteria extends MCToolbarActivity
{
    private static final String TAG = "EditMySearchCriteria";

    // Bundle keys for when the EditMySearchCriteria is started with preset values
    public static final String BUNDLE_KEY_WANTS_GENDER = "wgender";
    /**
     * Read with getInt, so a missing key gives 0.
     */
    public static final String BUNDLE_KEY_WANTS_AGE1 = "wage1";
    public static final String BUNDLE_KEY_WANTS_AGE2 = "wage2";


    // Field types
    private static final int FIELD_WANTS_GENDER         = 1;
    private static final int FIELD_WANTS_AGE            = 2;
    /**
     * Declared but not handled by the click listener; such rows fall to the default case and are
     * only logged.
     */
    private static final int FIELD_MPLIMIT_LOCATION     = 4;
    private static final int FIELD_MPLIMIT_AGE          = 5;
    private static final int FIELD_MPLIMIT_PHOTO        = 7;

    // -------------------------------- Fields --------------------------------

    int wants_gender;
    int wants_age1;
    int wants_age2;

    /**
     * Never read or written in this class.
     */
    int mplimit_age1;
    int mplimit_age2;
    int mplimit_location;
    int mplimit_photo;

    CriteriaAdapter mCriteriaAdapter;


    // -------------------------------- Toolbar --------------------------------

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.edit_mysearch_criteria, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.action_accept:
            case R.id.action_finish:
                // Both menu items submit the same way.
                submit();
                return true;
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return false;
    };

    // -------------------------------- Loading --------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // If we were called from a multi screen flow to edit the
        // search criteria, the caller gave us default values for the search
        // criteria. Otherwise, the caller gave us no bundle and we use
        // default ages and the user's gender preference.
        Bundle bundle = getIntent().getExtras();
        if (bundle == null)
        {
            // We were not part of a ui flow - use defaults
            wants_age1 = 18;
            wants_age2 = 99;
            // Without extras the range defaults to 18-99, the pickers' full span.
            wants_gender = UserStatus.sharedUser().wants_gender;
        } else
        {
            // We were part of a ui flow - get data given by caller
            wants_age1 = bundle.getInt(BUNDLE_KEY_WANTS_AGE1);
            wants_age2 = bundle.getInt(BUNDLE_KEY_WANTS_AGE2);
            // A bundle missing these keys leaves 0 values, and 0 is outside the picker's 18-99
            // range.
            wants_gender = bundle.getInt(BUNDLE_KEY_WANTS_GENDER);
        }

        setContentView(R.layout.activity_mysearch_criteria);
        createToolbar();

        // Activate the back button in the toolbar (instead of the hamburger button)
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ListView listview = (ListView) findViewById(R.id.mysearch_list_view);

        // Fill items to list
        mCriteriaAdapter = new CriteriaAdapter(this);

        listview.setAdapter(mCriteriaAdapter);

        // Assign an onclick listener to each item in the list
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                int fieldtype = mCriteriaAdapter.getFieldType(position);

                switch (fieldtype)
                {
                    case FIELD_WANTS_GENDER:
                        // Toggle between 1 and 2
                        wants_gender = 3 - wants_gender;
                        break;
                    case FIELD_WANTS_AGE:
                        showAgePicker();
                        break;
                    default:
                        Log.wtf(TAG,"Unknown field type = " + fieldtype);
                }
                // The rows are rebuilt on every click, including the age case, because the picker
                // dialog is not modal to this code.
                prepareFields();
                mCriteriaAdapter.notifyDataSetChanged();
            }
        });

        // Fill the criteria
        prepareFields();
        mCriteriaAdapter.notifyDataSetChanged();
    }

    public void prepareFields() {

        // Clears the rows first, so repeated calls don't duplicate them.
        mCriteriaAdapter.resetRows();

        // --------------------------- Wants gender ---------------------------

        String wantstofind_umlauted = "";
        // A gender other than 1 or 2 leaves the value text empty.
        switch(wants_gender) {
            case 1: {
                // Male; the string is already accusative (a_ManACCUSATIVE)
                wantstofind_umlauted = getString(R.string.a_ManACCUSATIVE).replace("##ACCUSATIVE", "");
                break;
            } case 2: {
                // Female; the string is already accusative (a_WomanACCUSATIVE)
                wantstofind_umlauted = getString(R.string.a_WomanACCUSATIVE).replace("##ACCUSATIVE","");
                break;
            } default: {
                break;
            }
        }

        String wantstofind_label = getString(R.string.I_want_to_meet);
        mCriteriaAdapter.addSwitchRow(FIELD_WANTS_GENDER, wantstofind_label, wantstofind_umlauted);

        // --------------------------- Wants age ---------------------------

        String age_range = wants_age1 + " - " + wants_age2;
        String ageLabel = getString(R.string.aged);
        mCriteriaAdapter.addSwitchRow(FIELD_WANTS_AGE, ageLabel, age_range);
    }

    protected void showAgePicker()
    {
        LayoutInflater inflater = LayoutInflater.from(this);
        View agePickerDialogView = inflater.inflate(R.layout.dialog_age_picker,
                (ViewGroup) findViewById(R.id.agePickerRoot));

        // Prepare to show the user
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(agePickerDialogView);
        // The OK button only closes the dialog; each picker change has already been stored.
        builder.setTitle("");
        builder.setPositiveButton(R.string.OK,new DialogInterface.OnClickListener()
        {

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Nothing to do; values are applied as the pickers change
            }
        });

        // Initialize the age pickers
        final NumberPicker agePicker1 = (NumberPicker) agePickerDialogView.findViewById(R.id.agePicker1);
        NumberPicker agePicker2 = (NumberPicker) agePickerDialogView.findViewById(R.id.agePicker2);

        // Limit selectable ages to be between 18 and 99
        agePicker1.setMaxValue(99);
        agePicker2.setMaxValue(99);
        agePicker1.setMinValue(18);
        agePicker2.setMinValue(18);
        agePicker1.setWrapSelectorWheel(false);
        agePicker2.setWrapSelectorWheel(false);
        // setValue clamps to the min/max just set, so setting the range first matters: a preset of
        // 0 shows as 18, while the field keeps 0 until the picker changes.
        agePicker1.setValue(wants_age1);
        agePicker2.setValue(wants_age2);

        // Keep the pickers' inner views from taking focus
        agePicker1.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        agePicker2.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        agePicker1.setOnValueChangedListener(new NumberPicker.OnValueChangeListener()
        {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal)
            {
                // Don't allow a value above agepicker2's value
                if (newVal > wants_age2)
                {
                    newVal = wants_age2;
                    // Calling setValue from a listener does not fire the listener again, so there
                    // is no loop.
                    agePicker1.setValue(wants_age2);
                }
                wants_age1 = newVal;
                prepareFields();
                mCriteriaAdapter.notifyDataSetChanged();
            }
        });

        agePicker2.setOnValueChangedListener(new NumberPicker.OnValueChangeListener()
        {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal)
            {
                // Don't allow a value below agepicker1's value
                if (newVal < wants_age1)
                {
                    newVal = wants_age1;
                    agePicker2.setValue(wants_age1);
                }
                wants_age2 = newVal;
                prepareFields();
                mCriteriaAdapter.notifyDataSetChanged();
            }
        });

        builder.show();

    }

    // --------------------------------- Submit ---------------------------------

    protected void submit()
    {
        MCAPICallback callback = new MCAPICallback(EditMySearchCriteria.this)
        {
            @Override
            public void MCsuccess(Map<String, Object> serverResponse)
            {
                MCProgressHUD.dismiss(EditMySearchCriteria.this);
                // Success
                finish();
            }

            @Override
            public void MCnotallowed()
            {
                MCProgressHUD.dismiss(EditMySearchCriteria.this);
            }

            @Override
            public void MCfailure(RuntimeException exception)
            {
                MCProgressHUD.dismiss(EditMySearchCriteria.this);
                String errorMessage = MCAPIService.userReadableError(exception, EditMySearchCriteria.this);
                Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
            }
        };

        MCProgressHUD.show(EditMySearchCriteria.this);
        // Only the age range and gender are sent. The screen closes on success and stays open
        // otherwise.
        MCAPIService.sharedInterface().updateMySearchCriteria(
                        wants_age1, wants_age2,
                        wants_gender, callback);

    }
}
