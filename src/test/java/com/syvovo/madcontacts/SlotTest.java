package com.syvovo.madcontacts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/** A widget whose first slot holds Anna Berg, tapped on a phone's touch screen. */
public abstract class SlotTest extends AppTest {
    protected int widgetId;

    @Before
    public void widgetWithAnna() throws Exception {
        // A finger on the screen puts the phone in touch mode, where no button holds the focus.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        // The widget's early contact load runs on the main looper, within the 300 ms tap wait.
        Handler main = new Handler(Looper.getMainLooper());
        ShadowPausedAsyncTask.overrideExecutor(main::post);
        withContacts();
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        widgetId = addWidget(WidgetProvider4x1.class);
        prefs(widgetId).edit().putString("contactKey0", "lookup1").commit();
        shadowOf(app).clearBroadcastIntents();
        while (nextStarted() != null) { }
    }

    /** A tap on the slot, over a second after the last one (the app times taps by the real clock). */
    protected void tap(int slot) {
        ReflectionHelpers.setStaticField(WidgetProvider4x1.class, "lastClickTime", 0L);
        click(slot);
    }

    /** The broadcast the slot's click PendingIntent sends (WidgetProvider4x1.buildContactClickIntent). */
    private void click(int slot) {
        app.sendBroadcast(new Intent(app, WidgetProvider4x1.class).setAction("contactClick")
                .putExtra("widgetId", widgetId).putExtra("contactPos", slot));
    }

    /** A single tap on the slot: after 300 ms without a second tap, the popup starts. */
    protected ContactClick popup(int slot) {
        tap(slot);
        idle(300);
        return start(ContactClick.class, next(ContactClick.class));
    }

    /** A double tap on the slot: the slot menu. */
    protected ContactDoubleClick slotMenu(int slot) {
        tap(slot);
        click(slot);
        idle(300);
        return start(ContactDoubleClick.class, next(ContactDoubleClick.class));
    }

    /** The widget's fourth slot set to all contacts and tapped: the contacts browser, filled. */
    protected MoreContacts moreContacts() {
        prefs(widgetId).edit().putString("contactKey3", "morecontactsAll Contacts;-1").commit();
        tap(3);
        idle(300);
        MoreContacts more = start(MoreContacts.class, next(MoreContacts.class));
        idle(1000);
        return more;
    }

    protected Intent next(Class<? extends Activity> activity) {
        Intent started = nextStarted();
        assertEquals(activity.getName(), started.getComponent().getClassName());
        return started;
    }

    protected void assertWidgetRedrawn() {
        Intent update = shadowOf(app).getBroadcastIntents().stream()
                .filter(sent -> AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(sent.getAction())).findFirst().get();
        assertEquals(WidgetProvider4x1.class.getName(), update.getComponent().getClassName());
        assertArrayEquals(new int[] {widgetId}, update.getIntArrayExtra("widget_ids"));
        shadowOf(app).clearBroadcastIntents();
    }

    protected void assertClosed(Activity activity) {
        idle(25);
        assertTrue(activity.isFinishing());
    }
}
