/*
 * Covers the settings screens opened from Preferences: contacts, colours, contact layout and
 * widget layout. Most tests make their choices inside the addWidget callback, so they apply when
 * the widget is first drawn, then check the stored preferences and the views. Those views come
 * from the widget, from the launcher-style list built through WidgetService, or from the
 * ContactClick popup. Shared helpers open a screen from a Preferences button, pick spinner items,
 * drag seek bars and touch the colour picker. Static default pictures are put back after each
 * test.
 */
package com.syvovo.madcontacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViewsService;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedDrawable;
import com.makeramen.roundedimageview.RoundedImageView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** The settings screens, each opened from Preferences, and what the widget and its popup show afterwards. */
public class SettingsTest extends AppTest {

    @After
    public void colourfulDefaultPictures() {
        // Robolectric keeps statics between tests: the plain pictures chosen here must not reach another test
        WidgetProvider4x1.defaultContactPhotos = new int[] {R.drawable.contact1, R.drawable.contact2, R.drawable.contact3,
                R.drawable.contact4, R.drawable.contact5, R.drawable.contact6};
        // defaultGroupPhotos is set by reflection because it cannot be assigned directly from this
        // test.
        ReflectionHelpers.setStaticField(WidgetProvider4x1.class, "defaultGroupPhotos",
                new int[] {R.drawable.contactgroup1, R.drawable.contactgroup2, R.drawable.contactgroup3});
    }

    @Test
    public void contactsScreenFillsTheWidgetFromAGroup() throws Exception {
        withContacts();
        int id = addWidget(WidgetProvider4x2.class, settings -> {
            PrefContacts contacts = open(settings, R.id.btnContacts, PrefContacts.class);
            // Spinner item 1 is All contacts, which the test's comment says locks the widget to it
            // and keeps it sorted.
            select(contacts, R.id.spChooseGroup, 1); // All contacts: locks to it, kept sorted
            select(contacts, R.id.spSortBy, 4); // family name
            contacts.findViewById(R.id.cbOnlyNumbers).performClick();
            contacts.findViewById(R.id.cbWatermark).performClick();
            EditText count = contacts.findViewById(R.id.etContactQuantProgress);
            count.requestFocus();
            count.setText("13");
            // The typed count only takes effect on IME_ACTION_DONE; the field must still read 13
            // afterwards.
            count.onEditorAction(EditorInfo.IME_ACTION_DONE);
            assertEquals("13", count.getText().toString());
            contacts.findViewById(R.id.btnConfirm).performClick();
        });
        SharedPreferences prefs = prefs(id);
        // groupId -1 stands for All contacts here; the default -2 makes an unwritten key fail.
        assertEquals(-1, prefs.getInt("groupId", -2));
        assertTrue(prefs.getBoolean("lockToGroup", false) && prefs.getBoolean("keepSorted", false) && prefs.getBoolean("onlyNumbers", false));
        assertEquals(4, prefs.getInt("sortOrder", 0));

        List<View> items = items(id);
        assertEquals(13, items.size());
        // Emma has no number; the empty slots of a locked group offer another contact
        String[] names = {"Anna Berg", "Bruno Costa", "Farid Haddad", "David Okafor", "Chiara Rossi", "Add other"};
        for (int i = 0; i < names.length; i++) assertEquals(names[i], name(items.get(i)));
        assertEquals("All contacts", ((TextView) shadowOf(widgets()).getViewFor(id).findViewById(R.id.groupName)).getText().toString());
        // the typed count stays when the screen opens again
        PrefContacts contacts = open(settings(id), R.id.btnContacts, PrefContacts.class);
        assertEquals("13", ((TextView) contacts.findViewById(R.id.etContactQuantProgress)).getText().toString());
        // and a touch that leaves the bar where it is keeps it
        drag(contacts, R.id.sbContactQuant, ((SeekBar) contacts.findViewById(R.id.sbContactQuant)).getProgress());
        assertEquals(13, prefs.getInt("totalContacts", 0));
    }

