/*
 * Exercises the per-slot menu that a widget opens on a double tap, under Robolectric. Each test
 * writes the widget's shared preferences for one slot, opens that slot's menu, clicks an entry,
 * and then checks the stored keys, the widget redraw, whether the menu finishes and which screen
 * starts next. What fills a slot lives under "contactKey" plus the slot number. A quick action
 * lives under the slot number, or under a contact key, followed by "quickAction". The last tests
 * register fake launcher apps with the package manager so the app chooser has something to list
 * and sort.
 */
package com.syvovo.madcontacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class ContactDoubleClickTest extends SlotTest {

    /**
     * Returns the current text of a TextView on a started screen. It throws ClassCastException if
     * the id belongs to another view type, and NullPointerException if no view has that id.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void doubleTapOpensTheSlotMenuWhichOpensTheContact() {
        // A quick action is set on slot 0 first, so the test can show that the open-contact entry
        // shows the contact popup instead of running that action.
        prefs(widgetId).edit().putString("0quickAction", "Smssms:+46 70 111 22 33").commit();
        ContactDoubleClick menu = slotMenu(0);
        assertEquals("Anna Berg", text(menu, R.id.tvContactName));

        menu.findViewById(R.id.flOpenContact).performClick();
        assertTrue(menu.isFinishing());
        ContactClick popup = start(ContactClick.class, next(ContactClick.class));
        assertEquals("Anna Berg", text(popup, R.id.contactName));
        // Nothing else is started after the popup, which shows the stored quick action did not
        // run.
        assertNull("the quick action is bypassed", nextStarted());
    }

    @Test
    public void entriesThatFillTheSlotWriteItAndRedrawTheWidget() {
        // Each row is {slot, entry clicked, key the slot held before, key expected after}. Remove
        // empties the slot to "". The group entry writes the all-contacts group key, and the
        // settings entry writes "applicationPreferences". The last row removes the settings entry
        // from slot 19.
        Object[][] entries = {
                {0, R.id.flRemoveContact, "lookup1", ""},
                {0, R.id.flContactGroup, "lookup1", "morecontactsAll Contacts;-1"},
                {0, R.id.flWidgetPrefs, "lookup1", "applicationPreferences"},
                {19, R.id.flRemoveContact, "applicationPreferences", ""}};
        for (Object[] entry : entries) {
            int slot = (int) entry[0];
            // Every round also sets a quick action on the slot, so the final check can show that
            // filling or emptying slot 0 dropped its action.
            prefs(widgetId).edit().putString("contactKey" + slot, (String) entry[2]).putString(slot + "quickAction", "Smssms:1").commit();
            ContactDoubleClick menu = slotMenu(slot);
            menu.findViewById((int) entry[1]).performClick();
            assertEquals(entry[3], prefs(widgetId).getString("contactKey" + slot, null));
            assertWidgetRedrawn();
            assertTrue(menu.isFinishing());
        }
        assertFalse(prefs(widgetId).contains("0quickAction"));
        // Removing the "applicationPreferences" entry from slot 19 must leave the "noWidgetPrefs"
        // flag set to true.
        assertTrue("the settings slot was taken away", prefs(widgetId).getBoolean("noWidgetPrefs", false));
    }

    @Test
    public void entriesThatOpenScreensStartThemForTheSlot() {
        // Each row pairs a menu entry with the screen it must start, and every such start must
        // carry the widget id.
        Object[][] entries = {
                {R.id.flContact, ContactClick.class}, {R.id.flChooseApp, AppChooser.class}, {R.id.btnReorderContacts, ReorderContacts.class},
                {R.id.btnWidgetPrefs, Preferences.class}, {R.id.btnInfo, Info.class}};
        for (Object[] entry : entries) {
            slotMenu(0).findViewById((int) entry[0]).performClick();
            Intent started = next((Class<? extends Activity>) entry[1]);
            assertEquals(widgetId, started.getIntExtra("widgetId", -1));
            // Only the contact entry is checked for a contact key, which is expected to be an
            // empty string here.
            if (entry[1] == ContactClick.class) assertEquals("", started.getStringExtra("contactKey"));
        }
        ContactDoubleClick menu = slotMenu(0);
        // Cancel closes the menu and starts nothing.
        menu.findViewById(R.id.btnCancel).performClick();
        assertTrue(menu.isFinishing());
        assertNull(nextStarted());
    }

    @Test
    public void quickActionEntryRemovesTheSetAction() {
        // The action is stored both under the slot key and under the contact's own key "lookup1",
        // and one click must clear both.
        prefs(widgetId).edit().putString("0quickAction", "Smssms:1").putString("lookup1quickAction", "Smssms:1").commit();
        ContactDoubleClick menu = slotMenu(0);
        // With an action set, the entry offers removal. After the click it switches to offering a
        // new action, in place, without closing the menu.
        assertEquals(menu.getString(R.string.remove_quick), text(menu, R.id.tvQuickAction));

        menu.findViewById(R.id.flQuickAction).performClick();
        assertEquals(menu.getString(R.string.set_quick), text(menu, R.id.tvQuickAction));
        assertFalse(prefs(widgetId).contains("0quickAction"));
        assertFalse(prefs(widgetId).contains("lookup1quickAction"));
        assertWidgetRedrawn();
        assertNull(nextStarted());
    }

    @Test
    public void moreContactsDoubleTapSetsAQuickActionForTheContactNotTheSlot() {
        // Two item clicks on the same grid cell count as a double tap. From the contacts grid this
        // opens the menu for a contact rather than for a widget slot.
        AdapterView<?> grid = moreContacts().findViewById(R.id.gridMoreContacts);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        ContactDoubleClick menu = start(ContactDoubleClick.class, next(ContactDoubleClick.class));
        // A menu opened from the grid has no slot entries, so the remove entry and the fill layout
        // are absent.
        assertNull(menu.findViewById(R.id.flRemoveContact));
        assertNull(menu.findViewById(R.id.layoutFillView));

        menu.findViewById(R.id.flQuickAction).performClick();
        ContactClick popup = start(ContactClick.class, next(ContactClick.class));
        // The dialog's OK is tapped before the call button is chosen. The action is then saved as
        // "Calltel:" plus the number, with type 2, under the contact's key, and nothing is stored
        // under the "-1" slot key.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tvOk).performClick();
        popup.findViewById(R.id.callBtn).performClick();
        assertEquals("Calltel:+46 70 111 22 33", prefs(widgetId).getString("lookup1quickAction", ""));
        assertEquals(2, prefs(widgetId).getInt("lookup1quickType", 0));
        assertFalse(prefs(widgetId).contains("-1quickAction"));
    }

    @Test
    public void slotOfAnUninstalledAppIsEmptied() {
        // A slot that points at a package that is not installed is emptied, and the widget
        // redrawn, as soon as the menu opens.
        prefs(widgetId).edit().putString("contactKey0", "applicationcom.example.gone").commit();
        ContactDoubleClick menu = slotMenu(0);
        assertEquals("", prefs(widgetId).getString("contactKey0", null));
        assertWidgetRedrawn();
        assertTrue(menu.isFinishing());
    }

    /**
     * Registers a package with a label and a main activity that answers MAIN with the LAUNCHER
     * category, so queries for launcher apps return it.
     */
    private void installApp(String packageName, String label) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
        // The activity is added first so that the intent filter has an activity to attach to.
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
    }

    @Test
    public void appChooserListsLauncherAppsAndPutsTheChosenOneInTheSlot() throws Exception {
        // The labels run opposite to the package names ("Zoo" for .a, "Atlas" for .z), so the row
        // order proves the list is sorted by label and not by package.
        installApp("com.example.a", "Zoo");
        installApp("com.example.z", "Atlas");
        slotMenu(0).findViewById(R.id.flChooseApp).performClick();
        AppChooser chooser = start(AppChooser.class, next(AppChooser.class));
        ListView list = chooser.findViewById(R.id.listView);
        // The app itself is also a launcher app, so it appears between them under its own label.
        String[] rows = {"Atlas", "Mad Contacts", "Zoo"};
        assertEquals(rows.length, list.getChildCount());
        for (int row = 0; row < rows.length; row++) {
            assertEquals(rows[row], ((TextView) list.getChildAt(row).findViewById(R.id.tvAppName)).getText().toString());
        }
        // Row 2 is "Zoo", so the slot gets "application" followed by its package name, and a
        // reopened menu shows "Zoo".
        list.performItemClick(list.getChildAt(2), 2, 2);

        assertEquals("applicationcom.example.a", prefs(widgetId).getString("contactKey0", null));
        assertWidgetRedrawn();
        assertTrue(chooser.isFinishing());
        assertEquals("Zoo", text(slotMenu(0), R.id.tvContactName));
    }
}
