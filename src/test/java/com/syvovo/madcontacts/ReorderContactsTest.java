/*
 * Exercises ReorderContacts, opened from PrefContacts or from the slot menu, on a widget whose
 * first five slots hold lookup1..5. Drops are fed straight to the grid's ReorderAdapter, as the
 * drag manager would feed them, and the order is read back from the screen's data source. Saving
 * goes through the confirm prompt, and the result is checked both in the widget's preferences and
 * in the names the widget's RemoteViewsService draws. The unsaved-changes flag is static and is
 * cleared before each test.
 */
package com.syvovo.madcontacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RemoteViewsService;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

/** ReorderContacts on a scrollable widget whose first five slots hold Anna .. Emma (lookup1..5). */
public class ReorderContactsTest extends AppTest {

    @Before
    public void nothingUnsaved() {
        // The flag is static and would otherwise carry edits from one test into the next, changing
        // whether leaving prompts.
        ReorderContacts.hasUnsavedChanges = false;
    }

    private int widgetWithContacts() throws Exception {
        withContacts();
        // Unlike the backup tests no layout is chosen, so the widget keeps its scrollable list.
        return addWidget(WidgetProvider4x2.class, settings -> {
            SharedPreferences.Editor e = prefs(settings.getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1)).edit();
            for (int i = 0; i < 5; i++) e.putString("contactKey" + i, "lookup" + (i + 1));
            e.commit();
        });
    }

    /** Starts the activity the last click started, which must be the given one. */
    private <T extends Activity> T startNext(Class<T> activity) {
        Intent started = nextStarted();
        assertEquals(activity.getName(), started.getComponent().getClassName());
        return start(activity, started);
    }

    /** Preferences' Contacts button, then PrefContacts' reorder button. */
    private ReorderContacts fromPrefContacts(int widgetId) {
        Preferences settings = start(Preferences.class, new Intent(app, Preferences.class).putExtra("widgetId", widgetId));
        settings.findViewById(R.id.btnContacts).performClick();
        PrefContacts contacts = startNext(PrefContacts.class);
        contacts.findViewById(R.id.btnReorderContacts).performClick();
        return startNext(ReorderContacts.class);
    }

    /** The slot menu a double click on the widget opens, then its reorder button. */
    private ReorderContacts fromSlotMenu(int widgetId) {
        ContactDoubleClick menu = start(ContactDoubleClick.class, new Intent(app, ContactDoubleClick.class)
                .putExtra("widgetId", widgetId).putExtra("contactPos", 0));
        menu.findViewById(R.id.btnReorderContacts).performClick();
        return startNext(ReorderContacts.class);
    }

    private static String keys(ReorderContacts screen, int count) {
        StringBuilder keys = new StringBuilder();
        // Keys of the first count items, each followed by a comma; an empty slot adds just the
        // comma, so two empty slots read ",,".
        for (int i = 0; i < count; i++) keys.append(screen.getDataSource().getItem(i).getKey()).append(',');
        return keys.toString();
    }

    /** The grid's adapter, which the drag manager tells of each drop. */
    private static ReorderAdapter adapter(ReorderContacts screen) {
        RecyclerView grid = screen.findViewById(R.id.recycler_view);
        // The drag-and-drop manager wraps the adapter the grid holds, so the ReorderAdapter is dug
        // out of the wrapper chain.
        return WrapperAdapterUtils.findWrappedAdapter(grid.getAdapter(), ReorderAdapter.class);
    }

    private static View cell(ReorderContacts screen, int position) {
        RecyclerView grid = screen.findViewById(R.id.recycler_view);
        // A view holder exists only for bound rows, so the grid is scrolled and laid out before
        // the holder is looked up; otherwise it would be null.
        grid.scrollToPosition(position);
        idle(0);
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Clicks the button and answers yes to the question it asks. */
    private static void answerYes(View button) {
        // Resetting first makes the latest dialog the one this click opens, not one left over from
        // earlier.
        ShadowAlertDialog.reset();
        button.performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tvYes).performClick();
    }

    private static void confirmAndSave(ReorderContacts screen) {
        ViewGroup main = screen.findViewById(R.id.layoutMain);
        // The confirm button is the last child of the main layout.
        answerYes(main.getChildAt(main.getChildCount() - 1));
        assertTrue(screen.isFinishing());
        // The screen finishes and the widget is redrawn after a delay, so the test idles a second
        // before checking it.
        idle(1000);
    }

    /** The names the widget's list draws, through its RemoteViewsService. */
    private String drawnNames(int widgetId, int count) {
        RemoteViewsService service = Robolectric.setupService(WidgetService.class);
        // The factory reads the widget id from AppWidgetManager's extra, as a launcher's intent
        // would carry it.
        RemoteViewsService.RemoteViewsFactory list = service.onGetViewFactory(
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        list.onDataSetChanged();
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < count; i++) {
            // Each RemoteViews item is inflated into a throwaway FrameLayout to read the name it
            // shows.
            View item = list.getViewAt(i).apply(app, new FrameLayout(app));
            names.append(((TextView) item.findViewById(R.id.contactname)).getText()).append(',');
        }
        return names.toString();
    }

    @Test
    public void movingAndSwappingReorderTheSlotsAndSavingRedrawsTheWidget() throws Exception {
        int widgetId = widgetWithContacts();
        ReorderContacts screen = fromPrefContacts(widgetId);
        ReorderAdapter adapter = adapter(screen);

        // Move 0→2 on 1,2,3,4,5 takes 1 out and puts it back at index 2: 2,3,1,4,5.
        adapter.onMoveItem(0, 2); // a drop in the default mode shifts the slots between
        assertEquals("lookup2,lookup3,lookup1,lookup4,lookup5,", keys(screen, 5));
        screen.findViewById(R.id.cbSwitchMode).performClick();
        // Swap 0↔4 on 2,3,1,4,5 exchanges the ends: 5,3,1,4,2.
        adapter.onMoveItem(0, 4); // a drop in swap mode exchanges two slots
        assertEquals("lookup5,lookup3,lookup1,lookup4,lookup2,", keys(screen, 5));

        confirmAndSave(screen);
        assertEquals("lookup5", prefs(widgetId).getString("contactKey0", ""));
        // Drawn order follows the saved keys: lookup5 is Emma, lookup3 Chiara, lookup1 Anna,
        // lookup4 David, lookup2 Bruno.
        assertEquals("Emma Larsen,Chiara Rossi,Anna Berg,David Okafor,Bruno Costa,", drawnNames(widgetId, 5));
    }

    @Test
    public void backWithoutSavingLeavesTheWidgetAsItWas() throws Exception {
        int widgetId = widgetWithContacts();
        ReorderContacts screen = fromSlotMenu(widgetId);
        adapter(screen).onMoveItem(0, 1);
        ShadowAlertDialog.reset();
        // Back is sent as a down and an up event, as a hardware key would, and the screen only
        // asks; it does not finish.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue("the prompt waits for an answer", ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertFalse(screen.isFinishing());
        // Answering no leaves without saving, so slot 0 keeps lookup1 despite the move.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tvNo).performClick();
        assertTrue(screen.isFinishing());
        assertEquals("lookup1", prefs(widgetId).getString("contactKey0", ""));
    }

    @Test
    public void trashEmptiesTheSelectedSlotsWipingThemOrInPlace() throws Exception {
        ReorderContacts screen = fromPrefContacts(widgetWithContacts());
        // Clicks on filled cells select them, here lookup1 and lookup3, which enables the trash
        // button.
        cell(screen, 0).performClick();
        cell(screen, 2).performClick();
        assertTrue(screen.findViewById(R.id.trashBtn).isEnabled());
        answerYes(screen.findViewById(R.id.trashBtn));
        // Wiping closes the gaps: the emptied slots go to the end, before the settings slot.
        assertEquals("lookup2,lookup4,lookup5,,", keys(screen, 4));
        // The settings slot stays at the end of the list, at position 19.
        assertEquals("applicationPreferences", screen.getDataSource().getItem(19).getKey());

        // The checkbox switches trash to emptying in place, so emptying slot 0 (lookup2) leaves a
        // gap before lookup4 and lookup5.
        screen.findViewById(R.id.cbRemoveDeletedSpots).performClick();
        cell(screen, 0).performClick();
        answerYes(screen.findViewById(R.id.trashBtn));
        assertEquals(",lookup4,lookup5,", keys(screen, 3));
    }

    @Test
    public void theCountChangesTheSlots() throws Exception {
        int widgetId = widgetWithContacts();
        ReorderContacts screen = fromPrefContacts(widgetId);
        SeekBar bar = screen.findViewById(R.id.sbContactQuant);
        // The listener is called directly: progress 5 comes out as a count of 8, so the shown
        // count is the progress plus 3.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 5, true);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        // Eight items, with the settings slot last at index 7.
        assertEquals(8, screen.getDataSource().getItemCount());
        assertEquals("8", ((EditText) screen.findViewById(R.id.etContactQuantProgress)).getText().toString());
        assertEquals("applicationPreferences", screen.getDataSource().getItem(7).getKey());
        confirmAndSave(screen);
        assertEquals(8, prefs(widgetId).getInt("totalContacts", 0));

        // A count typed into the field is kept on confirm too.
        screen = fromSlotMenu(widgetId);
        EditText field = screen.findViewById(R.id.etContactQuantProgress);
        field.requestFocus();
        field.setText("3");
        // The count is applied when the field reports IME_ACTION_DONE, cutting the list to three
        // slots.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(3, screen.getDataSource().getItemCount());
        confirmAndSave(screen);
        assertEquals(3, prefs(widgetId).getInt("totalContacts", 0));
        // Only two names are read, since the third of the three items is the settings slot.
        assertEquals("Anna Berg,Bruno Costa,", drawnNames(widgetId, 2));

        // A touch that leaves the bar where it is keeps the count; Chiara, without a photo, has the sixth default picture.
        prefs(widgetId).edit().putInt("2PicId", 5).commit();
        screen = fromSlotMenu(widgetId);
        bar = screen.findViewById(R.id.sbContactQuant);
        // Start and stop with no progress change in between must not reset the count to the bar's
        // position.
        shadowOf(bar).getOnSeekBarChangeListener().onStartTrackingTouch(bar);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertEquals(3, screen.getDataSource().getItemCount());
    }

    @Test
    public void anEmptySlotIsFilledThroughContactClick() throws Exception {
        int widgetId = widgetWithContacts();
        ReorderContacts screen = fromSlotMenu(widgetId);
        // Slot 5 is empty, so clicking it starts ContactClick for a result, flagged as coming from
        // the reorder screen.
        cell(screen, 5).performClick();
        IntentForResult toContactClick = shadowOf(screen).getNextStartedActivityForResult();
        assertTrue(toContactClick.intent.getBooleanExtra("fromReorder", false));

        ContactClick contactClick = start(ContactClick.class, toContactClick.intent);
        IntentForResult picker = shadowOf(contactClick).getNextStartedActivityForResult();
        // The contact picker is answered with contact 6, which the fixtures map to lookup6 and
        // Farid Haddad.
        shadowOf(contactClick).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.contacts/contacts/6")));
        assertTrue(contactClick.isFinishing());
        // The results are passed along by hand: ContactClick's answer is delivered to the reorder
        // screen's request.
        shadowOf(screen).receiveResult(toContactClick.intent, shadowOf(contactClick).getResultCode(), shadowOf(contactClick).getResultIntent());

        assertEquals("lookup6", screen.getDataSource().getItem(5).getKey());
        assertEquals("Farid Haddad", ((TextView) cell(screen, 5).findViewById(R.id.tvContactName)).getText().toString());
        confirmAndSave(screen);
        assertEquals("Anna Berg,Bruno Costa,Chiara Rossi,David Okafor,Emma Larsen,Farid Haddad,", drawnNames(widgetId, 6));
    }
}
