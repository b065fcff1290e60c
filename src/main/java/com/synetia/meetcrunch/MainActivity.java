/*
 * Entry activity for this app package, which only defers to the shared MainActivity.
 */
package com.synetia.meetcrunch;

import android.os.Bundle;

public class MainActivity extends com.synetia.mc.MainActivity {
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
	}
}
