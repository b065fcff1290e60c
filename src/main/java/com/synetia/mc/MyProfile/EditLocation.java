/*
 * Lets the user edit a postal code and city and submit them to the server. onCreate fills both
 * fields from the intent extras stored under BUNDLE_POSTAL_CODE and BUNDLE_CITY. The toolbar's
 * accept action trims both values, rejects either one if empty, then shows a progress HUD and
 * calls updateLocation. The reply's "result" list decides the outcome: a true first element closes
 * the screen, while false shows the second element as the reason.
 */
package com.synetia.mc.MyProfile;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import com.synetia.mc.API.MCAPICallback;
import com.synetia.mc.API.MCAPIService;
import com.synetia.mc.R;
import com.synetia.mc.core.MCProgressHUD;
import com.synetia.mc.core.MCToolbarActivity;

import java.util.ArrayList;
import java.util.Map;

public class EditLocation extends MCToolbarActivity
{
    /**
     * Callers use these extra keys to prefill the fields. A missing extra yields null, which
     * setText shows as an empty field.
     */
    public final static String BUNDLE_POSTAL_CODE = "pc";
    public final static String BUNDLE_CITY = "city";

    private static final String TAG = "EditLocation";

    /**
     * Both fields are read again only when the accept action is pressed.
     */
    EditText mPostalCodeEditText;
    EditText mCityEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_location);
        createToolbar();
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Put existing values in text fields
        Intent intent = getIntent();
        mPostalCodeEditText = (EditText) findViewById(R.id.editLocationPostalCode);
        mCityEditText = (EditText) findViewById(R.id.editLocationCity);

        mPostalCodeEditText.setText(intent.getStringExtra(BUNDLE_POSTAL_CODE));
        mCityEditText.setText(intent.getStringExtra(BUNDLE_CITY));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.edit_location, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        // Only the accept action is handled here; every other item goes to the superclass.
        if (id == R.id.action_accept_edit_location)
        {
            // Verify contents of each text field
            String postalcode = mPostalCodeEditText.getText().toString().trim();
            String city = mCityEditText.getText().toString().trim();

            // Postal code verification
            if (postalcode.length() == 0)
            {
                // Create toast to show the error to the user
                Toast toast = Toast.makeText(EditLocation.this,
                    getResources().getString(R.string.Postal_code_not_valid),
                    Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.TOP, 0, 0);
                toast.show();

                // Returning false leaves the screen open so the user can correct the value. The
                // postal code is checked first, so when both fields are empty only its message
                // appears.
                return false;
            }

            // City verification
            if (city.length() == 0)
            {
                // Create toast to show the error to the user
                Toast toast = Toast.makeText(EditLocation.this,
                    getResources().getString(R.string.City_required),
                    Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.TOP, 0, 0);
                toast.show();
                return false;
            }

            // Submit
            MCAPICallback callback = new MCAPICallback(EditLocation.this)
            {

                @Override
                public void MCsuccess(Map<String, Object> serverResponse)
                {
                    MCProgressHUD.dismiss(null);
                    Object result = serverResponse.get("result");
                    // A reply without a list under "result" leaves the screen open and is only
                    // logged.
                    if (result != null && result instanceof ArrayList<?>)
                    {
                        @SuppressWarnings("unchecked")
                        // It's ok, we know it's an ArrayList<Object>
                        ArrayList<Object> resultList = (ArrayList<Object>) result;
                        // The first element is a Boolean flag. True means the server accepted the
                        // location, and finishing returns the user to the caller.
                        if ((Boolean)resultList.get(0))
                        {
                            // Allowed
                            EditLocation.this.finish();
                        }
                        else
                        {
                            // Not allowed
                            String fail_reason = (String)resultList.get(1);
                            // The second element holds the server's reason text, shown at the top
                            // of the screen.
                            Toast toast = Toast.makeText(EditLocation.this, fail_reason, Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.TOP, 0, 0);
                            toast.show();
                        }
                    }
                    else
                    {
                        Log.e(TAG, "Result is null or not arraylist");
                    }
                }

                @Override
                public void MCnotallowed()
                {
                    // A not-allowed reply only removes the HUD and keeps the entered values.
                    MCProgressHUD.dismiss(null);
                }

                @Override
                public void MCfailure(RuntimeException exception)
                {
                    MCProgressHUD.dismiss(null);
                    // Failures are turned into readable text and shown at the top of the screen.
                    String errorMessage = MCAPIService.userReadableError(exception, EditLocation.this);
                    Toast toast = Toast.makeText(EditLocation.this, errorMessage, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.TOP, 0, 0);
                    toast.show();
                }
            };

            // The HUD stays up until one of the three callbacks dismisses it.
            MCProgressHUD.show(EditLocation.this);
            MCAPIService.sharedInterface().updateLocation(postalcode,city,callback);

            // True marks the item as handled. The screen stays open until the reply arrives.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
