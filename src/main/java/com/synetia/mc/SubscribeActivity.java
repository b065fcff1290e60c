/*
 * Runs a three-step sign-up form: personal info (gender, wanted gender, birthday), location
 * (country, postal code, city), and account info (first name, password, email, two consent
 * checkboxes). The current step is held in section. submit() checks that step and moves forward,
 * onBackPressed() moves back, and updateListView() rebuilds the rows from the fields after each
 * change. Text rows report edits through onTextUpdate, checkboxes through
 * onSubscribeCheckboxClick, and row taps reach handleClickOn by position. Once the last step
 * passes, performServerSubmit() signs the email with a SHA-512 digest and sends the join request.
 * JoinCallback turns the reply into a login or an error dialog.
 */
package com.synetia.mc;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.synetia.mc.API.MCAPICallback;
import com.synetia.mc.API.MCAPIService;
import com.synetia.mc.Subscribe.ChooseCountryDialog;
import com.synetia.mc.Subscribe.SubscribeAdapter1;
import com.synetia.mc.core.MCLocator;
import com.synetia.mc.core.MCProgressHUD;
import com.synetia.mc.core.MCToolbarActivity;
import com.synetia.mc.core.MCWebViewActivity;
import com.synetia.mc.core.UserStatus;
import com.synetia.mc.model.MCCountry;
import com.synetia.mc.ui.MCDialog;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Implements both listener interfaces, so the country dialog and the row adapter call straight
 * back into this activity's fields.
 */
public class SubscribeActivity extends MCToolbarActivity implements ChooseCountryDialog.ChooseCountryListener, SubscribeAdapter1.TextUpdateListener {
    private static final String TAG = "SubscribeActivity";

    /**
     * The steps are consecutive integers in form order. onBackPressed depends on this, because
     * section-- and section -= 2 must land on an earlier step.
     */
    private static final int SECTION_PERSONAL_INFO = 0;
    private static final int SECTION_GEO_INFO = 1;
    private static final int SECTION_ACCOUNT_INFO = 2;

    /**
     * Ids that tag each adapter row. The adapter hands them back through getFieldType,
     * onTextUpdate and onSubscribeCheckboxClick, so a new row type needs a matching case in the
     * handler that consumes it.
     */
    private static final int FIELD_GENDER = 1;
    private static final int FIELD_WANTS_GENDER = 2;
    private static final int FIELD_BIRTHDAY = 3;
    private static final int FIELD_FIRSTNAME = 4;
    private static final int FIELD_EMAIL = 5;
    private static final int FIELD_PASSWORD = 6;
    private static final int FIELD_SUBMIT = 7;
    private static final int FIELD_TERMS = 8;
    private static final int FIELD_COUNTRY = 9;
    private static final int FIELD_POSTAL_CODE = 10;
    private static final int FIELD_CITY = 11;
    private static final int FIELD_BACK = 12;
    private static final int FIELD_CHECKBOX_TERMS = 13;
    private static final int FIELD_CHECKBOX_DATA = 14;

    private int section;
    /**
     * Gender codes are the keys "1" and "2" of genderChoices and wantsGenderChoices. The switch
     * rows flip between them, and the join request sends them unchanged.
     */
    private String gender, wants_gender;
    private String city, postal_code, country, country_code, firstname, email, password;
    /**
     * bday_month is zero-based, as GregorianCalendar and DatePickerDialog expect.
     * performServerSubmit adds 1 when it builds the date string.
     */
    private int bday_year, bday_month, bday_day;
    private boolean acceptsTerms; // checked terms&conditions
    private boolean acceptsSensitiveData; // checked sensitive data
    Map<String, String> genderChoices; // id -> name
    Map<String, String> wantsGenderChoices; // id -> name


    /**
     * Set when the located address supplied city, country code and postal code, so the geo step
     * was skipped. Back from the account step then returns straight to personal info.
     */
    private boolean jumpedOverGeoSection;

    LinearLayout mSubscribeFieldContainer;
    private SubscribeAdapter1 mSubscribeAdapter;
    /**
     * Kept so onChosenCountry can dismiss the dialog it came from. It stays null until the country
     * row is first tapped.
     */
    private ChooseCountryDialog countryDialog;

