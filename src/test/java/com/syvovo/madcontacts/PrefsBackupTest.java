/*
 * Drives PrefsBackup, its four numbered slots and its files on external storage, through
 * Preferences' Backup button. A source widget with five contacts is backed up into a slot or a
 * file and restored into another widget, or written somewhere it cannot be stored. Results of
 * activities started for a result are handed back by the test itself, since each screen is started
 * on its own. The last test reads the manifest's backup agent through reflection and checks which
 * slot files it covers.
 */
package com.syvovo.madcontacts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.backup.FileBackupHelper;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.android.controller.BackupAgentController;
import org.robolectric.shadows.BackupDataOutputFactory;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Map;

/** PrefsBackup's slots and files, OpenFileDialog, and the backup agent. */
public class PrefsBackupTest extends AppTest {
    /**
     * Stands in for the external storage root, so file backups land in a folder that JUnit deletes
     * after each test.
     */
    @Rule public TemporaryFolder sdCard = new TemporaryFolder();

    /**
     * The selected row and the slot names and dates are static, so they would outlast a test; each
     * test starts on row 0 with blank names.
     */
    @Before
    public void freshScreen() {
        PrefsBackup.selectedIndex = 0;
        Arrays.fill(PrefsBackup.backupLayouts, "");
        Arrays.fill(PrefsBackup.backupDates, "");
    }

    /** Starts the activity the last click started, which must be the given one. */
    private <T extends Activity> T startNext(Class<T> activity) {
        // nextStarted() gives the intent the last click started; comparing its class name fails
        // early if the wrong screen opened.
        Intent started = nextStarted();
        assertEquals(activity.getName(), started.getComponent().getClassName());
        return start(activity, started);
    }

