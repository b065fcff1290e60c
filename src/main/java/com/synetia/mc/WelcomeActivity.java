/*
 * Full-screen welcome screen: it draws the app title in a font loaded from assets, takes the title
 * and subtitle from MCApplication, and offers join and login actions. joinTouch and loginTouch
 * take a View, the signature layouts use for onClick handlers, and open the subscribe and login
 * screens.
 */
package com.synetia.mc;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

public class WelcomeActivity extends Activity {

	private final static String TAG = "WelcomeActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Hide notification bar, etc
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		// The window feature and flags are set before setContentView, which requestFeature
		// requires.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.activity_welcome);

		// Setup custom font
		TextView topText = (TextView) findViewById(R.id.mainTitle);

		Typeface tf = Typeface.createFromAsset(getAssets(),
				"fonts/engagement.ttf");

		if (tf != null) {
			topText.setTypeface(tf);
			
			// getDimension already returns pixels, so the size is applied with COMPLEX_UNIT_PX and
			// is not scaled a second time. The value is truncated to an int.
			int textSizePx = (int) getResources().getDimension(R.dimen.phone_44_sp);
			topText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx);
		} else {
			Log.e(TAG, "Couldn't create typeface for font path="
			+ "fonts/engagement.ttf");
		}
		
		// Set name and sub-title in function of current app
		ImageView photoView = (ImageView) findViewById(R.id.landscape_couple_photo);
		TextView mainText = (TextView) findViewById(R.id.mainText);
		
		// When the application is not an MCApplication, the layout's default title and subtitle
		// stay in place.
		if (getApplication() instanceof MCApplication) {
			topText.setText(((MCApplication) getApplication()).getName());

			switch (((MCApplication) getApplication())
					.getMainSiteOrientation()) {
			// The hetero site keeps the layout's default subtitle. Unknown values are only logged.
			case MCApplication.SITE_ORIENTATION_HETERO:
				break;
			case MCApplication.SITE_ORIENTATION_GAY:
				mainText.setText(R.string.The_premier_gay_dating_app);
				break;
			default:
				Log.wtf(TAG, "Detail text not set because site orientation is unknown! ="
						+ ((MCApplication) getApplication())
								.getMainSiteOrientation());
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.welcome, menu);
		return true;
	}

	public void joinTouch(View view) {
		Intent join = new Intent(this, SubscribeActivity.class);
		this.startActivity(join);
	}

	public void loginTouch(View view) {
		Intent intent = new Intent(this, LoginActivity.class);
		startActivity(intent);
	}
}
