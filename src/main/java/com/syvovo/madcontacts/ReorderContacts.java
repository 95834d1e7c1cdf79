/*
 * Presents a dialog-style screen for editing one widget's contact list: the slot count, the order,
 * removals and the replacement of single contacts. Each setting is read from and written to a
 * preferences file named after the widget id given in the launching intent. A hidden provider
 * fragment holds the list data and a visible list fragment shows it; both are found later by their
 * tags "data provider" and "list view". Changes stay in memory and are flagged in
 * hasUnsavedChanges until the save prompt's yes button writes the count and the slots and asks the
 * widget to update.
 */
package com.syvovo.madcontacts;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.Contacts;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.FragmentTransaction;

import com.syvovo.madcontacts.advancedrecyclerview.ContactListModel;

import java.io.InputStream;

/**
 * Listens for clicks on list items from the list fragment and turns them into either selection for
 * deletion or a request to pick a replacement contact.
 */
public class ReorderContacts extends AppCompatActivity implements ReorderFragment.ContactClickListener {
    /**
     * Number of items currently marked for deletion; the trash button is enabled only while it is
     * at least 1.
     */
    private int selectedCount = 0;

    /**
     * Static state is reachable through the class name; widgetId also chooses which preferences
     * file this screen reads and writes.
     */
    static int widgetId = -1;
    static int totalContacts;
    /**
     * Slot count as loaded, kept so saving can find the last slot key of the previous count.
     */
    private static int savedTotalContacts;
    static boolean openedFromPrefs;
    static boolean hasUnsavedChanges;

    private SharedPreferences prefs;
    private float density;
    private int[] gradientColors;
    private int borderColor;
    private int textColor;
    private ImageView trashButton;
    private CheckedTextView modeSwitch;
    private CheckedTextView removeDeletedSpotsBox;

    /**
     * Seek bar position to contact count table with 61 entries, so position 0 gives 1 and position
     * 60 gives 100; the bar is set back from a count with count * 0.61, e.g. 12 gives round(7.32)
     * = 7, which is the index of 12.
     */
    private final int[] contactQuantSteps = { 1,2,4,5,6,8,10,12,14,15,16,18,20,22,24,25,26,28,30,32,34,35,36,38,40,42,
            44,45,46,48,50,52,54,55,56,58,60,62,64,65,66,68,70,72,74,75,76,78,80,82,84,85,86,88,90,92,94,95,96,98,
            100};

    /**
     * Position whose contact is being replaced, set before the picker starts and read again in
     * onActivityResult.
     */
    private int pendingContactPos;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Bundle params = getIntent().getExtras();
        // An intent with no extras would make params null, so callers must always pass the widget
        // id bundle.
        widgetId = params.getInt("widgetId", -1);
        openedFromPrefs = params.getBoolean("fromPrefContacts", false);

        prefs = getSharedPreferences("com.syvovo.madcontacts.preferences" + widgetId, Context.MODE_PRIVATE);
        // The theme has to be chosen before super.onCreate, which is why the preferences are
        // loaded first.
        if (!prefs.getBoolean("bgndIsDark", true)) {
            super.setTheme(R.style.AppCompatThemeLight);
        }
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView adds any content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        /** Fades in the activity's content view */
        View rootView = findViewById(android.R.id.content);
        if (rootView != null) {
            final AlphaAnimation mAnimation = new AlphaAnimation(0.0f,1.0f);
            mAnimation.setDuration(400);
            final AnimationSet mAnimationSet = new AnimationSet(true);
            mAnimationSet.addAnimation(mAnimation);
            rootView.setAnimation(mAnimationSet);
        }

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        density = getResources().getDisplayMetrics().density;
        // Dialog width is the smaller of 500 dp and 95% of the screen, e.g. density 2 on a 1080 px
        // wide screen gives min(1000, 1026) = 1000 px.
        int width = (int) Math.round(Math.min(500 * density, 0.95 * metrics.widthPixels));

