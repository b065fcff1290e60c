/*
 * Shows a dialog listing the names of the countries from the shared geography and hands the tapped
 * country to the host activity. The names list is built in the same order as countryList, so a
 * clicked position indexes both lists. The host activity must implement ChooseCountryListener, or
 * the cast in the click handler throws ClassCastException.
 */
package com.synetia.mc.Subscribe;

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
import com.synetia.mc.core.MCGeography;
import com.synetia.mc.model.MCCountry;

import java.util.ArrayList;

public class ChooseCountryDialog extends DialogFragment {

    public interface ChooseCountryListener {
        void onChosenCountry(MCCountry c);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Kept as a local so the click handler can map a list position back to the full MCCountry
        // object.
        ArrayList<MCCountry> countries = MCGeography.sharedGeography(getActivity()).countryList;
        ArrayList<String> countryNameList = new ArrayList<String>();
        for (MCCountry c : countries) {
            countryNameList.add(c.name);
        }

        View v = inflater.inflate(R.layout.fragment_choose_country, container);
        ListView countryNamesList = (ListView) v.findViewById(R.id.country_name_list);
        countryNamesList.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, countryNameList));
        // The position given here indexes countryNameList, which has the same order and length as
        // countries.
        countryNamesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.i("", "Clicked on country " + countries.get(position).name);
                ((ChooseCountryListener) getActivity()).onChosenCountry(countries.get(position));
            }
        });

        // getDialog() is only non-null when the fragment is shown as a dialog, so this line relies
        // on being used that way.
        getDialog().setTitle(getActivity().getResources().getString(R.string.Country));
        return v;
    }
}
