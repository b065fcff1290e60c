package com.synetia.mc.MyProfile;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.synetia.mc.R;

import java.util.ArrayList;
import java.util.Map;

/**
 * Flattens categories into one ListView: each section gives one header row plus one row per field.
 * Example: sections of 2 and 3 fields give 3 + 4 = 7 rows.
 */
public class EditDetailsAdapter extends BaseAdapter
{
    EditDetailsActivity mParentActivity = null;

    public EditDetailsAdapter(EditDetailsActivity a)
    {
        super();
        mParentActivity = a;
    }

    @Override
    public int getCount()
    {
        int rows = 0;

        for (int section = 0; section < numberOfSections(); section++)
        {
            rows += numberOfRowsInSection(section);
        }

        return rows;
    }

    @Override
    public Object getItem(int position)
    {
        // Rows are resolved through getSectionRowFromPosition, not through items.
        return null;
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    // Construct our ListView row with a label and a detail value
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        int[] indexes = getSectionRowFromPosition(position);
        int section = indexes[0];
        int row= indexes[1];

        View rowview;

        LayoutInflater inflater = (LayoutInflater) mParentActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // First row is for name of category
        if (row == 0)
        {
            // No convertView reuse: every call inflates a new row view.
            rowview = inflater.inflate(R.layout.subscribe_detailrow, parent, false);
            TextView leftLine = (TextView) rowview.findViewById(R.id.leftLine);
            leftLine.setText(mParentActivity.categoryNames.get(section));
            leftLine.setTypeface(Typeface.DEFAULT_BOLD);
            TextView detailLine = (TextView) rowview.findViewById(R.id.detailLine);
            detailLine.setText("");
        }
        else
        {
            row--;

            rowview = inflater.inflate(R.layout.subscribe_detailrow, parent, false);
            TextView leftLine = (TextView) rowview.findViewById(R.id.leftLine);
            TextView detailLine = (TextView) rowview.findViewById(R.id.detailLine);

            leftLine.setText(getStringFor("label", section, row));
            // Instead of showing the string answer in the language of the user, we
            // show the text value associated with the corresponding value id
            String answerfound = getStringAnswer(section,row,Integer.parseInt(getStringFor("me",section,row)));

            // If the detailsFrom has an empty string, it means it was
            // not yet filled in the server, so we will display "Not provided"
            // in muted color, instead of showing an empty string in mcblue
            if (answerfound.equals("")) {
                detailLine.setText(R.string.Not_provided);
                detailLine.setTextColor(mParentActivity.getResources().getColor(R.color.textmuted));
            } else {
                detailLine.setText(answerfound);
                detailLine.setTextColor(mParentActivity.getResources().getColor(R.color.mcblue));
            }
        }

        return rowview;
    }

    // --------------------- Functions to easily extract strings -------------------

    // Fetches the categories from the specified category index
    private ArrayList<Object> getCategoryAtIndex(int section)
    {
        // Returns null for an out-of-range section. numberOfRowsInSection then dereferences that
        // null.
        if (section >= mParentActivity.categoryContents.size()) return null;

        @SuppressWarnings("unchecked")
        ArrayList<Object> category = (ArrayList<Object>) mParentActivity.categoryContents.get(section);
        return category;
    }

    // Fetches the column at the given index of the specified category
    public Map<String,Object> getColumnAt(int section, int index)
    {
        ArrayList<Object> mysection = getCategoryAtIndex(section);
        if (mysection == null) return null;

        if (index >= mysection.size()) return null;

        @SuppressWarnings("unchecked")
        Map<String,Object> mycol = (Map<String,Object>) mysection.get(index);
        return mycol;
    }

    // Returns the string corresponding to "field", at row index and section index.
    private String getStringFor(String field, int section, int index)
    {
        Map<String,Object> column = getColumnAt(section,index);

        // Throws if the column is null, since this does not check it.
        if (column.containsKey(field))
        {
            return (String)column.get(field);
        } else {
            // Field not found
            return null;
        }
    }

    // Returns the string answer given by answerid (valueid) in question index
    private String getStringAnswer(int section, int index, int answerid)
    {
        Map<String,Object> column = getColumnAt(section,index);
        @SuppressWarnings("unchecked")
        ArrayList<Double> vids = (ArrayList<Double>) column.get("valueids");
        @SuppressWarnings("unchecked")
        ArrayList<String> vlabels = (ArrayList<String>) column.get("valuelabels");

        // Ids are stored as Double, so answerid must be boxed as a double; an Integer would never
        // match.
        int myindex = vids.indexOf((double)answerid);

        // A missing id is logged and shown as not provided.
        if (myindex == -1)
        {
            Log.e("", "Could not find " + (double)answerid +" in the list " + vids);
            return "";
        }

        return vlabels.get(myindex);
    }



    // --------------------- Number of rows in section ----------------

    // Returns the number of categories
    private int numberOfSections()
    {
        // First check if categoryNames exists
        if (mParentActivity.categoryNames == null) return 0;
        return mParentActivity.categoryNames.size();
    }

    // Returns the number of columns in this category (one for the category name, and
    // then one for each column).
    private int numberOfRowsInSection(int section)
    {
        // First check if categoryNames exists
        if (mParentActivity.categoryNames == null) return 0;
        // A section equal to size() passes this check. In that case getCategoryAtIndex returns
        // null, and size() throws on it.
        if (mParentActivity.categoryNames.size() < section) return 0;
        ArrayList<Object> sectioncontent = getCategoryAtIndex(section);
        return sectioncontent.size() + 1;
    }

    // Returns the section and row, given a position in the list
    public int[] getSectionRowFromPosition(int position)
    {
        int[] result = new int[2];
        int section = 0;
        int row;

        // Walks section by section, subtracting each section's row count. Example: with sizes 3
        // and 4, position 5 gives section 1, row 2. The loop has no upper bound, so position must
        // be below getCount().
        while (position >= numberOfRowsInSection(section))
        {
            position -= numberOfRowsInSection(section);
            section++;
        }
        row = position;

        result[0] = section;
        result[1] = row;

        return result;
    }
}
