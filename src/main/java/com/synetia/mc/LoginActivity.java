/*
 * Runs the email and password sign-in screen. onCreate applies the app's logo and request locale
 * when the Application is an MCApplication, and prefills the email saved in private preferences.
 * It routes the keyboard's enter action and the sign-in button to attemptLogin. attemptLogin
 * validates the fields locally, then sends a single login request at a time, guarded by
 * loginOngoing. A "member" reply records the login and opens MainActivity; other replies mark the
 * password field or show a toast. Two click handlers open the subscribe screen and the
 * lost-password web page.
 */
package com.synetia.mc;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.synetia.mc.API.MCAPICallback;
import com.synetia.mc.API.MCAPIService;
import com.synetia.mc.core.MCProgressHUD;
import com.synetia.mc.core.MCWebViewActivity;
import com.synetia.mc.core.UserStatus;

import java.util.Map;

/**
 * A login screen that offers login via email/password.
 */
public class LoginActivity extends Activity {
    /**
     * Preference key for the prefilled email, read from the FILENAME_FOR_SAVED_DATA preferences.
     */
    public static final String KEY_FOR_SAVED_USERNAME = "com.meetcrunch.savedusername";
    public static final String FILENAME_FOR_SAVED_DATA = "com.meetcrunch.login.data";
    public static final String TAG = "LoginActivity";

    private String mEmail;
    private EditText mEmailView;

    private String mPassword;
    private EditText mPasswordView;
    /**
     * This is set when a request is sent and cleared in each callback. While it is true, further
     * submits return at once.
     */
    private boolean loginOngoing;

    /**
     * Custom IME action id paired with the "Enter" label; onEditorAction matches on it.
     */
    protected static final int ENTER_IME_ACTION=3973;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        loginOngoing=false;

        Application myApp = getApplication();
        // Any other Application class keeps the layout's default image and leaves the request
        // locale unchanged.
        if (myApp!=null && myApp instanceof MCApplication){
            ImageView imv = (ImageView) findViewById(R.id.loginMainImage);
            MCApplication siteDescription=(MCApplication) myApp;
            imv.setImageResource(siteDescription.getLoginLogo());
            // Stored in a static field of MCAPICallback, so it applies beyond this screen's
            // requests.
            MCAPICallback.lastRequestLocale = siteDescription.getRequestLocale();
        }

        SharedPreferences prefs=getSharedPreferences(FILENAME_FOR_SAVED_DATA, MODE_PRIVATE);
        // Falls back to an empty field when no email was saved.
        mEmail = prefs.getString(KEY_FOR_SAVED_USERNAME, "");
        mEmailView = (EditText) findViewById(R.id.email);
        mEmailView.setText(mEmail);

        mPasswordView = (EditText) findViewById(R.id.password);
        mPasswordView.setImeActionLabel(getString(R.string.Enter), ENTER_IME_ACTION);

        mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // IME_NULL is what a hardware enter key reports, so that key also submits.
                if ((id == ENTER_IME_ACTION) || id == EditorInfo.IME_NULL || id == EditorInfo.IME_ACTION_DONE) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });

        View mSignInButton = findViewById(R.id.sign_in_button);
        mSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.login, menu);
        return true;
    }

    /**
     * Attempts to sign in with the account specified by the login form.
     * If there are form errors (missing fields, too short password), the
     * errors are presented and no actual login attempt is made.
     */
    public void attemptLogin() {
        if (loginOngoing){
            return; //Prevent double login attempt (when hitting enter twice in succession for instance)
        }

        // Reset errors.
        mEmailView.setError(null);
        mPasswordView.setError(null);

        // Store values at the time of the login attempt.
        mEmail = mEmailView.getText().toString();
        mPassword = mPasswordView.getText().toString();

        boolean cancel = false;
        View focusView=null;

        // Check for a non-empty password of at least 3 characters.
        if (TextUtils.isEmpty(mPassword)) {
            // The password is checked before the email. When both fail, focusView ends on the
            // email field, the upper one.
            mPasswordView.setError(getString(R.string.Password));
            focusView = mPasswordView;
            cancel = true;
        } else if (mPassword.length() < 3) {
            mPasswordView.setError(getString(R.string.Unknown_username_or_password));
            focusView = mPasswordView;
            cancel = true;
        }

        // Check for a non-empty email address.
        if (TextUtils.isEmpty(mEmail)) {
            mEmailView.setError(getString(R.string.Please_fill_out_all_fields));
            focusView = mEmailView;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt anything and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            // The flag is set before the request goes out, so a second enter or tap returns
            // immediately.
            loginOngoing = true;
            MCProgressHUD.show(LoginActivity.this);
            MCAPICallback callback = new  MCAPICallback(this){

                @Override
                public void MCsuccess(Map<String, Object> json) {
                    loginOngoing = false;
                    // Any response value other than "member" is treated as wrong credentials and
                    // keeps the user on this screen.
                    if (((String) json.get("response")).equals("member")) {
                        UserStatus.sharedUser().didLogin(mEmail,LoginActivity.this);
                        Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                        startActivity(intent);
                        // Finishing removes the login screen, so Back from MainActivity does not
                        // return here.
                        finish();
                    } else {
                        MCProgressHUD.dismiss(LoginActivity.this);
                        mPasswordView.setError(getString(R.string.Unknown_username_or_password));
                        mPasswordView.requestFocus();
                    }
                }

                @Override
                public void MCnotallowed() {
                    MCProgressHUD.dismiss(LoginActivity.this);
                    loginOngoing = false;
                    Log.i(TAG, "Login not allowed");
                    mPasswordView.setError(getString(R.string.Unknown_username_or_password));
                    mPasswordView.requestFocus();
                }

                @Override
                public void MCfailure(RuntimeException exception) {
                    MCProgressHUD.dismiss(LoginActivity.this);
                    loginOngoing = false;
                    Log.e(TAG,exception.toString());
                    String errorString = MCAPIService.userReadableError(exception,LoginActivity.this);

                    Toast toast = Toast.makeText(LoginActivity.this, errorString, Toast.LENGTH_LONG);
                    // The toast is placed at the top of the screen, where the keyboard does not
                    // hide it.
                    toast.setGravity(Gravity.TOP, 0, 0);
                    toast.show();
                }
            };
            // mEmail was captured above, and the success callback passes it to didLogin.
            MCAPIService.sharedInterface().doLogin(mEmail, mPassword, callback);
        }
    }

    public void joinButtonClick(View view) {
        // Opens the sign-up screen without finishing this one, so Back returns to login.
        Intent intent = new Intent(this, SubscribeActivity.class);
        startActivity(intent);
    }

    public void passwordLostClick(View view) {

        // Opens the lost-password page of the app's web server in MCWebViewActivity, which
        // receives the full address in the "url" extra.
        MCApplication myapp= (MCApplication) getApplication();
        String webServerString=myapp.getWebServer();
        String path = "/mdp_perdu_access_create.php";
        Intent myIntent = new Intent(this,MCWebViewActivity.class);
        myIntent.putExtra("url", webServerString + path);
        startActivity(myIntent);
    }
}