    /** A 4x2 widget with Anna .. Emma in its slots, drawn in its fixed five-slot layout. */
    private int widgetWithContacts() throws Exception {
        withContacts();
        // The lambda runs on the widget's Preferences screen during setup, so the layout and keys
        // are in place before the widget is first drawn.
        return addWidget(WidgetProvider4x2.class, settings -> {
            settings.findViewById(R.id.btnWidgetLayout).performClick();
            // PrefWidgetLayout is never started; result code 1 is delivered straight to
            // Preferences with no data, as its answer.
            shadowOf(settings).receiveResult(shadowOf(settings).getNextStartedActivityForResult().intent, 1, null);
            SharedPreferences.Editor e = prefs(settings.getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1)).edit();
            // Fills slots 0..4 with keys lookup1..lookup5, which the contact fixtures resolve to
            // Anna .. Emma.
            for (int i = 0; i < 5; i++) e.putString("contactKey" + i, "lookup" + (i + 1));
            e.commit();
        });
    }

    /** Preferences' Backup button, as the slot menu's settings entry opens it. */
    private PrefsBackup backupScreen(int widgetId) {
        // The widget id goes in the "widgetId" extra here, not in AppWidgetManager's extra, which
        // is what happens when Preferences is opened for an existing widget.
        Preferences settings = start(Preferences.class, new Intent(app, Preferences.class).putExtra("widgetId", widgetId));
        settings.findViewById(R.id.btnBackup).performClick();
        return startNext(PrefsBackup.class);
    }

    private static void selectRow(PrefsBackup screen, int row) {
        ListView list = screen.findViewById(R.id.listView);
        // The row doubles as the position and the id passed to the click listener.
        list.performItemClick(list.getChildAt(row), row, row);
    }

    private static String rowName(PrefsBackup screen, int row) {
        // Idling first lets the list redraw after a save or delete, so the row's text is current.
        idle(0);
        ListView list = screen.findViewById(R.id.listView);
        return ((TextView) list.getChildAt(row).findViewById(R.id.tvName)).getText().toString();
    }

    /**
     * Types the name into the latest dialog and clicks its backup text; the dialog is returned so
     * a caller can check whether it stayed open.
     */
    private static AlertDialog named(String name) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.etBackupName)).setText(name);
        dialog.findViewById(R.id.tvBackup).performClick();
        return dialog;
    }

    private static void yes() {
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tvYes).performClick();
    }

    private String drawnName(int widgetId, int slot) {
        TextView name = shadowOf(widgets()).getViewFor(widgetId).findViewById(WidgetProvider4x1.contactNameViewIds[slot]);
        // Null when the widget's drawn view has no name view for that slot.
        return name == null ? null : name.getText().toString();
    }

    @Test
    public void aSlotIsBackedUpRestoredIntoAnotherWidgetAndDeleted() throws Exception {
        int source = widgetWithContacts();
        int target = addWidget(WidgetProvider5x2.class);
        PrefsBackup screen = backupScreen(source);
        // Row 1 is the second slot, which is stored in the file "backup2".
        selectRow(screen, 1);
        screen.findViewById(R.id.backupBtn).performClick();
        AlertDialog dialog = named("");
        // The empty name leaves the dialog open, so the second named() call types into the same
        // dialog.
        assertTrue("an empty name is not taken", dialog.isShowing());
        named("Five");
        assertTrue(new File(app.getFilesDir(), "backup2").exists());
        assertEquals("Five", rowName(screen, 1));

        screen = backupScreen(target);
        assertEquals("Five", rowName(screen, 1));
        selectRow(screen, 1);
        screen.findViewById(R.id.restoreBtn).performClick();
        TextView question = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tvMessage);
        // The restore question starts with the backup alert text because the slot holds a 4x2
        // widget's settings and the target is a 5x2.
        assertTrue("a 4x2 backup for a 5x2 widget", question.getText().toString().startsWith(app.getString(R.string.message_backup_alert)));
        yes();
        assertTrue(screen.isFinishing());
        assertEquals("lookup1", prefs(target).getString("contactKey0", ""));
        // layoutSize follows the target's own provider (5 for the 5x2) rather than the 4x2
        // source's value.
        assertEquals(5, prefs(target).getInt("layoutSize", 0));
        // The redraw after restore is given a second before the widget's drawn name is read.
        idle(1000);
        assertEquals("Anna Berg", drawnName(target, 0));

        screen = backupScreen(target);
        // No row is picked here: the selected index is static and still 1 from the restore, so
        // delete acts on slot 2.
        screen.findViewById(R.id.deleteBtn).performClick();
        yes();
        assertFalse(new File(app.getFilesDir(), "backup2").exists());
        assertEquals(app.getString(R.string.empty), rowName(screen, 1));
        // With the selected row now empty, restore has nothing to load and is disabled.
        assertFalse(screen.findViewById(R.id.restoreBtn).isEnabled());
    }

    private static void clickRow(OpenFileDialog dialog, int row) {
        RecyclerView files = dialog.findViewById(R.id.recycler_view);
        // findViewHolderForAdapterPosition needs the row to be laid out; idling afterwards lets
        // the dialog show the folder a click opened.
        files.findViewHolderForAdapterPosition(row).itemView.performClick();
        idle(0);
    }

    @Test
    public void settingsAreSavedToAFileAndRestoredFromIt() throws Exception {
        ShadowEnvironment.setExternalStorageDirectory(sdCard.getRoot().toPath());
        // A folder "old" holding the file "older" is set up so the save can be aimed at an
        // existing file and overwrite it.
        File old = new File(sdCard.getRoot(), "MadContacts/old");
        old.mkdirs();
        new File(old, "older").createNewFile();
        int source = widgetWithContacts();
        int target = addWidget(WidgetProvider4x2.class);

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PrefsBackup screen = backupScreen(source);
        screen.findViewById(R.id.saveToFileBtn).performClick();
        OpenFileDialog files = startNext(OpenFileDialog.class);
        // The add button only shows when the dialog is opened to save.
        assertEquals(View.VISIBLE, files.findViewById(R.id.addBtn).getVisibility());
        files.findViewById(R.id.addBtn).performClick();
        named("mine");
        assertTrue(files.isFinishing());
        // The toast names the full path of the new file, under the MadContacts folder of the
        // storage root.
        assertEquals(app.getString(R.string.backup_created) + " " + sdCard.getRoot() + "/MadContacts/mine", ShadowToast.getTextOfLatestToast());

        // Into the folder "old" (row 0 goes up), pick "older" and overwrite it.
        screen.findViewById(R.id.saveToFileBtn).performClick();
        files = startNext(OpenFileDialog.class);
        // Row 2 is the folder "old", since row 0 goes up; the path label proves the dialog entered
        // it.
        clickRow(files, 2);
        assertEquals(old.getPath(), ((TextView) files.findViewById(R.id.tvPath)).getText().toString());
        clickRow(files, 1);
        files.findViewById(R.id.btnGo).performClick();
        // Picking an existing file asks before overwriting; yes() answers it.
        yes();
        try (DataInputStream saved = new DataInputStream(new FileInputStream(new File(old, "older")))) {
            // A saved file begins with a UTF string whose last comma-separated field is the
            // backup's name, here the file's own name.
            assertTrue(saved.readUTF().endsWith(",older"));
        }

        screen = backupScreen(target);
        screen.findViewById(R.id.restoreFromFileBtn).performClick();
        // Restoring from a file starts the dialog for a result, so the result is taken from the
        // dialog and handed back below.
        IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(OpenFileDialog.class.getName(), pick.intent.getComponent().getClassName());
        files = start(OpenFileDialog.class, pick.intent);
        clickRow(files, 1);
        files.findViewById(R.id.btnGo).performClick();
        // The dialog answers RESULT_OK with the picked file in its result intent; PrefsBackup then
        // asks to confirm before loading it.
        assertEquals(Activity.RESULT_OK, shadowOf(files).getResultCode());
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(files).getResultIntent());
        yes();
        assertEquals("lookup1", prefs(target).getString("contactKey0", ""));
    }

    @Test
    public void aBackupTheFullStorageCannotTakeIsToldAsAFailure() throws Exception {
        ShadowEnvironment.setExternalStorageDirectory(sdCard.getRoot().toPath());
        File folder = new File(sdCard.getRoot(), "MadContacts");
        folder.mkdirs();
        // Linux's /dev/full accepts opens but fails every write for lack of space, so links to it
        // make both kinds of save fail.
        Path full = Paths.get("/dev/full"); // storage with no room left
        Files.createSymbolicLink(new File(folder, "full").toPath(), full);
        int source = widgetWithContacts();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PrefsBackup screen = backupScreen(source);
        // The slot link is made only after the screen has opened, since opening reads the slot
        // files and drops any it cannot read.
        Files.createSymbolicLink(new File(app.getFilesDir(), "backup2").toPath(), full);
        selectRow(screen, 1);
        screen.findViewById(R.id.backupBtn).performClick();
        named("Five");
        // A slot write that fails is told with the bak_unable toast.
        assertEquals(app.getString(R.string.bak_unable), ShadowToast.getTextOfLatestToast());

        screen.findViewById(R.id.saveToFileBtn).performClick();
        OpenFileDialog files = startNext(OpenFileDialog.class);
        files.findViewById(R.id.addBtn).performClick();
        named("full");
        assertEquals(app.getString(R.string.bak_unable), ShadowToast.getTextOfLatestToast());
        // A failed file save leaves the dialog open, so another name or place can be tried.
        assertFalse(files.isFinishing());
    }

    @Test
    public void filesWaitForTheStoragePermission() throws Exception {
        // No storage permission is granted in this test, so the file button must ask first.
        PrefsBackup screen = backupScreen(addWidget(WidgetProvider4x2.class));
        screen.findViewById(R.id.restoreFromFileBtn).performClick();
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        assertArrayEquals(storage, shadowOf(screen).getLastRequestedPermission().requestedPermissions);
        // The permission request shows up as a started activity; clearing it keeps nextStarted()
        // below from seeing it.
        shadowOf(app).clearNextStartedActivities(); // the system's question
        // 1001 is the request code the screen answers to; a denial only shows the
        // storage_permission toast.
        screen.onRequestPermissionsResult(1001, storage, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(app.getString(R.string.storage_permission), ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());

        shadowOf(app).grantPermissions(storage);
        screen.onRequestPermissionsResult(1001, storage, new int[] {PackageManager.PERMISSION_GRANTED});
        IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(OpenFileDialog.class.getName(), pick.intent.getComponent().getClassName());
        // Opened for restoring, the dialog gets saveMode false; the default true would hide a
        // missing extra.
        assertFalse(pick.intent.getBooleanExtra("saveMode", true));
    }

    @Test
    public void aSlotFileThatCannotBeReadIsDropped() throws Exception {
        File slot = new File(app.getFilesDir(), "backup1");
        // One byte is not a readable slot, so opening the screen deletes the file and shows the
        // row as empty.
        Files.write(slot.toPath(), new byte[] {1});
        PrefsBackup screen = backupScreen(addWidget(WidgetProvider4x2.class));
        assertFalse(slot.exists());
        assertEquals(app.getString(R.string.empty), rowName(screen, 0));
        assertFalse(screen.findViewById(R.id.restoreBtn).isEnabled());
    }

    @Test
    public void theManifestsBackupAgentBacksUpTheFourSlotFiles() throws Exception {
        assertEquals(PrefsBackupAgentHelper.class.getName(), app.getApplicationInfo().backupAgentName);
        PrefsBackupAgentHelper agent = BackupAgentController.of(new PrefsBackupAgentHelper()).create().get();
        // The helpers sit in BackupAgentHelper's private dispatcher map, read by reflection under
        // the key the agent registered them with.
        Map<String, ?> helpers = ReflectionHelpers.getField(ReflectionHelpers.getField(agent, "mDispatcher"), "mHelpers");
        FileBackupHelper files = (FileBackupHelper) helpers.get("prefbackupfiles");
        assertArrayEquals(new String[] {"backup1", "backup2", "backup3", "backup4"}, ReflectionHelpers.getField(files, "mFiles"));

        ParcelFileDescriptor state = ParcelFileDescriptor.open(sdCard.newFile(), ParcelFileDescriptor.MODE_READ_WRITE);
        // A backup pass with no old state and a fresh state file must run through without
        // throwing.
        agent.onBackup(null, BackupDataOutputFactory.newInstance(), state);
    }
}