    @Test
    public void contactsScreenShowsACountSavedMeanwhileOnPanelsAsSeeThroughAsItsBackground() throws Exception {
        withContacts();
        int id = addWidget(WidgetProvider4x2.class);
        prefs(id).edit().putInt("bgndTransCScreen", 40).commit();
        Preferences settings = settings(id);
        settings.findViewById(R.id.btnContacts).performClick();
        ActivityController<PrefContacts> contacts = Robolectric.buildActivity(PrefContacts.class, shadowOf(settings).getNextStartedActivity()).setup();
        // Pausing, changing the stored count and resuming checks that the screen reads the count
        // again on resume.
        contacts.pause();
        prefs(id).edit().putInt("totalContacts", 13).commit(); // as the reorder screen saves a count
        contacts.resume();
        assertEquals("13", ((TextView) contacts.get().findViewById(R.id.etContactQuantProgress)).getText().toString());
        // 40 % transparency: alpha 153 like the screen's own background
        assertEquals(0x99034173, ((ColorDrawable) contacts.get().findViewById(R.id.flChooseGroup).getBackground()).getColor());
    }

    @Test
    public void contactsScreenOpenedOnTheStoredGroupKeepsTheListsCount() throws Exception {
        withContacts();
        int id = addWidget(WidgetProvider4x2.class);
        // A scrollable widget stored on group 1 with a count of 7, larger than the group's two
        // members.
        prefs(id).edit().putBoolean("isScrollable", true).putInt("groupId", 1).putInt("totalContacts", 7).commit();
        PrefContacts contacts = open(settings(id), R.id.btnContacts, PrefContacts.class);
        idle(100);
        assertEquals("Family (2)", ((Spinner) contacts.findViewById(R.id.spChooseGroup)).getSelectedItem());
        // Opening on the stored group must not overwrite the saved count with the group's size.
        assertEquals(7, prefs(id).getInt("totalContacts", 0));
    }

    @Test
    public void reorderOpensReorderContactsUnlessKeptSorted() throws Exception {
        withContacts();
        int id = addWidget(WidgetProvider4x2.class);
        PrefContacts contacts = open(settings(id), R.id.btnContacts, PrefContacts.class);
        // Any sort order checks keepSorted, and while it is on, reorder only shows the
        // reorder_disabled toast.
        select(contacts, R.id.spSortBy, 1); // a sort order keeps the contacts sorted
        View reorder = contacts.findViewById(R.id.btnReorderContacts);
        reorder.performClick();
        assertEquals(app.getString(R.string.reorder_disabled), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(contacts).getNextStartedActivity());

        contacts.findViewById(R.id.cbKeepSorted).performClick();
        // Unchecking keepSorted is stored at once; the default true makes a missing write fail.
        assertFalse(prefs(id).getBoolean("keepSorted", true));
        reorder.performClick();
        Intent started = shadowOf(contacts).getNextStartedActivity();
        assertEquals(ReorderContacts.class.getName(), started.getComponent().getClassName());
        assertEquals(id, started.getIntExtra("widgetId", -1));
        assertTrue(started.getBooleanExtra("fromPrefContacts", false));
        // Starting the screen from the captured intent checks that it opens with these extras.
        start(ReorderContacts.class, started);
    }

