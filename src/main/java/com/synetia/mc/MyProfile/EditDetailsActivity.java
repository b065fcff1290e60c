/*
 * Shows the user's profile details as a sectioned list, lets them pick a new value for one field
 * in a dialog, and sends that choice to the server. onCreate requests the current details and
 * installs an EditDetailsAdapter, which reads categoryNames and categoryContents directly from
 * this activity. Tapping a field row passes its value labels, title, section and row to a
 * ChooseDetailFragment. The fragment calls onChosenDetail with the tapped position, which is
 * mapped to a value id and posted. Each successful reply, whether from the fetch or the update,
 * replaces both lists and refreshes the adapter.
 */
package com.synetia.mc.MyProfile;

import android.app.FragmentManager;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.synetia.mc.API.MCAPICallback;
import com.synetia.mc.API.MCAPIService;
import com.synetia.mc.R;
import com.synetia.mc.core.MCProgressHUD;
import com.synetia.mc.core.MCToolbarActivity;

import java.util.ArrayList;
import java.util.Map;

/**
 * Implements ChooseDetailListener because ChooseDetailFragment casts its host activity to that
 * interface when an item is tapped.
 */
public class EditDetailsActivity extends MCToolbarActivity implements ChooseDetailFragment.ChooseDetailListener
{
    // Keys used to pass things to the ChooseDetailFragment
    public final static String POSSIBLE_DETAIL_VALUES = "com.mc.valuelabels";
    /**
     * The fragment reads its arguments under these same keys. FIELD_ROW carries the row already
     * shifted past the section header.
     */
    public final static String FIELD_NAME = "com.mc.fieldname";
    public final static String FIELD_SECTION = "com.mc.fieldsection";
    public final static String FIELD_ROW = "com.mc.fieldrow";

    /**
     * Created near the end of onCreate, after the fetch has been issued. It holds no data of its
     * own and reads the lists below on every call.
     */
    public EditDetailsAdapter mEditDetailsAdapter;

