/*
 * Builds AlertDialog builders from the shared mc_dialog layout by filling its title and content
 * views. Callers then add their own buttons and call show(), as VIPActivity does for billing
 * errors.
 */
package com.synetia.mc.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.synetia.mc.R;

public class MCDialog {

    public static AlertDialog.Builder create(Context context, LayoutInflater inflater, String title, String content) {
        // Inflating with a null parent is acceptable here because the view goes to the builder's
        // setView rather than into an existing hierarchy.
        View v = inflater.inflate(R.layout.mc_dialog, null);
        TextView tv = ((TextView)v.findViewById(R.id.textViewTitleDialog));
        tv.setText(title);
        ((TextView)v.findViewById(R.id.textViewContentDialog)).setText(content);
        return new AlertDialog.Builder(context).setView(v);
    }

    public static AlertDialog.Builder createWithEditText(Activity context, LayoutInflater inflater, String title, String content) {
        View v = inflater.inflate(R.layout.mc_dialog, null);
        TextView tv = ((TextView)v.findViewById(R.id.textViewTitleDialog));
        tv.setText(title);
        TextView contentView = ((TextView)v.findViewById(R.id.textViewContentDialog));
        // The plain text view is hidden and the EditText shown, so the content appears only once
        // and can be edited.
        contentView.setVisibility(View.GONE);
        EditText et = ((EditText)v.findViewById(R.id.editTextContentDialog));
        et.setText(content);
        et.setVisibility(View.VISIBLE);
        return new AlertDialog.Builder(context).setView(v);
    }
}
