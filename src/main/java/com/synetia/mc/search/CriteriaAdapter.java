/*
 * Supplies the rows of a search-criteria list from an in-memory list of maps, one map per row,
 * keyed by "type", "field", "main" and "detail". Rows are appended with addSwitchRow or
 * addButtonRow. getView draws each row from one of two layouts, chosen by the row's stored type.
 * getFieldType maps a position back to the field code given when the row was added, and resetRows
 * swaps in an empty list.
 */
package com.synetia.mc.search;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.synetia.mc.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CriteriaAdapter extends BaseAdapter {
    private static final String TAG = "SearchAdapter";

    private static final int ROW_TYPE_SWITCH = 0;
    private static final int ROW_TYPE_BUTTON = 1;
    /**
     * Must match the number of distinct type values the add methods store, because every
     * getItemViewType result has to fall in 0 to getViewTypeCount() - 1.
     */
    private static final int ROW_TYPE_COUNT = 2;

    private Activity mActivity;
    private ArrayList<Map<String, Object>> searchCriteriaData;

    public CriteriaAdapter(Activity parentActivity) {
        mActivity = parentActivity;
        searchCriteriaData = new ArrayList<>();
    }


    @Override
    public int getViewTypeCount() {
        return ROW_TYPE_COUNT;
    }

    @Override
    public int getItemViewType(int position) {
        // Reads the type stored by addSwitchRow or addButtonRow; a position outside 0 to
        // getCount() - 1 throws from the list lookup.
        return (Integer) searchCriteriaData.get(position).get("type");
    }

    @Override
    public int getCount() {
        return searchCriteriaData.size();
    }

    @Override
    public Object getItem(int position) {
        // Rows carry no item object; a row's field code is read through getFieldType instead.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Each call inflates a new row layout; convertView is not reused.
        View myView = null;

        LayoutInflater inflater =
                (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        int itemViewType = getItemViewType(position);
        Map<String, Object> rowMap = searchCriteriaData.get(position);

        switch (itemViewType) {
            case ROW_TYPE_SWITCH:
                // get the view
                myView = inflater.inflate(R.layout.subscribe_detailrow, parent, false);
                // get the links to the text fields in the rowLayout
                TextView left = (TextView) myView.findViewById(R.id.leftLine);
                TextView detail = (TextView) myView.findViewById(R.id.detailLine);
                // update
                left.setText((String) rowMap.get("main"));
                detail.setText((String) rowMap.get("detail"));
                break;

            case ROW_TYPE_BUTTON:
                // get the view
                myView = inflater.inflate(R.layout.subscribe_buttonrow, parent, false);
                // get the link to the text field in the rowLayout
                TextView mainText = (TextView) myView.findViewById(R.id.buttonLine);
                // update
                mainText.setText((String) rowMap.get("main"));
                break;

            default:
                // Reached only if a map's type is neither constant; both add methods store one of
                // the two, so this branch logs and returns no view.
                Log.wtf(TAG, "Unknown itemViewType = " + itemViewType);
                break;
        }

        return myView;
    }

    public void addSwitchRow(int field, String main, String detail) {
        // add switch row with main and detail text
        Map<String, Object> rowData = new HashMap<>();
        rowData.put("type", ROW_TYPE_SWITCH);
        // The field code is kept beside the display text so a position can be mapped back to it
        // through getFieldType.
        rowData.put("field", field);
        rowData.put("main", main);
        rowData.put("detail", detail);
        searchCriteriaData.add(rowData);
    }

    public void addButtonRow(int field, String main) {
        // add button row with main text
        Map<String, Object> rowData = new HashMap<>();
        rowData.put("type", ROW_TYPE_BUTTON);
        rowData.put("field", field);
        rowData.put("main", main);
        searchCriteriaData.add(rowData);
    }

    public void resetRows() {
        // Replaces the list with a new empty one, so getCount returns 0 until rows are added
        // again.
        searchCriteriaData = new ArrayList<>();
    }

    public int getFieldType(int position) {
        // Unboxes the int stored under "field"; e.g. if addButtonRow(3, ...) added the first row,
        // getFieldType(0) returns 3.
        return (Integer) searchCriteriaData.get(position).get("field");
    }


}