    /**
     * Both lists are null until the first successful reply, and the adapter treats a null
     * categoryNames as zero sections. Each categoryContents entry is a list of field maps keyed
     * "label", "me", "id", "valueids" and "valuelabels".
     */
    public ArrayList<String> categoryNames;
    public ArrayList<Object> categoryContents;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_details);
        createToolbar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Setup our list of edits
        ListView editDetailsListView = (ListView) findViewById(R.id.editDetailsListView);
        editDetailsListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                FragmentManager fm = getFragmentManager();
                ChooseDetailFragment cdf = new ChooseDetailFragment();

                // Find out the value ids and labels from what was selected
                int[] indexes = mEditDetailsAdapter.getSectionRowFromPosition(position);
                // getSectionRowFromPosition counts one header row plus one row per field for each
                // section. For example, sections with 3 and 2 fields give 4 and 3 list rows, so
                // position 5 becomes section 1, row 1.
                int section = indexes[0];
                int row= indexes[1];
                // If it's the first row, it's the name of the section
                if (row == 0) {
                    // Row 0 is the bold category header, so tapping it opens no dialog.
                    return;
                }
                // Subtracting the header makes row an index into the section's field list. This
                // adjusted value travels through the fragment and back into onChosenDetail.
                row--;
                Map<String, Object> myfield = mEditDetailsAdapter.getColumnAt(section,row);
                // The first label stands for "not provided"
                @SuppressWarnings("unchecked")
                ArrayList<String> valueLabels = (ArrayList<String>) myfield.get("valuelabels");
                // Puts the localized "Not provided" text in the first slot. The list is the one
                // held in the field map, so the change also stays in categoryContents.
                valueLabels.set(0, getResources().getString(R.string.Not_provided));

                // Prepare a bundle that the ChooseDetailFragment will need
                Bundle arguments = new Bundle();
                arguments.putStringArrayList(POSSIBLE_DETAIL_VALUES, valueLabels);
                arguments.putString(FIELD_NAME, categoryNames.get(section));
                arguments.putInt(FIELD_SECTION, section);
                arguments.putInt(FIELD_ROW, row);
                cdf.setArguments(arguments);
                // The tag only names the fragment transaction.
                cdf.show(fm, "fragment_choose_country");
            }
        });

        // Fetch current details of the user
        MCAPICallback callback = new MCAPICallback(EditDetailsActivity.this)
        {
            @Override
            public void MCsuccess(Map<String, Object> serverResponse)
            {
                MCProgressHUD.dismiss(EditDetailsActivity.this);
                // Success
                @SuppressWarnings("unchecked") // It's ok, we know it's an arraylist
                ArrayList<String> thecatnames =
                    (ArrayList<String>) ((Map<String, Object>) serverResponse.get("details")).get("catname");
                // Replacing both lists and then notifying makes the adapter recount its sections
                // and rows.
                categoryNames = thecatnames;
                @SuppressWarnings("unchecked") // It's ok, we know it's an arraylist
                ArrayList<Object> thecatcontent =
                    (ArrayList<Object>) ((Map<String, Object>) serverResponse.get("details")).get("catcontent");
                categoryContents = thecatcontent;
                mEditDetailsAdapter.notifyDataSetChanged();
            }

            @Override
            public void MCnotallowed()
            {
                MCProgressHUD.dismiss(EditDetailsActivity.this);
            }

            @Override
            public void MCfailure(RuntimeException exception)
            {
                MCProgressHUD.dismiss(EditDetailsActivity.this);
                String errorMessage = MCAPIService.userReadableError(exception, EditDetailsActivity.this);
                // Network or server errors are turned into readable text and shown as a long
                // toast.
                Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG)
                    .show();
            }
        };
        // The progress HUD is shown before the request, and every callback branch dismisses it.
        MCProgressHUD.show(EditDetailsActivity.this);
        MCAPIService.sharedInterface().getMyDetails(callback);

        // Until categoryNames is set, the adapter reports zero rows, so the list starts empty.
        mEditDetailsAdapter = new EditDetailsAdapter(this);
        editDetailsListView.setAdapter(mEditDetailsAdapter);
    }

    // Called when an answer has been selected in ChooseDetailFragment
    @Override
    public void onChosenDetail(int section, int row, int valuePosition)
    {
        // Get the field at this section and row, and its id
        Map<String, Object> myfield = mEditDetailsAdapter.getColumnAt(section,row);
        String fieldid = (String)myfield.get("id");
        // Get the valueid corresponding to this valueposition
        @SuppressWarnings("unchecked")
        ArrayList<Double> valueIds = (ArrayList<Double>) myfield.get("valueids");
        // Value ids are stored as Doubles. Casting to int drops the fraction, so 3.0 is sent as
        // "3" rather than "3.0". valuePosition indexes valueids in the same order as the labels
        // shown in the dialog.
        String valueid = String.valueOf((int)valueIds.get(valuePosition).doubleValue());
        // Make the API call
        Log.i("","Chose " + valueid + " for fieldid " + fieldid);
        
        // What to do when the details are successfully updated
        MCAPICallback callback = new MCAPICallback(EditDetailsActivity.this)
        {
            @Override
            public void MCsuccess(Map<String, Object> serverResponse)
            {
                MCProgressHUD.dismiss(EditDetailsActivity.this);
                // Success
                @SuppressWarnings("unchecked") // It's ok, we know it's an arraylist
                ArrayList<String> thecatnames =
                    (ArrayList<String>) ((Map<String, Object>) serverResponse.get("details")).get("catname");
                // The update reply carries the full details, just like the initial fetch, so the
                // list is rebuilt from it.
                categoryNames = thecatnames;
                @SuppressWarnings("unchecked") // It's ok, we know it's an arraylist
                ArrayList<Object> thecatcontent =
                    (ArrayList<Object>) ((Map<String, Object>) serverResponse.get("details")).get("catcontent");
                categoryContents = thecatcontent;
                mEditDetailsAdapter.notifyDataSetChanged();
            }

            @Override
            public void MCnotallowed()
            {
                MCProgressHUD.dismiss(EditDetailsActivity.this);
            }

            @Override
            public void MCfailure(RuntimeException exception)
            {
                MCProgressHUD.dismiss(EditDetailsActivity.this);
                String errorMessage = MCAPIService.userReadableError(exception, EditDetailsActivity.this);
                Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG)
                    .show();
            }
        };
        MCProgressHUD.show(EditDetailsActivity.this);
        MCAPIService.sharedInterface().updateMyDetails(fieldid,valueid,callback);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle action bar presses
        switch (item.getItemId())
        {

            // The toolbar's up arrow behaves exactly like the back button.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                // Other items are reported as unhandled.
                return false;
        }
    }
}