    @Override
    public void onTextUpdate(String text, int field) {
        switch (field) {
            case FIELD_CITY:
                this.city = text;
                break;
            case FIELD_POSTAL_CODE:
                this.postal_code = text;
                break;
            case FIELD_FIRSTNAME:
                this.firstname = text;
                break;
            case FIELD_EMAIL:
                this.email = text;
                break;
            case FIELD_PASSWORD:
                this.password = text;
                break;
        }
    }

    /**
     * Stores the checkbox states. submit refuses the account step until both flags are true, and
     * updateListView redraws the boxes from these flags.
     */
    public void onSubscribeCheckboxClick(int field, boolean state) {
        switch (field) {
            case FIELD_CHECKBOX_TERMS:
                Log.i(TAG, "Change sensitive data state");
                this.acceptsTerms = state;
                break;
            case FIELD_CHECKBOX_DATA:
                Log.i(TAG, "Change sensitive data state");
                this.acceptsSensitiveData = state;
                break;
        }
    }

    /**
     * Resets the form to its starting state. onCreate must call it before the first
     * updateListView, whose rows read genderChoices, the gender codes and the birthday fields.
     */
    private void initialize() {
        section = SECTION_PERSONAL_INFO;
        jumpedOverGeoSection = false;

        MCApplication appState = (MCApplication)getApplication();

        // The defaults come from the site orientation. Gender is "2" only for the lesbian site, and
        // wants_gender is "1" only for the gay site. Any other value gives "1" and "2".
        if (appState.getMainSiteOrientation() != MCApplication.SITE_ORIENTATION_LESBIAN)
            gender = "1";
        else
            gender = "2";
        if (appState.getMainSiteOrientation() != MCApplication.SITE_ORIENTATION_GAY)
            wants_gender = "2";
        else
            wants_gender = "1";

        // The default birthday is today's month and day, 30 years back. The date picker later
        // opens on this date.
        java.util.Calendar currentTime = java.util.Calendar.getInstance();
        bday_year = currentTime.get(Calendar.YEAR)-30;
        bday_month = currentTime.get(Calendar.MONTH);
        bday_day = currentTime.get(Calendar.DAY_OF_MONTH);

        // Initialize data
        genderChoices = new HashMap<String, String>();
        // The resource strings carry a grammatical-case marker, which is stripped so that only the
        // bare word shows in the switch rows.
        genderChoices.put("1", getResources().getString(R.string.a_ManNOMINATIVE).replace("##NOMINATIVE", ""));
        genderChoices.put("2", getResources().getString(R.string.a_WomanNOMINATIVE).replace("##NOMINATIVE", ""));

        wantsGenderChoices = new HashMap<String, String>();
        wantsGenderChoices.put("2", getResources().getString(R.string.a_WomanACCUSATIVE).replace("##ACCUSATIVE", ""));
        wantsGenderChoices.put("1", getResources().getString(R.string.a_ManACCUSATIVE).replace("##ACCUSATIVE", ""));

        city = "";
        postal_code = "";
        country = "";
        country_code = "";
        firstname = "";
        email = "";
        password = "";
        acceptsTerms = false;
        acceptsSensitiveData = false;

        // Prefills email with the first device account name that matches the email pattern. The
        // loop stops at the first match, and if nothing matches, email stays empty.
        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        AccountManager accountManager = AccountManager.get(this);
        Account[] accounts = accountManager.getAccounts();
        for (Account account : accounts) {
            if (emailPattern.matcher(account.name).matches()) {
                Log.i(TAG, "Found possible email " + account.name);
                email = account.name;
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscribe);
        createToolbar();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true); // arrow back

        // Pass the last request locale to the MCAPICallback.
        Application appState = getApplication();
        if (appState != null && appState instanceof MCApplication) {
            MCApplication mcApplication = (MCApplication) appState;
            MCAPICallback.lastRequestLocale = mcApplication.getRequestLocale();
        }

        setTitle(R.string.Sign_up);
        mcLocator = new MCLocator(this);
        mcLocator.create();

        initialize();

        // Set up the UI
        mSubscribeFieldContainer = (LinearLayout)this.findViewById(R.id.subscribeFieldContainer);
        mSubscribeAdapter = new SubscribeAdapter1(this);
        updateListView();
    }

