/*
 * Tests the ContactClick popup through SlotTest's helpers: the details it shows, the intent each
 * action starts, remembered number choices, address choice, the phone bar, quick actions, a slot
 * with no contact, the fallback to the system contact screen, call permission handling, swipe to
 * close and the more-contacts grid. Contact rows go in through the content resolver and settings
 * through the widget's preferences, and only then is a popup opened, so it sees them.
 */
package com.syvovo.madcontacts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedDrawable;
import com.makeramen.roundedimageview.RoundedImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

public class ContactClickTest extends SlotTest {
    /**
     * The first contact's two numbers in the order the call spinner and phone bar list them: index
     * 0 is MOBILE and index 1 is HOME.
     */
    private static final String MOBILE = "+46 70 111 22 33", HOME = "+46 8 555 01 01";

    /**
     * Adds one data row for contact 1 and returns its URI, which some expectations compare
     * against; a "sourceid" row also gets a messaging account type.
     */
    private Uri insertData(String mimetype, String column, String value) {
        ContentValues values = new ContentValues();
        values.put("contact_id", 1);
        values.put("mimetype", mimetype);
        values.put(column, value);
        if (column.equals("sourceid")) values.put("account_type", "com.skype.contacts.sync");
        return app.getContentResolver().insert(Uri.parse("content://com.android.contacts/data"), values);
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    @Test
    public void tapShowsPhotoNameAndEnabledActions() {
        // With default preferences only the call, SMS and email rows are inflated; the next test
        // shows that the messenger rows appear once their enable flags are set.
        ContactClick popup = popup(0);

        assertEquals("Anna Berg", text(popup.findViewById(R.id.contactName)));
        RoundedImageView photo = popup.findViewById(R.id.contactPhoto);
        Bitmap shown = ((RoundedDrawable) photo.getDrawable()).getSourceBitmap();
        // Robolectric reports -1 as the resource id when a bitmap was not decoded from a resource,
        // so the photo's source is the contact's own picture and not a default drawable.
        assertEquals("her own picture, not a default one", -1, shadowOf(shadowOf(shown).getCreatedFromBitmap()).getCreatedFromResId());
        for (int row : new int[] {R.id.callLayout, R.id.smsLayout, R.id.emailLayout}) assertNotNull(popup.findViewById(row));
        for (int row : new int[] {R.id.whatsappLayout, R.id.viberLayout, R.id.skypeLayout}) assertNull(popup.findViewById(row));
        assertEquals(View.VISIBLE, popup.findViewById(R.id.mapContact).getVisibility());
        assertFalse(popup.isFinishing());
    }

    @Test
    public void eachActionStartsTheIntentItsCodeBuilds() {
        // The enable flags make the messenger rows appear, and the profile row and the sourceid
        // row give them data to build their intents from.
        prefs(widgetId).edit().putBoolean("whatsappEnabled", true).putBoolean("viberEnabled", true).putBoolean("skypeEnabled", true).commit();
        Uri whatsapp = insertData("vnd.android.cursor.item/vnd.com.whatsapp.profile", "data1", MOBILE);
        insertData("vnd.android.cursor.item/name", "sourceid", "anna.berg");
        tap(0);
        // After the tap and a 300 ms idle, next() yields the intent that opens the popup; each
        // action below runs on a fresh popup started from it, because most actions are expected to
        // close theirs.
        idle(300);
        Intent popupIntent = next(ContactClick.class);
        // Each row holds the button id, the expected action and the expected data string. Email
        // targets by type and extras, so its data is null.
        Object[][] actions = {
                {R.id.callBtn, Intent.ACTION_CALL, "tel:" + MOBILE},
                {R.id.smsBtn, Intent.ACTION_SENDTO, "sms:" + MOBILE},
                {R.id.whatsappBtn, Intent.ACTION_VIEW, whatsapp.toString()},
                {R.id.viberBtn, Intent.ACTION_VIEW, "tel:" + Uri.encode(MOBILE)},
                {R.id.skypeBtn, Intent.ACTION_VIEW, "skype:anna.berg?chat"},
                {R.id.emailBtn, Intent.ACTION_SEND, null},
                {R.id.mapContact, Intent.ACTION_VIEW, "http://maps.google.com/maps?daddr=" + Uri.encode("Storgatan 1, 111 22 Stockholm")},
                {R.id.editContactBtn, Intent.ACTION_EDIT, "content://com.android.contacts/contacts/1"}};
        for (Object[] action : actions) {
            ContactClick popup = start(ContactClick.class, popupIntent);
            popup.findViewById((int) action[0]).performClick();
            Intent started = nextStarted();
            assertEquals(action[1], started.getAction());
            assertEquals(action[2], started.getDataString());
            assertNull("one start per tap", nextStarted());
            int button = (int) action[0];
            // Edit is started for result with request code 1002, and feeding back -1 (RESULT_OK)
            // must redraw the widget.
            if (button == R.id.editContactBtn) {
                ShadowActivity.IntentForResult edit = shadowOf(popup).getNextStartedActivityForResult();
                assertEquals(1002, edit.requestCode);
                shadowOf(popup).receiveResult(edit.intent, -1, null);
                assertWidgetRedrawn();
            }
            if (button != R.id.mapContact) assertClosed(popup);
            // The remaining checks cover per-action details: an empty SMS body, the messenger
            // package, type or component, and the email type with its address.
            if (button == R.id.smsBtn) assertEquals("", started.getStringExtra("sms_body"));
            if (button == R.id.whatsappBtn) assertEquals("com.whatsapp vnd.android.cursor.item/vnd.com.whatsapp.profile", started.getPackage() + " " + started.getType());
            if (button == R.id.viberBtn) assertEquals("com.viber.voip.WelcomeActivity", started.getComponent().getClassName());
            if (button == R.id.skypeBtn) assertEquals("com.skype.raider.Main", started.getComponent().getClassName());
            if (button == R.id.emailBtn) assertEquals("message/rfc822 anna.berg@example.com", started.getType() + " " + started.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        }
    }

    @Test
    public void chosenNumberIsRememberedForTheContact() {
        ContactClick popup = popup(0);
        ((Spinner) popup.findViewById(R.id.callSpinner)).setSelection(1);
        // idle(0) runs the selection callback, which stores index 1 under "defaultCall" plus the
        // lookup key, giving "defaultCalllookup1", and relabels the type as Home.
        idle(0);
        assertEquals(1, prefs(widgetId).getInt("defaultCalllookup1", -1));
        assertEquals("Home", text(popup.findViewById(R.id.callType)));

        // A new popup restores the stored index, so the call button dials HOME.
        popup = popup(0);
        assertEquals(1, ((Spinner) popup.findViewById(R.id.callSpinner)).getSelectedItemPosition());
        popup.findViewById(R.id.callBtn).performClick();
        assertEquals("tel:" + HOME, nextStarted().getDataString());
    }

    @Test
    public void mapAsksWhichOfSeveralAddresses() {
        // A second postal address makes the map button ask first; the list holds both addresses,
        // and position 1 is the one inserted here.
        insertData("vnd.android.cursor.item/postal-address_v2", "data1", "Kungsgatan 5, Uppsala");
        ContactClick popup = popup(0);
        popup.findViewById(R.id.mapContact).performClick();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(popup.getString(R.string.choose_address), text(dialog.findViewById(R.id.tvMessage)));
        ListView addresses = dialog.findViewById(R.id.lvAdresses);
        assertEquals(2, addresses.getCount());
        addresses.performItemClick(null, 1, 1);
        assertEquals("http://maps.google.com/maps?daddr=" + Uri.encode("Kungsgatan 5, Uppsala"), nextStarted().getDataString());
    }

    @Test
    public void phoneBarCallsTheTappedNumberAndFolds() {
        ContactClick popup = popup(0);
        ViewGroup bar = popup.findViewById(R.id.llPhoneBar);
        // With two numbers the bar holds three children: one per number, then the control that
        // hides the bar.
        assertEquals(View.VISIBLE, popup.findViewById(R.id.hsvPhoneBar).getVisibility());
        assertEquals(3, bar.getChildCount());

        bar.getChildAt(0).performClick();
        assertEquals("tel:" + MOBILE, nextStarted().getDataString());
        bar.getChildAt(1).performClick();
        assertEquals("tel:" + HOME, nextStarted().getDataString());

        // Hiding writes showPhoneBar false and leaves one child; tapping the hidden-bar strip
        // writes it back true and rebuilds all three.
        bar.getChildAt(2).performClick();
        assertFalse(prefs(widgetId).getBoolean("showPhoneBar", true));
        assertEquals(1, bar.getChildCount());
        popup.findViewById(R.id.rlHiddenPhoneBar).performClick();
        assertTrue(prefs(widgetId).getBoolean("showPhoneBar", false));
        assertEquals(3, bar.getChildCount());
    }

    @Test
    public void quickActionIsSetFromTheSlotMenuThenReplayedOnTap() {
        // The slot menu's quick-action entry opens the popup in setting mode, which shows an
        // explanation dialog first.
        slotMenu(0).findViewById(R.id.flQuickAction).performClick();
        // A controller is kept so the popup can be paused, stopped and destroyed before the redraw
        // is checked.
        ActivityController<ContactClick> setting = Robolectric.buildActivity(ContactClick.class, next(ContactClick.class)).setup().visible();
        ContactClick popup = setting.get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(popup.getString(R.string.quick_action_message), text(dialog.findViewById(R.id.tvMessage)));
        dialog.findViewById(R.id.tvOk).performClick();
        assertFalse(dialog.isShowing());

        // In setting mode an action starts nothing and stores the label and URI joined, "Sms"
        // followed by "sms:" and MOBILE, under "0quickAction".
        popup.findViewById(R.id.smsBtn).performClick();
        assertNull(nextStarted());
        assertEquals("Smssms:" + MOBILE, prefs(widgetId).getString("0quickAction", ""));
        assertClosed(popup);
        setting.pause().stop().destroy();
        // The redraw is expected only after the popup is destroyed and 2000 ms pass.
        idle(2000);
        assertWidgetRedrawn();

        // With a quick action stored, opening the popup replays it at once and inflates no
        // details.
        popup = popup(0);
        assertNull(popup.findViewById(R.id.contactName));
        Intent sms = nextStarted();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("sms:" + MOBILE, sms.getDataString());
    }

    @Test
    public void emptySlotPicksAContactAndRedrawsTheWidget() {
        // A slot with no contact starts a contact pick for result instead of showing details.
        ContactClick popup = popup(1);
        Intent pick = shadowOf(popup).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("content://com.android.contacts/contacts", pick.getDataString());

        // Returning contacts/3 stores its lookup key "lookup3" under contactKey1; the suffix
        // matches the slot index, as contactKey0 and contactKey2 do below.
        shadowOf(popup).receiveResult(pick, -1, new Intent().setData(Uri.parse("content://com.android.contacts/contacts/3")));
        assertEquals("lookup3", prefs(widgetId).getString("contactKey1", ""));
        assertWidgetRedrawn();
        assertTrue(popup.isFinishing());
    }

    @Test
    public void systemContactsOpenWhenSetSoOrWhenNothingToCall() {
        // With defaultAndroidScreen set, the popup views the contact by lookup key and finishes.
        prefs(widgetId).edit().putBoolean("defaultAndroidScreen", true).commit();
        ContactClick popup = popup(0);
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content://com.android.contacts/contacts/lookup/lookup1", view.getDataString());
        assertTrue(popup.isFinishing());

        // This contact has a display name and no data rows; with the setting off, slot 2 still
        // falls back to the system view because there is nothing to call.
        ContentValues nobody = new ContentValues();
        nobody.put("display_name", "No Body");
        app.getContentResolver().insert(Uri.parse("content://com.android.contacts/contacts"), nobody);
        prefs(widgetId).edit().putBoolean("defaultAndroidScreen", false).putString("contactKey2", "lookup7").commit();
        popup = popup(2);
        assertEquals("content://com.android.contacts/contacts/lookup/lookup7", nextStarted().getDataString());
        assertTrue(popup.isFinishing());
    }

    @Test
    public void callPermissionIsRequestedAndOfferedAgainWhenDenied() {
        // With CALL_PHONE denied, the call button requests it with request code 1 instead of
        // dialing.
        shadowOf(app).denyPermissions(Manifest.permission.CALL_PHONE);
        ContactClick popup = popup(0);
        popup.findViewById(R.id.callBtn).performClick();
        assertEquals(1, shadowOf(popup).getLastRequestedPermission().requestCode);

        // A denial shows an explanation dialog whose yes button asks again and dismisses it, while
        // the popup stays open.
        popup.onRequestPermissionsResult(1, new String[] {Manifest.permission.CALL_PHONE}, new int[] {PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(popup.getString(R.string.permissions_call), text(dialog.findViewById(R.id.tvMessage)));
        dialog.findViewById(R.id.tvYes).performClick();
        assertArrayEquals(new String[] {Manifest.permission.CALL_PHONE}, shadowOf(popup).getLastRequestedPermission().requestedPermissions);
        assertFalse(dialog.isShowing());
        idle(25);
        assertFalse(popup.isFinishing());

        // Drains the intents started so far, so the next one read is the dial.
        while (nextStarted() != null) { }
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        // A grant through the same callback dials MOBILE, the default choice, and closes the
        // popup.
        popup.onRequestPermissionsResult(1, new String[] {Manifest.permission.CALL_PHONE}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals("tel:" + MOBILE, nextStarted().getDataString());
        assertClosed(popup);
    }

    @Test
    public void swipeDownCloses() {
        ContactClick popup = popup(0);
        View panel = popup.findViewById(R.id.contactScrollView);
        // A drag from y=100 through 250 to 400 within 100 ms moves 300 px down; after a 1000 ms
        // idle the panel is invisible and the activity is finishing.
        long t = SystemClock.uptimeMillis();
        panel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        panel.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 250, 0));
        panel.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 400, 0));
        idle(1000);
        assertEquals(View.INVISIBLE, panel.getVisibility());
        assertTrue(popup.isFinishing());
    }

    @Test
    public void contactWithoutNumberOffersOnlyEmail() {
        // Slot 0 now points at lookup5, a contact with an email address and no number, so no call
        // or SMS row is inflated and the phone bar is gone.
        prefs(widgetId).edit().putString("contactKey0", "lookup5").commit();
        ContactClick popup = popup(0);
        assertEquals("Emma Larsen", text(popup.findViewById(R.id.contactName)));
        assertNull(popup.findViewById(R.id.callLayout));
        assertNull(popup.findViewById(R.id.smsLayout));
        assertEquals(View.GONE, popup.findViewById(R.id.hsvPhoneBar).getVisibility());
        popup.findViewById(R.id.emailBtn).performClick();
        assertArrayEquals(new String[] {"emma.larsen@example.com"}, nextStarted().getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void moreContactsTapReplaysTheContactsQuickActionLongTapOpensThePopup() {
        // A contact-wide quick action is keyed by lookup key, and its value joins the label
        // "Email" with the address.
        prefs(widgetId).edit().putString("lookup1quickAction", "Emailanna@work.example.com").commit();
        AdapterView<?> grid = moreContacts().findViewById(R.id.gridMoreContacts);
        // Tapping the first grid cell, then a 300 ms idle, yields an intent carrying contactKey
        // lookup1; starting it replays the email action.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        idle(300);
        Intent tapped = next(ContactClick.class);
        assertEquals("lookup1", tapped.getStringExtra("contactKey"));
        start(ContactClick.class, tapped);
        assertArrayEquals(new String[] {"anna@work.example.com"}, nextStarted().getStringArrayExtra(Intent.EXTRA_EMAIL));

        // The same intent with longClickSoNoQuick set shows the details and starts nothing.
        ContactClick popup = start(ContactClick.class, tapped.putExtra("longClickSoNoQuick", true));
        assertEquals("Anna Berg", text(popup.findViewById(R.id.contactName)));
        assertNull(nextStarted());
    }
}
