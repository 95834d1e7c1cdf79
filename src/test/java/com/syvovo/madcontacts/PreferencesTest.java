/*
 * Checks that a freshly added 4x2 widget can be configured through Preferences. The test opens the
 * screen with the system's configure intent and presses confirm, expecting RESULT_OK with the
 * widget id echoed back, and settings written to that widget's own preference file.
 */
package com.syvovo.madcontacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void configuringANewWidgetReturnsOkAndEndsItsFirstStart() {
        // Creating the widget alone leaves AppWidgetManager without provider info, so the id is
        // also bound to a provider info naming WidgetProvider4x2.
        int widgetId = shadowOf(AppWidgetManager.getInstance(context)).createWidget(WidgetProvider4x2.class, R.layout.layoutscroll06);
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(context, WidgetProvider4x2.class);
        shadowOf(AppWidgetManager.getInstance(context)).addBoundWidget(widgetId, info);

        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // setup() takes the activity through create, start and resume, so its views exist before
        // the click.
        Preferences activity = Robolectric.buildActivity(Preferences.class, configure).setup().get();
        activity.findViewById(R.id.btnConfirm).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(widgetId, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        // Each widget keeps its settings in a file named by the package prefix plus its id, so id
        // 7 reads "com.syvovo.madcontacts.preferences7"; the default true proves confirm wrote
        // false.
        assertFalse(context.getSharedPreferences("com.syvovo.madcontacts.preferences" + widgetId, 0).getBoolean("firstStart", true));
        assertEquals(1, context.getSharedPreferences("com.syvovo.madcontacts.preferences" + widgetId, 0).getInt("layoutSize", 0));
    }
}