    @Test
    public void colorsScreenColoursTheWidgetAndThePopup() throws Exception {
        withContacts();
        int id = addWidget(WidgetProvider4x2.class, settings -> {
            allContacts(settings);
            PrefColors colors = open(settings, R.id.btnColors, PrefColors.class);
            // The square's top left corner has no saturation and full brightness, so it gives
            // white.
            pick(colors, R.id.ivBgndColor, 0, 0); // white
            // The top right corner is full saturation and brightness at the current hue, so with
            // white's hue of 0 it gives red.
            pick(colors, R.id.ivBorderColor, 1, 0); // from white: red
            pick(colors, R.id.ivTextColor, 1, 0);
            drag(colors, R.id.sbBgndTransparency, 30);
            drag(colors, R.id.sbBorderTransparency, 50);
            // The right button switches the same controls to the popup's colours.
            colors.findViewById(R.id.btnRight).performClick(); // the popup's colours
            pick(colors, R.id.ivBgndColor, 0, 0); // white: a light popup
            pick(colors, R.id.ivBorderColor, 1, 0); // red
            pick(colors, R.id.ivTextColor, 0, 1); // black
            drag(colors, R.id.sbBgndTransparency, 40);
            select(colors, R.id.spDefaultContactPhotos, 1); // plain
            colors.findViewById(R.id.btnConfirm).performClick();
        });
        SharedPreferences prefs = prefs(id);
        assertEquals(Color.WHITE, prefs.getInt("backgroundColorPref", 0));
        assertEquals(30, prefs.getInt("bgndTransparencyPref", 0));
        // Border red at 50 % transparency: 255 × 0.5 = 127.5, kept as 127 or 0x7F, over 0xFF0000.
        assertEquals(0x7FFF0000, prefs.getInt("borderColorWithTransPref", 0));
        assertEquals(Color.RED, ((TextView) items(id).get(0).findViewById(R.id.contactname)).getCurrentTextColor());
        // touches that leave the bars where they are keep both transparencies
        PrefColors colors = open(settings(id), R.id.btnColors, PrefColors.class);
        drag(colors, R.id.sbBgndTransparency, 30);
        drag(colors, R.id.sbBorderTransparency, 50);
        assertEquals(30, prefs.getInt("bgndTransparencyPref", 0));
        assertEquals(0x7FFF0000, prefs.getInt("borderColorWithTransPref", 0));

        ContactClick popup = popup(id, 1); // Bruno, who has no photo
        // A white background is stored as not dark, and the popup's name text is black.
        assertFalse(prefs.getBoolean("bgndIsDark", true));
        assertEquals(Color.BLACK, ((TextView) popup.findViewById(R.id.contactName)).getCurrentTextColor());
        // The popup's white panel at 40 % transparency carries alpha 0x99, the same arithmetic as
        // above.
        assertEquals(0x99FFFFFF, ((ColorDrawable) popup.findViewById(R.id.flSmsSpinner).getBackground()).getColor());
        RoundedImageView photo = popup.findViewById(R.id.contactPhoto);
        assertEquals(0x26FF0000, photo.getBorderColor());
        // With plain default pictures chosen, Bruno's photo comes from a contactmono drawable.
        assertTrue(shadowOf(((RoundedDrawable) photo.getDrawable()).getSourceBitmap()).getDescription().contains("contactmono"));
    }

    @Test
    public void contactLayoutScreenChoosesThePopupsActions() throws Exception {
        withContacts();
        ContentValues call = new ContentValues();
        call.put("contact_id", 1);
        call.put("mimetype", "vnd.android.cursor.item/vnd.com.whatsapp.voip.call");
        // A WhatsApp call data row is added for contact 1 (Anna); its row id should be the URI the
        // WhatsApp button opens.
        String row = app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, call).getLastPathSegment();
        int id = addWidget(WidgetProvider4x2.class, settings -> {
            allContacts(settings);
            PrefContactLayout layout = open(settings, R.id.btnContactLayout, PrefContactLayout.class);
            // Each click toggles a box: call goes off while WhatsApp, Viber, Skype and the
            // sent-with line go on.
            for (int box : new int[] {R.id.cbCall, R.id.cbWhatsapp, R.id.cbViber, R.id.cbSkype, R.id.cbSentWith}) {
                layout.findViewById(box).performClick();
            }
            select(layout, R.id.spWhatsappAction, 1); // call
            select(layout, R.id.spButtonPlacment, 1); // right
            layout.findViewById(R.id.btnConfirm).performClick();
        });
        assertFalse(prefs(id).getBoolean("callEnabled", true));
        assertTrue(prefs(id).getBoolean("whatsappCall", false) && prefs(id).getBoolean("buttonsRightPref", false));

        // The list is built once, as a launcher would, before the popup opens for slot 0.
        items(id); // the launcher fills the list
        ContactClick popup = popup(id, 0); // Anna
        assertNull(popup.findViewById(R.id.callLayout));
        for (int action : new int[] {R.id.smsLayout, R.id.whatsappLayout, R.id.viberLayout, R.id.skypeLayout, R.id.emailLayout}) {
            assertNotNull(popup.findViewById(action));
        }
        ViewGroup sms = popup.findViewById(R.id.smsLayout);
        // With buttons placed right, the SMS button is the last child of its row.
        assertEquals(R.id.smsBtn, sms.getChildAt(sms.getChildCount() - 1).getId());

