/*
 * Lets the user edit one profile text, picked by an integer type passed in the launching intent
 * along with the current text. onCreate fills the field and sets the title from the type, which it
 * keeps in mType. Tapping the accept action calls submitTouch, which sends the field's contents to
 * the API method that matches the same type. The activity closes itself only when that call
 * succeeds; a failure shows a toast and leaves the text in place for another try, and the home
 * arrow leaves without sending anything.
 */
package com.synetia.mc.MyProfile;

import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.synetia.mc.API.MCAPICallback;
import com.synetia.mc.API.MCAPIService;
import com.synetia.mc.R;
import com.synetia.mc.core.MCProgressHUD;
import com.synetia.mc.core.MCToolbarActivity;

import java.util.Map;

public class EditTextActivity extends MCToolbarActivity {
    private static final String TAG = "EditTextActivity";
    /**
     * Intent extra keys read in onCreate: TYPE_KEY holds one of the TYPE_ constants below, and
     * CURRENTTEXT_KEY holds the text to prefill.
     */
    public static final String TYPE_KEY = "com.meetcrunch.edittext.type";
    public static final String CURRENTTEXT_KEY = "com.meetcrunch.edittext.currenttext";
    /**
     * Each type selects both the title shown in onCreate and the update method called in
     * submitTouch.
     */
    public static final int TYPE_MESS1 = 1;
    public static final int TYPE_MESS2 = 2;

    /**
     * Set once in onCreate and read again on submit, so both switches must list the same cases.
     */
    private int mType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_text);
        createToolbar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The launching intent must carry extras. getInt yields 0 for a missing type, which falls
        // into the default branches below.
        Bundle extras = getIntent().getExtras();
        mType = extras.getInt(TYPE_KEY);
        String currentString = extras.getString(CURRENTTEXT_KEY);

        TextView title = (TextView) findViewById(R.id.editTextTitle);
        EditText editText = (EditText) findViewById(R.id.editTextField);
        editText.setText(currentString);

        switch (mType) {
            case TYPE_MESS1:
                title.setText(R.string.Who_I_am);
                break;
            case TYPE_MESS2:
                title.setText(R.string.Say_what_you_are_looking_for);
                break;

            // An unknown type keeps the layout's own title, and submitTouch will then send
            // nothing.
            default:
                Log.wtf(TAG, "Unknown type on startup=" + mType);
        }

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.edit_text, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_accept_edit) {
            submitTouch();
            return true;
        }

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return false;
    }

    public void submitTouch() {
        // Runs after the request returns. Each outcome dismisses the HUD, but only success
        // finishes the activity.
        MCAPICallback callback = new MCAPICallback(this) {
            @Override
            public void MCsuccess(Map<String, Object> response) {
                MCProgressHUD.dismiss(EditTextActivity.this);
                finish();
            }

            @Override
            public void MCnotallowed() {
                MCProgressHUD.dismiss(EditTextActivity.this);
            }

            @Override
            public void MCfailure(RuntimeException error) {
                MCProgressHUD.dismiss(EditTextActivity.this);
                String errorMessage = MCAPIService.userReadableError(error, EditTextActivity.this);
                Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
            }

        };

        EditText editText = (EditText) findViewById(R.id.editTextField);
        switch (mType) {
            case TYPE_MESS1:
                MCAPIService.sharedInterface().updateMess1(editText.getText().toString(), callback);
                break;
            case TYPE_MESS2:
                MCAPIService.sharedInterface().updateMess2(editText.getText().toString(), callback);
                break;
            default:
                // No request is made here, so no callback fires and the screen stays open.
                Log.wtf(TAG, "Unknown type " + mType);
        }
    }
}
