package com.synetia.mc.MyProfile;

import android.app.DialogFragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.synetia.mc.R;

import java.util.ArrayList;

/**
 * Dialog listing the possible values of one detail field. The hosting activity must implement
 * ChooseDetailListener, since the click handler casts getActivity() to it.
 */
public class ChooseDetailFragment extends DialogFragment
{
    // This is how the activity that created the DialogFragment will
    // communicate with the listener (the activity) when something
    // has been chosen
    public interface ChooseDetailListener
    {
        /**
         * section and row identify the field as the adapter numbers them (row already excludes the
         * header row); index is the position clicked in the value list.
         */
        public void onChosenDetail(int section, int row, int index);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Get our arguments
        ArrayList<String> valueLabels = getArguments().getStringArrayList(EditDetailsActivity.POSSIBLE_DETAIL_VALUES);

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_choose_country, container);

        // Setup our list view
        ListView listview = (ListView) view.findViewById(R.id.country_name_list);

        // Add the array adapter with our data
        ArrayAdapter<String> valueAdapter = new ArrayAdapter<String>(getActivity(),
            android.R.layout.simple_list_item_1, valueLabels);
        listview.setAdapter(valueAdapter);

        // Remember which field was clicked
        final int row = getArguments().getInt(EditDetailsActivity.FIELD_ROW);
        final int section = getArguments().getInt(EditDetailsActivity.FIELD_SECTION);
        // The title is set here and again before returning; either call alone gives the same
        // title.
        getDialog().setTitle(getArguments().getString(EditDetailsActivity.FIELD_NAME));

        // Assign an onclick listener to each item in the list
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // position indexes the label list passed in, so it matches the field's "valueids"
                // list only if both lists have the same order.
                Log.i("", "Clicked on detail at position " + position);

                // Return this answer to the activity that called the fragment
                // This is only the position in the list of the answer chosen.
                // We need to get the corresponding id from the mydetailsAdapter.
                ((ChooseDetailListener) getActivity()).onChosenDetail(section, row, position);

                // Dismiss the dialog fragment
                getDialog().dismiss();
            }
        });

        // Show the title
        getDialog().setTitle(getArguments().getString(EditDetailsActivity.FIELD_NAME));

        return view;
    }
}
