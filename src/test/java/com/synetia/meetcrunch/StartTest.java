/*
 * Checks that a fresh launch of MainActivity hands on to WelcomeActivity, and that the welcome
 * screen shows the app name and the subtitle.
 */
package com.synetia.meetcrunch;

import android.content.Intent;

import com.synetia.mc.AppTestBase;
import com.synetia.mc.WelcomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTestBase {

    @Test
    public void freshInstallLeadsToWelcomeWithTheAppNameAndSubtitle() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup() takes the activity through create, start and resume, so any activity it starts
        // is recorded by its shadow.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, next).setup().get();
        assertEquals("Meetcrunch", text(welcome, com.synetia.mc.R.id.mainTitle));
        // The subtitle is compared with the string resource, so the check holds whatever the
        // resource's wording.
        assertEquals(welcome.getString(com.synetia.mc.R.string.layout_a_welcome_subtitle),
                text(welcome, com.synetia.mc.R.id.mainText));
    }
}