        popup.findViewById(R.id.whatsappBtn).performClick();
        assertEquals("content://com.android.contacts/data/" + row, shadowOf(popup).getNextStartedActivity().getDataString());
        popup.findViewById(R.id.emailBtn).performClick();
        // The e-mail intent's text carries the sent_with string because that box was checked.
        assertTrue(shadowOf(popup).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).contains(app.getString(R.string.sent_with)));
    }

    @Test
    public void defaultAndroidScreenOpensTheContactInTheContactsApp() throws Exception {
        withContacts();
        int id = addWidget(WidgetProvider4x2.class, settings -> {
            allContacts(settings);
            PrefContactLayout layout = open(settings, R.id.btnContactLayout, PrefContactLayout.class);
            layout.findViewById(R.id.cbDefaultAndroid).performClick();
            // The default Android option disables the individual action boxes.
            assertFalse(layout.findViewById(R.id.cbCall).isEnabled());
            layout.findViewById(R.id.btnConfirm).performClick();
        });
        items(id);
        ContactClick popup = popup(id, 0);
        // With that option the popup shows no layout of its own and starts ACTION_VIEW on the
        // contact's lookup key.
        assertNull(popup.findViewById(R.id.layoutMain));
        Intent contact = shadowOf(popup).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, contact.getAction());
        assertEquals("lookup1", contact.getData().getLastPathSegment());
    }

    @Test
    public void widgetLayoutScreenSetsTheLayoutDrawn() throws Exception {
        withContacts();
        int id = addWidget(WidgetProvider4x2.class, settings -> {
            allContacts(settings);
            PrefWidgetLayout layout = openLayout(settings);
            AdapterView<?> grid = layout.findViewById(R.id.gridContactsLayoutID);
            // Grid item 1 is the layout with five fixed slots, which turns off scrolling and sets
            // the count to 5.
            grid.performItemClick(grid.getChildAt(1), 1, 0); // five fixed slots
            layout.findViewById(R.id.cbNamesInside).performClick();
            layout.findViewById(R.id.cbHideNames).performClick();
            select(layout, R.id.spContactPhotoAspect, 1); // stretched
            closeLayout(settings, layout);
        });
        SharedPreferences prefs = prefs(id);
        assertFalse(prefs.getBoolean("isScrollable", true));
        assertEquals(5, prefs.getInt("totalContacts", 0));
        assertTrue(prefs.getBoolean("fitXYPref", false));

        View widget = shadowOf(widgets()).getViewFor(id);
        assertNull(widget.findViewById(R.id.contact6));
        // Hidden names stay hidden only where a photo shows; Anna has one, so her name is
        // invisible while Bruno's shows.
        assertEquals(View.INVISIBLE, widget.findViewById(R.id.contact1name).getVisibility()); // Anna has a photo
        TextView bruno = widget.findViewById(R.id.contact2name);
        assertEquals("Bruno Costa", bruno.getText().toString());
        assertTrue(bruno.getParent() instanceof FrameLayout); // inside the photo
        ImageView stretched = widget.findViewById(R.id.contact2XY);
        // The stretched image view carries the bitmap and the ordinary one is left without, as
        // fitXY was chosen.
        assertNotNull(((BitmapDrawable) stretched.getDrawable()).getBitmap());
        assertEquals(0x26FFFFFF, ((ColorDrawable) stretched.getBackground()).getColor());
        assertNull(((BitmapDrawable) ((ImageView) widget.findViewById(R.id.contact2)).getDrawable()).getBitmap());
    }

    @Test
    public void photoSizeOfAOneRowWidgetSizesItsItems() throws Exception {
        withContacts();
        int id = addWidget(WidgetProvider4x1.class, settings -> {
            allContacts(settings);
            PrefWidgetLayout layout = openLayout(settings);
            // A 4x1 widget offers no layout grid.
            assertNull(layout.findViewById(R.id.gridContactsLayoutID)); // one layout only
            drag(layout, R.id.sbContactPhotoSize, 3);
            // Progress 3 is shown as size 4, one more than the bar's value.
            assertEquals("4", ((TextView) layout.findViewById(R.id.tvPhotoSizeNumber)).getText().toString());
            closeLayout(settings, layout);
        });
        assertEquals(21, prefs(id).getInt("layoutId", 0));
        // a touch that leaves the bar where it is keeps the size
        Preferences settings = settings(id);
        PrefWidgetLayout layout = openLayout(settings);
        drag(layout, R.id.sbContactPhotoSize, 3);
        closeLayout(settings, layout);
        assertEquals(21, prefs(id).getInt("layoutId", 0));
        View photo = items(id).get(0).findViewById(R.id.contact);
        // The photo's parent width is 57 dp in pixels, rounded after multiplying by the display
        // density.
        assertEquals(Math.round(57 * app.getResources().getDisplayMetrics().density), ((View) photo.getParent()).getLayoutParams().width);
    }

    // --- helpers ---

    private Preferences settings(int widgetId) {
        return start(Preferences.class, new Intent(app, Preferences.class).putExtra("widgetId", widgetId));
    }

    /** Clicks a button of Preferences and opens the screen it starts. */
    private <T extends Activity> T open(Preferences settings, int button, Class<T> screen) {
        // The screen is started by the test from the captured intent, after checking that it is
        // the expected class.
        settings.findViewById(button).performClick();
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return start(screen, intent);
    }

    private void allContacts(Preferences settings) {
        PrefContacts contacts = open(settings, R.id.btnContacts, PrefContacts.class);
        // Group item 1 is All contacts, so later tests have their fixture contacts in the widget.
        select(contacts, R.id.spChooseGroup, 1);
        contacts.findViewById(R.id.btnConfirm).performClick();
    }

    /**
     * The intent PrefWidgetLayout was started with, kept so closeLayout can deliver the result to
     * that same request.
     */
    private Intent layoutIntent;

    private PrefWidgetLayout openLayout(Preferences settings) {
        settings.findViewById(R.id.btnWidgetLayout).performClick();
        layoutIntent = shadowOf(settings).getNextStartedActivityForResult().intent;
        return start(PrefWidgetLayout.class, layoutIntent);
    }

    private void closeLayout(Preferences settings, PrefWidgetLayout layout) {
        layout.findViewById(R.id.btnConfirm).performClick();
        // The layout screen's result code goes back to Preferences with no data, which is what
        // lets Preferences apply the layout.
        shadowOf(settings).receiveResult(layoutIntent, shadowOf(layout).getResultCode(), null);
    }

    /** Picks an item of a spinner as its drop-down does: the next layout tells the listener, once. */
    private static void select(Activity screen, int spinner, int position) {
        ((Spinner) screen.findViewById(spinner)).setSelection(position, false);
        // The listener is called only on a later layout pass, so idling makes it fire once before
        // the next step.
        idle(100);
    }

    /** A drag of the seek bar to the given progress. */
    private static void drag(Activity screen, int bar, int progress) {
        SeekBar seekBar = screen.findViewById(bar);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();
        // Start and stop around setProgress reproduce a finger drag; the screen reacts on stop.
        listener.onStartTrackingTouch(seekBar);
        seekBar.setProgress(progress);
        listener.onStopTrackingTouch(seekBar);
    }

    /** Opens the colour picker of a swatch, touches its saturation/brightness square at (x, y) of its size, and OKs it. */
    private static void pick(Activity screen, int swatch, float x, float y) {
        screen.findViewById(swatch).performClick();
        idle(0);
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        View square = picker.findViewById(yuku.ambilwarna.R.id.ambilwarna_viewSatBri);
        // The touch position is a fraction of the square's measured size, so (1, 0) lands on the
        // top right corner.
        square.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x * square.getMeasuredWidth(), y * square.getMeasuredHeight(), 0));
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
    }

    private ContactClick popup(int widgetId, int position) {
        // fromOnReceive marks the popup as opened from the widget rather than from the reorder
        // screen.
        return start(ContactClick.class, new Intent(app, ContactClick.class).putExtra("widgetId", widgetId)
                .putExtra("contactPos", position).putExtra("fromOnReceive", true));
    }

    private static String name(View item) {
        return ((TextView) item.findViewById(R.id.contactname)).getText().toString();
    }

    /** The items of a scrollable widget, as the launcher gets them from the app's RemoteViewsService. */
    private List<View> items(int widgetId) {
        Intent intent = new Intent(app, WidgetService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.buildService(WidgetService.class, intent).create().get().onGetViewFactory(intent);
        // onCreate then onDataSetChanged loads the data, in the order a launcher uses before
        // asking for views.
        factory.onCreate();
        factory.onDataSetChanged();
        ViewGroup list = shadowOf(widgets()).getViewFor(widgetId).findViewById(R.id.contactlist);
        List<View> items = new ArrayList<>();
        // Each item is inflated with the widget's list view as parent, so its layout params come
        // from the list.
        for (int i = 0; i < factory.getCount(); i++) items.add(factory.getViewAt(i).apply(app, list));
        return items;
    }
}
