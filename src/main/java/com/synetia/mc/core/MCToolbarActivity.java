package com.synetia.mc.core;

import android.content.pm.PackageManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.synetia.mc.R;

/**
 * Base activity for the screens whose layout includes the toolbar (layout/toolbar.xml): it is
 * installed as the action bar by createToolbar, after setContentView.
 */
public class MCToolbarActivity extends AppCompatActivity {

    /**
     * Set by the screens that need the device's position (search, sign-up), which stop and release
     * it in their onDestroy.
     */
    public MCLocator mcLocator;

    /**
     * The toolbar is looked up in the layout, so setContentView must come first.
     */
    protected void createToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    /**
     * The home button closes the screen, for the subclasses that leave it to this class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the up arrow's id.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * MCLocator asks for the location permission when it is missing; once granted, it starts.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The base class gets the result before the locator is started.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Null when the screen has no locator. Only the first result is checked, and an
        // interrupted request has none.
        if (requestCode == MCLocator.PERMISSION_LOCATION && mcLocator != null
                && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            mcLocator.create();
        }
    }
}
