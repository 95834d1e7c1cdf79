package com.syvovo.madcontacts;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.RemoteViews;

import androidx.core.content.ContextCompat;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * All widgets share the static state below. The instance field contactSlots only holds the slots
 * from the last unscrollable update this instance ran, so onDeleted can recycle their bitmaps.
 */
public class WidgetProvider4x1 extends AppWidgetProvider {

    /**
     * Time of the last accepted first click in milliseconds. It is set to -1 when a double click
     * has been handled, which tells the pending single-click runnable to do nothing. Starting at 0
     * makes the first click after start count as a first click, because it lies far more than 1000
     * ms after 0.
     */
    private static long lastClickTime = 0;
    /**
     * Shared by all widgets, so one "updateWidget" broadcast blocks every other one for 10
     * seconds, whichever widget sent it.
     */
    private static long lastUpdateTime = 0;

    /**
     * A true value makes the next onUpdate redraw the background even for the widget it was last
     * drawn for. renderBackground clears it after a successful draw, and resetWidget sets it after
     * lowering the size multipliers.
     */
    static boolean needsBitmapRefresh = true;
    /**
     * The notify thread started by onUpdate reads this between its sleeps and ends early once it
     * is true. onUpdate sets it back to false before starting each thread.
     */
    static boolean stopRefreshLoop = false;

    /**
     * Image views of the 20 fixed slots, in slot order. The next two arrays and contactNameViewIds
     * use the same order, so slot i uses entry i of each. runPreferenceMigrations caps
     * totalContacts at 20 for unscrollable widgets, which keeps the index in range.
     */
    private final int[] contactViewIds = {R.id.contact1, R.id.contact2, R.id.contact3, R.id.contact4,

            R.id.contact5, R.id.contact6, R.id.contact7, R.id.contact8, R.id.contact9, R.id.contact10, R.id.contact11, R.id.contact12, R.id.contact13,

            R.id.contact14, R.id.contact15, R.id.contact16, R.id.contact17, R.id.contact18, R.id.contact19, R.id.contact20};

    /**
     * Views that receive the stretched photo over a border-coloured background when fitXYPref is
     * on.
     */
    private final int[] contactBackgroundIds = {R.id.contact1XY, R.id.contact2XY, R.id.contact3XY, R.id.contact4XY, R.id.contact5XY, R.id.contact6XY, R.id.contact7XY,

            R.id.contact8XY, R.id.contact9XY, R.id.contact10XY, R.id.contact11XY, R.id.contact12XY, R.id.contact13XY, R.id.contact14XY, R.id.contact15XY,

            R.id.contact16XY, R.id.contact17XY, R.id.contact18XY, R.id.contact19XY, R.id.contact20XY};

    /**
     * Views for the small quick-action icon of each slot.
     */
    private final int[] contactQuickIds = {R.id.contact1quick, R.id.contact2quick, R.id.contact3quick, R.id.contact4quick, R.id.contact5quick, R.id.contact6quick,

            R.id.contact7quick, R.id.contact8quick, R.id.contact9quick, R.id.contact10quick, R.id.contact11quick, R.id.contact12quick, R.id.contact13quick,

            R.id.contact14quick, R.id.contact15quick, R.id.contact16quick, R.id.contact17quick, R.id.contact18quick, R.id.contact19quick, R.id.contact20quick};

    /**
     * Photo side in dp for scrollable widgets, indexed by the "photoSize" pref. The default index
     * 5 gives 68 dp, which is 204 px at density 3.
     */
    static final int[] photoSizes = {44, 49, 53, 57, 61, 68, 80, 92, 120, 137};
    /**
     * Corner radius in dp for each photoSize index, parallel to photoSizes. For example, index 5
     * gives 9; renderBackground takes half of it, Math.round(4.5F) = 5 dp, for the rounded shape
     * of a scrollable widget.
     */
    static final int[] photoSizeFactors = {5, 6, 7, 8, 8, 9, 11, 12, 15, 18};

    /**
     * Indexed by ContactSlot.iconIndex from loadContactPhotos. Index 0, the value of a new slot,
     * is transparent, so a slot without a quick action shows no icon. For example, index 8 gives
     * workphone_small.
     */
    static final int[] quickActionIcons = {android.R.color.transparent, R.drawable.phone_small, R.drawable.sms_small, R.drawable.whatsapp_small,

            R.drawable.viber_small, R.drawable.email_small, R.drawable.cellphone_small, R.drawable.homephone_small, R.drawable.workphone_small,

            R.drawable.pager_small, R.drawable.skype_small};

    static final int[] contactNameViewIds = {R.id.contact1name, R.id.contact2name, R.id.contact3name, R.id.contact4name,

            R.id.contact5name, R.id.contact6name, R.id.contact7name, R.id.contact8name, R.id.contact9name, R.id.contact10name, R.id.contact11name, R.id.contact12name,

            R.id.contact13name, R.id.contact14name, R.id.contact15name, R.id.contact16name, R.id.contact17name, R.id.contact18name, R.id.contact19name, R.id.contact20name};

    /**
     * Six placeholder photos, indexed by the per-slot "PicId" pref (0 to 5).
     * runPreferenceMigrations replaces this array and defaultGroupPhotos on every update with the
     * colourful or the mono set, so the choice of the widget updated last holds for all later
     * drawing.
     */
    static int[] defaultContactPhotos = {R.drawable.contact1, R.drawable.contact2, R.drawable.contact3, R.drawable.contact4, R.drawable.contact5, R.drawable.contact6};

    /**
     * Three group placeholders, indexed by the per-slot "GroupPic" pref (0 to 2).
     */
    private static int[] defaultGroupPhotos = {R.drawable.contactgroup1, R.drawable.contactgroup2, R.drawable.contactgroup3};

    /**
     * Created on the first onReceive. loadContactPhotos logs its out-of-memory event through it,
     * so it has to be set before photos are loaded.
     */
    static FirebaseAnalytics analytics;

    private ContactSlot[] contactSlots;

    /**
     * One background bitmap shared by all widgets. cachedBitmapWidgetId records which widget it
     * was drawn for, so an update of another widget draws it again.
     */
    private static Bitmap backgroundBitmap;

    static final Object[] backupFileLock = new Object[] {};

    static Fabric crashKit;

