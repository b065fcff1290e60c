package com.synetia.meetcrunch;

import android.content.Intent;
import android.widget.TextView;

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
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, next).setup().get();
        assertEquals("Meetcrunch", ((TextView) welcome.findViewById(com.synetia.mc.R.id.mainTitle)).getText().toString());
        assertEquals(welcome.getString(com.synetia.mc.R.string.layout_a_welcome_subtitle),
                ((TextView) welcome.findViewById(com.synetia.mc.R.id.mainText)).getText().toString());
    }
}
