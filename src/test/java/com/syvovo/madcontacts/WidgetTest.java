/*
 * Robolectric tests that drive the home-screen widget through its providers, settings screens and
 * list service, then check what is drawn, which activity a tap starts and what lands in the
 * widget's SharedPreferences. The Step lambdas built by group and firstFixedLayout are passed to
 * addWidget, which runs them in order against the Preferences screen before the widget is drawn.
 * view, name and badge then read the view the shadow AppWidgetManager holds for that widget id.
 * The app times taps against the real clock, so tap sleeps past the one-second window and idles
 * through the 300 ms double-tap wait before reading the started activity. listFactory builds a new
 * WidgetService factory on every call, so each use loads its data afresh.
 */
package com.syvovo.madcontacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RemoteViewsService;
import android.widget.Spinner;
import android.widget.TextView;

import com.syvovo.madcontacts.stubs.Phone;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * Native graphics gives bitmaps real pixels, which the fixed-layout test needs to read the centre
 * colour of a contact's photo.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetTest extends AppTest {

    // Settings, Contacts: the group "All contacts" (position 1) or a group below it
    static Step group(int position, int... checkBoxes) {
        // The returned Step runs later against the settings activity that addWidget opens for the
        // new widget.
        return settings -> {
            settings.findViewById(R.id.btnContacts).performClick();
            // The Contacts button only records the started intent; start builds PrefContacts from
            // it so its views can be driven.
            PrefContacts contacts = start(PrefContacts.class, shadowOf(settings).getNextStartedActivity());
            ((Spinner) contacts.findViewById(R.id.spChooseGroup)).setSelection(position);
            // Lets the main looper run what the spinner selection posted before any checkbox is
            // clicked.
            idle(0);
            // Each id given is clicked once, toggling that box; with none given, the group's
            // default options are kept.
            for (int checkBox : checkBoxes) contacts.findViewById(checkBox).performClick();
            contacts.findViewById(R.id.btnConfirm).performClick();
        };
    }

    // Settings, Layout: the first fixed layout of the widget's size
    static void firstFixedLayout(Preferences settings) {
        settings.findViewById(R.id.btnWidgetLayout).performClick();
        // The layout screen is started for a result, which has to be handed back by hand at the
        // end of this method.
        Intent intent = shadowOf(settings).getNextStartedActivityForResult().intent;
        PrefWidgetLayout layout = start(PrefWidgetLayout.class, intent);
        GridView grid = layout.findViewById(R.id.gridContactsLayoutID);
        // performItemClick needs the child view at position 1 as well as the position itself.
        grid.performItemClick(grid.getChildAt(1), 1, 0);
        layout.findViewById(R.id.btnConfirm).performClick();
        // Robolectric does not route a finished activity's result back, so the layout screen's
        // result code is delivered to settings here.
        shadowOf(settings).receiveResult(intent, shadowOf(layout).getResultCode(), null);
    }

    private View view(int widgetId) {
        // Null until the provider has pushed views for this id, which the permission test relies
        // on.
        return shadowOf(widgets()).getViewFor(widgetId);
    }

    private String name(int widgetId, int nameView) {
        return ((TextView) view(widgetId).findViewById(nameView)).getText().toString();
    }

    private int badge(int widgetId, int quickView) {
        // getCreatedFromResId compares the resource a badge was loaded from, not its pixels; a
        // slot without a quick action shows the transparent colour.
        return shadowOf(((ImageView) view(widgetId).findViewById(quickView)).getDrawable()).getCreatedFromResId();
    }

    // A tap on a slot, then the wait for a second tap; the app times taps with the real clock
    private Intent tap(int widgetId, int slotView) throws InterruptedException {
        // Just over a second puts this tap outside the app's window since the last tap; a tap 0.3
        // to 1 s later is dropped, as a later test shows.
        Thread.sleep(1001);
        // Clearing leaves only the activity this tap starts for nextStarted to return.
        shadowOf(app).clearNextStartedActivities();
        view(widgetId).findViewById(slotView).performClick();
        // After the 300 ms wait without a second tap, the single tap starts its activity.
        idle(300);
        return nextStarted();
    }

    @Test
    public void configuringEverySizeDrawsIt() throws Exception {
        withContacts();
        Class<?>[] sizes = {WidgetProvider4x1.class, WidgetProvider4x2.class, WidgetProvider4x3.class, WidgetProvider4x4.class,
                WidgetProviderResizable.class, WidgetProvider5x2.class, WidgetProvider5x5.class};
        // Each provider's index in sizes must equal the layoutSize it stores, so the array order
        // matches the app's numbering.
        for (int layoutSize = 0; layoutSize < sizes.length; layoutSize++) {
            // asSubclass fails at once if a provider class does not extend WidgetProvider4x1, as
            // addWidget requires.
            int widgetId = addWidget(sizes[layoutSize].asSubclass(WidgetProvider4x1.class));
            assertEquals(layoutSize, prefs(widgetId).getInt("layoutSize", -1));
            assertNotNull(((ImageView) view(widgetId).findViewById(R.id.background)).getDrawable());
            assertNotNull(view(widgetId).findViewById(R.id.contactlist));
            // the one-row 4x1 starts with small photos, so the names below them show
            assertEquals(layoutSize == 0 ? R.layout.layoutscroll03 : R.layout.layoutscroll06, (int) WidgetProvider4x1.layoutIds[prefs(widgetId).getInt("layoutId", -1)]);
            // The first list row must use the item layout that matches the chosen scroll layout.
            assertEquals(layoutSize == 0 ? R.layout.widgetitem03 : R.layout.widgetitem06, listFactory(widgetId).getViewAt(0).getLayoutId());
        }
    }

    @Test
    public void fixedLayoutShowsNamesPicturesAndQuickActionBadges() throws Exception {
        withContacts();
        // The steps run in order: the All contacts group, the first fixed layout, then quick
        // actions written straight into the widget's preferences.
        int widgetId = addWidget(WidgetProvider4x2.class, group(1), WidgetTest::firstFixedLayout, settings -> {
            // as the popup stores quick actions of a group-locked widget
            SharedPreferences.Editor editor = prefs(settings.getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0)).edit();
            // The first contact gets a call action with a quick type set, the second an email
            // action without one, the third nothing.
            editor.putString("lookup1quickAction", "Calltel:+46 70 111 22 33").putInt("lookup1quickType", 2);
            editor.putString("lookup2quickAction", "Emailbruno.costa@example.com").commit();
        });

        assertEquals("Anna Berg", name(widgetId, R.id.contact1name));
        assertEquals("Bruno Costa", name(widgetId, R.id.contact2name));
        assertEquals("Emma Larsen", name(widgetId, R.id.contact5name));
        // Anna's own photo (dark head on yellow), the others a default picture
        Bitmap photo = ((BitmapDrawable) ((ImageView) view(widgetId).findViewById(R.id.contact1)).getDrawable()).getBitmap();
        // Or-ing in 0xff000000 forces full alpha, so the pixel compares equal to the opaque
        // Color.rgb value.
        assertEquals(Color.rgb(60, 40, 90), photo.getPixel(photo.getWidth() / 2, photo.getHeight() / 2) | 0xff000000);
        // The other photos are only checked to exist.
        assertNotNull(((ImageView) view(widgetId).findViewById(R.id.contact2)).getDrawable());
        assertEquals(R.drawable.cellphone_small, badge(widgetId, R.id.contact1quick));
        assertEquals(R.drawable.email_small, badge(widgetId, R.id.contact2quick));
        assertEquals(android.R.color.transparent, badge(widgetId, R.id.contact3quick));
    }

    @Test
    public void scrollableLayoutServesItsSlotsThroughWidgetService() throws Exception {
        withContacts();
        int widgetId = addWidget(WidgetProvider4x4.class, group(1));

        RemoteViewsService.RemoteViewsFactory factory = listFactory(widgetId);
        // The list's row count comes from the totalContacts value the widget stored.
        assertEquals(prefs(widgetId).getInt("totalContacts", 0), factory.getCount());
        assertEquals("Anna Berg", itemName(factory, 0));
        // Position 6 is the add-other entry, not a contact.
        assertEquals(app.getString(R.string.add_other), itemName(factory, 6));
        // a new list, as after the launcher's restart, reads the widget's cache file
        assertEquals("Farid Haddad", itemName(listFactory(widgetId), 5));

        // spots = group size: one row per member of Family, and one for the settings
        widgetId = addWidget(WidgetProvider4x4.class, group(3, R.id.cbSpotsGroupSize));
        // Family has two members, so two contact rows plus the settings row give 3.
        assertEquals(3, listFactory(widgetId).getCount());
    }

    private RemoteViewsService.RemoteViewsFactory listFactory(int widgetId) {
        Intent intent = new Intent(app, WidgetService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // onGetViewFactory is called with the same intent the service was built with, so the
        // factory gets the widget id.
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.buildService(WidgetService.class, intent).create().get().onGetViewFactory(intent);
        // A host calls onDataSetChanged before reading rows; without it the factory has loaded
        // nothing.
        factory.onDataSetChanged();
        return factory;
    }

    private String itemName(RemoteViewsService.RemoteViewsFactory factory, int position) {
        // getViewAt returns RemoteViews; apply inflates them into a real view under a throwaway
        // FrameLayout so the name can be read.
        return ((TextView) factory.getViewAt(position).apply(app, new FrameLayout(app)).findViewById(R.id.contactname)).getText().toString();
    }

    @Test
    public void aTapOpensWhatTheSlotHoldsAndADoubleTapTheSlotMenu() throws Exception {
        withContacts();
        // A fake installed app with an icon and a MAIN/LAUNCHER activity lets an application slot
        // draw it and resolve a launch on tap.
        PackageInfo notes = new PackageInfo();
        notes.packageName = "com.example.notes";
        notes.applicationInfo = new ApplicationInfo();
        notes.applicationInfo.packageName = notes.packageName;
        shadowOf(app.getPackageManager()).installPackage(notes);
        shadowOf(app.getPackageManager()).setApplicationIcon("com.example.notes", new BitmapDrawable(app.getResources(), Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888)));
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName("com.example.notes", "com.example.notes.Main"));
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName("com.example.notes", "com.example.notes.Main"),
                new android.content.IntentFilter(Intent.ACTION_MAIN) {{ addCategory(Intent.CATEGORY_LAUNCHER); }});
        int widgetId = addWidget(WidgetProvider4x2.class, WidgetTest::firstFixedLayout, settings -> {
            SharedPreferences.Editor editor = prefs(settings.getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0)).edit();
            // Slots hold a contact lookup key, an installed package, the app's own Preferences
            // entry and a group by name and id.
            editor.putString("contactKey0", "lookup1").putString("contactKey1", "applicationcom.example.notes");
            editor.putString("contactKey2", "applicationPreferences").putString("contactKey3", "morecontactsFamily;1");
            // The fifth slot names a package that is not installed, with its picture id removed.
            editor.putString("contactKey4", "applicationcom.example.uninstalled").remove("4PicId").commit();
        });
        // an app that is gone leaves an empty slot
        assertEquals(app.getString(R.string.add_contact), name(widgetId, R.id.contact5name));
        // Drawing clears the gone app's slot key to an empty string, not removing it.
        assertEquals("", prefs(widgetId).getString("contactKey4", null));

        Intent contact = tap(widgetId, R.id.contact1);
        assertEquals(ContactClick.class.getName(), contact.getComponent().getClassName());
        assertEquals(widgetId, contact.getIntExtra("widgetId", -1));
        assertEquals(0, contact.getIntExtra("contactPos", -1));
        // The popup is told it was started from the provider's receiver.
        assertTrue(contact.getBooleanExtra("fromOnReceive", false));
        // a tap between 0.3 and 1 s after the last one is dropped
        Thread.sleep(500);
        view(widgetId).findViewById(R.id.contact2).performClick();
        idle(300);
        // The dropped tap starts nothing.
        assertNull(nextStarted());
        assertEquals("com.example.notes", tap(widgetId, R.id.contact2).getComponent().getPackageName());
        Intent settings = tap(widgetId, R.id.contact3);
        assertEquals(Preferences.class.getName(), settings.getComponent().getClassName());
        assertEquals(widgetId, settings.getIntExtra("widgetId", -1));
        Intent group = tap(widgetId, R.id.contact4);
        assertEquals(MoreContacts.class.getName(), group.getComponent().getClassName());
        assertEquals(3, group.getIntExtra("contactPos", -1));

        // Waiting past the window again so the double tap starts clean.
        Thread.sleep(1001);
        view(widgetId).findViewById(R.id.contact1).performClick();
        // The second click comes before the 300 ms wait ends, so the pair counts as a double tap.
        view(widgetId).findViewById(R.id.contact1).performClick();
        idle(300);
        Intent menu = nextStarted();
        assertEquals(ContactDoubleClick.class.getName(), menu.getComponent().getClassName());
        assertEquals(0, menu.getIntExtra("contactPos", -1));
        // The pending single tap is cancelled, so only the slot menu starts.
        assertNull("no popup after a double tap", nextStarted());
    }

    @Test
    public void withoutTheContactsPermissionAnUpdateAsksForItAndAGrantRedraws() throws Exception {
        // Without READ_CONTACTS the update starts PermissionsCheck instead of drawing the widget.
        int widgetId = addWidget(WidgetProvider4x2.class);
        Intent ask = nextStarted();
        assertEquals(PermissionsCheck.class.getName(), ask.getComponent().getClassName());
        assertNull("not drawn", view(widgetId));

        PermissionsCheck check = start(PermissionsCheck.class, ask);
        assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(check).getLastRequestedPermission().requestedPermissions[0]);
        // Contacts are set up before the grant arrives, so the redraw that follows finds them.
        withContacts();
        // The permission callback is called directly with a grant, as the system would after the
        // user accepts.
        check.onRequestPermissionsResult(0, new String[] {Manifest.permission.READ_CONTACTS}, new int[] {PackageManager.PERMISSION_GRANTED});
        // One second covers the redraw and the activity finishing.
        idle(1000);
        assertTrue(check.isFinishing());
        assertNotNull(((ImageView) view(widgetId).findViewById(R.id.background)).getDrawable());
    }

    @Test
    public void resizeStoresTheSizes() throws Exception {
        withContacts();
        int widgetId = addWidget(WidgetProviderResizable.class);
        SharedPreferences prefs = prefs(widgetId);
        // A multiplier other than 1 makes its reset by the resize visible.
        prefs.edit().putFloat("bgndSizeMultiplier", 0.5f).commit();

        // the launcher's resize broadcast counts until the options callback has run
        app.sendBroadcast(new Intent("com.sec.android.widgetapp.APPWIDGET_RESIZE").setClass(app, WidgetProviderResizable.class)
                .putExtra("widgetId", widgetId).putExtra("widgetspanx", 3).putExtra("widgetspany", 2));
        idle(800);
        // For spans of 3 by 2, the span broadcast stores portrait sizes of 264 by 214 and resets
        // the multiplier to 1.
        assertEquals(264, prefs.getInt("portWidth", 0));
        assertEquals(214, prefs.getInt("portHeight", 0));
        assertEquals(1f, prefs.getFloat("bgndSizeMultiplier", 0), 0);

        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 300);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 380);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 150);
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 200);
        // The options callback stores min width and max height for portrait, max width and min
        // height for landscape: 300, 200, 380 and 150 here.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED).setClass(app, WidgetProviderResizable.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId).putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options));
        idle(800);
        assertEquals(300, prefs.getInt("portWidth", 0));
        assertEquals(200, prefs.getInt("portHeight", 0));
        assertEquals(380, prefs.getInt("landWidth", 0));
        assertEquals(150, prefs.getInt("landHeight", 0));

        // Once the options callback has run, a span broadcast no longer changes the stored sizes,
        // so portWidth stays 300 despite spans of 5 by 5.
        app.sendBroadcast(new Intent("com.sec.android.widgetapp.APPWIDGET_RESIZE").setClass(app, WidgetProviderResizable.class)
                .putExtra("widgetId", widgetId).putExtra("widgetspanx", 5).putExtra("widgetspany", 5));
        idle(800);
        assertEquals(300, prefs.getInt("portWidth", 0));
    }

    @Test
    public void aTapOnTheBackgroundRefreshesThatWidgetAtMostOnceInTenSeconds() throws Exception {
        withContacts();
        int first = addWidget(WidgetProvider4x2.class);
        int second = addWidget(WidgetProvider4x2.class);
        // Both flags start false, so a flag set afterwards shows which widget the tap refreshed.
        prefs(first).edit().putBoolean("mustUpdate", false).commit();
        prefs(second).edit().putBoolean("mustUpdate", false).commit();

        view(first).findViewById(R.id.background).performClick();
        idle(0);
        assertTrue(prefs(first).getBoolean("mustUpdate", false));
        // Only the tapped widget is marked for update.
        assertFalse(prefs(second).getBoolean("mustUpdate", false));

        // A tap on the other widget within ten seconds of the first refresh is ignored, although
        // it is a different widget.
        view(second).findViewById(R.id.background).performClick();
        idle(0);
        assertFalse(prefs(second).getBoolean("mustUpdate", false));
    }

    @Test
    public void deletingClearsTheWidgetsPreferencesAndFile() throws Exception {
        withContacts();
        int widgetId = addWidget(WidgetProvider4x2.class, group(1), WidgetTest::firstFixedLayout);
        // A second widget stays in place while the first is deleted.
        addWidget(WidgetProvider4x4.class, group(1));
        // The widget's cache file is named by its id in the files directory; creating it here
        // makes its removal observable.
        File cache = new File(app.getFilesDir(), String.valueOf(widgetId));
        cache.createNewFile();

        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setClass(app, WidgetProvider4x2.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        idle(0);
        // Every key of the deleted widget's preferences is gone.
        assertTrue(prefs(widgetId).getAll().isEmpty());
        assertFalse(cache.exists());
    }

    @Test
    public void aGroupLockedOrKeptSortedWidgetFillsItsSlotsInOrder() throws Exception {
        withContacts();
        // the group list: None, All contacts, Favourites, Family, Work
        int family = addWidget(WidgetProvider4x2.class, group(3), WidgetTest::firstFixedLayout);
        assertEquals("Anna Berg", name(family, R.id.contact1name));
        assertEquals("Bruno Costa", name(family, R.id.contact2name));
        // After Family's two members, the next slot shows the add-other entry.
        assertEquals(app.getString(R.string.add_other), name(family, R.id.contact3name));

        int sorted = addWidget(WidgetProvider4x2.class, WidgetTest::firstFixedLayout, settings -> {
            SharedPreferences.Editor editor = prefs(settings.getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0)).edit();
            // The slots start as lookup4, lookup1, lookup3; keepSorted with sortOrder 1 reorders
            // them when drawn.
            editor.putString("contactKey0", "lookup4").putString("contactKey1", "lookup1").putString("contactKey2", "lookup3");
            editor.putBoolean("keepSorted", true).putInt("sortOrder", 1).commit();
        });
        assertEquals("Anna Berg", name(sorted, R.id.contact1name));
        assertEquals("Chiara Rossi", name(sorted, R.id.contact2name));
        assertEquals("David Okafor", name(sorted, R.id.contact3name));
        // The new order is written back to the slot keys, so lookup4 moves to the third slot.
        assertEquals("lookup4", prefs(sorted).getString("contactKey2", ""));
    }

    @Test
    public void aGroupSlotShowsItsGroupsWholeName() throws Exception {
        withContacts();
        int widgetId = addWidget(WidgetProvider4x2.class, WidgetTest::firstFixedLayout, settings ->
                prefs(settings.getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0)).edit()
                        .putString("contactKey0", "morecontactsWork; Team;2").commit()); // as more contacts stores it
        assertEquals("Work; Team", name(widgetId, R.id.contact1name));
    }

    @Test
    public void preferencesOfAnOlderVersionAreMigrated() throws Exception {
        withContacts();
        // Placing the widget without the settings steps lets the preferences be seeded as an older
        // version before its first update.
        int widgetId = Phone.placeWidget(app, WidgetProvider4x2.class);
        // a version 3 file: an attribute id for the layout, the old photo size scale, quick actions per contact
        prefs(widgetId).edit().putBoolean("firstStart", false).putInt("layoutSize", 1).putInt("layoutId", R.attr.background)
                .putInt("photoSize", 3).putString("contactKey0", "lookup2").putString("lookup2quickAction", "Smssms:+351 21 123 4567").commit();

        // The update is what runs the migration of these preferences.
        WidgetProvider4x1.requestUpdate(app, widgetId);
        idle(1000);
        SharedPreferences prefs = prefs(widgetId);
        // The old photo size 3 is converted to 5 on the current scale.
        assertEquals(5, prefs.getInt("photoSize", 0));
        // The quick action kept under the contact's lookup key moves to a key for its slot.
        assertEquals("Smssms:+351 21 123 4567", prefs.getString("0quickAction", ""));
        // Each conversion step from 3 through 8 records that it has run.
        for (int version = 3; version <= 8; version++) assertTrue(prefs.getBoolean("conversion" + version + "Done", false));
        // The default of 100 makes a missing key fail; a migrated layoutId must be a valid index.
        assertTrue(prefs.getInt("layoutId", 100) < WidgetProvider4x1.layoutIds.length);
        // The migrated widget is drawn.
        assertNotNull(((ImageView) view(widgetId).findViewById(R.id.background)).getDrawable());
    }
}
