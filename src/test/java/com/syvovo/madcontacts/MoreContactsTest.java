/*
 * Tests the contacts browser. It covers the group spinner with its counts, sorting, photo size,
 * the numbers-only filter, tap, double tap and long press, use as a widget's group slot, and group
 * editing with or without the companion groups app. Contacts load in the background. The tests
 * therefore wait until the grid's adapter is replaced (loaded) and drive the main looper with
 * idle, or step by step with frames. Before each test the static click counter is zeroed and real
 * spinner selection is switched on. The property is cleared again afterwards.
 */
package com.syvovo.madcontacts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.Adapter;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class MoreContactsTest extends AppTest {

    @Before
    public void contacts() throws Exception {
        // A spinner tells of a choice once, when it lays out, as on a phone
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        // clickCount is static, so a count left by an earlier test could otherwise carry into this
        // one.
        ReflectionHelpers.setStaticField(MoreContacts.class, "clickCount", 0);
        withContacts();
    }

    @After
    public void spinners() {
        // Cleared so the real-selection mode does not reach other test classes run in the same
        // JVM.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    /** The intent of IconApp's "Show all contacts". */
    private Intent fromIconApp() {
        IconApp howTo = start(IconApp.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        IconAppTest.withText(howTo, R.string.show_all_contacts).performClick();
        return nextStarted();
    }

    private static MoreContacts open(Intent intent) throws Exception {
        MoreContacts screen = start(MoreContacts.class, intent);
        // Passing null as the earlier adapter means waiting until the grid has any adapter at all.
        loaded(screen, null);
        return screen;
    }

    /** Waits for the contacts loader to hand the grid a new adapter. */
    private static void loaded(MoreContacts screen, Adapter before) throws Exception {
        GridView grid = screen.findViewById(R.id.gridMoreContacts);
        // Polls by identity for a new adapter, at most 500 times with a 20 ms sleep and a looper
        // idle each time. It then stops without failing and the assertions report the problem. The
        // final idle lets the views lay out.
        for (int i = 0; i < 500 && grid.getAdapter() == before; i++) {
            Thread.sleep(20);
            idle(100);
        }
        idle(100);
    }

    private static List<String> names(MoreContacts screen) {
        Adapter grid = ((GridView) screen.findViewById(R.id.gridMoreContacts)).getAdapter();
        List<String> names = new ArrayList<>();
        // The cast assumes every adapter item is a ContactEntry.
        for (int i = 0; i < grid.getCount(); i++) names.add(((MoreContacts.ContactEntry) grid.getItem(i)).displayName);
        return names;
    }

    private static void choose(MoreContacts screen, int spinner, int position) throws Exception {
        Adapter before = ((GridView) screen.findViewById(R.id.gridMoreContacts)).getAdapter();
        ((Spinner) screen.findViewById(spinner)).setSelection(position);
        idle(100);
        // Only a group change is awaited through a new adapter. Other spinners get just the single
        // idle pass above.
        if (spinner == R.id.spChooseGroup) loaded(screen, before);
    }

    /** Runs the main looper task by task for the given time, where an animation that slides on and on never lets it idle. */
    private static void frames(long millis) {
        // Bounded both by uptime and by 1000 tasks, so it ends even if the clock stops moving.
        long end = SystemClock.uptimeMillis() + millis;
        for (int i = 0; i < 1000 && SystemClock.uptimeMillis() < end; i++) shadowOf(Looper.getMainLooper()).runOneTask();
    }

    @Test
    public void listsAllContactsFavouritesAndGroupsWithTheirCounts() throws Exception {
        MoreContacts screen = open(fromIconApp());
        Spinner groups = screen.findViewById(R.id.spChooseGroup);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < groups.getCount(); i++) titles.add((String) groups.getItemAtPosition(i));
        // Each title carries its count, and the six names below match "All contacts (6)".
        assertEquals(Arrays.asList("All contacts (6)", "Favourites (2)", "Family (2)", "Work (1)"), titles);
        assertEquals(Arrays.asList("Anna Berg", "Bruno Costa", "Chiara Rossi", "David Okafor", "Emma Larsen", "Farid Haddad"), names(screen));
        GridView grid = screen.findViewById(R.id.gridMoreContacts);
        assertEquals("Farid Haddad", ((TextView) grid.getChildAt(5).findViewById(R.id.tvContactName)).getText().toString());

        choose(screen, R.id.spChooseGroup, 1);
        assertEquals(Arrays.asList("Anna Berg", "David Okafor"), names(screen));
        choose(screen, R.id.spChooseGroup, 2);
        assertEquals(Arrays.asList("Anna Berg", "Bruno Costa"), names(screen));
        // Choosing Family stores its group id 1 under "-1groupId", the key for widget id -1 that
        // the browser gets when opened from the app.
        assertEquals(1, prefs(-1).getInt("-1groupId", 0));
    }

    @Test
    public void optionsSortResizeAndKeepOnlyNumbers() throws Exception {
        MoreContacts screen = open(fromIconApp());
        screen.findViewById(R.id.optionsBtn).performClick();
        frames(300);
        // the panel has dropped into view and slides no more
        View panel = screen.findViewById(R.id.llGroupOptionsInner);
        // The offset is set by hand and frames run again. If the panel were still animating, the
        // 40 would be overwritten.
        panel.setTranslationY(40);
        frames(300);
        assertEquals(40, panel.getTranslationY(), 0);
        // Sort option 3 orders by last name: Berg, Costa, Haddad, Larsen, Okafor, Rossi.
        choose(screen, R.id.spSortBy, 3);
        assertEquals(Arrays.asList("Anna Berg", "Bruno Costa", "Farid Haddad", "Emma Larsen", "David Okafor", "Chiara Rossi"), names(screen));

        GridView grid = screen.findViewById(R.id.gridMoreContacts);
        Adapter before = grid.getAdapter();
        SeekBar size = screen.findViewById(R.id.sbContactPhotoSize);
        // Progress 7 is labelled "8", one above the progress. setProgress does not call
        // onStopTrackingTouch, so it is called by hand to apply the new size and reload the grid.
        size.setProgress(7);
        shadowOf(size).getOnSeekBarChangeListener().onStopTrackingTouch(size);
        loaded(screen, before);
        float density = app.getResources().getDisplayMetrics().density;
        assertEquals("8", ((TextView) screen.findViewById(R.id.tvPhotoSizeNumber)).getText().toString());
        // The column width is the photo size plus 5 dp, rounded once after scaling: at density 2
        // that is Math.round(184 + 10) = 194 px.
        assertEquals(Math.round(92 * density + 5 * density), grid.getRequestedColumnWidth());
        assertEquals(Math.round(92 * density), MoreContacts.photoSizePx);

        before = grid.getAdapter();
        screen.findViewById(R.id.cbOnlyNumbers).performClick();
        loaded(screen, before);
        // Only Emma Larsen drops out, and the choice is stored under "-1onlyNumbers".
        assertEquals(Arrays.asList("Anna Berg", "Bruno Costa", "Farid Haddad", "David Okafor", "Chiara Rossi"), names(screen));
        assertTrue(prefs(-1).getBoolean("-1onlyNumbers", false));
    }

    @Test
    public void contactsMissingFromTheWidgetsCacheSortByCountAsNeverContacted() throws Exception {
        // With an empty cache and sort order 1, every contact counts as never contacted, and the
        // list comes out in name order.
        WidgetProvider4x1.contactCache = new HashMap<>();
        prefs(-1).edit().putInt("-1sortOrder", 1).commit();
        MoreContacts screen = open(fromIconApp());
        assertEquals(Arrays.asList("Anna Berg", "Bruno Costa", "Chiara Rossi", "David Okafor", "Emma Larsen", "Farid Haddad"), names(screen));
    }

    @Test
    public void leavingWhileTheContactsLoadClosesTheWaitAndReturningLoadsThem() throws Exception {
        // The paused executor holds the loader's work until runAll. This lets the activity be
        // paused, stopped and resumed while the wait dialog is still showing.
        PausedExecutorService loader = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(loader);
        ActivityController<MoreContacts> controller = Robolectric.buildActivity(MoreContacts.class, fromIconApp()).setup().visible();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        controller.pause().stop().restart().start().resume();
        idle(100);
        loader.runAll();
        idle(100);
        // After loading, every dialog ever shown must be closed and all six contacts listed.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) assertFalse(dialog.isShowing());
        assertEquals(6, names(controller.get()).size());
        // Shut down so the paused executor is not left behind for later tests.
        loader.shutdown();
    }

    @Test
    public void loadingAPhotoLeavesNoFileOpen() throws Exception {
        MoreContacts screen = open(fromIconApp());
        // Counts the process's open file descriptors through /proc, which only exists on Linux.
        // Opening Family loads a photo, and the count must be unchanged afterwards.
        int open = new File("/proc/self/fd").list().length;
        choose(screen, R.id.spChooseGroup, 2);
        assertEquals("Anna Berg", names(screen).get(0));
        assertEquals(open, new File("/proc/self/fd").list().length);
    }

    @Test
    public void tapOpensTheContactDoubleTapItsMenuAndLongPressTheContactWithoutQuickAction() throws Exception {
        MoreContacts screen = open(fromIconApp());
        GridView grid = screen.findViewById(R.id.gridMoreContacts);
        // The double tap starts the menu with "lookup1" and leaves the screen open. The long press
        // on the third cell starts it with "longClickSoNoQuick" set and closes the screen.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Intent doubleClick = nextStarted();
        assertEquals(ContactDoubleClick.class.getName(), doubleClick.getComponent().getClassName());
        assertEquals("lookup1", doubleClick.getStringExtra("contactKey"));
        idle(300);
        assertFalse(screen.isFinishing());
        grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(2), 2, 2);
        Intent longPress = nextStarted();
        assertEquals("lookup3", longPress.getStringExtra("contactKey"));
        assertTrue(longPress.getBooleanExtra("longClickSoNoQuick", false));
        assertTrue(screen.isFinishing());

        // Reopened because the long press finished the first screen.
        screen = open(fromIconApp());
        grid = screen.findViewById(R.id.gridMoreContacts);
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        // The intent is checked only after the looper has run for 300 ms.
        idle(300);
        Intent click = nextStarted();
        assertEquals(ContactClick.class.getName(), click.getComponent().getClassName());
        assertEquals("lookup2", click.getStringExtra("contactKey"));
        assertTrue(click.getBooleanExtra("fromMoreContacts", false));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void asAWidgetsGroupSlotItStoresTheGroupAndRedrawsTheWidget() throws Exception {
        // Slot 2 of a new widget holds the all-contacts group key, and a "contactClick" broadcast
        // for position 2 starts the browser for that slot.
        int widgetId = addWidget(WidgetProvider4x1.class);
        prefs(widgetId).edit().putString("contactKey2", "morecontactsAll Contacts;-1").commit();
        app.sendBroadcast(new Intent(app, WidgetProvider4x1.class).setAction("contactClick")
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId).putExtra("widgetId", widgetId).putExtra("contactPos", 2));
        idle(300);
        Intent slot = nextStarted();
        assertEquals(MoreContacts.class.getName(), slot.getComponent().getClassName());
        MoreContacts screen = open(slot);
        // Broadcasts are cleared so the first one recorded after choosing a group is the widget
        // update.
        shadowOf(app).clearBroadcastIntents();

        choose(screen, R.id.spChooseGroup, 2);
        // Choosing Family rewrites the slot as "morecontacts" plus the name, ";" and the group id.
        // It also sets groupIsFav2 to false.
        assertEquals("morecontactsFamily;1", prefs(widgetId).getString("contactKey2", ""));
        assertFalse(prefs(widgetId).getBoolean("groupIsFav2", true));
        assertEquals(Arrays.asList("Anna Berg", "Bruno Costa"), names(screen));
        Intent update = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, update.getAction());
        assertArrayEquals(new int[] {widgetId}, update.getIntArrayExtra("widget_ids"));

        // a contact's popup offers that contact's menu
        GridView grid = screen.findViewById(R.id.gridMoreContacts);
        // Position 1 in Family is Bruno Costa, whose popup then opens his menu.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        idle(300);
        ContactClick popup = start(ContactClick.class, nextStarted());
        popup.findViewById(R.id.advOptionsBtn).performClick();
        ContactDoubleClick menu = start(ContactDoubleClick.class, nextStarted());
        assertEquals("Bruno Costa", ((TextView) menu.findViewById(R.id.tvContactName)).getText().toString());
    }

    @Test
    public void editingAGroupWithoutTheGroupsAppOffersToGetIt() throws Exception {
        MoreContacts screen = open(fromIconApp());
        screen.findViewById(R.id.editGroup).performClick();
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        // Without the groups package, editing shows a dialog. Its get button opens the store page
        // and dismisses the dialog.
        assertEquals(app.getString(R.string.get_mad_contact_groups), ((TextView) offer.findViewById(R.id.tvMessage)).getText().toString());
        offer.findViewById(R.id.tvGetMadContactGroups).performClick();
        assertEquals("market://details?id=com.syvovo.madcontactgroups", nextStarted().getDataString());
        assertFalse(offer.isShowing());
    }

    @Test
    public void withTheGroupsAppTheGroupIsEditedThereAndItsPhotoKept() throws Exception {
        PackageInfo groupsApp = new PackageInfo();
        groupsApp.packageName = "com.syvovo.madcontactgroups";
        // With the package installed, editing starts two activities for a result: the editor with
        // the group id, then a file request named after that id.
        shadowOf(app.getPackageManager()).installPackage(groupsApp);
        MoreContacts screen = open(fromIconApp());
        choose(screen, R.id.spChooseGroup, 2);
        screen.findViewById(R.id.editGroup).performClick();
        IntentForResult editor = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals("com.syvovo.madcontactgroups.MainActivity", editor.intent.getComponent().getClassName());
        assertEquals(1, editor.intent.getIntExtra("groupToEdit", 0));
        IntentForResult photo = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals("groupPhoto1", photo.intent.getStringExtra("requestedFile"));

        File picture = new File(app.getCacheDir(), "family.png");
        Files.write(picture.toPath(), new byte[] {1, 2, 3});
        // The bytes of the returned file are copied into group_photos, under the name that was
        // requested.
        shadowOf(screen).receiveResult(photo.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(app.getFilesDir(), "group_photos/groupPhoto1").toPath()));
    }
}
