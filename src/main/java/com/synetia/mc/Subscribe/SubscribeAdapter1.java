/*
 * Feeds the subscribe form's ListView from a list of rows, each a map with keys "type", "field"
 * and "main", plus "detail" or "state" for some types. Callers append rows with the add*Row
 * methods, then getView picks a layout from the row's type and fills it from the map. Edit and
 * password rows send each text change to the activity as a TextUpdateListener. Checkbox rows send
 * clicks to it as a SubscribeActivity. The Activity passed in must be both, or the casts fail when
 * these events fire. As with any BaseAdapter, the list only shows added or reset rows after
 * notifyDataSetChanged is called.
 */
package com.synetia.mc.Subscribe;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.synetia.mc.R;
import com.synetia.mc.SubscribeActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SubscribeAdapter1 extends BaseAdapter {

    // Row type values go up to ROW_TYPE_CHECKBOX, so the view type count must cover them all
    final private static int ROW_TYPE_COUNT = 9;
    final private static String TAG = "SubscribeAdapter1";

    // Different kind of rows for the Subscribe screens
    final private static int ROW_TYPE_SWITCH = 0;
    final private static int ROW_TYPE_EDIT = 1;
    final private static int ROW_TYPE_DATE = 2;
    final private static int ROW_TYPE_EDITPASSWORD = 3;
    final private static int ROW_TYPE_BUTTON = 4;
    final private static int ROW_TYPE_TERMS = 5;
    final private static int ROW_TYPE_BACK = 6;
    final private static int ROW_TYPE_CHECKBOX = 8;

    /**
     * Used both to get the layout inflater and as the callback target for text and checkbox
     * events.
     */
    private Activity mActivity;

    // Rows come in several different types, so each row is stored as a map
    // holding its type, field and texts.
    private ArrayList<Map<String, Object>> subscribeContentData;

    /**
     * Starts with no rows, so getCount is 0 until an add*Row method is called.
     */
    public SubscribeAdapter1(Activity a) {
        super();
        mActivity = a;
        subscribeContentData = new ArrayList<Map<String, Object>>();
    }

    @Override
    public int getCount() {
        return subscribeContentData.size();
    }

    @Override
    public Object getItem(int position) {
        return subscribeContentData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so they are not stable across resetRows or reordering.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return ROW_TYPE_COUNT;
    }

    @Override
    public int getItemViewType(int position) {
        // Every add*Row method stores "type", so the unboxing cannot hit a missing key for rows
        // added through this class.
        return (Integer) subscribeContentData.get(position).get("type");

    }

    /**
     * Each call inflates a fresh row with attachToRoot false, leaving it to the ListView to attach
     * the returned view to parent.
     */
    public View getView(int position, View convertView, ViewGroup parent) {

        View rowView = null;
        LayoutInflater inflater = (LayoutInflater)
                mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The type selects the layout. For example, a row from addCheckboxRow has type 8 and so
        // takes the ROW_TYPE_CHECKBOX branch with subscribe_checkboxrow.
        int rowType = getItemViewType(position);
        Map<String, Object> item = subscribeContentData.get(position);

        switch( rowType ) {
            // Switch and date rows render the same way: the "main" text in leftLine and the
            // "detail" text in detailLine.
            case ROW_TYPE_SWITCH:
                rowView = inflater.inflate(R.layout.subscribe_detailrow, parent, false);
                TextView mainLineSwitch = (TextView) rowView.findViewById(R.id.leftLine);
                TextView detailLineSwitch = (TextView) rowView.findViewById(R.id.detailLine);
                mainLineSwitch.setText((String) item.get("main"));
                detailLineSwitch.setText((String) item.get("detail"));
                break;
            case ROW_TYPE_DATE:
                rowView = inflater.inflate(R.layout.subscribe_detailrow, parent, false);
                TextView mainLineDate = (TextView) rowView.findViewById(R.id.leftLine);
                TextView detailLineDate = (TextView) rowView.findViewById(R.id.detailLine);
                mainLineDate.setText((String) item.get("main"));
                detailLineDate.setText((String) item.get("detail"));
                break;
            case ROW_TYPE_EDITPASSWORD:
                rowView = inflater.inflate(R.layout.subscribe_editrow, parent, false);
                TextView mainLinePass = (TextView) rowView.findViewById(R.id.leftLine);
                EditText editLinePass = (EditText) rowView.findViewById(R.id.editLine);
                mainLinePass.setText((String) item.get("main"));
                // The password variation masks the typed characters.
                editLinePass.setInputType(InputType.TYPE_CLASS_TEXT |
                        InputType.TYPE_TEXT_VARIATION_PASSWORD);
                // The stored text is set before the watcher is attached, so filling the field does
                // not fire onTextUpdate.
                editLinePass.setText((String) item.get("detail"));

                // Copied into a final local so the anonymous watcher can report which field
                // changed.
                final int fieldPass = (Integer) item.get("field");
                editLinePass.addTextChangedListener(new TextWatcher() {

                    // The whole current text is sent on every change. Typing "ab" sends "a" and
                    // then "ab".
                    @Override
                    public void afterTextChanged(Editable editable) {
                        ((TextUpdateListener) mActivity).onTextUpdate(editable.toString(), fieldPass);
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }
                });
                break;
            case ROW_TYPE_CHECKBOX:
                rowView = inflater.inflate(R.layout.subscribe_checkboxrow, parent, false);
                TextView checkboxDetailLine = (TextView) rowView.findViewById(R.id.checkboxDetailLine);
                // "main" is parsed as HTML. LinkMovementMethod makes any links in it tappable.
                checkboxDetailLine.setText(Html.fromHtml((String)item.get("main")));
                checkboxDetailLine.setMovementMethod(LinkMovementMethod.getInstance());
                final int constant = (Integer) item.get("field");
                // Only addCheckboxRow puts "state", so this unboxing needs the row to come from
                // that method.
                final boolean check = (Boolean) item.get("state");
                CheckBox box1 = ((CheckBox) rowView.findViewById(R.id.checkbox_1));
                box1.setChecked(check);
                // By the time onClick runs the box has already toggled, so isChecked() reports the
                // new state. The stored "state" is not updated here, so a redrawn row shows the
                // old value until the rows are rebuilt.
                box1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((SubscribeActivity)mActivity).onSubscribeCheckboxClick(constant,
                                ((CheckBox)v).isChecked());
                    }
                });
                break;
            // Terms and back rows share the same layout and show only the "main" text.
            case ROW_TYPE_TERMS:
                rowView = inflater.inflate(R.layout.subscribe_termsrow, parent, false);
                TextView textline1 = (TextView) rowView.findViewById(R.id.textLine);
                textline1.setText((String) item.get("main"));
                break;
            case ROW_TYPE_BACK:
                rowView = inflater.inflate(R.layout.subscribe_termsrow, parent, false);
                TextView backLine = (TextView) rowView.findViewById(R.id.textLine);
                backLine.setText((String) item.get("main"));
                break;
            // Only the label is set here; no click listener is attached to button rows in this
            // adapter.
            case ROW_TYPE_BUTTON:
                rowView = inflater.inflate(R.layout.subscribe_buttonrow, parent, false);
                TextView buttonLine = (TextView) rowView.findViewById(R.id.buttonLine);
                buttonLine.setText((String) item.get("main"));
                break;
            case ROW_TYPE_EDIT:
                rowView = inflater.inflate(R.layout.subscribe_editrow, parent, false);
                TextView mainLine = (TextView) rowView.findViewById(R.id.leftLine);
                EditText editLine = (EditText) rowView.findViewById(R.id.editLine);
                mainLine.setText((String) item.get("main"));
                // Suggestions are switched off for plain text entry.
                editLine.setInputType(InputType.TYPE_CLASS_TEXT |
                        InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                editLine.setText((String) item.get("detail"));

                final int field = (Integer) item.get("field");
                editLine.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void afterTextChanged(Editable editable) {
                        ((TextUpdateListener) mActivity).onTextUpdate(editable.toString(), field);
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }
                });
                break;
            default:
                // For an unknown type rowView stays null, and null is returned.
                Log.wtf(TAG, "Unknown itemviewtype = " + rowType);
                break;
        }
        return rowView;
    }

    /**
     * field is the code handed back through onTextUpdate when this row's text changes.
     */
    public void addEditRow(int field, String main, String detail) {
        Map<String, Object> item = new HashMap<String, Object>();
        item.put("type", ROW_TYPE_EDIT);
        item.put("field", field);
        item.put("main", main);
        item.put("detail", detail);
        subscribeContentData.add(item);
    }

    /**
     * Same as addEditRow, except the row is shown with masked input.
     */
    public void addEditPasswordRow(int field, String main, String detail) {
        Map<String, Object> item = new HashMap<String, Object>();
        item.put("type", ROW_TYPE_EDITPASSWORD);
        item.put("field", field);
        item.put("main", main);
        item.put("detail", detail);
        subscribeContentData.add(item);
    }

    public void addSwitchRow(int field, String main, String detail) {
        Map<String, Object> item = new HashMap<String, Object>();
        item.put("type", ROW_TYPE_SWITCH);
        item.put("field", field);
        item.put("main", main);
        item.put("detail", detail);
        subscribeContentData.add(item);
    }

    public void addDateRow(int field, String main, String detail) {
        Map<String, Object> item = new HashMap<String, Object>();
        item.put("type", ROW_TYPE_DATE);
        item.put("field", field);
        item.put("main", main);
        item.put("detail", detail);
        subscribeContentData.add(item);
    }

    /**
     * Button rows carry no "detail".
     */
    public void addButtonRow(int field, String main) {
        Map<String, Object> item = new HashMap<String, Object>();
        item.put("type", ROW_TYPE_BUTTON);
        item.put("field", field);
        item.put("main", main);
        subscribeContentData.add(item);
    }

    /**
     * state is the box's initial checked value when the row is drawn.
     */
    public void addCheckboxRow(int field, String main, boolean state) {
        Map<String, Object> item = new HashMap<String, Object>();
        item.put("type", ROW_TYPE_CHECKBOX);
        item.put("field", field);
        item.put("main", main);
        item.put("state", state);
        subscribeContentData.add(item);
    }

    public void addTermsRow(int field, String main) {
        Map<String, Object> item = new HashMap<String, Object>();
        item.put("type", ROW_TYPE_TERMS);
        item.put("field", field);
        item.put("main", main);
        subscribeContentData.add(item);
    }

    public void addBackRow(int field, String main) {
        Map<String, Object> item = new HashMap<String, Object>();
        item.put("type", ROW_TYPE_BACK);
        item.put("field", field);
        item.put("main", main);
        subscribeContentData.add(item);
    }

    /**
     * Returns the field code stored for a row. An out-of-range position throws
     * IndexOutOfBoundsException from the list.
     */
    public int getFieldType(int position) {
        return (Integer) subscribeContentData.get(position).get("field");
    }

    /**
     * Swaps in a new empty list, so getCount drops to 0.
     */
    public void resetRows() {
        subscribeContentData = new ArrayList<Map<String, Object>>();
    }

    // Listeners start here
    public interface TextUpdateListener {
        /**
         * field is the code given to addEditRow or addEditPasswordRow for the row being edited.
         */
        void onTextUpdate(String s, int field);
    }
}
