package com.syvovo.madcontacts;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IconAppTest {

    @Test
    public void launcherShowsTheHowTo() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        IconApp activity = Robolectric.buildActivity(IconApp.class, launcher).setup().get();
        assertNotNull(activity.findViewById(R.id.cbNeverShowAgain));
        assertFalse(activity.isFinishing());
    }
}