    /**
     * Only scrollable widgets react. Each call raises pendingOptionsChanges and posts a runnable
     * for 800 ms later. Each runnable raises completedOptionsChanges, and only the runnable that
     * makes the two counts equal stores the sizes and redraws. For example, three resizes within
     * 800 ms give pending 3; the first two runnables see counts 1 and 2 and do nothing; the third
     * sees 3, resets both counts to 0 and applies the options of the last resize.
     */
    @Override
    @SuppressLint("InlinedApi")
    public void onAppWidgetOptionsChanged(final Context context,
            final AppWidgetManager appWidgetManager, final int appWidgetId,
            final Bundle newOptions) {
        SharedPreferences prefs = context.getSharedPreferences(
                "com.syvovo.madcontacts.preferences" + String.valueOf(appWidgetId), Context.MODE_PRIVATE);
        if (prefs.getBoolean("isScrollable", false)) { // only for scrollable

            pendingOptionsChanges++;

            // The Handler uses the looper of the calling thread, so the delayed runnable runs on
            // the same thread as the broadcast callbacks.
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {

                    completedOptionsChanges++;

                    // user might have resized multiple times. Only the final one should update bitmap
                    if (completedOptionsChanges
                            == pendingOptionsChanges) {

                        pendingOptionsChanges = 0;
                        completedOptionsChanges = 0;


                    DisplayMetrics dm = new DisplayMetrics();
                    ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                            .getDefaultDisplay().getMetrics(dm);

                    // 95% of the short screen side in pixels. A min width up to this limit is
                    // stored as dp; a larger one is taken as pixels and divided by density. For
                    // example, on a 1080x1920 screen the limit is 1026: a min width of 320 is
                    // stored as 320, and 1200 at density 3 becomes 400.
                    int shortSideLimit = Math.round(Math.min(dm.heightPixels, dm.widthPixels) * 0.95F);
                    SharedPreferences prefs = context.getSharedPreferences(
                            "com.syvovo.madcontacts.preferences" + String.valueOf(appWidgetId), Context.MODE_PRIVATE);
                    SharedPreferences.Editor prefsEdit = prefs.edit();

                    // Both size multipliers go back to 1, so a resize starts again from full size
                    // after earlier out-of-memory reductions.
                    prefsEdit.putFloat("sizeMultiplier", 1F);
                    prefsEdit.putFloat("bgndSizeMultiplier", 1F);

                    if (newOptions.getInt("appWidgetMinWidth") > 0) {

                        // values larger than the screen are given in pixels instead of dp
                        if (newOptions.getInt("appWidgetMinWidth") <= shortSideLimit) {
                        // Portrait takes the min width with the max height, and landscape takes
                        // the max width with the min height, because a portrait cell is narrower
                        // and taller.
                        prefsEdit.putInt("portWidth", newOptions.getInt("appWidgetMinWidth"));
                        prefsEdit.putInt("portHeight", newOptions.getInt("appWidgetMaxHeight"));
                        prefsEdit.putInt("landWidth", newOptions.getInt("appWidgetMaxWidth"));
                        prefsEdit.putInt("landHeight", newOptions.getInt("appWidgetMinHeight"));
                        } else {
                            float density = context.getResources().getDisplayMetrics().density;
                            prefsEdit.putInt("portWidth", Math
                                    .round(newOptions.getInt("appWidgetMinWidth")
                                            / density));
                            prefsEdit.putInt("portHeight", Math
                                    .round(newOptions.getInt("appWidgetMaxHeight")
                                            / density));
                            prefsEdit.putInt("landWidth", Math
                                    .round(newOptions.getInt("appWidgetMaxWidth")
                                            / density));
                            prefsEdit.putInt("landHeight", Math
                                    .round(newOptions.getInt("appWidgetMinHeight")
                                            / density));
                        }

                    }

                    // Once this flag is set, onReceive ignores the vendor resize broadcast for
                    // this widget, because the standard callback already supplies the sizes.
                    prefsEdit.putBoolean("optionsChangedCalled", true);
                    // commit writes at once, so renderBackground, called next, reads the new
                    // sizes.
                    prefsEdit.commit();

                    // The old bitmap is recycled before drawing a new one, so two full-size
                    // backgrounds are not in memory at the same time.
                    if (backgroundBitmap != null) {
                        backgroundBitmap.recycle();
                        backgroundBitmap = null;
                    }
                    backgroundBitmap = renderBackground(context, appWidgetId);

                    // The "layoutId" pref is an index into layoutIds. The default 23 selects
                    // layoutscroll06.
                    RemoteViews views = new RemoteViews(context.getPackageName(), layoutIds[prefs.getInt("layoutId",
                            23)]);
                    views.setImageViewBitmap(R.id.background, backgroundBitmap);


                    // Only the background image is replaced here. If the update fails, resetWidget
                    // lowers the multipliers and runs a full onUpdate.
                    try {
                    appWidgetManager.partiallyUpdateAppWidget(appWidgetId, views);
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                        resetWidget(context, appWidgetId);
                    }

                    }

                }

            }, 800L);


        }

    }

    /**
     * Only the first id in the array is cleaned up. totalContacts is read before the prefs are
     * cleared, because clearing removes it. The file named after the widget id in the files
     * directory is then deleted.
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        final int appWidgetId = appWidgetIds[0];

        SharedPreferences prefs = context.getSharedPreferences(
                "com.syvovo.madcontacts.preferences" + String.valueOf(appWidgetId), Context.MODE_PRIVATE);

        final int totalContacts = prefs.getInt("totalContacts", 20);

        prefs.edit().clear().commit();

        // The shared bitmap is recycled but the field keeps it; onUpdate checks isRecycled and
        // draws a new one.
        if (backgroundBitmap != null) backgroundBitmap.recycle();

        // buildContactSlots sizes this array to at least totalContacts, so the loop stays in range
        // while the stored count is the one the slots were built with.
        if (contactSlots != null) {
            for (int i = 0; i < totalContacts; i++) {
                if (contactSlots[i].photoBitmap != null) contactSlots[i].photoBitmap.recycle();
                if (contactSlots[i].fallbackBitmap != null) contactSlots[i].fallbackBitmap.recycle();
            }
        }

        File dir = context.getFilesDir();
        File file = new File(dir, String.valueOf(appWidgetId));
        file.delete();

        super.onDeleted(context, appWidgetIds);
    }

    /**
     * super.onReceive first dispatches the standard actions to onUpdate, onDeleted and
     * onAppWidgetOptionsChanged. The branches below then handle the custom actions, and after an
     * options change they also run a full onUpdate.
     */
    @Override
    public void onReceive(final Context context, Intent intent) {

        super.onReceive(context, intent);

        if (analytics == null) {
            analytics = FirebaseAnalytics.getInstance(context);
        }

        if (crashKit == null) {
            crashKit = Fabric.with(context, new Crashlytics());
        }

        if (intent != null) {

            // "widget_ids" is sent by requestUpdate and by the out-of-memory path in
            // loadContactPhotos. The standard dispatch in super looks for a different extra and
            // does not run onUpdate for these intents, so this branch does it.
            if (intent.hasExtra("widget_ids")
                    || intent.getAction().contentEquals(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)) {

                int[] appWidgetIds;
                if (intent.getExtras().getIntArray("widget_ids") != null) {
                    appWidgetIds = intent.getExtras().getIntArray("widget_ids");
                } else {
                    // An options-change intent carries a single id in EXTRA_APPWIDGET_ID.
                    appWidgetIds = new int[]{intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID)};
                }

                // Without READ_CONTACTS granted, the PermissionsCheck screen opens for
                // the first id and no update runs.
                if (ContextCompat.checkSelfPermission(context, "android.permission.READ_CONTACTS") != PackageManager.PERMISSION_GRANTED) {

                    Intent permissionIntent = new Intent(context, PermissionsCheck.class);
                    permissionIntent.putExtra("widgetId", appWidgetIds[0]);
                    permissionIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    context.startActivity(permissionIntent);

                } else {

                        onUpdate(context, AppWidgetManager.getInstance(context),
                                appWidgetIds);

                }

            } else if (intent.getAction().contentEquals("com.sec.android.widgetapp.APPWIDGET_RESIZE")) {

                // The vendor resize broadcast names its widget in the "widgetId" extra. A missing
                // extra reads 0, and handleResize does nothing for id 0.
                SharedPreferences prefs = context.getSharedPreferences("com.syvovo.madcontacts" +
                        ".preferences" + String.valueOf(intent.getIntExtra("widgetId", 0)), Context.MODE_PRIVATE);

                if (prefs.getBoolean("optionsChangedCalled", false) == false) {

                    handleResize(context, intent);

                }

            } else if (intent.getAction().contentEquals("contactClick")) {

                final int widgetId = intent.getIntExtra("widgetId", -1);

                final SharedPreferences prefs = context.getSharedPreferences(
                        "com.syvovo.madcontacts.preferences" + String.valueOf(widgetId), Context.MODE_PRIVATE);

                // Static and shared by the preload task and the delayed runnable; a new click
                // overwrites it before the pending runnable reads it.
                clickedContactPos = intent.getIntExtra("contactPos", -1);

                // A second click less than 300 ms after the first counts as a double click:
                // lastClickTime becomes -1 so the pending runnable skips the single-click action,
                // and the preload task is cancelled. A click 300 to 1000 ms after the first
                // matches neither branch and is ignored. For example, clicks at 0 and 200 ms open
                // ContactDoubleClick; clicks at 0 and 600 ms give one single click.
                if (System.currentTimeMillis() - lastClickTime < 300) {

                    //button has been double clicked
                    lastClickTime = -1;

                    if (contactClickTask != null) contactClickTask.cancel(true);

                    Intent newIntent = new Intent(context, ContactDoubleClick.class);

                    newIntent.putExtra("widgetId", widgetId);

                    newIntent.putExtra("contactPos", clickedContactPos);

                    newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

                    context.startActivity(newIntent);

                } else if (System.currentTimeMillis() - lastClickTime > 1000) { // the first click

                    lastClickTime = System.currentTimeMillis();

                    // Contact details are preloaded only for real contact keys; empty, application
                    // and group slots are skipped.
                    final String contactKey = prefs.getString("contactKey" + String.valueOf
                            (clickedContactPos), "");

                    if (!contactKey.equals("") && !contactKey.startsWith("application")
                            && !contactKey.startsWith("morecontacts")) {
                        // The preload runs during the 300 ms wait, and clickTaskDone is set when
                        // it ends. The task is static, so a double click or the delayed runnable
                        // can cancel it.
                        contactClickTask = new AsyncTask<Void, Void, Void>() {

                            @Override
                            protected Void doInBackground(Void... voids) {

                                ContactClick.loadContact(context, contactKey,
                                        prefs.getInt(String.valueOf
                                                (clickedContactPos) + "PicId", 0));

                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void voids) {
                                clickTaskDone = true;
                            }


                        };

                        // An empty array satisfies the varargs parameter.
                        contactClickTask.execute(new Void[0]);
                    }

                    // wait for a possible second click before handling the single click
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {

                            // Cancelling a task that has already finished has no effect; a task
                            // still running is interrupted.
                            if (contactClickTask != null) contactClickTask.cancel(true);

                            // -1 means the double-click branch already ran for this click.
                            if (lastClickTime != -1) {

                                // The key is read again when the runnable runs, so it reflects the
                                // prefs at that time rather than at the first click.
                                String contactKey = prefs.getString("contactKey" + String.valueOf
                                        (clickedContactPos), "");

                                if (contactKey.startsWith("application")) {

                                    // "application" is 11 characters, so the rest of the key is a
                                    // package name, or "Preferences" for the widget's own settings
                                    // slot. For example, "applicationPreferences" gives
                                    // "Preferences".
                                    String packageName = contactKey.substring(11);

                                    if ("Preferences" .equals(packageName)) {

                                        Intent newIntent = new Intent(context, Preferences.class);

                                        newIntent.putExtra("widgetId", widgetId);

                                        newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                                | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

                                        context.startActivity(newIntent);

                                    } else {
                                        // getLaunchIntentForPackage returns null when the package
                                        // has no launch entry or is not installed. The call on
                                        // that null then throws, and the catch empties the slot
                                        // and asks for a redraw.
                                        try {
                                            Intent launchIntent = context.getPackageManager()
                                                    .getLaunchIntentForPackage(packageName);

                                            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                                    | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

                                            context.startActivity(launchIntent);
                                        } catch (Exception e) { // app no longer installed
                                            prefs.edit().putString("contactKey" + String.valueOf
                                                    (clickedContactPos), "").commit();

                                            requestUpdate(context, widgetId);
                                        }
                                    }

                                } else if (contactKey.startsWith("morecontacts")) {

                                    Intent newIntent = new Intent(context, MoreContacts.class);

                                    newIntent.putExtra("widgetId", widgetId);

                                    newIntent.putExtra("contactPos", clickedContactPos);

                                    newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                            | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

                                    context.startActivity(newIntent);

                                } else if ("" .equals(contactKey) && prefs.getBoolean("lockToGroup", false)) {

                                    Intent newIntent = new Intent(context, ContactDoubleClick.class);

                                    newIntent.putExtra("widgetId", widgetId);

                                    newIntent.putExtra("contactPos", clickedContactPos);

                                    newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                            | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

                                    context.startActivity(newIntent);

                                } else {

                                    // All other keys go here: a real contact, or an empty slot of
                                    // a widget that is not locked to a group.
                                    Intent newIntent = new Intent(context, ContactClick.class);

                                    newIntent.putExtra("widgetId", widgetId);

                                    newIntent.putExtra("contactPos", clickedContactPos);

                                    newIntent.putExtra("fromOnReceive", true);

                                    newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                            | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

                                    context.startActivity(newIntent);
                                }
                            }

                        }

                    }, 300);

                }

            } else if (intent.getAction().contentEquals("updateWidget")) {

                // Shared by all widgets: the first "updateWidget" from any widget blocks all of
                // them for 10 seconds.
                if (System.currentTimeMillis() > lastUpdateTime + 10000) { // max once per 10 sec


                    lastUpdateTime = System.currentTimeMillis();

                    int widgetId = intent.getIntExtra("widgetId", -1);

                    // This partial update sends a RemoteViews with no actions set; the full update
                    // follows right after.
                    RemoteViews views = new RemoteViews(context.getPackageName(),
                            R.layout.layoutscroll06);

                    AppWidgetManager appWidgetManager =
                            AppWidgetManager.getInstance(context);

                    appWidgetManager.partiallyUpdateAppWidget(widgetId, views);

                    onUpdate(context, AppWidgetManager.getInstance(context), new int[] {widgetId});

                }


            }

        }

    }

    /**
     * Widgets whose "firstStart" pref is still true, or missing, which reads as true, are skipped,
     * so the setup screen has to store false before the widget is drawn.
     */
    @Override
    @SuppressLint("NewApi")
    public void onUpdate(final Context context,
            final AppWidgetManager appWidgetManager, final int[] appWidgetIds) {

        super.onUpdate(context, appWidgetManager, appWidgetIds);

        for (int appWidgetId : appWidgetIds) {

            SharedPreferences prefs = context.getSharedPreferences(
                    "com.syvovo.madcontacts.preferences" + String.valueOf(appWidgetId), Context.MODE_PRIVATE);

            if (!prefs.getBoolean("firstStart", true)) {

                // Migrations run first, so "layoutId" is an index into layoutIds before it is used
                // below.
                runPreferenceMigrations(context, appWidgetId, appWidgetManager, prefs);


                // render the background again if missing, outdated or made for another widget
                if (backgroundBitmap == null || backgroundBitmap.isRecycled()
                        || needsBitmapRefresh
                        || cachedBitmapWidgetId != appWidgetId) {

                    if (backgroundBitmap != null) {
                        backgroundBitmap.recycle();
                        backgroundBitmap = null;
                        System.gc();
                    }
                    // renderBackground returns null after an out-of-memory error, having lowered
                    // bgndSizeMultiplier by 0.1, so the loop retries at a smaller size. Below 0.11
                    // the multiplier restarts at 1.1 and is stored as 1.0, so the sizes cycle
                    // until one bitmap fits.
                    while (backgroundBitmap == null) { // null after running out of memory
                        backgroundBitmap = renderBackground(context, appWidgetId);
                    }

                }

                RemoteViews views = new RemoteViews(context.getPackageName(),
                        layoutIds[prefs.getInt("layoutId", 23)]);

                views.setImageViewBitmap(R.id.background, backgroundBitmap);

                views.setTextViewText(R.id.groupName, prefs.getString("groupName", ""));


                // Scrollable layouts show their items through WidgetService as a remote list
                // adapter; the fixed slot views are not filled in this case.
                if (prefs.getBoolean("isScrollable", false)) {

                    prefs.edit().putBoolean("mustUpdate", true).commit();

                    Intent adapterIntent = new Intent(context, WidgetService.class);
                    adapterIntent.putExtra("appWidgetId", appWidgetId);
                    // Intent equality ignores extras, so putting the intent's own URI into its
                    // data makes the adapter intent of each widget distinct.
                    adapterIntent.setData(Uri.parse(adapterIntent.toUri(Intent.URI_INTENT_SCHEME)));
                    views.setEmptyView(R.id.contactlist, R.id.emptyview);
                    views.setRemoteAdapter(R.id.contactlist, adapterIntent);

                    Intent intentToUpdateWholeWidget = new Intent(context, WidgetProvider4x1
                            .class);
                    intentToUpdateWholeWidget.putExtra("widgetId", appWidgetId);
                    intentToUpdateWholeWidget.setAction("updateWidget");
                    // The widget id as request code keeps one update PendingIntent per widget, and
                    // FLAG_UPDATE_CURRENT refreshes its extras.
                    PendingIntent pendingUpdate = PendingIntent.getBroadcast(context, appWidgetId,
                            intentToUpdateWholeWidget, PendingIntent.FLAG_UPDATE_CURRENT);
                    views.setOnClickPendingIntent(R.id.background, pendingUpdate);

                    //template to bind for each contact item
                    Intent contactClickIntent = new Intent(context, WidgetProvider4x1.class);
                    contactClickIntent.setAction("contactClick");
                    contactClickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                    PendingIntent pendingContactClickIntent = PendingIntent.getBroadcast(context, appWidgetId,
                            contactClickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    views.setPendingIntentTemplate(R.id.contactlist, pendingContactClickIntent);

                    stopRefreshLoop = false;
                    try {
                        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.contactlist);
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                    }

                    // repeatedly notify the adapter a few more times unless stopped
                    new Thread(new Runnable() {
                        public void run() {
                            for (int i=0; i<5; i++) {
                                try{
                                    Thread.sleep(200);
                                    if (stopRefreshLoop) return;
                                    try {
                                        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.contactlist);
                                    } catch (Exception e) {
                                        Crashlytics.logException(e);
                                    }
                                } catch(Exception e) {}

                            }
                        }
                    }).start();

                } else { // unscrollable layout

                    // Stored in the instance field so onDeleted can recycle these bitmaps.
                    contactSlots = loadContactSlots(context, appWidgetId, prefs);

                    boolean fitXY = prefs.getBoolean("fitXYPref", false);
                    int borderColor = prefs.getInt("borderColorWithTransPref",
                            0x26FFFFFF);
                    int textColor = prefs.getInt("textColorPref", -1);

                    int totalContacts = prefs.getInt("totalContacts", 20);

                    for (int i = 0; i < totalContacts; i++) {

                        // Contact name:
                        if (contactSlots[i].contactName != null &&
                                contactSlots[i].contactName.equals("")) {
                            views.setViewVisibility(contactNameViewIds[i], View.INVISIBLE);
                        } else {
                            views.setViewVisibility(contactNameViewIds[i], View.VISIBLE);
                            views.setTextColor(contactNameViewIds[i], textColor);
                            views.setTextViewText(contactNameViewIds[i], contactSlots[i].contactName);
                        }

                        // Without fitXY, or for an app icon, the cropped photo goes into the main
                        // view and the background view is cleared. With fitXY the stretched photo
                        // goes into the background view over the border colour and the main view
                        // is cleared. Each view keeps its last image unless it is cleared
                        // explicitly.
                        if (!fitXY || contactSlots[i].isAppIcon) {
                            // remove any old XY bitmaps of the view:
                            views.setImageViewBitmap(contactBackgroundIds[i], null);
                            views.setInt(contactBackgroundIds[i],
                                    "setBackgroundColor", Color.TRANSPARENT);

                            if (contactSlots[i].photoBitmap != null) {
                                views.setImageViewBitmap(contactViewIds[i], contactSlots[i].photoBitmap);
                            } else {
                                // use default photo instead
                                views.setImageViewBitmap(contactViewIds[i],
                                        contactSlots[prefs.getInt(String.valueOf(i) + "PicId", 0)].fallbackBitmap);
                            }

                        } else { // XY with border color under photo


                            if (contactSlots[i].photoBitmap != null) {
                                views.setImageViewBitmap(contactBackgroundIds[i], contactSlots[i]
                                        .photoBitmap);
                            } else {
                                // use default photo instead
                                views.setImageViewBitmap(contactBackgroundIds[i],
                                        contactSlots[prefs.getInt(String.valueOf(i) + "PicId", 0)].fallbackBitmap);
                            }
                            views.setInt(contactBackgroundIds[i],
                                    "setBackgroundColor", borderColor);

                            // remove any old non-XY bitmaps of the view:
                            views.setImageViewBitmap(contactViewIds[i], null);

                        }


                        views.setImageViewResource(contactQuickIds[i], quickActionIcons[
                                contactSlots[i].iconIndex]);

                        // buildContactClickIntent gives every slot its own PendingIntent that
                        // carries its position.
                        views.setOnClickPendingIntent(contactViewIds[i], buildContactClickIntent(context,
                                appWidgetId, i));

                    } // end for


                }

                // updateAppWidget sends the whole layout. On any failure resetWidget lowers the
                // sizes and calls onUpdate again.
                try {
                    appWidgetManager.updateAppWidget(appWidgetId, views);
                } catch (Exception e) {
                    Crashlytics.logException(e);
                    resetWidget(context, appWidgetId);
                }


            }

        } // end for

    } // end method


    /**
     * Preload task started by a first click; a double click or the delayed single-click runnable
     * cancels it.
     */
    static AsyncTask<Void, Void, Void> contactClickTask;

    /**
     * The single contact load; loadContacts does not start a second one while this one is pending
     * or running.
     */
    static AsyncTask<Void, Void, Void> contactLoadTask;

    /**
     * Set when a load cannot start, when reading the contacts file back fails, or when
     * buildContactSlots stops waiting. Callers use it to stop polling.
     */
    static boolean loadFailed = false;

    /**
     * True once the contacts file has been written and read back into contactCache.
     */
    static boolean contactsLoaded = false;

    /**
     * Contacts keyed by lookup key; replaced as a whole by each successful read of the contacts
     * file.
     */
    static HashMap<String, ContactInfo> contactCache;

    static boolean clickTaskDone = false;

    static int clickedContactPos;

    /**
     * Starts one background load of all contacts into the contacts file and contactCache, and
     * returns at once. It sets loadFailed when READ_CONTACTS is not granted or when a load is
     * already pending or running. Pollers in buildContactSlots stop waiting on that.
     */
    static void loadContacts(final Context context) {

        if (ContextCompat.checkSelfPermission(context, "android.permission.READ_CONTACTS") != PackageManager.PERMISSION_GRANTED) {

            loadFailed = true;

            return;

        }

        if (contactLoadTask != null && (contactLoadTask.getStatus() == AsyncTask.Status.RUNNING || contactLoadTask
                .getStatus() == AsyncTask.Status.PENDING)) {

            loadFailed = true;

            return;

        }

        contactLoadTask = new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPreExecute() {

                // onPreExecute runs on the thread that calls execute, so both flags are reset
                // before doInBackground starts.
                loadFailed = false;

                contactsLoaded = false;

            }

            @Override
            protected Void doInBackground(Void... voids) {

                // The thread gets foreground priority only while no cache exists, which is when
                // widgets are waiting for the first load.
                if (contactCache == null) {
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_FOREGROUND);
                }

                Uri personUri = ContactsContract.Data.CONTENT_URI;

                String[] projection;
                String contactNameColumn;
                projection = new String[]{ContactsContract.Data.LOOKUP_KEY,
                        ContactsContract.Data.DISPLAY_NAME, ContactsContract.Data.DATA3, ContactsContract.CommonDataKinds.Phone.PHOTO_URI};
                contactNameColumn = ContactsContract.Data.DISPLAY_NAME;


                // Only structured-name rows are requested, sorted by display name. A contact with
                // several raw contacts can return several rows, so rows are de-duplicated by
                // lookup key below, and the first row wins.
                Cursor peopleCursor = context.getContentResolver().query(personUri,
                        projection, ContactsContract.Data.MIMETYPE + " = ?", new String[]

                                {ContactsContract.CommonDataKinds.StructuredName
                                        .CONTENT_ITEM_TYPE}, contactNameColumn + " COLLATE LOCALIZED ASC");


                if (peopleCursor != null && peopleCursor.getCount() > 0) {

                    int lookupKeyColumn = peopleCursor.getColumnIndex(ContactsContract.Data.LOOKUP_KEY);
                    int displayNameColumn = peopleCursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);

                    // DATA3 of a structured-name row is the family name; it becomes sortName and
                    // falls back to the display name when missing.
                    int sortNameColumn = peopleCursor.getColumnIndex(ContactsContract.Data.DATA3);

                    int photoUriColumn = peopleCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_URI);

                    final Set<String> contactKeys = new HashSet<String>();

                    ArrayList<ContactInfo> contactList = new ArrayList<ContactInfo>();

                    while (peopleCursor.moveToNext()) {

                        String key = peopleCursor.getString(lookupKeyColumn);

                        if (contactKeys.contains(key)) {

                            continue;

                        }

                        contactKeys.add(key);

                        ContactInfo contactIdentity = new ContactInfo();

                        contactIdentity.lookupKey = key;

                        contactIdentity.displayName = peopleCursor.getString(displayNameColumn);

                        if (contactIdentity.displayName == null) {
                            contactIdentity.displayName = "";
                        }

                        try {
                            contactIdentity.sortName = peopleCursor.getString(sortNameColumn);

                            if (contactIdentity.sortName == null) {
                                contactIdentity.sortName = contactIdentity.displayName;

                            }
                        } catch (Exception e) {

                            contactIdentity.sortName = contactIdentity.displayName;

                        }

                        // try to keep already loaded value
                        try {
                            contactIdentity.timesContacted = contactCache.get(contactIdentity.lookupKey).timesContacted;
                            contactIdentity.lastContacted = contactCache.get(contactIdentity.lookupKey).lastContacted;
                        } catch (Exception e) {}

                        if (contactIdentity.timesContacted == null) {

                            contactIdentity.timesContacted = 0;
                            contactIdentity.lastContacted = 0L;

                        }

                        contactIdentity.photoUri = peopleCursor.getString(photoUriColumn);

                        contactList.add(contactIdentity);

                    }

                    peopleCursor.close();

                    // The list is written to the file and read back as the new cache. If reading
                    // fails, the cache is built directly from the list, but contactsLoaded stays
                    // false and loadFailed is true, so waiting callers stop. If the query returns
                    // no rows, neither flag changes, and pollers stop only when their 100-try
                    // limit runs out.
                    saveContactsFile(context, contactList);

                    loadFailed = !loadContactsFromFile(context);

                    if (!loadFailed) contactsLoaded = true;

                    else {

                        contactCache = new HashMap<String, ContactInfo>();


                        for (ContactInfo contact: contactList) {
                            contactCache.put(contact.lookupKey, contact);
                        }

                    }

                } // end if we have contacts
                else if (peopleCursor != null) peopleCursor.close();




                return null;
            }

        };

        contactLoadTask.execute((Void[]) null);

    }

    // will populate contactCache for use in sortContacts()
    static boolean loadContactsFromFile(final Context context) {

        try (FileInputStream fis = context.openFileInput("contacts")) {

            ObjectInputStream is = new ObjectInputStream(fis);

            contactCache = readContacts(is);

            is.close();

            return true;

        } catch (Exception e) {
            Crashlytics.logException(e);
            return false;
        }


    }

    /**
     * Each call lowers bgndSizeMultiplier by 0.1. Once it is at about 0.2 or lower, sizeMultiplier
     * is also lowered by 0.1. For example, 1.0 is stored as 0.9. At 0.1 it is raised to 0.2 and
     * stored as 0.1 again while sizeMultiplier drops, so the background stays small while the
     * photos shrink. When both are below 0.11, the background starts again at 1.0.
     */
    private void resetWidget(Context context, int appWidgetId) {

        System.gc();

        SharedPreferences prefs = context.getSharedPreferences(
                "com.syvovo.madcontacts.preferences" + String.valueOf(appWidgetId), Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEdit = prefs.edit();

        float bgndSizeMultiplier = prefs.getFloat("bgndSizeMultiplier", 1F);
        float sizeMultiplier = prefs.getFloat("sizeMultiplier", 1F);

        if (bgndSizeMultiplier < 0.11) {

            if (sizeMultiplier < 0.11) bgndSizeMultiplier = 1.1F;
            else bgndSizeMultiplier += 0.1F;

        }

        prefsEdit.putFloat("bgndSizeMultiplier", (float)(bgndSizeMultiplier - 0.1)); // reduce one step

        // also reduce inner photo size if background is already small:
        if (bgndSizeMultiplier < 0.21) {

            if (sizeMultiplier < 0.1) sizeMultiplier = 1.1F;

            prefsEdit.putFloat("sizeMultiplier", (float)(sizeMultiplier - 0.1));

        }

        prefsEdit.commit();

        needsBitmapRefresh = true;

        onUpdate(context, AppWidgetManager.getInstance(context), new int[] {appWidgetId});

    }

    /**
     * Builds the options bundle of the standard callback from cell spans: 88 and 143 dp per column
     * for min and max width, and 64 and 107 dp per row for min and max height. For example, spans
     * 4x2 give min width 352, max width 572, min height 128 and max height 214.
     */
    @SuppressLint("InlinedApi")
    private void handleResize(final Context context, Intent intent) {

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        int appWidgetId = intent.getIntExtra("widgetId", 0);
        int widgetSpanx = intent.getIntExtra("widgetspanx", 0);
        int widgetSpany = intent.getIntExtra("widgetspany", 0);

        if (appWidgetId > 0 && widgetSpanx > 0 && widgetSpany > 0) {

            Bundle newOptions = new Bundle();

            newOptions.putInt("appWidgetMinWidth", widgetSpanx * 88);

            int minHeight = widgetSpany * 64;

            newOptions.putInt("appWidgetMaxHeight", widgetSpany * 107);

            newOptions.putInt("appWidgetMaxWidth", widgetSpanx * 143);
            newOptions.putInt("appWidgetMinHeight", minHeight);

            onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);

        }


    }

    /**
     * The broadcast carries "widget_ids", which onReceive handles with its permission check and
     * onUpdate. An id of -1, the default for a missing extra, sends nothing.
     */
    public static void requestUpdate(Context context, int appWidgetId) {

        int[] appWidgetIds = new int[]{appWidgetId};

        if (appWidgetIds[0] != -1) {
            Intent intent = new Intent(context, WidgetProvider4x1.class);
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            intent.putExtra("widget_ids", appWidgetIds);
            context.sendBroadcast(intent);
        }
    }


    /**
     * migrateLayoutV3 sets conversion4Done when it finds a match, and then this step is skipped.
     */
    private void migrateLayoutV4(SharedPreferences prefs) {

        SharedPreferences.Editor prefsEdit = prefs.edit();

        int layoutIndex = prefs.getInt("layoutId", R.layout.layoutscroll06) - 24;

        prefsEdit.putInt("layoutId", layoutIndex);

        prefsEdit.putBoolean("conversion4Done", true);

        prefsEdit.commit();

    }

    /**
     * The request code joins the widget id and the position as digits. For example, widget 57 and
     * position 3 give 573. The data, different per widget and slot, keeps separate
     * PendingIntents, so each keeps its own extras.
     */
    protected PendingIntent buildContactClickIntent(Context context, int widgetId, int contactPos){

        Intent contactClickIntent = new Intent(context, this.getClass());

        contactClickIntent.putExtra("widgetId", widgetId);

        contactClickIntent.putExtra("contactPos", contactPos);

        contactClickIntent.setAction("contactClick");
        // Two request codes can match (widget 1 slot 12 and widget 11 slot 2 both give 112, and
        // widget 12's list template uses 12), so the data keeps each slot's intent apart.
        contactClickIntent.setData(Uri.parse("contactclick://" + widgetId + "/" + contactPos));

        // request code made of widget id and position
        return PendingIntent.getBroadcast(context, Integer.valueOf(Integer.toString(widgetId)+contactPos),

                contactClickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }


    /**
     * Requires both a large or xlarge screen class and a diagonal of at least 6.5 inches, computed
     * from pixels and dpi. For example, 1200x1920 pixels at 240 dpi is 5 by 8 inches, about 9.43
     * inches diagonal.
     */
    public boolean isLargeTablet(Context context) {
        boolean isLargeLayout = (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
                .getMetrics(metrics);
        float screenHeightInch = metrics.heightPixels / metrics.ydpi;
        float screenWidthInch = metrics.widthPixels / metrics.xdpi;
        double screenSizeInches = Math.sqrt(
                screenWidthInch * screenWidthInch + screenHeightInch * screenHeightInch);
        return isLargeLayout && screenSizeInches >= 6.5;
    } // end method


    /**
     * Each numbered step runs once per widget, gated by its "conversionNDone" flag, in ascending
     * order. Each step commits before the next one reads the prefs, so later steps see earlier
     * results. The layout check, the size setup, the 20-slot cap and the choice of placeholder set
     * run on every call.
     */
    @SuppressLint({"InlinedApi", "NewApi"})
    private void runPreferenceMigrations(Context context, int appWidgetId, AppWidgetManager
            appWidgetManager, SharedPreferences prefs) {

        float density = context.getResources().getDisplayMetrics().density;

        if (!prefs.getBoolean("conversion3Done", false)) migrateLayoutV3(prefs);

        if (!prefs.getBoolean("conversion4Done", false)) migrateLayoutV4(prefs);

        if (!prefs.getBoolean("conversion5Done", false)) {

            int layoutIndex = prefs.getInt("layoutId", R.layout.layoutscroll06);

            SharedPreferences.Editor prefsEdit = prefs.edit();

            // This commit stores the layout value; the second commit on the same editor then adds
            // the flag.
            prefsEdit.putInt("layoutId", layoutIndex + 25).commit();

            prefsEdit.putBoolean("conversion5Done", true);

            prefsEdit.commit();

        }

        // random default photos for slots 100 to 499, never the same twice in a row
        if (!prefs.getBoolean("conversion6Done", false)) {

            SharedPreferences.Editor prefsEdit = prefs.edit();

            int prevPicNr = 0;

            for (int j = 100; j < 500; j++) {

                Random random = new Random();

                int nextPicNr = random.nextInt(6);

                while (nextPicNr==prevPicNr) nextPicNr = random.nextInt(6);

                prefsEdit.putInt(String.valueOf(j) + "PicId", nextPicNr);

                prevPicNr = nextPicNr;

            }

            prefsEdit.putBoolean("conversion6Done", true);

            prefsEdit.commit();

        }


        // convert the stored layout resource id to an index into layoutIds
        if (!prefs.getBoolean("conversion7Done", false)) {

            SharedPreferences.Editor prefsEdit = prefs.edit();

            int storedLayoutId = prefs.getInt("layoutId", R.layout.layoutscroll06);

                // Arrays.asList of the Integer array keeps Integer elements, so indexOf compares
                // values. A value not found gives index 23 and makes the widget scrollable.
                List<Integer> layoutIdList = new ArrayList<Integer>(Arrays.asList(layoutIds));

                int index = layoutIdList.indexOf(storedLayoutId + 1);

                if (index == -1) {
                    index = 23;
                    prefsEdit.putBoolean("isScrollable", true);
                }

                prefsEdit.putInt("layoutId", index);

            prefsEdit.putBoolean("conversion7Done", true);

            prefsEdit.commit();

        }

        // This step only sets its flag.
        if (!prefs.getBoolean("conversion8Done", false)) {

            prefs.edit().putBoolean("conversion8Done", true).commit();

        }

        // layoutIds has 28 entries, so any stored value of 100 or more is replaced by index 23
        // with a scrollable layout.
        if (prefs.getInt("layoutId", 100) >= 100) {

                SharedPreferences.Editor prefsEdit = prefs.edit();

                prefsEdit.putInt("layoutId", 23);

                prefsEdit.putBoolean("isScrollable", true);

                prefsEdit.commit();

        }

        // Here the limit is the full short screen side in dp. A min width up to the limit is
        // stored as is; a larger value is divided by density. For example, a 1080 px short side at
        // density 2.625 gives a limit of about 411.
        if (prefs.getInt("portWidth", -1) == -1) { // widget size not yet saved

            SharedPreferences.Editor prefsEdit = prefs.edit();

            int widgetNonHidpiWidth = 0;

            if (appWidgetManager != null) {
                try {
                    Bundle widgetOptions = appWidgetManager.getAppWidgetOptions(appWidgetId);
                    if (widgetOptions != null) {
                        widgetNonHidpiWidth = widgetOptions.getInt("appWidgetMinWidth");
                    }

                    DisplayMetrics dm = new DisplayMetrics();
                    ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                            .getDefaultDisplay().getMetrics(dm);

                    int shortSideLimit = Math
                            .round(Math.min(dm.heightPixels, dm.widthPixels)
                            / density);

                    if (widgetNonHidpiWidth > 0) {

                        if (widgetNonHidpiWidth <= shortSideLimit) {
                            prefsEdit.putInt("portWidth", widgetOptions.getInt("appWidgetMinWidth"));
                            prefsEdit.putInt("portHeight", widgetOptions.getInt("appWidgetMaxHeight"));
                            prefsEdit.putInt("landWidth", widgetOptions.getInt("appWidgetMaxWidth"));
                            prefsEdit.putInt("landHeight", widgetOptions.getInt("appWidgetMinHeight"));
                        } else {
                            prefsEdit.putInt("portWidth", Math
                                    .round(widgetOptions.getInt("appWidgetMinWidth")
                                            / density));
                            prefsEdit.putInt("portHeight", Math
                                    .round(widgetOptions.getInt("appWidgetMaxHeight")
                                            / density));
                            prefsEdit.putInt("landWidth", Math
                                    .round(widgetOptions.getInt("appWidgetMaxWidth")
                                            / density));
                            prefsEdit.putInt("landHeight", Math
                                    .round(widgetOptions.getInt("appWidgetMinHeight")
                                            / density));
                        }

                    }
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
            }

            // When the options give no width, the minimum sizes from the provider info are
            // converted from pixels to dp, and 60 dp are added to portrait height and landscape
            // width.
            if (widgetNonHidpiWidth <= 0) {

                AppWidgetProviderInfo providerInfo =
                        AppWidgetManager.getInstance(context.getApplicationContext())
                                .getAppWidgetInfo(appWidgetId);

                if (providerInfo != null) {

                    prefsEdit.putInt("portWidth", Math.round(providerInfo.minWidth / density));
                    prefsEdit.putInt("portHeight", Math.round(providerInfo.minHeight / density)
                            + 60);
                    prefsEdit.putInt("landWidth", Math.round(providerInfo.minWidth / density) + 60);
                    prefsEdit.putInt("landHeight", Math.round(providerInfo.minHeight / density));

                }
            }

            prefsEdit.commit();

        }

            // Unscrollable layouts have only 20 slot views, so a larger count is cut back to 20.
            if (!prefs.getBoolean("isScrollable", false) && prefs.getInt("totalContacts", 20) >
                    20) { // reset to max 20 for unscrollable widget

                prefs.edit().putInt("totalContacts", 20).commit();

            }

        // The chosen set is written into the static arrays, so it applies to all widgets drawn
        // until the next call.
        if (prefs.getBoolean("defaultContactPhotosColorfull", true)) {
            defaultContactPhotos = new int[]{R.drawable.contact1, R.drawable.contact2, R.drawable.contact3, R.drawable
                    .contact4, R.drawable.contact5, R.drawable.contact6};
            defaultGroupPhotos = new int[]{R.drawable.contactgroup1, R.drawable.contactgroup2, R.drawable.contactgroup3};
        } else {
            defaultContactPhotos = new int[]{R.drawable.contactmono, R.drawable.contactmono, R.drawable.contactmono, R.drawable
                    .contactmono, R.drawable.contactmono, R.drawable.contactmono};
            defaultGroupPhotos = new int[]{R.drawable.contactgroupmono, R.drawable.contactgroupmono, R.drawable.contactgroupmono};
        }
        } // end method


    /**
     * Position i of the first array is matched against the stored layoutId and replaced by
     * position i of the second. A match also sets conversion4Done, so migrateLayoutV4 does not run
     * afterwards.
     */
    private void migrateLayoutV3(SharedPreferences prefs) {

        SharedPreferences.Editor prefsEdit = prefs.edit();

        Integer layoutIds3[] = {R.attr.autoCompleteTextViewStyle,
                R.attr.autoSizeMaxTextSize,
                R.attr.autoSizeMinTextSize,
                R.attr.autoSizePresetSizes,
                R.attr.autoSizeStepGranularity,
                R.attr.autoSizeTextType,
                R.attr.background,
                R.attr.backgroundSplit,
                R.attr.backgroundStacked,
                R.attr.backgroundTint,
                R.attr.backgroundTintMode,
                R.attr.barLength,
                R.attr.borderlessButtonStyle
        };

        Integer layoutIds4[] = {
                R.layout.layoutscroll09,
                R.layout.layoutscroll10,
                R.layout.layoutscroll10,
                R.layout.layoutscroll05,
                R.layout.layoutscroll07,
                R.layout.layoutscroll03,
                R.layout.layoutscroll06,
                R.layout.layoutscroll01,
                R.layout.layoutinside4x2c5,
                R.layout.layoutinside4x3c6,
                R.layout.layoutinside4x3c9,
                R.layout.layoutinside4x4c10,
                R.layout.layoutinside4x4c13
        };

        // map the old stored id to its layout
        int layoutAttrId = prefs.getInt("layoutId", R.layout.layoutscroll06);

        for (int i = 0; i < layoutIds3.length; i++) {

            if (layoutAttrId == layoutIds3[i]) {
                prefsEdit.putInt("layoutId", layoutIds4[i]);
                prefsEdit.putBoolean("conversion4Done", true);
                break;
            }

        }

        // also update photoSize:
        int photoSize = prefs.getInt("photoSize", 3);

        // Old photoSize values 0 to 7 are mapped to new indexes; for example, 3 becomes 5 and 7
        // becomes 9.
        int[] photoSizeV3 = new int[]{0, 2, 4, 5, 7, 8, 9, 9};

        prefsEdit.putInt("photoSize", photoSizeV3[photoSize]);

            // resave quick actions per slot
            if (!prefs.getBoolean("lockToGroup", false)) {

                // Quick actions stored under a contact key are copied to keys named after the
                // slot. For example, if slot 2 holds key K, the value of K + "quickAction" is
                // copied to "2quickAction".
                int contCount = prefs.getInt("totalContacts", 20);

                for (int i=0; i<contCount; i++) {

                    String contactKey = prefs.getString("contactKey" + String.valueOf(i), "");

                    String quickAction = prefs.getString(contactKey + "quickAction", "");

                    if (!"".equals(quickAction)) {

                        prefsEdit.putString(String.valueOf(i) + "quickAction", quickAction);

                    }

                }

            }

        // prefs shows the committed values, not the editor's pending ones, so this checks whether
        // photoSize was stored before at all. The later putInt replaces the remapped value in the
        // same editor.
        if (prefs.getInt("layoutSize", -1) == 0 && prefs.getInt("photoSize", -1) == -1) {
            prefsEdit.putInt("photoSize", 2);

        }

        prefsEdit.putBoolean("conversion3Done", true);

        prefsEdit.commit();

    }

    /**
     * -1 matches no widget, so the first onUpdate always draws.
     */
    private static int cachedBitmapWidgetId = -1; // widget the cached background was rendered for

    /**
     * Reads colour, transparency and stored size from the widget's prefs and draws a rounded
     * gradient with a 1 dp border into a new bitmap. On out-of-memory it lowers bgndSizeMultiplier
     * and returns null; onUpdate retries until a bitmap is returned.
     */
    private Bitmap renderBackground(Context context, int appWidgetId) {

        float density = context.getResources().getDisplayMetrics().density;
        int border = Math.round(density);

        SharedPreferences prefs = context.getSharedPreferences(
                "com.syvovo.madcontacts.preferences" + String.valueOf(appWidgetId), Context.MODE_PRIVATE);

        int bgndColor = prefs.getInt("backgroundColorPref", 0xFF000000);

        // The transparency percent becomes an alpha value: (100 - t) * 2.55, rounded. For example,
        // 40 gives 153 and 0 gives 255.
        double alphaValue = 100 - prefs.getInt("bgndTransparencyPref",
                0);
        alphaValue *= 2.55;
        alphaValue = Math.round(alphaValue);
        int alpha = (int)alphaValue;

        Paint borderPaint = new Paint();
        borderPaint.setAntiAlias(true);
        borderPaint.setStyle(Paint.Style.STROKE);
        int borderColor = prefs.getInt("borderColorWithTransPref", 0x26FFFFFF);
        borderPaint.setColor(borderColor);
        borderPaint.setStrokeWidth(1F * density);

        int originalAlpha = Color.alpha(bgndColor);

        float hsv[] = new float[3];
        Color.colorToHSV(bgndColor, hsv);
        // The value channel is lowered by 0.05 for the dark tone, then raised by 0.1 for a light
        // tone 0.05 above the original.
        hsv[2] -= 0.05;
        int darkTone = Color.HSVToColor(originalAlpha, hsv);
        hsv[2] += 0.1;
        int lightTone = Color.HSVToColor(originalAlpha, hsv);

        int[] colorArray = new int[3];

        // gradient from light to dark, all with the chosen transparency
        colorArray[0] = (alpha << 24) | (lightTone & 0x00ffffff);
        // The stored transparency replaces the alpha of all three colours; only their RGB bits are
        // kept.
        colorArray[1] = (alpha << 24) | (bgndColor & 0x00ffffff);

        colorArray[2] = (alpha << 24) | (darkTone & 0x00ffffff);


        int widgetWidth;

        int widgetHeight;

        if (!isLandscape(context)) {

                widgetHeight = prefs.getInt("portHeight", 0);
                widgetWidth = prefs.getInt("portWidth", 0);

        } else {

                widgetHeight = prefs.getInt("landHeight", 0);
                widgetWidth = prefs.getInt("landWidth", 0);

        }

        float bgndSizeMultiplier = prefs.getFloat("bgndSizeMultiplier", 1F);

        // Stored dp minus 10, divided by 1.5, then scaled by density and the multiplier. For
        // example, portWidth 320 and portHeight 110 at density 3 give 620 by 200 pixels.
        int width = Math.round
                (((float) (widgetWidth - 10))
                        / 1.5F * density * bgndSizeMultiplier);

        int height = Math.round
                (((float) (widgetHeight - 10))
                        / 1.5F * density * bgndSizeMultiplier);


        // If the widget size is not known yet, use fixed sizes per layout size
        if (width <= 0 || height <= 0) {

            // Layout sizes other than 0 to 4 leave the non-positive values unchanged.
            int layoutSize = prefs.getInt("layoutSize", 0);

            if (layoutSize == 0) {
                width = Math.round(200 * density);
                height = Math.round(50 * density);
            } else if (layoutSize == 1 || layoutSize == 4) {
                width = Math.round(200 * density);
                height = Math.round(100 * density);
            } else if (layoutSize == 2) {
                width = Math.round(200 * density);
                height = Math.round(165 * density);
            } else if (layoutSize == 3) {
                width = Math.round(200 * density);
                height = Math.round(245 * density);
            }

            if (isLargeTablet(context)) {
                width = Math.round(width * 1.5F);
                height = Math.round(height * 1.5F);
            }

        }


        Bitmap bitmap = null;
        try {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError e) {

            System.gc();

            SharedPreferences.Editor prefsEdit = prefs.edit();

            // Below 0.11 the multiplier restarts at 1.1, so 1.0 is stored; otherwise it drops by
            // 0.1.
            if (bgndSizeMultiplier < 0.11) bgndSizeMultiplier = 1.1F;

            prefsEdit.putFloat("bgndSizeMultiplier", (float)(bgndSizeMultiplier - 0.1)).commit();

            return null;
        }

        Canvas canvas = new Canvas(bitmap);

        float edgeSize = 0F;
        // Shape 0 (square) gives a 1 dp radius and shape 1 gives none. Shapes 2 and 3 take the
        // radius from photoSizeFactors for scrollable widgets, or a fixed 5 or 10 dp otherwise.
        // For example, photoSize 5 with shape 3 gives round(9 * 1.3) = 12 dp.
        switch (prefs.getInt("photoShape", 2)) {

            case 0:
                edgeSize = 1F;
                break;
            case 1:
                edgeSize = 0F;
                break;
            case 2:
                if (prefs.getBoolean("isScrollable", false)) {
                    edgeSize = Math.round(photoSizeFactors[prefs.getInt("photoSize", 5)]
                            * 0.5F);
                } else {
                    edgeSize = 5F;
                }
                break;
            case 3:
                if (prefs.getBoolean("isScrollable", false)) {
                    int cornerSize = photoSizeFactors[prefs.getInt("photoSize", 5)];
                    edgeSize = (int) Math.round(cornerSize * 1.3);
                } else {
                    edgeSize = 10F;
                }
                break;

        }

        if (prefs.getBoolean("fitXYPref", false)) edgeSize = 1F;

        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT
                , colorArray);

        // The drawing is inset by the border width on each side, so the stroke drawn next stays
        // inside the bitmap.
        gd.setBounds(border, border, width - border, height - border);

        gd.setCornerRadius(edgeSize * density);
        gd.draw(canvas);

        RectF rect = new RectF(border, border, width - border, height - border);

        canvas.drawRoundRect(rect, edgeSize * density, edgeSize * density, borderPaint);

        // Clearing the flag and recording the id lets onUpdate reuse this bitmap until something
        // else asks for a redraw.
        needsBitmapRefresh = false;

        cachedBitmapWidgetId = appWidgetId;

        return bitmap;
    }


    /**
     * Compares the current pixel width and height of the default display, which swap when the
     * device rotates.
     */
    public boolean isLandscape(Context context) {

        DisplayMetrics dm = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getMetrics(dm);
        int height = dm.heightPixels;
        int width = dm.widthPixels;

        return width > height;

    }


    /**
     * One contact record in contactCache and in the contacts file. clone is shallow; sortContacts
     * clones entries so setting per-slot quick actions does not change the cached record.
     */
    public static class ContactInfo implements Cloneable {
        public String lookupKey;
        public String displayName;
        public String sortName;
        public String quickAction;
        public String photoUri;
        public Integer timesContacted;
        public Integer quickType;
        public Long lastContacted;

        @Override
        protected Object clone() throws CloneNotSupportedException {
            return super.clone();
        }

    }

    /**
     * Display state of one slot. Bitmaps are transient; fallbackBitmap is filled only in slots 0
     * to 5, where it holds the six placeholder photos.
     */
    public static class ContactSlot {

        public String contactKey;
        public String contactName;
        public String photoUri;
        public transient Bitmap photoBitmap;
        public transient Bitmap fallbackBitmap;
        public boolean isAppIcon;
        public int iconIndex;


    }

    /**
     * The "layoutId" pref indexes this array: 0 to 8 are plain layouts, 9 to 17 "inside" layouts,
     * and 18 to 27 scrollable layouts; 23 is layoutscroll06.
     */
    static final Integer[] layoutIds = {

            R.layout.layout4x2c5,

            R.layout.layout4x3c6,

            R.layout.layout4x3c9,

            R.layout.layout4x4c10,

            R.layout.layout4x4c13,

            R.layout.layout5x2c9,

            R.layout.layout5x5c12,

            R.layout.layout5x5c17,

            R.layout.layout5x5c20,

            R.layout.layoutinside4x2c5,

            R.layout.layoutinside4x3c6,

            R.layout.layoutinside4x3c9,

            R.layout.layoutinside4x4c10,

            R.layout.layoutinside4x4c13,

            R.layout.layoutinside5x2c9,

            R.layout.layoutinside5x5c12,

            R.layout.layoutinside5x5c17,

            R.layout.layoutinside5x5c20,

            R.layout.layoutscroll01,

            R.layout.layoutscroll02,

            R.layout.layoutscroll03,

            R.layout.layoutscroll04,

            R.layout.layoutscroll05,

            R.layout.layoutscroll06,

            R.layout.layoutscroll07,

            R.layout.layoutscroll08,

            R.layout.layoutscroll09,

            R.layout.layoutscroll10,

    };

    static final int[] itemLayouts = {

            R.layout.widgetitem01,

            R.layout.widgetitem02,

            R.layout.widgetitem03,

            R.layout.widgetitem04,

            R.layout.widgetitem05,

            R.layout.widgetitem06,

            R.layout.widgetitem07,

            R.layout.widgetitem08,

            R.layout.widgetitem09,

            R.layout.widgetitem10,

    };

    static final int[] insideItemLayouts = {

            R.layout.widgetiteminside01,

            R.layout.widgetiteminside02,

            R.layout.widgetiteminside03,

            R.layout.widgetiteminside04,

            R.layout.widgetiteminside05,

            R.layout.widgetiteminside06,

            R.layout.widgetiteminside07,

            R.layout.widgetiteminside08,

            R.layout.widgetiteminside09,

            R.layout.widgetiteminside10,

    };

    /**
     * Counters for the 800 ms debounce in onAppWidgetOptionsChanged; both go back to 0 when the
     * last pending runnable runs.
     */
    private static int pendingOptionsChanges = 0;
    private static int completedOptionsChanges = 0;


    /**
     * getPhoto is true when names and photo URIs already come from a group query or a sort, so
     * loadContactPhotos skips its cache lookup. The one-time flags getGroupOnce and sortOnce are
     * cleared only after buildContactSlots has read them.
     */
    public static ContactSlot[] loadContactSlots(Context context, int
            appWidgetId, SharedPreferences prefs) {

        ContactSlot[] contactSlots = buildContactSlots(context, prefs, appWidgetId);

        boolean getPhoto = false;

        if (prefs.getBoolean("lockToGroup", false) ||
                prefs.getBoolean("getGroupOnce", false) ||
                prefs.getBoolean("keepSorted", false) ||
                prefs.getBoolean("sortOnce", false)) {
            prefs.edit().putBoolean("getGroupOnce", false).apply();
            prefs.edit().putBoolean("sortOnce", false).apply();
            getPhoto = true;
        }
        loadContactPhotos(context, prefs, appWidgetId, contactSlots, getPhoto);

        return contactSlots;

    }

    /**
     * Fills slot keys from one of three sources: a group query, a sort of cached contacts, or the
     * stored "contactKeyN" prefs. Slots past the list get empty keys, and their stored keys and
     * quick actions are removed. It may wait up to about 10 seconds for the contact cache.
     */
    public static ContactSlot[] buildContactSlots(Context context, SharedPreferences prefs, int appWidgetId) {

        ArrayList<ContactInfo> groupContacts = null;
        final SharedPreferences.Editor editor = prefs.edit();

        int totalContacts = prefs.getInt("totalContacts", 20);

        String[] keys = new String[totalContacts];

        for (int i = 0; i < totalContacts; i++) {
            keys[i] = prefs.getString("contactKey" + String.valueOf(i), "");
        }

        if (prefs.getBoolean("lockToGroup", false) ||
                prefs.getBoolean("getGroupOnce", false)) {

            groupContacts = loadGroupContacts(context, prefs, keys);

            if (groupContacts != null && groupContacts.size() > 0) { // group contacts has been set

                boolean lockToGroup = prefs.getBoolean("lockToGroup", false);

                // A one-time group load moves quick actions stored per contact key to
                // slot-numbered keys. When locked to the group, the slot keys are only removed.
                if (prefs.getBoolean("getGroupOnce", false)) {

                    // move the quick actions saved per contact key to the slots:
                    for (int i = 0; i < totalContacts; i++) {

                        editor.remove(String.valueOf(i) + "quickAction");

                        if (!lockToGroup) {
                            String contactKey = prefs.getString("contactKey" + String.valueOf(i), "");

                            String quickAction = prefs.getString(contactKey + "quickAction", "");

                            if (!"".equals(quickAction)) {

                                editor.putString(String.valueOf(i) + "quickAction", quickAction);

                                editor.putInt(String.valueOf(i) + "quickType",
                                        prefs.getInt(contactKey + "quickType", 1));

                            }
                        }
                    }
                }

                // With spotsGroupSize the slot count follows the group size, plus one for the
                // preferences slot unless noWidgetPrefs is set. For example, 7 members give 8
                // slots.
                if (prefs.getBoolean("spotsGroupSize", false)) {

                    totalContacts = groupContacts.size();

                    if (!prefs.getBoolean("noWidgetPrefs", false)) totalContacts += 1;

                    editor.putInt("totalContacts", totalContacts).commit();
                }

            } else { // failed to get group, reset group prefs:

                editor.putBoolean("lockToGroup", false);
                editor.putBoolean("spotsGroupSize", false);
                editor.putInt("groupId", -2);
                editor.putString("groupName", "");
            }

// A widget that is not locked gets groupId -2, so later calls of loadGroupContacts return null.
if (!prefs.getBoolean("lockToGroup", false)) editor.putInt("groupId", -2);

            editor.commit();

        } // end if locked to group

        // Runs for the two contacted-order sorts or when the slots are not filled from a group.
        // The keys are read again because the group step may have rewritten them and changed
        // totalContacts.
        if (prefs.getInt("sortOrder", 0) == 2 ||
                prefs.getInt("sortOrder", 0) == 3 || // contacted order
                (!prefs.getBoolean("lockToGroup", false)
                        && !prefs.getBoolean("getGroupOnce", false))) {

            keys = new String[totalContacts];

                for (int i = 0; i < totalContacts; i++) {
                    keys[i] = prefs.getString("contactKey" + String.valueOf(i), "");
                }


            if (!contactsLoaded || contactCache == null) {

                boolean cacheLoaded = false;

                // The file is read directly only while no load is pending or running, so a
                // half-written file is not read.
                if (contactLoadTask == null || contactLoadTask.getStatus() == AsyncTask.Status.FINISHED) {
                    cacheLoaded = loadContactsFromFile(context);
                    if (cacheLoaded) contactsLoaded = true;
                }

                if (!cacheLoaded) {

                    int loadWidgetCounter = 0;

                    // wait up to about 10 seconds for the contacts to be loaded
                    while (!contactsLoaded && !loadFailed) {

                        if (contactLoadTask == null || contactLoadTask.getStatus() == AsyncTask.Status.FINISHED) {
                            loadContacts(context);
                        }

                        try {
                            Thread.sleep(100);
                        } catch (Exception e) {
                        }

                        if (++loadWidgetCounter > 100) {
                            loadFailed = true;
                            break;
                        }

                    }

                    // An empty map lets the later lookups run without a null cache.
                    if (loadFailed && contactCache == null)
                        contactCache = new HashMap<String, ContactInfo>();

                }

            }

            // refresh the contacts file if it is older than a minute
            if ((System.currentTimeMillis() - prefs.getLong("contactFileSaved", 0) > 60000)) {
                android.os.Handler mainHandler = new android.os.Handler(Looper.getMainLooper());
                mainHandler.postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                loadContacts(context);
                            }
                        }, 5000);


            }

            // Sorting happens only with keepSorted or a pending sortOnce; its result replaces any
            // group list.
            if (contactCache != null && (prefs.getBoolean("keepSorted", false) || prefs.getBoolean
                    ("sortOnce", false))) {

                groupContacts = sortContacts(context, prefs, keys, appWidgetId);

            }

        } // end sorted method

        // At least six slots, because slots 0 to 5 hold the six placeholder bitmaps.
        int arrayLength = totalContacts > 6 ? totalContacts : 6;

        ContactSlot[] contactSlots = new ContactSlot[arrayLength];

        for (int i = 0; i < arrayLength; i++) {
            contactSlots[i] = new ContactSlot();
        }

        if (groupContacts == null || groupContacts.isEmpty()) {

            // keys was sized from totalContacts when it was last read, so this loop fills the
            // slots it covers and the next loop clears the rest.
            int slotCount = keys.length;

            for (int i = 0; i < slotCount; i++) {

                contactSlots[i].contactKey = keys[i];

            }

            // clear slots beyond the known keys
            for (int i = slotCount; i < totalContacts; i++) {

                contactSlots[i].contactKey = "";
                editor.remove("contactKey" + String.valueOf(i));
                editor.remove(String.valueOf(i) + "quickAction");

            }

        } else {

            // Names and photo URIs come straight from the list, which is why loadContactSlots
            // skips the cache lookup in this case.
            int listSize = groupContacts.size();

            for (int i = 0; i < listSize; i++) {

                contactSlots[i].contactKey = groupContacts.get(i).lookupKey;
                contactSlots[i].contactName = groupContacts.get(i).displayName;
                contactSlots[i].photoUri = groupContacts.get(i).photoUri;

            }

            // clear slots beyond the list
            for (int i = listSize; i < totalContacts; i++) {

                contactSlots[i].contactKey = "";
                editor.remove("contactKey" + String.valueOf(i));
                editor.remove(String.valueOf(i) + "quickAction");

            }
        }

        editor.commit();

        return contactSlots;

    }


    /**
     * Returns the slot list for a locked group, or null without READ_CONTACTS granted or with
     * groupId -2. App and group slots keep their positions. Keys are written back to prefs. If the
     * group query returns no rows, the group lock is released.
     */
    @SuppressLint("InlinedApi")
    public static ArrayList<ContactInfo> loadGroupContacts(Context context, SharedPreferences prefs, String[] keys) {

        if (ContextCompat.checkSelfPermission(context, "android.permission.READ_CONTACTS") != PackageManager.PERMISSION_GRANTED) {

            return null;

        }

        int currentGroupId = prefs.getInt("groupId", -2);

        if (currentGroupId == -2) return null;

        SharedPreferences.Editor editor = prefs.edit();

        Uri personUri = ContactsContract.Data.CONTENT_URI;

        String[] projection;

        String selection = null;

        String[] selectionArgs = null;

        // groupId -1 means all contacts
        if (currentGroupId == -1) {
            if (prefs.getBoolean("onlyNumbers", false)) {
                selection = Contacts.HAS_PHONE_NUMBER + ">0";
            }
        } else {

            if (prefs.getBoolean("groupIsFav", false)) {
                selection = prefs.getBoolean("onlyNumbers", false) ? "((" + Contacts.STARRED +
                        "=1) AND (" + Contacts.HAS_PHONE_NUMBER + ">0 ))" : Contacts.STARRED + "=1";
            } else {
                // data1 is the group row id column of a group membership row, so both variants
                // filter on the same column.
                selection = prefs.getBoolean("onlyNumbers", false) ? "((data1=" +
                        currentGroupId + ") AND (" + Contacts.HAS_PHONE_NUMBER + ">0 ))"
                        : ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID +
                        "=" + currentGroupId;
            }

        }

        int sortOrder = prefs.getInt("sortOrder", 0);

        // Custom order: for a real group, the member lookup keys are collected first, then
        // structured-name rows are queried with an IN list of those keys, and the result is sorted
        // later by family name. Single quotes in a key are doubled to keep it a SQL literal: a key
        // containing ' becomes '' inside the quotes.
        if (sortOrder == 4) { // custom sort order

            if (currentGroupId != -1 && ! prefs.getBoolean("groupIsFav", false)) {

                // collect the lookup keys of the group members first
                Cursor groupCursor = context.getContentResolver()
                        .query(personUri, new String[]{
                        ContactsContract.Data.LOOKUP_KEY
                        }, selection, null, null);

                String inList = "";
                try {
                    int lookupKeyColumn = groupCursor.getColumnIndex(ContactsContract
                            .Data.LOOKUP_KEY);
                    while (groupCursor.moveToNext()) {

                        String key = groupCursor.getString(lookupKeyColumn);

                        if (key != null) key = key.replace("'", "''");

                        inList = inList + ",'" + key + "'";
                    }
                } catch (Exception e) {
                    Crashlytics.logException(e);
                } finally {
                    if (groupCursor != null) groupCursor.close();
                }

                if (inList.length() > 0) inList = inList.substring(1);
                selection = ContactsContract.Data.MIMETYPE + "=? AND " + ContactsContract.Data
                        .LOOKUP_KEY +
                        " in (" + inList + ")";
                selectionArgs = new String[]{ContactsContract.CommonDataKinds.StructuredName
                        .CONTENT_ITEM_TYPE};
            } else {
                if (selection == null) {
                    selectionArgs = new String[]{ContactsContract.CommonDataKinds.StructuredName
                            .CONTENT_ITEM_TYPE};
                    selection = ContactsContract.Data.MIMETYPE + " = ?";
                } else {
                    selection = selection + " AND " + ContactsContract.Data.MIMETYPE + "=?";
                    selectionArgs = new String[]{ContactsContract.CommonDataKinds.StructuredName
                            .CONTENT_ITEM_TYPE};
                }
            }
        }

        // Under custom order, this records the positions of app and group slots so they can be put
        // back after sorting.
        final ArrayList<Integer> invisibleSlots = sortOrder == 4 ? new ArrayList<Integer>() : null;

        String sort;
            // Sort keys: 2 by times contacted, 3 by last contact time, both descending with the
            // name as tie-break; 1 by display name; anything else by family name (DATA3).
            if (sortOrder == 2) {

                projection = new String[]{ContactsContract.Data.LOOKUP_KEY,
                        ContactsContract.Contacts.TIMES_CONTACTED, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.PHOTO_URI};

                sort = ContactsContract.Contacts.TIMES_CONTACTED +

                        " DESC, " + ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC";

            } else if (sortOrder == 3) {

                projection = new String[]{ContactsContract.Data.LOOKUP_KEY,
                        ContactsContract.Contacts.LAST_TIME_CONTACTED, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.PHOTO_URI};

                sort = ContactsContract.Contacts.LAST_TIME_CONTACTED +

                        " DESC, " + ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC";

            } else if (sortOrder == 1) {

                projection = new String[]{ContactsContract.Data.LOOKUP_KEY,
                        ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.PHOTO_URI};

                sort = ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC";

            } else { // group default = 0 (or custom sort)

                projection = new String[]{ContactsContract.Data.LOOKUP_KEY,
                        ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Data.DATA3,
                        ContactsContract.CommonDataKinds.Phone.PHOTO_URI};

                sort = ContactsContract.Data.DATA3 + " COLLATE LOCALIZED ASC";


            }


        ArrayList<ContactInfo> returnArray = new ArrayList<ContactInfo>();

        Cursor contactCursor = context.getContentResolver()
                .query(personUri, projection, selection, selectionArgs, sort);

        try {

            int lookupKeyIndex = contactCursor.getColumnIndex(ContactsContract.Data.LOOKUP_KEY);

            int nameIndex = contactCursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);

            int sortNameIndex = contactCursor.getColumnIndex(ContactsContract.Data.DATA3);

            int photoUriIndex = contactCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_URI);

            int totalContacts = prefs.getInt("totalContacts", 20);

            final boolean spotsGroupSize = prefs.getBoolean("spotsGroupSize", false);

            // With spotsGroupSize, there are as many slots as rows, but never fewer than
            // totalContacts.
            int slotCount = spotsGroupSize ? Math.max(contactCursor.getCount(), totalContacts) : totalContacts;

            // A preferences slot at the end is emptied so a member can take it; loadContactPhotos
            // puts it back into the last slot of a scrollable widget when that slot is empty.
            if ((keys[totalContacts - 1]).equals("applicationPreferences")) keys[totalContacts - 1] = "";

            Set<String> contactKeys = new HashSet<String>();

            for (int i = 0; i < slotCount; i++) {

                // app and group slots keep their place
                if (i < totalContacts && (keys[i].startsWith("application") || keys[i]
                        .startsWith("morecontacts"))) {

                    if (sortOrder != 4) {
                        ContactInfo contactIdentity = new ContactInfo();

                        contactIdentity.lookupKey = keys[i];

                        returnArray.add(contactIdentity);

                    } else {
                        invisibleSlots.add(i);
                    }

                    if (spotsGroupSize) {
                        slotCount += 1;
                    }

                    continue;
                }

                if (contactCursor.moveToNext()) {

                    final String key = contactCursor.getString(lookupKeyIndex);

                    // a repeated row of the same contact takes no slot
                    if (contactKeys.contains(key)) {

                        i--;

                        continue;

                    }

                    contactKeys.add(key);

                    ContactInfo contactIdentity = new ContactInfo();

                    contactIdentity.lookupKey = key;

                    editor.putString("contactKey" + String.valueOf(i), contactIdentity.lookupKey);

                    try {
                        contactIdentity.displayName = contactCursor.getString(nameIndex);

                        if (contactIdentity.displayName == null) {
                            contactIdentity.displayName = "";
                        }

                    } catch (Exception e) {
                        contactIdentity.displayName = "";
                    }

                    try {

                        contactIdentity.sortName = contactCursor.getString(sortNameIndex);

                        if (contactIdentity.sortName == null) {
                            contactIdentity.sortName = contactIdentity.displayName;

                        }
                    } catch (Exception e) {

                        contactIdentity.sortName = contactIdentity.displayName;

                    }

                    contactIdentity.photoUri = contactCursor.getString(photoUriIndex);

                    returnArray.add(contactIdentity);

                } else if (!spotsGroupSize) {

                    // no more group members: fill the remaining slots with empty ones
                    if (sortOrder != 4) {

                        returnArray.add(new ContactInfo());
                        editor.putString("contactKey" + String.valueOf(i), "");

                    }

                } else {

                    break;

                }

            } // end for over the slots

            // A group with no rows releases the lock, so the next update no longer queries it.
            if (contactCursor.getCount() < 1) {

                editor.putBoolean("lockToGroup", false);
                editor.putInt("groupId", -2);
                editor.putString("groupName", "");

            }

            editor.commit();

        } catch (Exception e) {
            Crashlytics.logException(e);
        } finally {
            if (contactCursor != null) contactCursor.close();
        }

        // sort, then put the app and group slots back at their positions
        if (sortOrder == 4) { // custom sort order

            final Collator c = Collator.getInstance(context.getResources().getConfiguration().locale);
            c.setStrength(Collator.TERTIARY);

            Collections.sort(returnArray, new Comparator<ContactInfo>() {
                @Override
                public int compare(ContactInfo o1, ContactInfo o2) {
                    try {
                        return c.compare(o1.sortName, o2.sortName);
                    } catch (Exception e) {
                        return -1;
                    }
                }
            });


            int size = invisibleSlots.size();

            for (int i = 0; i < size; i++) {

                if (invisibleSlots.get(i) >= returnArray.size()) {

                    for (int j = returnArray.size(); j < invisibleSlots.get(i); j++) {

                        ContactInfo contactIdentity = new ContactInfo();

                        contactIdentity.lookupKey = "";

                        returnArray.add(contactIdentity);
                    }

                }

                ContactInfo contactIdentity = new ContactInfo();

                contactIdentity.lookupKey = keys[invisibleSlots.get(i)];

                returnArray.add(invisibleSlots.get(i), contactIdentity);
            }

            size = returnArray.size();

            for (int i = 0; i < size; i++) {

                editor.putString("contactKey" + String.valueOf(i), returnArray.get(i).lookupKey);

            }

            editor.commit();

        }

        return returnArray;
    }


    /**
     * Collects the cached contacts for the non-empty keys, each as a copy carrying its slot's
     * quick action, and sorts them by sortOrder. App and group keys are then put back at their own
     * index, and empty entries pad the list to totalContacts. Keys and quick actions are stored
     * again by the new index, so quick actions move with their contact. For example, keys [A,
     * appX, B] sorted by name with B before A become [B, appX, A], and "0quickAction" then holds
     * B's action.
     */
    public static ArrayList<ContactInfo> sortContacts( Context context, SharedPreferences prefs, String[] keys, int widgetId) {

        int sortOrder = prefs.getInt("sortOrder", 0);
        final SharedPreferences.Editor editor = prefs.edit();

        ArrayList<ContactInfo> returnArray = new ArrayList<ContactInfo>();

        int totalContacts = prefs.getInt("totalContacts", 20);

        for (int i = 0; i < totalContacts; i++) {

             if (keys[i].equals("")) continue;

                    ContactInfo contactIdentity = contactCache.get(keys[i]);

                    // A contact missing from the cache is added through
                    // ContactClick.addOrUpdateContact and looked up again; if still missing, the
                    // slot is dropped before sorting and ends up empty after padding.
                    if (contactIdentity == null && !keys[i].startsWith("application") && !keys[i].startsWith("morecontacts")) {
                        // contact not in the cache yet
                        ContactClick.addOrUpdateContact(context, widgetId, keys[i]);
                        contactIdentity = contactCache.get(keys[i]);
                    }

                if (contactIdentity == null) continue;

                try {
                    contactIdentity = (ContactInfo) contactCache
                            .get(keys[i]).clone();
                } catch (CloneNotSupportedException ex) {
                        Crashlytics.logException(ex);
                        }

                contactIdentity.quickAction = prefs.getString(String.valueOf
                        (i) + "quickAction", "");

                contactIdentity.quickType = prefs.getInt(String.valueOf
                        (i) + "quickType", 1);

                        returnArray.add(contactIdentity);


        } // end for over keys

        final Collator c = Collator.getInstance(context.getResources().getConfiguration().locale);
        c.setStrength(Collator.TERTIARY);


        switch (sortOrder) {

            case 1: { // alphabetical order

                Collections.sort(returnArray, new Comparator<ContactInfo>() {
                    @Override
                    public int compare(ContactInfo o1, ContactInfo o2) {
                        try {
                            return c.compare(o1.displayName, o2.displayName);
                        } catch (Exception e) {
                            return -1;
                        }
                    }
                });


                break;
            }

            case 2: { // frequency order

                Collections.sort(returnArray, new Comparator<ContactInfo>() {
                    @Override
                    public int compare(ContactInfo o1, ContactInfo o2) {
                        try {
                            int result = o2.timesContacted.compareTo(o1.timesContacted);

                            if (result != 0) return result;

                            return c.compare(o1.displayName, o2.displayName);


                        } catch (Exception e) {
                            return -1;
                        }
                    }
                });


                break;
            }

            case 3: { // recently contacted order

                Collections.sort(returnArray, new Comparator<ContactInfo>() {
                    @Override
                    public int compare(ContactInfo o1, ContactInfo o2) {
                        try {

                        int result = o2.lastContacted.compareTo(o1.lastContacted);

                        if (result != 0) return result;

                        return c.compare(o1.displayName, o2.displayName);

                        } catch (Exception e) {
                            return -1;
                        }

                    }
                });

                break;

            }

            case 4: { // custom sort order

            Collections.sort(returnArray, new Comparator<ContactInfo>() {
                    @Override
                    public int compare(ContactInfo o1, ContactInfo o2) {
                        try {
                            return c.compare(o1.sortName, o2.sortName);
                        } catch (Exception e) {
                            return -1;
                        }
                    }
                });

                break;

            }

            default : { // no sorting

                break;

            }

        }

        for (int i = 0; i < totalContacts; i++) {

            // Inserting at i shifts the sorted entries behind the app slot to the right, so each
            // app or group key returns to its original index.
            if (!keys[i].equals("") && (keys[i].startsWith("application") || keys[i].startsWith
                    ("morecontacts"))) { // app and group slots keep their place

                ContactInfo contactIdentity = new ContactInfo();

                contactIdentity.lookupKey = keys[i];

                returnArray.add(i, contactIdentity);

                editor.remove(String.valueOf(i) + "quickAction");

            } else {

                // When the sorted list is used up, an empty entry fills slot i so every index up
                // to totalContacts exists.
                if (returnArray.size() <= i) {

                    ContactInfo contactIdentity = new ContactInfo();

                    contactIdentity.lookupKey = "";

                    returnArray.add(contactIdentity);
                }

            }

            editor.putString("contactKey" + String.valueOf(i), returnArray.get(i).lookupKey);

            // Only copied entries carry a quickAction; the inserted app and padding entries have
            // none, so their slot keys are removed.
            if (returnArray.get(i).quickAction != null) {
                editor.putString(String.valueOf(i) + "quickAction", returnArray.get(i).quickAction);
                editor.putInt(String.valueOf(i) + "quickType", returnArray.get(i).quickType);
            } else {
                editor.remove(String.valueOf(i) + "quickAction");
                editor.remove(String.valueOf(i) + "quickType");
            }

        }

        editor.commit();

        return returnArray;

    }


    /**
     * Replaces the private "contacts" file. After any failure the partial file is deleted, so
     * loadContactsFromFile fails instead of reading a broken file.
     */
    static void saveContactsFile(final Context context, ArrayList<ContactInfo> contacts) {

        try (FileOutputStream fos = context.openFileOutput("contacts", Context.MODE_PRIVATE)) {

            ObjectOutputStream os = new ObjectOutputStream(fos);

            writeContacts(os, contacts);


            os.flush();
            os.close();

        } catch (Exception e) {

            Crashlytics.logException(e);

            e.printStackTrace();

            File dir = context.getFilesDir();

            File file = new File(dir, "contacts");

            file.delete();

        }

    }

    /**
     * Format: the count, then per contact the lookup key, display name, sort name ("" for null or
     * empty), timesContacted as int, lastContacted as long (0 for null) and photo URI ("" for
     * null). readContacts reads the fields in the same order. timesContacted is unboxed, and
     * loadContacts always sets it.
     */
    static synchronized void writeContacts(ObjectOutputStream out,
                                                 ArrayList<ContactInfo> contacts) throws IOException {

        final int size = contacts.size();

        out.writeInt(size);

        for (int i = 0; i < size; i++) {

            out.writeUTF(contacts.get(i).lookupKey);

            if (contacts.get(i).displayName == null || contacts.get(i).displayName.isEmpty()) {

                out.writeUTF("");

            } else {

                out.writeUTF(contacts
                        .get(i).displayName);
            }

            if (contacts.get(i).sortName == null || contacts.get(i).sortName.isEmpty()) {

                out.writeUTF("");

            } else {


                out.writeUTF(contacts
                        .get(i).sortName);

            }

            out.writeInt(contacts.get(i).timesContacted);

            if (contacts.get(i).lastContacted == null) out.writeLong(0L);

            else out.writeLong(contacts.get(i).lastContacted);


            if (contacts.get(i).photoUri == null) {

                out.writeUTF("");

            } else {

                out.writeUTF(contacts
                    .get(i).photoUri);

            }

        }

    }


    /**
     * Mirrors writeContacts. An empty photo string becomes a null photoUri, empty names stay "",
     * and a repeated key keeps the later record.
     */
    static HashMap<String, ContactInfo> readContacts(ObjectInputStream in) throws IOException {

        HashMap<String, ContactInfo> contacts = new HashMap<String, ContactInfo>();

        final int size = in.readInt();

        for (int i = 0; i < size; i++) {

            final String key = in.readUTF();

            ContactInfo contactIdentity = new ContactInfo();

            contactIdentity.lookupKey = key;

            contactIdentity.displayName = in.readUTF();
            contactIdentity.sortName = in.readUTF();
            contactIdentity.timesContacted = in.readInt();
            contactIdentity.lastContacted = in.readLong();

            String uriString = in.readUTF();

            if (!uriString.equals("")) {
                contactIdentity.photoUri = uriString;
            }

            contacts.put(key, contactIdentity);

        }

        return contacts;
    }

    /**
     * Works out photo sizes, builds the six placeholder bitmaps into slots 0 to 5, then fills each
     * slot by key type: empty, app, group or contact. It also sets the quick-action icon index.
     * Out-of-memory recycles all slot photos, lowers sizeMultiplier, asks for a new update and
     * stops.
     */
    @SuppressLint("InlinedApi")
    public static void loadContactPhotos(Context context, final SharedPreferences prefs,
                                         int appWidgetId, ContactSlot[] contactSlots, boolean getPhoto) {

        final SharedPreferences.Editor editor = prefs.edit();

        float density = context.getResources().getDisplayMetrics().density;
        int border = Math.round(density);

        float sizeMultiplier = prefs.getFloat("sizeMultiplier", 1F);

        int totalContacts = prefs.getInt("totalContacts", 20);

        boolean hideNames = prefs.getBoolean("hideNames", false);

        boolean lockToGroup = prefs.getBoolean("lockToGroup", false);

        boolean fitXYPref = prefs.getBoolean("fitXYPref", false);

        int photoShape = prefs.getInt("photoShape", 2);

        BitmapFactory.Options options = new BitmapFactory.Options();

        options.inPreferredConfig = Bitmap.Config.ARGB_8888;


        Paint bitmapPaint = new Paint();

        bitmapPaint.setAntiAlias(true);


        Paint paintBorder = new Paint();

        paintBorder.setAntiAlias(true);

        paintBorder.setStyle(Paint.Style.STROKE);

        paintBorder.setColor(prefs.getInt("borderColorWithTransPref", 0x26FFFFFF));

        paintBorder.setStrokeWidth(1F * density);

        paintBorder.setShadowLayer(density, 0F, 0F, 0x50505050);

        int bigPhotoQuant = prefs.getInt("bigContactsQuant", 0);

        int widgetItemWidth;

        int widgetItemHeight;

        // Scrollable widgets use the square photoSizes value. Unscrollable widgets use (portWidth
        // - 10) dp divided by 4.5, or by 5.5 for layout sizes 5 and 6. For example, portWidth 320
        // at density 2 gives 620 / 4.5 = 138 px, and a big photo 2.2 times that, 304 px.
        if (prefs.getBoolean("isScrollable", false)) {

            widgetItemWidth = Math.round(photoSizes[prefs.getInt("photoSize", 5)] * density);

            widgetItemHeight = widgetItemWidth;

        } else {

            if (prefs.getInt("layoutSize", 0) != 5
                    && prefs.getInt("layoutSize", 0) != 6) {
                widgetItemWidth = Math.round((prefs.getInt("portWidth", 200) - 10) * density / 4.5F);
            } else {
                widgetItemWidth = Math.round((prefs.getInt("portWidth", 200) - 10) * density / 5.5F);
            }

            int layoutResId = layoutIds[prefs.getInt("layoutId", 23)];

            // big photos of the 5x5 layouts with 12 or 17 contacts are larger
            widgetItemHeight = layoutResId != R.layout.layout5x5c12
                    && layoutResId != R.layout.layout5x5c17 && layoutResId != R.layout
                    .layoutinside5x5c12 && layoutResId != R.layout.layoutinside5x5c17 ?
                    Math.round(widgetItemWidth * 2.2F) :
                    Math.round(widgetItemWidth * 3.5F);

        }

        int desiredPhotoMeasure = Math.round(widgetItemWidth * sizeMultiplier);

        int largerDesiredPhotoMeasure = Math.round(widgetItemHeight * sizeMultiplier);

        // When the width is unknown and the size comes out too small, border + 40 px and three
        // times that are used instead.
        if (desiredPhotoMeasure - border <= 0) {
            desiredPhotoMeasure = border + 40;
            largerDesiredPhotoMeasure = desiredPhotoMeasure * 3;
        }

        float cornerSize = photoSizeFactors[prefs.getInt("photoSize", 5)] * density;

        // default photos, stored in the first six slots
        for (int i = 0; i < 6; i++) {

            Bitmap defaultPhoto = BitmapFactory.decodeResource(context.getResources(),
                    defaultContactPhotos[i]);

            // The photo is scaled to the measure minus the border, leaving room for the border
            // drawn by makeClippedPhoto.
            int scaledSize = desiredPhotoMeasure - border;

            Bitmap scaledPhoto = Bitmap.createScaledBitmap(defaultPhoto, scaledSize, scaledSize, true);

            if (!fitXYPref) {

                contactSlots[i].fallbackBitmap = makeClippedPhoto(scaledPhoto, desiredPhotoMeasure, border,
                        bitmapPaint, paintBorder, cornerSize, photoShape);

            } else {

                contactSlots[i].fallbackBitmap = scaledPhoto;

            }

        } // end for over default slots

        for (int i = 0; i < totalContacts; i++) {

            try {

                if (contactSlots[i].photoBitmap != null) {
                    contactSlots[i].photoBitmap.recycle();
                    contactSlots[i].photoBitmap = null;
                }

                contactSlots[i].isAppIcon = false;

                // The first bigContactsQuant slots use the larger measure.
                int slotMeasure = i >= bigPhotoQuant ? desiredPhotoMeasure : largerDesiredPhotoMeasure;

                Bitmap bitmap = null;

                if (contactSlots[i].contactKey == null || contactSlots[i].contactKey.equals("")
                        || contactSlots[i].contactKey.isEmpty()) {

                    // The last slot of a scrollable widget becomes the preferences slot unless
                    // noWidgetPrefs is set; other empty slots get the "add" label and no bitmap.
                    if ((i == (totalContacts - 1))
                            && (prefs.getBoolean("isScrollable", false)) && !prefs.getBoolean("noWidgetPrefs", false)) {
                        // last slot of a scrollable widget opens the widget preferences
                        editor.putString("contactKey" + String.valueOf(i), "applicationPreferences").commit();

                        contactSlots[i].contactKey = "applicationPreferences";

                        bitmap = createAppIconBitmap(context, prefs, contactSlots[i], slotMeasure, i);

                        contactSlots[i].isAppIcon = true;

                    } else {

                        if (!lockToGroup) {
                            contactSlots[i].contactName = context.getResources().getString(R.string.add_contact);
                        } else {
                            contactSlots[i].contactName = context.getResources().getString(R.string.add_other);
                        }

                        bitmap = null;

                    }

                } else if (contactSlots[i].contactKey.startsWith("application")) {

                    bitmap = createAppIconBitmap(context, prefs, contactSlots[i], slotMeasure, i);

                    contactSlots[i].isAppIcon = true;

                } else if (contactSlots[i].contactKey.startsWith("morecontacts")) {

                    // key holds the group name and optionally ";" and the group id
                    String groupInfo = contactSlots[i].contactKey.substring(12);

                    // The key is "morecontacts" (12 characters) followed by the group name and an
                    // optional ";" plus group id. For example, "morecontactsFriends;7" gives the
                    // name "Friends" and group id 7. The last ";" counts, as a name may hold one.
                    // Without ";", groupId stays -2, and the file looked up is "groupPhoto-2".
                    int separator = groupInfo.lastIndexOf(";");

                    int groupId = -2;

                    if (separator != -1) {
                        contactSlots[i].contactName = groupInfo.substring(0, separator);
                        separator++;
                        groupId = Integer.valueOf(groupInfo.substring(separator));
                    } else {
                        contactSlots[i].contactName = groupInfo;
                    }

                    // A group placeholder is picked at random from 0 to 2 the first time and
                    // stored, so the slot keeps the same picture across updates.
                    int groupPic = prefs.getInt(String.valueOf(i) + "GroupPic", -1);

                    if (groupPic == -1) {
                        groupPic = new Random().nextInt(3);
                        editor.putInt(String.valueOf(i) + "GroupPic", groupPic);
                        editor.commit();
                    }

                    // decodeFile returns null when no photo file exists for the group id; scaling
                    // null then throws, and the catch uses the stored placeholder.
                    try {
                        Bitmap groupPhoto = BitmapFactory.decodeFile(new File(context.getFilesDir()
                                + "/group_photos/", "groupPhoto" + groupId).getAbsolutePath(), options);
                        int scaledSize = slotMeasure - border;
                        bitmap = Bitmap.createScaledBitmap(groupPhoto, scaledSize, scaledSize, true);
                    } catch (Exception e) {
                        Bitmap groupPhoto = BitmapFactory.decodeResource(context.getResources(),
                                defaultGroupPhotos[groupPic]);
                        int scaledSize = slotMeasure - border;
                        bitmap = Bitmap.createScaledBitmap(groupPhoto, scaledSize, scaledSize, true);
                    }

                } else {

                    boolean securityError = false;

                    try {

                        // Without getPhoto, the name and photo URI come from contactCache. A
                        // contact still missing after one reload attempt empties the slot and
                        // shows the "add" label.
                        if (!getPhoto) {

                            ContactInfo cachedContact = contactCache.get(contactSlots[i].contactKey);

                            if (cachedContact == null) {
                                // try to reload the missing contact
                                ContactClick.addOrUpdateContact(context, appWidgetId, contactSlots[i].contactKey);
                                cachedContact = contactCache.get(contactSlots[i].contactKey);
                            }

                            if (cachedContact != null) {

                                contactSlots[i].contactName = cachedContact.displayName;
                                contactSlots[i].photoUri = cachedContact.photoUri;

                            } else {

                                contactSlots[i].contactKey = "";

                                if (lockToGroup) {
                                    contactSlots[i].contactName = context.getResources().getString(R.string.add_other);
                                } else {
                                    contactSlots[i].contactName = context.getResources().getString(R.string.add_contact);
                                }

                                contactSlots[i].photoUri = null;

                            }

                        }

                        bitmap = null;

                        if (contactSlots[i].photoUri != null) {

                            // The contact's photo is read through its content URI.
                            // FileNotFoundException leaves the bitmap null; small slots then show
                            // a placeholder in onUpdate, and big slots get one below.
                            try (InputStream photoIn = context.getContentResolver().openAssetFileDescriptor(
                                    Uri.parse(contactSlots[i].photoUri), "r").createInputStream()) {

                                Bitmap contactPhoto = BitmapFactory.decodeStream(photoIn);

                                int scaledSize = slotMeasure - border;

                                bitmap = Bitmap.createScaledBitmap(contactPhoto, scaledSize, scaledSize, true);

                                // Names are hidden only for contacts that have a real photo.
                                if (hideNames && bitmap != null) {

                                    contactSlots[i].contactName = "";

                                }

                            } catch (FileNotFoundException e) {

                                bitmap = null;

                            }

                        }

                        try {

                            Integer quickType = 1;

                            String quickAction = "";

                            // A group-locked widget reads quick actions by contact key, other
                            // widgets by slot number.
                            if (prefs.getBoolean("lockToGroup", false)) {

                                quickAction = prefs.getString(contactSlots[i].contactKey + "quickAction", "");

                                quickType = prefs.getInt(contactSlots[i].contactKey + "quickType", 1);

                            } else {

                                quickAction = prefs.getString(String.valueOf
                                        (i) + "quickAction", "");

                                quickType = prefs.getInt(String.valueOf
                                        (i) + "quickType", 1);

                            }

                            if (!"" .equals(quickAction)) { // user has selected a quick action

                                // For a call, quick types 2 and 17, or the quickIsCell pref, give
                                // cellphone_small (index 6); 1 gives homephone_small, 3
                                // workphone_small and 6 pager_small; any other type gives
                                // phone_small.
                                if (quickAction.startsWith("Call")) {
                                    if (quickType == 2 || quickType == 17 || prefs.getBoolean("quickIsCell",
                                            false)) {
                                        contactSlots[i].iconIndex = 6;
                                    } else if (quickType == 1) {
                                        contactSlots[i].iconIndex = 7;
                                    } else if (quickType == 3) {
                                        contactSlots[i].iconIndex = 8;
                                    } else if (quickType == 6) {
                                        contactSlots[i].iconIndex = 9;
                                    } else {
                                        contactSlots[i].iconIndex = 1;
                                    }
                                } else if (quickAction.startsWith("Sms")) {
                                    contactSlots[i].iconIndex = 2;
                                } else if (quickAction.startsWith("Whatsapp")) {
                                    contactSlots[i].iconIndex = 3;
                                } else if (quickAction.startsWith("Viber")) {
                                    contactSlots[i].iconIndex = 4;
                                } else if (quickAction.startsWith("Skype")) {
                                    contactSlots[i].iconIndex = 10;
                                } else if (quickAction.startsWith("Email")) {
                                    contactSlots[i].iconIndex = 5;
                                }
                            }

                        } catch (SecurityException e) {

                            securityError = true;

                        } catch (Exception e) {

                            Crashlytics.logException(e);

                            if (!lockToGroup) {
                                contactSlots[i].contactName = context.getResources().getString(R.string.add_contact);
                            } else {
                                contactSlots[i].contactName = context.getResources().getString(R.string.add_other);
                            }

                        }

                    } catch (SecurityException e) {

                        bitmap = null;

                        securityError = true;

                    } catch (Exception e) {

                        bitmap = null;

                        Crashlytics.logException(e);

                        if (!lockToGroup) {
                            contactSlots[i].contactName = context.getResources().getString(R.string.add_contact);
                        } else {
                            contactSlots[i].contactName = context.getResources().getString(R.string.add_other);
                        }

                    }

                    // ask for the contacts permission if it is missing
                    if (securityError && ContextCompat.checkSelfPermission(context, "android.permission.READ_CONTACTS") != PackageManager.PERMISSION_GRANTED) {

                        Intent intent = new Intent(context, ContactClick.class);
                        intent.putExtra("widgetId", appWidgetId);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                        context.startActivity(intent);
                        return;

                    }

                }

                // Big slots without a photo get the placeholder chosen by PicId; small slots keep
                // a null photoBitmap and onUpdate uses the fallback.
                if (i < bigPhotoQuant && bitmap == null) {

                    Bitmap defaultPhoto =
                            BitmapFactory.decodeResource(context.getResources(),
                                    defaultContactPhotos[prefs.getInt(String.valueOf(i) + "PicId", 0)]);

                    int scaledSize = slotMeasure - border;

                    bitmap = Bitmap.createScaledBitmap(defaultPhoto, scaledSize, scaledSize, true);

                }

                if (bitmap != null) {

                    // App icons and fitXY photos are used uncropped.
                    if (!fitXYPref && !contactSlots[i].isAppIcon) {

                        contactSlots[i].photoBitmap = makeClippedPhoto(bitmap, slotMeasure, border, bitmapPaint, paintBorder, cornerSize, prefs.getInt("photoShape", 2));

                    } else {

                        contactSlots[i].photoBitmap = bitmap;

                    }

                }

            } catch (OutOfMemoryError e) {

                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "WP getSpotsInfo oome");
                analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

                // All slot photos are freed before the retry to release memory.
                for (int j = 0; j < totalContacts; j++) {
                    if (contactSlots[j].photoBitmap != null) {
                        contactSlots[j].photoBitmap.recycle();
                        contactSlots[j].photoBitmap = null;

                    }

                }

                System.gc();

                try {
                    Thread.sleep(50);
                } catch (InterruptedException e1) {
                }

                SharedPreferences prefs2 = context.getSharedPreferences(
                        "com.syvovo.madcontacts.preferences" + String.valueOf(appWidgetId), Context.MODE_PRIVATE);

                // The value is read from a fresh prefs object; below 0.11 it restarts at 1.1 and
                // is stored as 1.0. Otherwise it drops by 0.1, for example 0.5 to 0.4. The
                // broadcast then runs a full update at the smaller size.
                float storedSizeMultiplier = prefs2.getFloat("sizeMultiplier", 1F);

                if (storedSizeMultiplier < 0.11) storedSizeMultiplier = 1.1F;

                editor.putFloat("sizeMultiplier", (float)(storedSizeMultiplier - 0.1)).commit(); // reduce one step

                Intent updateIntent = new Intent(context, WidgetProvider4x1.class);
                updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                updateIntent.putExtra("widget_ids",
                        new int[] {appWidgetId});
                context.sendBroadcast(updateIntent);

                break;

            }

        }

    } // end method loadContactPhotos()


    /**
     * Draws the scaled photo into a new photoMeasure square with a 1 dp-wide border paint. The
     * photo is expected to be photoMeasure minus border on each side. bitmapPaint is shared, and
     * its shader is replaced on each call.
     */
    public static Bitmap makeClippedPhoto(Bitmap photo, int photoMeasure,
                                           int border, Paint bitmapPaint, Paint paintBorder, float
                                                   cornerSize, int photoShape) {
                Bitmap output = Bitmap.createBitmap(photoMeasure,
                        photoMeasure, Bitmap.Config.ARGB_8888);

                Canvas canvas = new Canvas(output);

                switch (photoShape) {

                    case 0: { // square

                        // Integer division: a border of 1 gives offset 0, and 3 gives 1.
                        float offset = border / 2;

                        canvas.drawBitmap(photo, offset, offset, null);

                        canvas.drawRect(new RectF(0F + border, 0F + border,
                                photoMeasure - border, photoMeasure - border), paintBorder);

                        break;

                    }

                    case 2: { // rounded

                        // CLAMP repeats the edge pixels, so the shape may reach past the photo
                        // without leaving gaps.
                        BitmapShader shader = new BitmapShader(photo, Shader.TileMode.CLAMP,
                                Shader.TileMode.CLAMP);

                        bitmapPaint.setShader(shader);

                        canvas.drawRoundRect(
                                new RectF(0F + border, 0F + border, photoMeasure -
                                        border, photoMeasure - border),
                                cornerSize,
                                cornerSize, bitmapPaint);

                        canvas.drawRoundRect(
                                new RectF(0F + border, 0F + border, photoMeasure -
                                        border, photoMeasure - border),
                                cornerSize, cornerSize, paintBorder);

                        break;

                    }

                    case 3: { // circle

                        BitmapShader shader = new BitmapShader(photo, Shader.TileMode.CLAMP,
                                Shader.TileMode.CLAMP);

                        bitmapPaint.setShader(shader);

                        // Integer division before conversion to float: for example, measure 138
                        // and border 2 give center 69 and radius 68.
                        float center = photoMeasure / 2;

                        float radius = (photoMeasure - border) / 2;

                        canvas.drawCircle(center, center, radius, bitmapPaint);

                        canvas.drawCircle(center, center, radius, paintBorder);

                        break;

                    }

                } // end switch

                return output;

    } // end method


    /**
     * The key is "application" followed by a package name, or "Preferences" for the built-in
     * settings slot, which uses a bundled icon. As a side effect, the slot name is set to the app
     * label. If the package cannot be read, the stored key is cleared and the placeholder for the
     * slot's PicId is returned unscaled.
     */
    public static Bitmap createAppIconBitmap(Context context, SharedPreferences prefs,
            ContactSlot contactSlot, int photoMeasure, int contactNr) {

        Bitmap.Config conf = Bitmap.Config.ARGB_8888;
        Bitmap bmp = Bitmap.createBitmap(1, 1, conf);

        String packageName = contactSlot.contactKey.substring(11);

        Drawable drawable;

        if ("Preferences" .equals(packageName)) {

            contactSlot.contactName = context.getResources().getString(R.string.widget_prefs);
            drawable = context.getResources().getDrawable(R.drawable.widgetprefs);

        } else {

            try {

                contactSlot.contactName = (String) context.getPackageManager().getApplicationLabel(context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA));

                drawable = context.getPackageManager().getApplicationIcon(packageName);

            } catch(Exception e) {

                prefs.edit().putString("contactKey" + String.valueOf(contactNr), "").commit(); // app no longer installed

                if (!prefs.getBoolean("lockToGroup", false)) {
                    contactSlot.contactName = context.getResources().getString(R.string.add_contact);
                } else {
                    contactSlot.contactName = context.getResources().getString(R.string.add_other);
                }

                int picId = prefs.getInt(String.valueOf(contactNr) + "PicId", 0);

                bmp = BitmapFactory.decodeResource(context.getResources(), defaultContactPhotos[picId]);

                return bmp;

            }

        }

        // A blank bitmap at the icon's own size is scaled to photoMeasure, then the drawable is
        // drawn across the whole scaled bitmap, so the icon fills the square.
        bmp = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight
                (), conf);

        Bitmap bm = Bitmap.createScaledBitmap(bmp, photoMeasure,
                photoMeasure, true);


        Canvas canvas = new Canvas(bm);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bm;

    }

}
