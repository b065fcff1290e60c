package com.synetia.mc.vip;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.synetia.mc.MCApplication;
import com.synetia.mc.R;
import com.synetia.mc.core.MCProgressHUD;
import com.synetia.mc.core.MCWebViewActivity;
import com.synetia.mc.core.UserStatus;
import com.synetia.mc.ui.MCDialog;
import com.synetia.mc.util.IabHelper;
import com.synetia.mc.util.IabResult;
import com.synetia.mc.util.Inventory;
import com.synetia.mc.util.Purchase;

import java.util.ArrayList;

/**
 * Screen offering the one-month VIP subscription. Billing setup runs only for users who are not
 * already VIP.
 */
public class VIPActivity extends Activity {
    public static final String TAG = "VIPActivity";
    
    public static final String BUNDLE_KEY_TITLE = "vip.title";
    
	 // The helper object
    IabHelper mHelper;
    /**
     * Lets onActivityResult hand the purchase result back to the helper. It must not clash with
     * other request codes of this activity.
     */
    static final int RC_REQUEST = 10001; // arbitrary request code for the purchase flow
    // SKUs for our products
    private static String SKU_1M_SUBSCRIPTION = null;
    
    LinearLayout mOneMonthLayout;
    
    // Updates the messaging to tell the user whether they have access
    protected void updateUI() {
        if (UserStatus.sharedUser().isVIP) {
        	findViewById(R.id.enjoyYourVIPText).setVisibility(View.VISIBLE);
            if (mOneMonthLayout != null) {
            	mOneMonthLayout.setVisibility(View.GONE);
            }
            findViewById(R.id.inAppUnavailableText).setVisibility(View.GONE);
        } else if (mHelper != null && !mHelper.subscriptionsSupported()) {
        	findViewById(R.id.enjoyYourVIPText).setVisibility(View.GONE);
        	if (mOneMonthLayout != null) {
        		mOneMonthLayout.setVisibility(View.GONE);
        	}
        	findViewById(R.id.inAppUnavailableText).setVisibility(View.VISIBLE);
        } else {
        	findViewById(R.id.enjoyYourVIPText).setVisibility(View.GONE);
        	findViewById(R.id.inAppUnavailableText).setVisibility(View.GONE);
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		SKU_1M_SUBSCRIPTION = ((MCApplication) getApplication()).getSKUForVIP(1);
        // A null or empty SKU means nothing is for sale, so the screen closes before any layout is
        // set.
        if (SKU_1M_SUBSCRIPTION == null || SKU_1M_SUBSCRIPTION.equals("")) {
        	Log.e(TAG, "1man has no VIP sales, so terminate");
        	finish();
        } else {
	        setTitle(R.string.Become_a_VIP);
	        setContentView(R.layout.activity_vip);
	        
	        mOneMonthLayout = (LinearLayout) findViewById(R.id.one_month);
	
	        Bundle bundle = getIntent().getExtras();
	    	if (bundle != null) {
	    		String sTitle = bundle.getString(BUNDLE_KEY_TITLE);
	    		// Titles of two characters or fewer are ignored, and the layout's default title
	    		// stays.
	    		if (sTitle != null && sTitle.length() > 2) {
	    			TextView tvTitle = (TextView) findViewById(R.id.becomeVIPText);
	    			tvTitle.setText(sTitle);
	    		}
	    	}

	    	findViewById(R.id.seeConditionsLink).setOnClickListener(new TextView.OnClickListener(){
	            @Override
	            public void onClick(View v) {
	                String sServer = ((MCApplication) getApplication()).getWebServer();
	                
	                Intent intent = new Intent(VIPActivity.this, MCWebViewActivity.class);
	    			intent.putExtra("url", sServer + "/conditions.php");
	    			startActivity(intent);
	            }
	    	});
	    	
	    	// Runs before the helper exists, so only the VIP branch or the all-hidden branch can
	    	// apply here.
	    	updateUI();
	    		
	        if (!UserStatus.sharedUser().isVIP) {
	    		String base64EncodedPublicKey = ((MCApplication) getApplication()).getPK();
	
	            // Create the helper, passing it our context and the public key to verify signatures with
	            mHelper = new IabHelper(this, base64EncodedPublicKey);
	
	            // enable debug logging (for a production application, you should set this to false).
	            mHelper.enableDebugLogging(false);
	            // The setup callback dismisses this HUD first, whatever the outcome.
	            MCProgressHUD.show(this);
	            // Start setup. This is asynchronous and the specified listener
	            // will be called once setup completes.
	            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
	               public void onIabSetupFinished(IabResult result) {
	            	   MCProgressHUD.dismiss(VIPActivity.this);
	                   // Have we been disposed of in the meantime? If so, quit.
	                   if (mHelper == null) return;
	
	                   // Subscription support is checked before the result, so the unavailable
	                   // text shows even when setup failed.
	                   if (!mHelper.subscriptionsSupported()) {
	                	   updateUI();
	                	   return;
	                   } else if (!result.isSuccess()) {
	                       // Oh no, there was a problem.
	                	   String sErrorMessage = "Problem setting up In-app Billing";
	                	   // 3: billing unavailable
	                	   if (result.getResponse() == 3) {
	                		   sErrorMessage = "In-app billing not available on this device";
	                	   }
	                	   
	                	   AlertDialog.Builder dialog = MCDialog.create(VIPActivity.this, getLayoutInflater(), "", sErrorMessage);
	   		                dialog.setPositiveButton(R.string.OK, null);
	   		                dialog.show();
	                   } else {
		                   // Hooray, IAB is fully set up. Now, let's get an inventory of stuff we own.
		                   retrieveProducts();
	                   }
	               }
	            });
	        }
        }
    }

    /**
     * Shows the HUD and queries the single SKU. The listener dismisses the HUD, syncs an existing
     * purchase whose payload matches, and fills the offer button with the store price.
     */
    protected void retrieveProducts() {
    	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
    	    public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

                Log.w(TAG, "dismissing in onqueryinv");
                MCProgressHUD.dismiss(VIPActivity.this);
    	    	
    	        // Have we been disposed of in the meantime? If so, quit.
    	        if (mHelper == null) return;

    	        // Is it a failure?
    	        if (result.isFailure()) {
                    Log.e(TAG, "Woops, unable to retrieve products");
    	            return;
    	        }

    			// An existing subscription goes to the server only if its payload matches the
    			// current user's.
    			Purchase sub = inventory.getPurchase(SKU_1M_SUBSCRIPTION);
    			if (sub != null && verifyDeveloperPayload(sub)) {
    				syncWithServer(sub);
                }
    			
                if (VIPActivity.this != null) {
            		mOneMonthLayout.setVisibility(View.VISIBLE);
            		
            		TextView tvTitle = (TextView) mOneMonthLayout.findViewById(R.id.buttonTitle);
            		tvTitle.setText(getString(R.string.Become_a_VIP));

                    // The %@ placeholder in the resource is replaced by the price, e.g. "%@ per
                    // month" with "4.99" gives "4.99 per month".
                    String sSubTitle = getString(R.string.MC1_month_for_).replace("%@", inventory.getSkuDetails(SKU_1M_SUBSCRIPTION).getPrice());
                    
            		TextView tvSubTitle = (TextView) mOneMonthLayout.findViewById(R.id.buttonSubTitle);
            		tvSubTitle.setText(sSubTitle);
                }
    	    }
    	};
		ArrayList<String> skus = new ArrayList<String>();
		skus.add(SKU_1M_SUBSCRIPTION);
        Log.w(TAG, "showing in retrieveProducts");
        MCProgressHUD.show(VIPActivity.this);
		mHelper.queryInventoryAsync(true, skus, mGotInventoryListener);
    }

    public void payTouch(View v) {
    	// launch the purchase UI flow.
        // We will be notified of completion via mPurchaseFinishedListener
        String sPayload = produceDeveloperPayload();
        // Clears any pending async flag so the purchase flow can start even if an earlier async
        // call never finished.
        if (mHelper != null) mHelper.flagEndAsync();
		mHelper.launchPurchaseFlow(this, SKU_1M_SUBSCRIPTION, "subs", RC_REQUEST, mPurchaseFinishedListener, sPayload);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        if (mHelper == null) return;
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves (here's where you'd
            // perform any handling of activity results not related to in-app
            // billing...
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
    
    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            // if we were disposed of in the meantime, quit.
            if (mHelper == null) return;
            
            if (result.isFailure()) {
                Log.d(TAG, "Result is failure");
                
                // Cancellation ends silently. Every other failure shows a generic error dialog.
                if (result.getResponse() == -1005) {
                	// User pressed back
	 			} else {
	                // handle error, unknown error, friendly message
	                AlertDialog.Builder dialog = MCDialog.create(VIPActivity.this, getLayoutInflater(), "", getString(R.string.Unknown_error));
	                dialog.setPositiveButton(getString(R.string.OK), null);
	                dialog.show();
	 			}
                return;
            }
            
            if (!verifyDeveloperPayload(purchase)) {
                Log.d(TAG, "Developer payload incorrect");
                AlertDialog.Builder dialog = MCDialog.create(VIPActivity.this, getLayoutInflater(), "", getString(R.string.Unknown_error));
                dialog.setPositiveButton(getString(R.string.OK), null);
                dialog.show();
                return;
            }
            
            // VIP is set only locally. syncWithServer also reports here, so a verified existing
            // purchase marks VIP too.
            UserStatus.sharedUser().isVIP = true;
            updateUI();
        }
    };
    
    // Checks the purchase payload against the one expected for the current user
    boolean verifyDeveloperPayload(Purchase p) {
    	if (p == null) return false;
    	
        String payload = p.getDeveloperPayload();
        if (payload == null) return false;
        
        String produced = produceDeveloperPayload();
        return payload.equals(produced);
    }
    
    // Payload is made up of the username and a fixed string
    protected String produceDeveloperPayload() {
        // Depends only on the lowercased username, so one user gets the same payload on every
        // device. A null username throws here.
        String sBase = UserStatus.sharedUser().username.toLowerCase() + ":" + "kIUen77hjenbaihHH!";
        // Java's % keeps the dividend's sign, so iHash1 lies in -2823870..2823870. The product may
        // overflow before the modulo.
        int iHash1 = sBase.hashCode() * 2 % 2823871;
        sBase = "l887nHG5K-U(:" + sBase;
        // Dropping two characters leaves the last 11 of the 13-character prefix in front of the
        // base.
        sBase = sBase.substring(2);
        int iHash2 = sBase.hashCode();
        // Produces prefix + iHash2 + "h" + iHash1 + "jl". A negative hash adds a '-' to the
        // string.
        return "x4fktyt8710" + iHash2 + "h" + iHash1 + "jl";
    }
    
    protected void syncWithServer(Purchase purchase) {
    	// Reuses mPurchaseFinishedListener, so an existing purchase gets the same payload check
    	// and VIP update as a new one.
    	mHelper.verifyOnServer(purchase, purchase.getOriginalJson(), purchase.getSignature(), mPurchaseFinishedListener);
    }
    
    /**
     * mHelper is nulled after dispose. Every async callback checks it and returns once the
     * activity is gone.
     */
    public void onDestroy() {
        super.onDestroy();
        if (mHelper != null) mHelper.dispose();
        mHelper = null;
        mOneMonthLayout = null;
        mPurchaseFinishedListener = null;
    }
}