    @Override
    public void onDestroy(){
        if (mcLocator != null) {
            mcLocator.stop();
            mcLocator.releaseActivity();
        }
        super.onDestroy();
    }

    //************************
    // Options and submission
    //************************
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection

        boolean result = false;
        // Accept (steps 1 and 2) and Finish (step 3) both run submit. updateListView then shows
        // whichever step submit left in section. The home arrow and unknown items return false.
        switch (item.getItemId()) {
            case R.id.action_accept:
                //no break intentional
            case R.id.action_finish:
                submit();
                updateListView();
                result = true;
                break;
            case android.R.id.home: // arrow back
                // same call execution as back button
                onBackPressed();
                break;
            default:
                break;
        }

        return result;
    }

    /**
     * Checks the current step and advances at most one step per call. From personal info it uses
     * the locator's last address to skip the geo step when possible. Geo needs country, city and
     * postal code, checked in that order. Account needs an email of at least 6 characters, a first
     * name, a password of at least 6 characters and both consents, and then sends the request.
     * Each failed check shows one toast at the top and leaves section unchanged.
     */
    private void submit(){
        if (section == SECTION_PERSONAL_INFO){
            Address address = mcLocator.latestAddress;
            // With no address yet, the user must fill the geo step by hand.
            if (address == null){
                section = SECTION_GEO_INFO;
            }else{
                // Only the non-null parts of the address overwrite fields, so earlier values
                // survive a partial address.
                if (address.getLocality() != null)
                    city = address.getLocality();
                if (address.getCountryName() != null)
                    country=address.getCountryName();
                if (address.getCountryCode() != null)
                    country_code=address.getCountryCode();
                if (address.getPostalCode() != null)
                    postal_code=address.getPostalCode();
                Log.i(TAG, "MCLocator gave "+city+", "+country+", "+country_code+", "+postal_code);

                // Only city, code and postal code decide the skip; the country name is not
                // checked. For example, an address with a locality and a code but no postal code
                // still opens the geo step, prefilled.
                if (city.equals("") || country_code.equals("") || postal_code.equals("")){
                    section = SECTION_GEO_INFO;
                }else{
                    jumpedOverGeoSection = true;
                    section = SECTION_ACCOUNT_INFO;
                }
            }
        }else if (section == SECTION_GEO_INFO){
            // Country is set through onChosenCountry or from the address. A blank country is
            // reported before a blank city or postal code, so the user sees one message per tap.
            if (country == null || country.equals("")){
                Toast toast = Toast.makeText(this, getResources().getString(R.string.Please_fill_out_all_fields), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.TOP,0,140);
                toast.show();
            }else{
                if (city == null || city.equals("")){
                    Toast toast = Toast.makeText(this, getResources().getString(R.string.City_required), Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.TOP,0,140);
                    toast.show();
                }else{
                    if (postal_code == null || postal_code.equals("")){
                        Toast toast = Toast.makeText(this, getResources().getString(R.string.Postal_code_not_valid), Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.TOP,0,140);
                        toast.show();
                    }else{
                        // all ok, go ahead!
                        section = SECTION_ACCOUNT_INFO;
                    }
                }
            }
        }else{
            // Email is checked by length only: any 6-character string passes, and a 5-character
            // one fails.
            if (email == null || email.length() < 6){
                Toast toast = Toast.makeText(this, getResources().getString(R.string.Invalid_email_address), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.TOP,0,140);
                toast.show();
            }else{
                if (firstname == null || firstname.equals("")){
                    Toast toast = Toast.makeText(this, getResources().getString(R.string.Please_enter_your_first_name), Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.TOP,0,140);
                    toast.show();
                }else{
                    if (password == null || password.length() < 6){
                        Toast toast = Toast.makeText(this, getResources().getString(R.string.Password_too_short), Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.TOP,0,140);
                        toast.show();
                    }else{
                        if (! acceptsTerms){
                            Toast toast = Toast.makeText(this, getResources().getString(R.string.Please_accept_terms), Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.TOP,0,140);
                            toast.show();
                        }else{
                            if (! acceptsSensitiveData){
                                Toast toast = Toast.makeText(this, getResources().getString(R.string.Please_accept_sensitive), Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.TOP,0,140);
                                toast.show();
                            }else{
                                // Finally, all done!
                                // API CALL
                                performServerSubmit();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the form from the fields. It clears the adapter, adds the rows of the current
     * section, and inflates each row into the container with a separator between rows (count − 1
     * separators). Each row's listener captures its index, so handleClickOn can ask the adapter
     * for that row's field type.
     */
    private void updateListView(){
        mSubscribeAdapter.resetRows();

        if (section == SECTION_PERSONAL_INFO){
            mSubscribeAdapter.addSwitchRow(SubscribeActivity.FIELD_GENDER, getResources().getString(R.string.I_am), genderChoices.get(gender));
            mSubscribeAdapter.addSwitchRow(SubscribeActivity.FIELD_WANTS_GENDER, getResources().getString(R.string.I_want_to_meet),wantsGenderChoices.get(wants_gender));
            // GregorianCalendar takes the zero-based month, matching bday_month. The text uses the
            // device's date format.
            java.util.Calendar birthday = new GregorianCalendar(bday_year,bday_month,bday_day);
            String b_day_string = DateFormat.getDateFormat(this).format(birthday.getTime());
            mSubscribeAdapter.addDateRow(SubscribeActivity.FIELD_BIRTHDAY, getResources().getString(R.string.My_birthday), b_day_string);
        }else if (section == SECTION_GEO_INFO){
            mSubscribeAdapter.addSwitchRow(SubscribeActivity.FIELD_COUNTRY, getResources().getString(R.string.Country), country);
            mSubscribeAdapter.addEditRow(SubscribeActivity.FIELD_POSTAL_CODE, getResources().getString(R.string.Postal_code), postal_code);
            mSubscribeAdapter.addEditRow(SubscribeActivity.FIELD_CITY, getResources().getString(R.string.City), city);
        }else if (section == SECTION_ACCOUNT_INFO){
            mSubscribeAdapter.addEditRow(SubscribeActivity.FIELD_FIRSTNAME, getResources().getString(R.string.First_name), firstname);
            // The password row gets one dot per character instead of the text itself; for example,
            // a 7-character password shows 7 dots.
            String hide_password = "";
            while (password != null && hide_password.length()<password.length()){
                hide_password = hide_password+"·";
            }
            mSubscribeAdapter.addEditPasswordRow(SubscribeActivity.FIELD_PASSWORD, getResources().getString(R.string.Password), hide_password);
            mSubscribeAdapter.addEditRow(SubscribeActivity.FIELD_EMAIL, getResources().getString(R.string.My_email), email);

            // The terms text is turned into HTML, and its $1%@ and $2%@ markers are replaced with
            // the conditions path and the privacy policy path before the checkbox row receives it.
            String htmlAcceptTerms = Html.toHtml((Spanned)getResources().getText(R.string.Accept_terms));
            htmlAcceptTerms = htmlAcceptTerms.
                    replace("$1%@", ((MCApplication)getApplication()).getConditionsPath()).
                    replace("$2%@", ((MCApplication)getApplication()).getPrivacyPolicyPath());
            mSubscribeAdapter.addCheckboxRow(SubscribeActivity.FIELD_CHECKBOX_TERMS, htmlAcceptTerms, acceptsTerms);

            // The %@ marker becomes the application name.
            String sensitiveData = getResources().getString(R.string.Sensitive_data).replace("%@", ((MCApplication)getApplication()).getName());
            mSubscribeAdapter.addCheckboxRow(SubscribeActivity.FIELD_CHECKBOX_DATA, sensitiveData, acceptsSensitiveData);

            mSubscribeAdapter.addButtonRow(SubscribeActivity.FIELD_SUBMIT, getResources().getString(R.string.Finish_));
        }

        mSubscribeAdapter.notifyDataSetChanged();
        invalidateOptionsMenu(); // recreate options menu to change accept/finish visibility

        // The old row views are removed and new ones are inflated on every rebuild, so any view
        // reference taken before a rebuild no longer belongs to the container.
        mSubscribeFieldContainer.removeAllViews();
        final int count = mSubscribeAdapter.getCount();
        for (int i = 0; i < count; i++) {
            final View view = mSubscribeAdapter.getView(i, null, mSubscribeFieldContainer);
            // A final copy lets the anonymous listener capture this iteration's index.
            final int position = i; // necessary
            final View.OnClickListener rowClickListener = new View.OnClickListener() {
                public void onClick(View v)
                {
                    handleClickOn(v, position);
                }
            };
            view.setOnClickListener(rowClickListener);
            mSubscribeFieldContainer.addView(view);
            if (i < count - 1)
            {
                LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View sep = inflater.inflate(R.layout.subscribe_separator, mSubscribeFieldContainer, false);
                mSubscribeFieldContainer.addView(sep);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.subscribe, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Only the account step shows Finish; the first two steps show Accept.
        boolean showFinishMenuItem = (section == SECTION_ACCOUNT_INFO);
        menu.findItem(R.id.action_accept).setVisible(!showFinishMenuItem);
        menu.findItem(R.id.action_finish).setVisible(showFinishMenuItem);

        return true;
    }

    @Override
    public void onBackPressed(){
        if (section > SECTION_PERSONAL_INFO){
            if (section == SECTION_ACCOUNT_INFO && jumpedOverGeoSection){
                section-= 2;
            }else{
                section--;
            }

            updateListView();
        }else{
            super.onBackPressed();
        }
    }

    @Override
    public void onChosenCountry(MCCountry chosenCountry) {
        if (countryDialog != null) {
            countryDialog.dismiss();
        }
        country = chosenCountry.name;
        country_code = chosenCountry.code;
        updateListView();
    }


    //***************
    //Server
    //***************
    protected void performServerSubmit(){
        // The month is made one-based with no zero padding; for example, day 5 of January in year
        // Y gives "Y-1-5".
        String date_of_birth = bday_year+"-"+(bday_month+1)+"-"+bday_day;
                // sig fixed code
                String secret = bday_year+"SECRET_PLACEHOLDER";
                String secretWithMonth = secret + bday_month;
                Log.d("", secret+"SECRET_PLACEHOLDER");
                char[] secret2 = "SALT_CHARS_PLACEHOLDER".toCharArray();
                int fixedNumber = 44;
                for (int i = 0; i < 100; i++){
                    secret = secret+" "+i;
                    fixedNumber+=30;
                }
                fixedNumber+=709;
                // After the loop, fixedNumber is 44 + 100 × 30 + 709 = 3753. The salt joins a
                // fixed prefix, that number, characters 5 and 8 of secret2 in upper case, and "?"
                // separators, ending in "?I".
                secret = "SIGNATURE_SALT_PLACEHOLDER"+fixedNumber+"?"+(Character.toString(secret2[5])+Character.toString(secret2[8])).toUpperCase()+"?I";
                // end sig fixed code
                String sig = "";
                try{
                    // The signature is the hex SHA-512 of the device uuid, ":", the email and the
                    // salt. The same uuid and email go into the join call. If hashing throws, a
                    // fixed marker string is sent as sig instead.
                    sig = sha512(UserStatus.sharedUser().uuid+":"+email+secret);
                }catch (Exception e){
                    sig = "ANDROID_EXCEPTION";
                    Log.wtf("","SIG Exception");
                }

                // The progress HUD stays up until JoinCallback dismisses it. On the member path it
                // is not dismissed before the activity finishes.
                MCProgressHUD.show(this);
                JoinCallback callback = new JoinCallback();
                MCAPIService.sharedInterface().join(email, firstname, password, gender, wants_gender, postal_code, city, date_of_birth, country_code, UserStatus.sharedUser().uuid, sig, "android", callback);
    }

    /**
     * Hashes the string's bytes in the platform default charset and returns 128 lowercase hex
     * characters. Adding 0x100 and dropping the first digit keeps leading zeros; for example, byte
     * 0x0a becomes 0x10a, then "10a", then "0a".
     */
    private static String sha512(String base) throws Exception{
        MessageDigest digest = MessageDigest.getInstance("SHA-512");
        digest.update(base.getBytes());
        byte[] shaResult = digest.digest();
        StringBuffer hexString = new StringBuffer();
        for (int i=0; i < shaResult.length; i++) {
            hexString.append(Integer.toString( (shaResult[i] & 0xff) + 0x100, 16).substring( 1 ));
        }
        return hexString.toString();
    }

    /**
     * Shows a dialog whose only button is OK, with no action attached.
     */
    private void showBasicAlert(String title, String message){
        MCDialog.create(this,getLayoutInflater(),title, message).setPositiveButton(R.string.OK, null).show();
    }

    /**
     * Reads the join reply as a map whose "response" value must be a String. "member" logs a
     * sign_up analytics event, marks the user logged in, opens MainActivity and finishes this
     * activity. "forbidden" shows a fixed error. Anything else expects a "result" list that holds
     * the message.
     */
    private class JoinCallback implements Callback<Map<String, Object>>
    {
        public void success(Map<String, Object> result, Response response)
        {
            Object responseObject = result.get("response");
            // A missing or non-string response only hides the HUD and logs; the user gets no
            // message.
            if (responseObject == null || !(responseObject instanceof String))
            {
                MCProgressHUD.dismiss(SubscribeActivity.this);
                Log.wtf(TAG, "No response field or non-string response field");
                return;
            }
            String responseString = (String)responseObject;
            if (responseString.equals("member"))
            {
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "1");
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "sign_up");
                ((MCApplication)getApplication()).mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

                // didLogin runs before MainActivity starts, so the new screen starts after the
                // login call has been made.
                UserStatus.sharedUser().didLogin(email, SubscribeActivity.this);

                Intent intent = new Intent(SubscribeActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            }
            else if (responseString.equals("forbidden"))
            {
                MCProgressHUD.dismiss(SubscribeActivity.this);
                showBasicAlert(getResources().getString(R.string.Error),getResources().getString(R.string.Forbidden_action));
            }
            else // suppose there's a "result" field
            {
                MCProgressHUD.dismiss(SubscribeActivity.this);
                // Element 1 of the list is cast to String and shown as the error text, so the list
                // needs at least two elements.
                if (result.get("result") != null && result.get("result") instanceof ArrayList) {
                    String errormsg = (String) ((ArrayList) result.get("result")).get(1);
                    showBasicAlert(getResources().getString(R.string.Error), errormsg);
                } else {
                    Log.wtf(TAG, "No result field");
                }
            }
        }

        @Override
        public void failure(RetrofitError error)
        {
            MCProgressHUD.dismiss(SubscribeActivity.this);

            // The API service turns a network or HTTP failure into readable text for the alert.
            String errorString = MCAPIService.userReadableError(error, SubscribeActivity.this);
            showBasicAlert(getResources().getString(R.string.Error),errorString);
            Log.e(TAG, "Join request failure");
        }
    }

    //***************
    //Handle clicks
    //***************
    protected void handleClickOn(View view, int position){
        int type = mSubscribeAdapter.getFieldType(position);
        switch (type) {
            case SubscribeActivity.FIELD_BACK:
                // Moves back a single section. The FIELD_BACK case does not check
                // jumpedOverGeoSection.
                if (section>SubscribeActivity.SECTION_PERSONAL_INFO){
                    section--;
                }
                updateListView();
                break;
            case SubscribeActivity.FIELD_BIRTHDAY:
                // The picker opens on the stored birthday. Its listener writes the chosen date
                // back, including the zero-based month, and rebuilds the rows.
                DatePickerDialog datePicker = new DatePickerDialog(SubscribeActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // Store the chosen date
                        bday_year = year;
                        bday_month = monthOfYear;
                        bday_day = dayOfMonth;

                        updateListView();
                    }
                }, bday_year, bday_month, bday_day);

                // latest selectable birthday: 18 years (plus 5 leap days) before now
                long now_ms = new Date().getTime();
                Log.d("", "Now MS="+now_ms);
                // Eighteen 365-day years plus 5 days, in milliseconds: (86400 × 365 × 18 + 86400 ×
                // 5) × 1000 = 568,080,000,000. The long literals keep the product from overflowing
                // int.
                long max_ms = now_ms - 1000L*(60L*60L*24L*365L*18L+60L*60L*24L*5L);
                Log.d("", "Max MS="+max_ms);

                datePicker.getDatePicker().setMaxDate(max_ms);

                datePicker.show();

                // Simulates a tap on the first touchable view inside the picker, right after it is
                // shown.
                datePicker.getDatePicker().getTouchables().get(0).performClick();

                updateListView();
                break;
            case SubscribeActivity.FIELD_GENDER:
                // Any value other than "1" becomes "1", so the code stays within the two map keys.
                if (gender.equals("1"))
                    gender = "2";
                else
                    gender = "1";
                updateListView();
                break;
            case SubscribeActivity.FIELD_WANTS_GENDER:
                if (wants_gender.equals("1"))
                    wants_gender = "2";
                else
                    wants_gender = "1";
                updateListView();
                break;
            case SubscribeActivity.FIELD_FIRSTNAME:
                view.clearFocus();
                // The edit line is found by id inside the tapped row. Suggestions are turned off
                // before the field takes focus and the soft keyboard is requested.
                EditText firstname = (EditText)view.findViewById(R.id.editLine);
                firstname.setInputType(InputType.TYPE_CLASS_TEXT|
                        InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                firstname.requestFocus();
                InputMethodManager imm1 = (InputMethodManager)getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                if (imm1 != null)
                    imm1.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
                break;
            case SubscribeActivity.FIELD_EMAIL:
                view.clearFocus();
                EditText email = (EditText)view.findViewById(R.id.editLine);
                email.setInputType(InputType.TYPE_CLASS_TEXT|
                        InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                email.requestFocus();
                InputMethodManager imm2 = (InputMethodManager)getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                if (imm2 != null)
                    imm2.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
                break;
            case SubscribeActivity.FIELD_PASSWORD:
                view.clearFocus();
                EditText password = (EditText)view.findViewById(R.id.editLine);
                // The password variation masks the characters as they are typed.
                password.setInputType(InputType.TYPE_CLASS_TEXT|
                        InputType.TYPE_TEXT_VARIATION_PASSWORD|
                        InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                password.requestFocus();
                InputMethodManager imm3 = (InputMethodManager)getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                if (imm3 != null)
                    imm3.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
                break;
            case SubscribeActivity.FIELD_COUNTRY:
                // The dialog reports the choice through onChosenCountry, which rebuilds the rows
                // again. The rebuild here runs before any choice is made.
                FragmentManager fm = getFragmentManager();
                countryDialog = new ChooseCountryDialog();
                countryDialog.show(fm, "fragment_choose_country");
                updateListView();
                break;
            case SubscribeActivity.FIELD_POSTAL_CODE:
                view.clearFocus();
                EditText zip = (EditText)view.findViewById(R.id.editLine);
                // Without a country code, code_type stays alphanumerical, which gives text input.
                // Only numerical gives numeric input.
                int code_type = MCCountry.POSTALCODE_TYPE_ALPHANUMERICAL;
                if (country_code != null && !country_code.equals("")){
                    // MCCountry provides the postal code type for this country code.
                    MCCountry data_country = new MCCountry(this, country_code);
                    code_type = data_country.postalcodeType;
                }
                if (code_type == MCCountry.POSTALCODE_TYPE_NUMERICAL) // numeric
                    zip.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                else
                    zip.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                zip.requestFocus();
                InputMethodManager imm4 = (InputMethodManager)getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                if (imm4 != null)
                    imm4.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
                break;
            case SubscribeActivity.FIELD_CITY:
                view.clearFocus();
                EditText city = (EditText)view.findViewById(R.id.editLine);
                city.setInputType(InputType.TYPE_CLASS_TEXT);
                city.requestFocus();
                InputMethodManager imm5 = (InputMethodManager)getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                if (imm5 != null)
                    imm5.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
                break;
            case SubscribeActivity.FIELD_SUBMIT:
                // Same path as the Accept and Finish menu items: check, maybe advance or send,
                // then rebuild.
                submit();
                updateListView();
                break;
            // Checkbox state arrives through onSubscribeCheckboxClick, so a tap on these rows
            // needs no handling here.
            case SubscribeActivity.FIELD_CHECKBOX_TERMS:
                break;
            case SubscribeActivity.FIELD_CHECKBOX_DATA:
                break;
            case SubscribeActivity.FIELD_TERMS:
                // Opens the conditions page on the configured web server in the in-app web view,
                // passing the URL in the "url" extra.
                String webServer = ((MCApplication)getApplication()).getWebServer();
                Intent intent = new Intent(this, MCWebViewActivity.class);
                intent.putExtra("url", webServer+"/conditions.php");
                startActivity(intent);
                break;
            default:
                // Unknown types are logged and the form is rebuilt, leaving all fields unchanged.
                Log.wtf(TAG,"Unknown field type = "+type);
                updateListView();
        }
    }
}
