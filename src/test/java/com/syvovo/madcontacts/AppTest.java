package com.syvovo.madcontacts;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.syvovo.madcontacts.stubs.Phone;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/**
 * The phone's part in the tests: the contacts of stubs/contacts in the contacts stand-in, widgets
 * placed and configured as a launcher does, and the app's static state cleared between tests.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Application app;

    @Before
    public void resetApp() {
        app = RuntimeEnvironment.getApplication();
        // Robolectric keeps an app's statics from one test to the next; a phone starts afresh.
        for (String field : new String[] {"lastClickTime", "lastUpdateTime", "pendingOptionsChanges", "completedOptionsChanges"}) {
            ReflectionHelpers.setStaticField(WidgetProvider4x1.class, field, 0);
        }
        ReflectionHelpers.setStaticField(WidgetProvider4x1.class, "backgroundBitmap", null);
        ReflectionHelpers.setStaticField(WidgetProvider4x1.class, "cachedBitmapWidgetId", -1);
        WidgetProvider4x1.contactCache = null;
        WidgetProvider4x1.contactsLoaded = false;
        WidgetProvider4x1.loadFailed = false;
        WidgetProvider4x1.contactLoadTask = null;
        WidgetProvider4x1.contactClickTask = null;
        WidgetProvider4x1.analytics = null;
        WidgetProvider4x1.needsBitmapRefresh = true;
    }

    /** The contacts of stubs/contacts/contacts.json, readable by the app. */
    protected void withContacts() throws Exception {
        Phone.loadContacts(app);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
    }

    /** Places a widget and runs its configure activity, which the given steps set up before OK. */
    protected int addWidget(Class<? extends AppWidgetProvider> provider, Step... steps) throws Exception {
        int widgetId = Phone.placeWidget(app, provider);
        Preferences settings = Robolectric.buildActivity(Preferences.class, Phone.configureIntent(app, widgetId)).setup().get();
        for (Step step : steps) step.on(settings);
        settings.findViewById(R.id.btnConfirm).performClick();
        idle(1000);
        return widgetId;
    }

    protected interface Step {
        void on(Preferences settings) throws Exception;
    }

    protected SharedPreferences prefs(int widgetId) {
        return app.getSharedPreferences("com.syvovo.madcontacts.preferences" + widgetId, 0);
    }

    protected static <T extends Activity> T start(Class<T> activity, Intent intent) {
        T started = Robolectric.buildActivity(activity, intent).setup().visible().get();
        idle(0);
        return started;
    }

    protected static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    protected AppWidgetManager widgets() {
        return AppWidgetManager.getInstance(app);
    }
}