        WindowManager.LayoutParams params_activity = getWindow().getAttributes();
        params_activity.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params_activity.width = width;
        params_activity.dimAmount = 0.4f;
        // applyTheme and initFragments both look up views from this layout, so they must run after
        // it is set.
        setContentView(R.layout.reordercontacts);
        getWindow().getDecorView().clearFocus();
        applyTheme();
        initFragments(savedInstanceState);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back acts the same as the confirm button: prompt to save when something changed,
        // otherwise close.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (hasUnsavedChanges) {
                showConfirmDialog(getResources().getString(R.string.reorder_save),"save");
            } else {
                finish();
            }
            hasUnsavedChanges = false;
            // Handled here, so default back handling does not close the screen under the prompt.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /** Instances set up */
    private void initFragments(Bundle savedInstanceState) {
        // After recreation the fragment manager restores both fragments itself, so adding them
        // again would create duplicates.
        if (savedInstanceState == null) {
            /** Begin the transaction to the invisible data source fragment */
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // The provider fragment has no view; it is added first and only holds the list model
            // that getDataSource returns.
            transaction.add(new ContactProviderFragment(), "data provider");
            transaction.commit();
            /** Begin the transaction to the reorder fragment */
            FragmentTransaction listTransaction = getSupportFragmentManager().beginTransaction();
            listTransaction.add(R.id.container, new ReorderFragment(), "list view");
            listTransaction.commit();
        }
    }

    /**
     * Reads the colour preferences once, stores gradientColors, borderColor and textColor in
     * fields for reuse by showConfirmDialog, then styles this screen and sets up the count
     * controls.
     */
    private void applyTheme() {
        /** Obtain the background color and transparency */
        int bgndColorRoot = prefs.getInt("bgndColorCScreen", 0xFF034173);
        int bgndTrans = prefs.getInt("bgndTransCScreen", 0); // in %
        // Turns a transparency percentage into an alpha byte, e.g. 0% gives 255 and 40% gives
        // round(60 * 2.55) = 153.
        int bgndTransAlpha = (int) Math.round((100 - bgndTrans) * 2.55);
        /** Compute gradient colors from the root color */
        gradientColors = computeGradientColors(bgndColorRoot, bgndTransAlpha);

        /** Obtain the border color */
        borderColor = prefs.getInt("borderColorWithTransCScreen", 0x26FFFFFF);
        /** Obtain the text color */
        textColor = prefs.getInt("textColorCScreen", 0xFFFFFFFF);
        /** Build the background drawable */
        GradientDrawable dialogDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, gradientColors);
        dialogDrawable.setShape(GradientDrawable.RECTANGLE);
        dialogDrawable.setCornerRadius(5.0f*density);
        dialogDrawable.setStroke(Math.round(1.0f*density),borderColor);
        float radii[] = new float[8];
        radii[0] = 5.0f*density;
        radii[1] = 5.0f*density;
        radii[2] = 5.0f*density;
        radii[3] = 5.0f*density;
        radii[4] = 5.0f*density;
        radii[5] = 5.0f*density;
        radii[6] = 5.0f*density;
        radii[7] = 5.0f*density;
        // All eight radii are the same 5 dp, matching the corner radius of the gradient layer on
        // top.
        RoundRectShape rr = new RoundRectShape(radii, null, null);
        ShapeDrawable dropShadow = new ShapeDrawable(rr);
        dropShadow.getPaint().setColor(0x60000000);
        Drawable[] layers = new Drawable[2];
        layers[0] = dropShadow;
        layers[1] = dialogDrawable;
        LayerDrawable dialogDrawableFinal = new LayerDrawable(layers);
        // The shadow is shifted by 1 dp from the top left and the gradient layer is pulled in 3 dp
        // on the right and 4 dp at the bottom, so the shadow shows along the right and bottom
        // edges.
        dialogDrawableFinal.setLayerInset(0, Math.round(1 * density),Math.round(1 * density),0,0);
        dialogDrawableFinal.setLayerInset(1, 0,0,Math.round(3 * density),Math.round(4 * density));
        /** Apply everything to the appropriate UI elements */
        LinearLayout mainLayout = (LinearLayout) findViewById(R.id.layoutMain);
        mainLayout.setBackgroundDrawable(dialogDrawableFinal);
        TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvTitle.setTextColor(textColor);
        TextView tvDragDrop = (TextView) findViewById(R.id.tvDragDrop);
        tvDragDrop.setTextColor(textColor);
        /** Switching modes checkbox */
        modeSwitch = (CheckedTextView) findViewById(R.id.cbSwitchMode);
        modeSwitch.setTextColor(textColor);
        /** Remove deleted spots checkbox */
        removeDeletedSpotsBox = (CheckedTextView) findViewById(R.id.cbRemoveDeletedSpots);
        removeDeletedSpotsBox.setTextColor(textColor);
        // Removing deleted spots starts checked each time the screen is styled.
        removeDeletedSpotsBox.setChecked(true);
        /** Trash button */
        View trashButtonLayout = findViewById(R.id.flTrashBtn);
        // The trash area gets the root colour's RGB with the computed alpha, matching the dialog
        // background.
        trashButtonLayout.setBackgroundColor(bgndColorRoot & 0x00FFFFFF | (bgndTransAlpha << 24));
        trashButton = (ImageView) findViewById(R.id.trashBtn);
        // Starts disabled because nothing is selected yet.
        setTrashEnabled(false);

        initContactQuantControls();
    }

    /**
     * Keeps the text field and the seek bar in step with totalContacts; each change through either
     * one resizes the model and refreshes the list.
     */
    private void initContactQuantControls() {
        totalContacts = prefs.getInt("totalContacts",12);
        // Baseline for saving; totalContacts changes as the user edits, this copy does not.
        savedTotalContacts = totalContacts;

        TextView tvContactQuant = (TextView) findViewById(R.id.tvContactQuant);
        tvContactQuant.setTextColor(textColor);
        final EditText quantField = (EditText) findViewById(R.id.etContactQuantProgress);
        final SeekBar quantSeekBar = (SeekBar) findViewById(R.id.sbContactQuant);
        quantField.setTextColor(textColor);
        quantField.setText(String.valueOf(prefs.getInt("totalContacts",12)));
        quantField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    quantField.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                // Returning false leaves the editor's own action handling in place after focus is
                // cleared.
                return false;
            }
        });
        quantField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The typed value is applied only when the field loses focus, either after Done or
                // by the touch handling in dispatchTouchEvent.
                if (!hasFocus) {
                    try {
                        String newInput = quantField.getText().toString();
                        // Empty input and 0 are both treated as 1; text that is not a number
                        // throws and is swallowed below, leaving the count as it was.
                        if (newInput.equals("") || newInput.equals("0")) newInput = "1";
                        if (totalContacts != Integer.valueOf(newInput)) {
                            totalContacts = Integer.valueOf(newInput);
                            hasUnsavedChanges = true;
                            /** Move the seek bar accordingly */
                            quantSeekBar.setProgress(Math.round(totalContacts*0.61f));
                            /** Reflect newly set amount in the data set */
                            getDataSource().resize(totalContacts);
                            ReorderFragment reorderFragment = (ReorderFragment) getSupportFragmentManager().findFragmentByTag("list view");
                            reorderFragment.notifyDataChanged();
                        }
                    }
                    catch (Exception e) { }
                }
            }
        });
        quantSeekBar.setProgress(Math.round(totalContacts*0.61f));
        quantSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Value the bar will apply when the touch ends; 500 is a marker, not a count.
            int pendingValue;
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if (!fromUser) {
                    // Moves not made by the user, such as setProgress, only record the end-of-bar
                    // marker and never index the step table.
                    if (progress == bar.getMax()) pendingValue = 500;
                }
                else {
                    // User moves map the position through the step table and show the result in
                    // the text field right away.
                    pendingValue = contactQuantSteps[progress];
                    quantField.setText(String.valueOf(pendingValue));
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar bar) { pendingValue = totalContacts; }
            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                if (pendingValue != totalContacts) {
                    // Records in the preferences that the bar has been used.
                    prefs.edit().putBoolean("sbContactTouched",true).commit();
                    hasUnsavedChanges = true;

                    /** A value of 500 marks a non-user move to the end of the bar
                     *  and leaves the amount unchanged */
                    if (pendingValue == 500) { }
                    else totalContacts = pendingValue;

                    /** Reflect newly set amount in the data set */
                    getDataSource().resize(totalContacts);
                    ReorderFragment reorderFragment = (ReorderFragment) getSupportFragmentManager().findFragmentByTag("list view");
                    reorderFragment.notifyDataChanged();
                }
            }
        });
    }

    /** Gets data source */
    public ContactListModel getDataSource() {
        // Assumes the provider fragment has already been added; on a fresh start that happens in
        // initFragments.
        ContactProviderFragment contactProviderFragment = (ContactProviderFragment)
                getSupportFragmentManager().findFragmentByTag("data provider");
        return contactProviderFragment.getContactProvider();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // On each touch-down while an AppCompatEditText has focus, focus is cleared from the whole
        // window and the keyboard is hidden. The touch is then dispatched as usual. If the count field loses
        // focus this way, its listener applies the typed number.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (v instanceof AppCompatEditText) {
                getWindow().getDecorView().clearFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /** Asks whether the selected contacts should be removed */
    public void onClickTrash(View v) {
        // The actual removal only happens when yes is pressed in the dialog.
        showConfirmDialog(getResources().getString(R.string.reorder_trash),"trash");
    }

    /** Toggles the list mode */
    public void onClickSwitchMode(View v) {
        // Unchecking sends mode 0 to the list and checking sends mode 1.
        if (modeSwitch.isChecked()) {
            modeSwitch.setChecked(false);
            ReorderFragment reorderFragment = (ReorderFragment) getSupportFragmentManager().findFragmentByTag("list view");
            reorderFragment.applyDragMode(0);
        }
        else {
            modeSwitch.setChecked(true);
            ReorderFragment reorderFragment = (ReorderFragment) getSupportFragmentManager().findFragmentByTag("list view");
            reorderFragment.applyDragMode(1);
        }
    }

    /** Toggles removing deleted spots */
    public void onClickRemoveDeletedSpots(View v) {
        // The checked state is only read when trash is confirmed.
        if (removeDeletedSpotsBox.isChecked()) {
            removeDeletedSpotsBox.setChecked(false);
        }
        else {
            removeDeletedSpotsBox.setChecked(true);
        }
    }

    /** Handles contact clicks; selection for deletion or modification (select contact activity) */
    @Override
    public void onContactClick(View v, int pos, boolean editClick) {
        /** CASE 1: selection for deletion */
        if (!editClick) {
            // Selection state lives on the model item, so it stays with the contact rather than
            // the view; the view only shows it with a red background.
            ContactListModel dataSource = getDataSource();
            /** Show that the contact is not selected anymore */
            if (dataSource.getItem(pos).isSelected()) {
                selectedCount--;
                // Disables trash when the last selection is cleared.
                if (selectedCount < 1) setTrashEnabled(false);
                dataSource.getItem(pos).setSelected(false);
                v.findViewById(R.id.tvContactName).setBackgroundColor(0x00000000);
            }
            /** Show that the contact is selected */
            else {
                selectedCount++;
                // Enables trash only on the change from 0 to 1 selected items, so later selections
                // do not repeat the call.
                if (selectedCount == 1) setTrashEnabled(true);
                dataSource.getItem(pos).setSelected(true);
                v.findViewById(R.id.tvContactName).setBackgroundColor(0xCCFF0000);
            }
        }
        /** CASE 2: modification */
        else {
            /** Unset the possible restoration key */
            prefs.edit().remove("ReorderContacts_AddContactKey").commit();
            /** Indicate the current position */
            pendingContactPos = pos;
            Intent intent = new Intent(v.getContext(), ContactClick.class);
            intent.putExtra("widgetId", widgetId);
            intent.putExtra("fromReorder", true);
            intent.putExtra("contactPos", pos);
            intent.putExtra("contactKey", "null");
            // Request code 100 is the one onActivityResult checks before reading the stored key.
            startActivityForResult(intent, 100);
        }
    }

    /** Called after the select contact activity has done its job */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is not checked; the outcome depends only on the key found in the
        // preferences.
        if (requestCode == 100) {
            /** Look up the chosen contact by its stored key */
            Cursor cursor; // try to get contact
            try {
                // If no key was stored, the lookup runs with an empty key; any exception while
                // resolving or querying ends the method without changing the list.
                String key = prefs.getString("ReorderContacts_AddContactKey","");
                Uri selectedContact = Uri.withAppendedPath(Contacts.CONTENT_LOOKUP_URI, key);
                selectedContact = Contacts.lookupContact(getContentResolver(), selectedContact);
                cursor = getContentResolver().query(selectedContact,
                        new String[]{Contacts.LOOKUP_KEY, Contacts.DISPLAY_NAME, Contacts.PHOTO_URI},
                        null, null, null);
            }
            /** Failure */
            catch (Exception e) { return; }
            try {
                // An empty cursor leaves the slot as it was.
                if (cursor.moveToFirst()) {
                    /** Local variables */
                    float density = getResources().getDisplayMetrics().density;
                    int itemMargin = Math.round(1 * density);
                    // Photo size in pixels comes from the widget's size table, indexed by the
                    // photoSize setting (default index 5), scaled by density.
                    int photoSize = Math.round((WidgetProvider4x1.photoSizes[prefs.getInt("photoSize", 5)] * density));
                    /** Obtain cursor data */
                    String contactKey = cursor.getString(cursor.getColumnIndex(Contacts.LOOKUP_KEY));
                    String displayName;
                    try {
                        displayName = cursor.getString(cursor.getColumnIndex(Contacts.DISPLAY_NAME));
                        // A missing name becomes an empty string so the model never gets null.
                        if (displayName == null) displayName = "";
                    } catch (Exception e) { displayName = ""; }
                    /** Attempt to create contact bitmap */
                    Bitmap contactPhotoBitmap = null;
                    try {
                        String contactPhotoUri = cursor.getString(cursor.getColumnIndex(Contacts.PHOTO_URI));
                        if (contactPhotoUri != null) {
                            AssetFileDescriptor assetFileDescriptor = getContentResolver().openAssetFileDescriptor(
                                    Uri.parse(contactPhotoUri), "r");
                            InputStream inputStream = assetFileDescriptor.createInputStream();
                            Bitmap decodedPhoto = BitmapFactory.decodeStream(inputStream);
                            assetFileDescriptor.close();
                            // The photo is scaled to a square one margin smaller than the slot,
                            // and the clipped bitmap adds the margin and border back.
                            Bitmap scaledPhoto = Bitmap.createScaledBitmap(decodedPhoto,
                                    photoSize - itemMargin,
                                    photoSize - itemMargin,
                                    true);
                            /** Remove the contact name if names are hidden and there is a photo */
                            if (prefs.getBoolean("hideNames", false)) {
                                // Names are hidden only for contacts that have a photo, so a
                                // contact without one keeps its name.
                                if (scaledPhoto != null) displayName = "";
                            }
                            Paint paintBitmap = new Paint();
                            paintBitmap.setAntiAlias(true);
                            Paint paintBorder = new Paint();
                            paintBorder.setAntiAlias(true);
                            paintBorder.setStyle(Paint.Style.STROKE);
                            paintBorder.setColor(prefs.getInt("borderColorWithTransPref", 0x26FFFFFF));
                            paintBorder.setStrokeWidth(1 * density);
                            paintBorder.setShadowLayer(1 * density, 0.0f, 0.0f, 0x50505050);
                            contactPhotoBitmap = WidgetProvider4x1.makeClippedPhoto(scaledPhoto,
                                    photoSize,
                                    itemMargin,
                                    paintBitmap,
                                    paintBorder,
                                    WidgetProvider4x1.photoSizeFactors[prefs.getInt("photoSize", 5)] * density,
                                    prefs.getInt("photoShape", 2));
                            // The scaled copy is freed once the clipped bitmap has been made from
                            // it.
                            scaledPhoto.recycle();
                        }
                    } catch (Exception e) { }
                    /** Feed data into data provider */
                    getDataSource().replaceItem(pendingContactPos, contactKey, displayName, contactPhotoBitmap);
                    /** Change the view of the updated item */
                    ReorderFragment rf = (ReorderFragment) getSupportFragmentManager().findFragmentByTag("list view");
                    // Refreshes only the replaced row instead of the whole list.
                    rf.notifyItemChanged(pendingContactPos);
                }
            }
            finally { cursor.close(); }
        }
    }

    /** Asks to save the changes, or closes when nothing has changed */
    public void onClickConfirm(View v) {
        // Same decision as the back key.
        if (hasUnsavedChanges) showConfirmDialog(getResources().getString(R.string.reorder_save),"save");
        else finish();
        hasUnsavedChanges = false;
    }

    /** Computes the three gradient colors from the base color, using the given alpha */
    private int[] computeGradientColors(int primaryColorWithAlpha, int alpha) {
        // baseColorAlpha is used for the HSV conversions; all three colours then get the alpha
        // passed in.
        int baseColorAlpha = Color.alpha(primaryColorWithAlpha);

        int baseColor = primaryColorWithAlpha;
        float[] hsv = new float[3];
        Color.colorToHSV(baseColor,hsv);

        int[] rgbComponents = new int[]
                {Color.red(baseColor),
                        Color.green(baseColor),
                        Color.blue(baseColor)};
        /** Weighted perceived brightness, compared with 35 */
        double y = ((0.241 * rgbComponents[0] * rgbComponents[0])
                + (0.691 * rgbComponents[1] * rgbComponents[1])
                + (0.068 * rgbComponents[2] * rgbComponents[2]));
        // For the default root colour 0xFF034173 (red 3, green 65, blue 115) the sum is about
        // 3820.9, its root rounds down to 61, so the lighter branch below is used.
        y = (int) Math.sqrt(y);

        int secondaryGradientColor;
        int tertiaryGradientColor;
        // Brighter colours spread from 5% darker to 2.5% lighter in HSV value; darker ones only
        // get slightly darker at both ends, by 0.75% and 1.25%.
        if (y >= 35) {
            /** darken the one end */
            float currentBrightness = hsv[2];
            hsv[2] -= 0.05;
            tertiaryGradientColor = Color.HSVToColor(baseColorAlpha, hsv);
            /** lighten the other end */
            hsv[2] = currentBrightness;
            hsv[2] += 0.025;
            secondaryGradientColor = Color.HSVToColor(baseColorAlpha, hsv);
        }
        else {
            /** darken the one end */
            float currentBrightness = hsv[2];
            hsv[2] -= 0.0075;
            tertiaryGradientColor = Color.HSVToColor(baseColorAlpha, hsv);
            /** slightly darken the other end */
            hsv[2] = currentBrightness;
            hsv[2] -= 0.0125;
            secondaryGradientColor = Color.HSVToColor(baseColorAlpha, hsv);
        }
        /** Set the alpha transparency in all components */
        secondaryGradientColor = (alpha << 24) | (secondaryGradientColor & 0x00FFFFFF);
        // Example: alpha 153 gives the alpha byte 0x99 on every colour.
        primaryColorWithAlpha = (alpha << 24) | (primaryColorWithAlpha & 0x00FFFFFF);
        tertiaryGradientColor = (alpha << 24) | (tertiaryGradientColor & 0x00FFFFFF);

        // Order matters for the LEFT_RIGHT gradient: secondary on the left, the root colour in the
        // middle, tertiary on the right.
        return new int[] {secondaryGradientColor, primaryColorWithAlpha, tertiaryGradientColor};
    }

    /** Arranges trash button-related items */
    private void setTrashEnabled(boolean enabled) {
        // The remove-deleted-spots box only matters for a trash action, so it is enabled and
        // dimmed together with the trash button.
        if (enabled) {
            trashButton.setEnabled(true);
            trashButton.setAlpha(1.0f);
            trashButton.setBackgroundColor(0x00000000);
            removeDeletedSpotsBox.setEnabled(true);
            removeDeletedSpotsBox.setAlpha(1.0f);
        }
        else {
            trashButton.setEnabled(false);
            trashButton.setAlpha(0.3f);
            trashButton.setBackgroundColor(0x40000000);
            removeDeletedSpotsBox.setEnabled(false);
            removeDeletedSpotsBox.setAlpha(0.3f);
        }
    }

    /** Creating thematic confirmation windows */
    private void showConfirmDialog(final String title, final String action) {
        LayoutInflater inflater = LayoutInflater.from(ReorderContacts.this);
        View alertDialogLayout = inflater.inflate(R.layout.alertdiagyesno, null);
        AlertDialog.Builder alertDialog;
        if (prefs.getBoolean("bgndIsDark", true)) {
            alertDialog = new AlertDialog.Builder(ReorderContacts.this,R.style.AppCompatTheme);
        }
        else {
            alertDialog = new AlertDialog.Builder(ReorderContacts.this,R.style.AppCompatThemeLight);
        }
        alertDialog.setView(alertDialogLayout);
        final AlertDialog dialog = alertDialog.create();
        // The window attributes are changed after show, once the dialog's window exists.
        dialog.show();
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.dimAmount = 0.5f;
        dialog.getWindow().setAttributes(params);

        /** Apply theme */
        LinearLayout alertLayoutAD = (LinearLayout) alertDialogLayout.findViewById(R.id.layoutAD);
        // Ensures the colour fields are filled before they are used to draw the dialog.
        if (gradientColors == null) applyTheme();
        GradientDrawable dialogDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, gradientColors);
        dialogDrawable.setShape(GradientDrawable.RECTANGLE);
        dialogDrawable.setCornerRadius(5.0f*density); // dp
        dialogDrawable.setStroke(Math.round(1.0f*density),borderColor);
        alertLayoutAD.setBackgroundDrawable(dialogDrawable);
        View line1AD = alertDialogLayout.findViewById(R.id.adline1);
        line1AD.setBackgroundColor(borderColor);
        // The second divider and both buttons are only styled when the layout has them.
        if (alertDialogLayout.findViewById(R.id.adline2) != null) {
            View line2AD = alertDialogLayout.findViewById(R.id.adline2);
            line2AD.setBackgroundColor(borderColor);
        }

        /** Alert dialog title */
        TextView tvMessage = (TextView) alertDialogLayout.findViewById(R.id.tvMessage);
        tvMessage.setTextColor(textColor);
        tvMessage.setText(title);
        /** Alert dialog - yes button */
        TextView tvYes = (TextView) alertDialogLayout.findViewById(R.id.tvYes);
        if (tvYes != null) {
            tvYes.setTextColor(textColor);
            tvYes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (action.equals("save")) {
                        // The count is written first so the saved slots below match it.
                        prefs.edit().putInt("totalContacts",ReorderContacts.totalContacts).commit();
                        /** Clear the previous last key when it holds "applicationPreferences" */
                        if (prefs.getString("contactKey"+(savedTotalContacts-1),"")
                                .equals("applicationPreferences")) {
                            prefs.edit().putString("contactKey"+(savedTotalContacts-1),"").commit();
                        }
                        /** Save contact order and update widget */
                        ((ContactProvider) getDataSource()).saveSlots();
                        WidgetProvider4x1.requestUpdate(getBaseContext(), widgetId);
                        finish();
                    }
                    else if (action.equals("trash")) {
                        hasUnsavedChanges = true;
                        // All selections end with the trash action, so the count goes back to 0
                        // and trash is disabled.
                        selectedCount = 0;
                        setTrashEnabled(false);
                        boolean removeDeletedSpots = removeDeletedSpotsBox.isChecked();
                        /**
                         * Inform the list to delete the selected items and indicate changes have
                         * been made
                         */
                        ReorderFragment reorderFragment = (ReorderFragment) getSupportFragmentManager().findFragmentByTag("list view");
                        reorderFragment.removeSelectedItems(removeDeletedSpots);
                        dialog.dismiss();
                    }
                }
            });
        }
        /** Alert dialog - no button */
        TextView tvNo = (TextView) alertDialogLayout.findViewById(R.id.tvNo);
        if (tvNo != null) {
            tvNo.setTextColor(textColor);
            tvNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // No on the save prompt closes the screen without writing anything; no on the
                    // trash prompt only closes the dialog.
                    if (action.equals("save")) {
                        finish();
                    }
                    else if (action.equals("trash")) {
                        dialog.dismiss();
                    }
                }
            });
        }
    }
}
