/*
 * Shows a dialog-sized window with the contacts of one group in a grid, either for a widget slot
 * or standalone when widgetId is -1. onCreate sizes the window and checks the contacts permission.
 * It then builds the background, the group spinner and, if it was left open, the options panel;
 * choosing a group in the spinner is what starts loadContacts. loadContacts queries the contacts
 * provider on a background thread, fills the contacts list, may sort it again, and on the UI
 * thread puts a new grid adapter over it. Per-slot settings (group, sort order, photo size,
 * only-numbers) live in a per-widget preferences file under keys prefixed with contactPos, so they
 * must be committed before the reload that reads them. Grid taps pass the chosen contact's lookup
 * key to other activities and usually close this one.
 */
package com.syvovo.madcontacts;

import android.Manifest;
import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff.Mode;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Dialog-style {@link Activity} that shows the contacts of a selected group in a grid.
 */
public class MoreContacts extends AppCompatActivity {
    /**
     * widgetId and contactPos stay -1 when no extras arrive. contactPos prefixes most preference
     * keys, e.g. slot 2 reads "2sortOrder", and widgetId -1 selects the standalone layout.
     * groupIds runs parallel to the spinner positions and selectedGroupIndex indexes it.
     * favoritesGroupId becomes -3 only when the favorites entry is listed. The colors are filled
     * by initViews and applyBackground and reused by the options panel, the dialogs and the
     * spinner adapter.
     */
    private int widgetId = -1, contactPos = -1, groupIds[], favoritesGroupId,
            textColor, selectedGroupIndex, borderColor, backgroundColor, gradientColors[];
    /**
     * Counts grid taps inside the 300 ms double-tap window of setupListeners and is reset to 0
     * once a single or double tap is resolved. Being static, the count is shared by all instances
     * of this activity.
     */
    private static int clickCount;
    /**
     * skipNextGroupSelect swallows the selection event that follows each populateGroupSpinner, so
     * only real choices are written to preferences. resumed marks that the first onResume, right
     * after onCreate, has passed. returnedFromGroupsApp lets onResume skip one rebuild after
     * requestGroupPhoto.
     */
    private boolean skipNextGroupSelect = true, resumed = false, returnedFromGroupsApp = false;
    private float density;
    /**
     * Titles at the same positions as groupIds; the chosen one goes into the widget slot's stored
     * contactKey.
     */
    private static String[] groupNames;
    GridView contactGrid;
    ContactListAdapter contactAdapter;
    /**
     * Each background load replaces this with a fresh list. The grid adapter only sees the new
     * list once setupGrid runs in onPostExecute.
     */
    private ArrayList<ContactEntry> contacts = new ArrayList<ContactEntry>();
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    private Spinner groupSpinner;
    /**
     * currentDialog holds the message or hint dialog, which any touch closes through
     * dispatchTouchEvent. waitDialog is shown while a contact load runs.
     */
    private AlertDialog currentDialog, waitDialog;
    private AsyncTask<Void,Void,Void> loadTask;
    /**
     * Edge length in pixels that every loaded photo is scaled to. It is computed at the start of
     * each doInBackground from the photo-size setting, density and sizeMultiplier.
     */
    static int  photoSizePx;
    /**
     * Read from preferences in initViews. It scales only the photo bitmaps, not the grid column
     * width.
     */
    private static float  sizeMultiplier;

    /**
     * Set up what happens when the user clicks or long-clicks a contact.
     */
    private void setupListeners() {
        // A single click opens ContactClick, two quick clicks open ContactDoubleClick.
        contactGrid.setOnItemClickListener(new OnItemClickListener() {
            // The first tap starts a 300 ms timer. If no second tap arrives, the timer opens
            // ContactClick for that position and closes this activity. A second tap inside the
            // window resets the count, so the pending timer finds clickCount at 0 and does
            // nothing; ContactDoubleClick opens and this activity stays open. A third tap starts a
            // new window.
            public void onItemClick(AdapterView<?> parent, View v,
                                    int position, long id) {
                clickCount++;
                if (clickCount == 1) {
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (clickCount == 1) {
                                clickCount = 0;
                                Intent iClick = new Intent(MoreContacts.this,
                                        ContactClick.class);
                                iClick.putExtra("widgetId", widgetId);
                                iClick.putExtra(
                                        "contactKey",
                                        contacts.get(position).lookupKey);
                                iClick.putExtra("fromMoreContacts", true);
                                iClick.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                        | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                                startActivity(iClick);
                                finish();
                            }
                        }
                    }, 300);
                }
                else if (clickCount > 1) {
                    clickCount = 0;
                    Intent iDoubleClick = new Intent(MoreContacts.this,
                            ContactDoubleClick.class);
                    iDoubleClick.putExtra("widgetId", widgetId);
                    iDoubleClick.putExtra("contactKey",
                            contacts.get(position).lookupKey);
                    iDoubleClick.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    startActivity(iDoubleClick);
                }
            }
        });

        // Handle contact long-clicks. A long click opens ContactClick without the quick action.
        contactGrid.setLongClickable(true);
        // A long press opens ContactClick with longClickSoNoQuick set and closes this activity.
        // Returning true consumes the event, so the grid does not also deliver an item click.
        contactGrid.setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v,
                                           int position, long id) {
                Intent iLongclick = new Intent(MoreContacts.this,
                        ContactClick.class);
                iLongclick.putExtra("widgetId", widgetId);
                iLongclick.putExtra("contactKey",
                        contacts.get(position).lookupKey);
                iLongclick.putExtra("fromMoreContacts", true);
                iLongclick.putExtra("longClickSoNoQuick", true);
                iLongclick.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                startActivity(iLongclick);
                finish();
                return true;
            }
        });
    }

    /**
     * Show the options-UI for sorting and controlling contact-photo size.
     */
    private void setupOptionsPanel() {
        // Both toggle buttons stay hidden while the panel is open. onClickFoldOptions removes the
        // panel and shows them again, and onClickOptionsBtn calls this method anew each time the
        // panel is reopened.
        if (findViewById(R.id.optionsBtn) != null) findViewById(R.id.optionsBtn).setVisibility(View.GONE);
        if (findViewById(R.id.optionsBtn2) != null) findViewById(R.id.optionsBtn2).setVisibility(View.GONE);
        LayoutInflater.from(this).inflate(R.layout.morecontactsoptions, (LinearLayout) findViewById(R.id.llGroupOptions));

        // Sort-by spinner
        Spinner spSort = (Spinner) findViewById(R.id.spSortBy);
        // The spinner background is copied through its constant state before tinting, so the color
        // filter is set on a new drawable instance. It is tinted white on a dark background and
        // black on a light one.
        Drawable d = spSort.getBackground().getConstantState().newDrawable();
        if (prefs.getBoolean("bgndIsDark", true)) d.setColorFilter(Color.WHITE, Mode.SRC_ATOP);
        else d.setColorFilter(Color.BLACK, Mode.SRC_ATOP);
        spSort.setBackgroundDrawable(d);
        String[] sortModes = getResources().getStringArray(R.array.sort_modes2);
        ArrayAdapter<String> sortAdapter = new ThemedSpinnerAdapter(
                getApplicationContext(),
                android.R.layout.simple_spinner_item,
                sortModes
        );
        spSort.setAdapter(sortAdapter);
        // Positions in the sort_modes2 array match the sortOrder values read by sortContacts and
        // doInBackground: 0 name, 1 times contacted, 2 last contacted, 3 the DATA3 name field.
        spSort.setSelection((prefs.getInt(contactPos+"sortOrder", 0)));
        spSort.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView,
                                       View selectedItemView, int position, long id) {
                // The spinner also fires this for its initial selection. Comparing with the stored
                // value keeps that event from committing and re-sorting. A real change is
                // committed first, because sortContacts reads the order back from preferences.
                if (position != prefs.getInt(contactPos+"sortOrder", 0)) {
                    prefsEditor.putInt(contactPos+"sortOrder", position).commit();
                    sortContacts();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

        // Set up the contactsize SeekBar
        TextView tvPhoto = (TextView) findViewById(R.id.tvContactPhotoSize);
        tvPhoto.setTextColor(textColor);
        SeekBar seekPhoto = (SeekBar) findViewById(R.id.sbContactPhotoSize);
        final TextView tvPhotoSize = (TextView) findViewById(R.id.tvPhotoSizeNumber);
        tvPhotoSize.setTextColor(textColor);
        // Progress is the 0-based index into WidgetProvider4x1.photoSizes, default 4. The label
        // shows it plus one, so the default reads 5.
        seekPhoto.setProgress(prefs.getInt(contactPos+"photoSize", 4));
        tvPhotoSize.setText(String.valueOf(prefs.getInt(contactPos+"photoSize", 4)+1));
        seekPhoto.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Starts at the stored value, so a touch that ends without moving the thumb writes the
            // same index back.
            int progress = prefs.getInt(contactPos+"photoSize", 4);

            public void onProgressChanged(SeekBar seekBar, int progresValue, boolean fromUser) {
                progress = progresValue;
                tvPhotoSize.setText(String.valueOf(progress + 1));
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                // The size is fixed into each bitmap during loading, so a new value only takes
                // effect through a full reload of the current group.
                prefsEditor.putInt(contactPos+"photoSize", progress).commit();
                loadContacts(groupIds[selectedGroupIndex]);
            }
        });

        // Set up the only-numbers checkbox
        CheckBox cbOnlyNumbers = (CheckBox) findViewById(R.id.cbOnlyNumbers);
        cbOnlyNumbers.setTextColor(textColor);
        if (prefs.getBoolean(contactPos+"onlyNumbers", false)) cbOnlyNumbers.setChecked(true);

        // Turns the transparency percentage into an alpha byte and places it over the background's
        // RGB; multiplying by 16777216 shifts it 24 bits. E.g. 20% transparency gives round(80 ×
        // 2.55) = 204, alpha 0xCC. Products past Integer.MAX_VALUE wrap to a negative int that
        // still holds the right ARGB bits.
        int optionsBackground = ((int) Math.round((100 - prefs.getInt("bgndTransCScreen", 0)) * 2.55) * 16777216)
                + (backgroundColor & 0xffffff);
        findViewById(R.id.flSortBy).setBackgroundColor(optionsBackground);
        findViewById(R.id.line3).setBackgroundColor(borderColor);
        cbOnlyNumbers.setBackgroundColor(optionsBackground);
    }

    /**
     * Must run after setContentView, since it looks up views. populateGroupSpinner relies on
     * groupSpinner and the options panel on textColor, both set here.
     */
    private void initViews() {
        sizeMultiplier = prefs.getFloat("sizeMultiplierMoreContacts", 1f);
        groupSpinner = (Spinner) findViewById(R.id.spChooseGroup);
        textColor = prefs.getInt("textColorCScreen", Color.WHITE);
        contactGrid = (GridView) findViewById(R.id.gridMoreContacts);
        TextView appName = (TextView) findViewById(R.id.tvAppName);
        appName.setTextColor(textColor);
    }

    /**
     * Always sorts by display name first, with a collator for the current locale, then sorts again
     * by the chosen key for sort orders 1 to 3. Collections.sort is stable, so contacts with equal
     * counts or times keep their name order. Runs on the loader's background thread and also on
     * the UI thread from the sort spinner.
     */
    private void sortContacts() {
        Locale locale = getResources().getConfiguration().locale;
        final Collator collator = Collator.getInstance(locale);
        // TERTIARY strength also separates names that differ only in case or accents, so such
        // names get a fixed relative order.
        collator.setStrength(Collator.TERTIARY);
        Collections.sort(contacts, new Comparator<ContactEntry>() {
            @Override
            public int compare(ContactEntry e1, ContactEntry e2) {
                try {
                    return collator.compare(e1.displayName, e2.displayName);
                } catch (Exception e) {
                    return -1;
                }
            }
        });
        int sortOrder = prefs.getInt(contactPos+"sortOrder", 0);
        if (sortOrder != 0) {
            if (sortOrder == 1) {
                // The arguments are swapped (e2 before e1) to sort descending, most-contacted
                // first.
                Collections.sort(contacts, new Comparator<ContactEntry>() {
                    @Override
                    public int compare(ContactEntry e1, ContactEntry e2) {
                        try {
                            return e2.timesContacted.compareTo(e1.timesContacted);
                        } catch (Exception e) {
                            return -1;
                        }
                    }
                });
            } else if (sortOrder == 2) {
                // Also descending: the most recently contacted contact comes first.
                Collections.sort(contacts, new Comparator<ContactEntry>() {
                    @Override
                    public int compare(ContactEntry e1, ContactEntry e2) {
                        try {
                            return e2.lastTimeContacted.compareTo(e1.lastTimeContacted);
                        } catch (Exception e) {
                            return -1;
                        }
                    }
                });
            }
            else if (sortOrder == 3) {
                // Ascending by sortDataName, which falls back to the display name when DATA3 was
                // empty.
                Collections.sort(contacts, new Comparator<ContactEntry>() {
                    @Override
                    public int compare(ContactEntry e1, ContactEntry e2) {
                        try {
                            return collator.compare(e1.sortDataName, e2.sortDataName);
                        } catch (Exception e) {
                            return -1;
                        }
                    }
                });
            }
        }
        // The adapter is null before the first setupGrid. The notification is posted to the UI
        // thread because this method may be running inside doInBackground.
        if (contactAdapter != null) {
            runOnUiThread(new Runnable() {
                public void run() {
                    contactAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Any touch closes an open message dialog. The hint bubble's window is made not touchable,
        // so touches pass through to this activity and close it here.
        if (currentDialog != null) currentDialog.dismiss();
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1001 comes back from the group editor opened by openGroupEditor, and 1000 from the photo
        // request made by requestGroupPhoto.
        switch (requestCode) {
            case 1001:
                // After an edit, the groups app is asked again for the current group's photo.
                requestGroupPhoto();
            case 1000:
                if (resultCode == RESULT_OK) {
                    // The returned content is copied into the private group_photos directory under
                    // groupPhoto plus the group id, e.g. groupPhoto5 for group 5. This is the same
                    // name sent in requestGroupPhoto's requestedFile extra.
                    File dir = new File(getFilesDir()+"/group_photos/");
                    if (!dir.exists()) dir.mkdirs();
                    ParcelFileDescriptor inputPFD = null;
                    InputStream in = null;
                    OutputStream out = null;
                    try {
                        Uri returnUri = data.getData();
                        inputPFD = getContentResolver().openFileDescriptor(returnUri, "r");
                        FileDescriptor fd = inputPFD.getFileDescriptor();
                        in = new FileInputStream(fd);
                        File outputFile = new File(getFilesDir()+"/group_photos/", "groupPhoto"+groupIds[selectedGroupIndex]);
                        // An existing non-empty file is removed before the new copy is written.
                        if (outputFile.length() > 0) outputFile.delete();
                        out = new FileOutputStream(outputFile);
                        int read = 0;
                        byte[] bytes = new byte[1024];
                        // Copies in 1 KB chunks until read reports the end of the stream.
                        while ((read = in.read(bytes)) > 0) {
                            out.write(bytes, 0, read);
                        }
                        out.flush();
                        out.close();
                        in.close();
                        // The widget update is requested only after the file is fully written and
                        // closed.
                        WidgetProvider4x1.requestUpdate(this, widgetId);
                    } catch (Exception e) {
                        com.crashlytics.android.Crashlytics.logException(e);
                    } finally {
                        // The streams and descriptor are closed again here, so they are released
                        // on the error path too; close errors are ignored.
                        try {
                            if (out != null) out.close();
                            if (in != null) in.close();
                            if (inputPFD != null) inputPFD.close();
                        } catch (IOException e) {}
                    }
                }
                break;
        }
    }

    public void onClickCancel(View v) {
        finish();
    }

    /**
     * Opens the groups app on the selected group when it is installed; otherwise shows the dialog
     * that offers to get it.
     */
    public void onClickEditGroup(View v) {
        if (isGroupsAppInstalled(this)) openGroupEditor(this, groupIds[selectedGroupIndex]);
        else showMessageDialog(getResources().getString(R.string.get_mad_contact_groups), "getMadContactGroups");
    }


    /**
     * Stores the collapsed state so the next onCreate skips setupOptionsPanel, then slides the
     * panel up by its own height over 100 ms. Only when that ends is the panel removed and the
     * toggle buttons shown again.
     */
    public void onClickFoldOptions(View v) {
        prefsEditor.putBoolean(contactPos+"optionsShown", false).commit();
        final View optionsLayoutInner = findViewById(R.id.llGroupOptionsInner);
        optionsLayoutInner.animate().translationY(-optionsLayoutInner.getHeight()).setDuration(100)
        .setListener(new AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {              
            }      
            @Override
            public void onAnimationRepeat(Animator animation) {              
            }
            @Override
            public void onAnimationEnd(Animator animation) {   
                ((LinearLayout) findViewById(R.id.llGroupOptions)).removeView(optionsLayoutInner);
                if (findViewById(R.id.optionsBtn) != null) findViewById(R.id.optionsBtn).setVisibility(View.VISIBLE);
                if (findViewById(R.id.optionsBtn2) != null) findViewById(R.id.optionsBtn2).setVisibility(View.VISIBLE);
            }
            @Override
            public void onAnimationCancel(Animator animation) {             
            }
        });
    }

    /**
     * The Info screen scales up from the tapped button's bounds.
     */
    public void onClickInfo(View v) {
        Intent iInfo = new Intent(this, Info.class);
        iInfo.putExtra("widgetId", widgetId);
        startActivity(iInfo, ActivityOptions.makeScaleUpAnimation(v, 0 , 0, v.getWidth(), v.getHeight()).toBundle());
    }

    /**
     * Flips the stored flag and reloads; doInBackground reads it to add the HAS_PHONE_NUMBER
     * condition. For an ArrayAdapter, getSelectedItemId returns the position, so it indexes
     * groupIds.
     */
    public void onClickOnlyNumbers(View v) {
        boolean onlyNumbers = !prefs.getBoolean(contactPos+"onlyNumbers", false);
        prefsEditor.putBoolean(contactPos+"onlyNumbers", onlyNumbers).commit();
        loadContacts(groupIds[(int) groupSpinner.getSelectedItemId()]);
    }

    /**
     * Stores the open state and builds the panel. It then jumps the panel 75 dp up with zero
     * duration and, when that ends, slides it back to 0 over 75 ms. The listener is cleared before
     * the second animation, so its end does not restart the cycle.
     */
    public void onClickOptionsBtn(View v) {
        prefsEditor.putBoolean(contactPos+"optionsShown", true).commit();
        setupOptionsPanel();
        final View optionsLayoutInner = findViewById(R.id.llGroupOptionsInner);
        optionsLayoutInner.animate().translationY(density*-75).setDuration(0)
        .setListener(new AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {              
            }      
            @Override
            public void onAnimationRepeat(Animator animation) {              
            }
            @Override
            public void onAnimationEnd(Animator animation) {       
                optionsLayoutInner.animate().setListener(null).translationY(0).setDuration(75);
            }
            @Override
            public void onAnimationCancel(Animator animation) {              
            }
        });
    }

    /**
     * Passes null, so onClickWidgetPrefs starts Preferences without the scale-up animation.
     */
    public void onClickPrefs(View v) {
        onClickWidgetPrefs(null);
    }

    @SuppressLint("NewApi")
    public void onClickWidgetPrefs(View v) {
        Intent iPrefs = new Intent(this, Preferences.class);
        iPrefs.putExtra("widgetId", widgetId);
        if (v != null) startActivity(iPrefs, ActivityOptions.makeScaleUpAnimation(v, 0 , 0, v.getWidth(), v.getHeight()).toBundle());
        else startActivity(iPrefs);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Without extras, widgetId and contactPos stay -1, which is standalone mode.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            widgetId = extras.getInt("widgetId", -1);
            contactPos = getIntent().getIntExtra("contactPos", -1);
        }
        // Each widget has its own preferences file named by suffixing widgetId, e.g. the
        // standalone screen uses the file ending in -1. The file without a suffix, read as
        // prefsNoId, holds app-wide flags.
        prefs = getSharedPreferences("com.syvovo.madcontacts.preferences" + widgetId, MODE_PRIVATE);
        prefsEditor = prefs.edit();
        // The theme has to be set before super.onCreate, and the window feature before any content
        // is set, for either to apply.
        if (!prefs.getBoolean("bgndIsDark", true)) setTheme(R.style.AppCompatThemeLight);
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Run a simple animation when starting the dialog.
        View container = findViewById(android.R.id.content);
        if (container != null) {
            AlphaAnimation animation1 = new AlphaAnimation(0.0f, 1.0f);
            animation1.setDuration(400);
            AnimationSet animation = new AnimationSet(true);
            animation.addAnimation(animation1);
            container.setAnimation(animation);
        }
        DisplayMetrics display = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(display);
        density = getResources().getDisplayMetrics().density;
        // E.g. density 2 on a 1080 px wide screen: min(1000, 972) = 972 px.
        int width = (int) Math.round(Math.min(500 * density, display.widthPixels * 0.9));
        // Limit the dialog width to 500dp or 90% of the screen width.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = width;
        // Dims what lies behind the window to 40%.
        params.dimAmount = 0.4f;
        // Without READ_CONTACTS no content is set. onRequestPermissionsResult closes this instance
        // and restarts it once access is granted. CALL_PHONE is asked for in the same request.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS,
                    Manifest.permission.CALL_PHONE}, 0);
        } else {
            setContentView(R.layout.morecontacts);
            // Standalone mode shows the top menu and drops the duplicate buttons of the widget
            // layout, moving Edit group to the right edge. The Preferences button stays only when
            // caller ID mode is on.
            if (widgetId == -1) {
                findViewById(R.id.topMenu).setVisibility(View.VISIBLE);
                findViewById(R.id.line1).setVisibility(View.VISIBLE);
                findViewById(R.id.prefsBtn2).setVisibility(View.GONE);
                findViewById(R.id.optionsBtn2).setVisibility(View.GONE);
                findViewById(R.id.cancelBtn2).setVisibility(View.GONE);
                ((RelativeLayout.LayoutParams) findViewById(R.id.editGroup).getLayoutParams())
                        .addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                // Hide the Preferences button if not in CallerId-mode
                SharedPreferences prefsNoId = getSharedPreferences("com.syvovo.madcontacts.preferences", MODE_PRIVATE);
                if (!prefsNoId.getBoolean("callerIdActivated", false))
                    findViewById(R.id.prefsBtn).setVisibility(View.GONE);
            }
            // The order matters. applyBackground sets the colors and gradient used later, and
            // initViews finds the spinner and grid. populateGroupSpinner attaches the listener
            // whose first selection starts loadContacts, and setupListeners needs contactGrid.
            applyBackground();
            initViews();
            populateGroupSpinner(buildGroupList());
            // The options panel defaults to open when no state was stored for this slot.
            if (prefs.getBoolean(contactPos + "optionsShown", true))
                setupOptionsPanel();
            setupListeners();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Any running load is interrupted when the activity leaves the foreground, and its wait
        // dialog closed, as onPostExecute no longer runs. Returning loads the contacts again.
        if (loadTask != null) loadTask.cancel(true);
        if (waitDialog != null) waitDialog.dismiss();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 0:
            {
                // This instance always finishes. If the first permission, READ_CONTACTS, was
                // granted, the same intent is started again so onCreate can build the screen; if
                // it was denied, nothing reopens.
                finish();
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent i = getIntent();
                    if (i != null) startActivity(i);
                    else {
                        Intent iOpen = new Intent(this, MoreContacts.class);
                        iOpen.putExtra("widgetId", -1);
                        iOpen.putExtra("contactPos", -1);
                        startActivity(iOpen);
                    }
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The first onResume follows onCreate, which already filled the spinner, so it only sets
        // resumed. Later resumes rebuild the group list to pick up changed groups and counts. They
        // arm skipNextGroupSelect, so the resulting selection reloads contacts without rewriting
        // preferences. The one resume after requestGroupPhoto is skipped, so that load, photo
        // request and resume do not keep starting each other.
        if (resumed) {
            if (returnedFromGroupsApp) {
                returnedFromGroupsApp = false;
            } else {
                skipNextGroupSelect = true;
                populateGroupSpinner(buildGroupList());
            }
        }
        else resumed = true;
    }

    /**
     * Builds and starts the loader. onPreExecute shows a wait dialog, doInBackground rebuilds
     * contacts from the contacts provider, and onPostExecute attaches a new grid adapter. Sort
     * order, photo size, only-numbers and the favorites flags are read from preferences while it
     * runs, so callers commit them first.
     */
    private void loadContacts(final int groupId) {
        loadTask = new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPreExecute() {
                AlertDialog.Builder builder;
                if (prefs.getBoolean("bgndIsDark", true)) builder = new AlertDialog.Builder(MoreContacts.this, R.style.AppCompatTheme);
                else builder = new AlertDialog.Builder(MoreContacts.this, R.style.AppCompatThemeLight);
                builder.setMessage("Please wait...")
                .setCancelable(false);
                waitDialog = builder.create();
                // The wait dialog cannot be cancelled and does not dim the screen. Its message can
                // only be centered after show, once the message view exists.
                waitDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                waitDialog.show();
                ((TextView) waitDialog.findViewById(android.R.id.message)).setGravity(Gravity.CENTER);
            }

            @Override
            protected Void doInBackground(Void... params) {
                Uri dataUri = ContactsContract.Data.CONTENT_URI;
                ContentResolver contentResolver = getContentResolver();
                // E.g. a photoSizes entry of 48 with density 2 and multiplier 1 gives 96 px. The
                // value is stored in the static field before any photo is decoded.
                photoSizePx = (Math.round(WidgetProvider4x1.photoSizes[prefs.getInt(contactPos+"photoSize", 4)] * density * sizeMultiplier));
                String where = null;
                String[] projection = new String[] { Contacts.LOOKUP_KEY, Contacts.DISPLAY_NAME,
                        ContactsContract.Data.DATA3, Contacts.TIMES_CONTACTED, Contacts.LAST_TIME_CONTACTED, Contacts.PHOTO_URI };
                // Picks the row filter. groupId -1 lists everyone, optionally only those with a
                // phone number. The favorites flags (per slot, or global in standalone mode)
                // select starred contacts whatever the id. Any other id matches the group's
                // membership rows.
                if (groupId == -1) {
                    if (prefs.getBoolean(contactPos+"onlyNumbers", false)) where = Contacts.HAS_PHONE_NUMBER+">0";
                }
                else if (prefs.getBoolean("groupIsFav"+contactPos, false) || (widgetId == -1 &&
                        prefs.getBoolean("groupIsFav", false))) {
                    if (prefs.getBoolean(contactPos+"onlyNumbers", false)) where = "((" +
                            Contacts.STARRED + "=1) AND (" + Contacts.HAS_PHONE_NUMBER + ">0 ))";
                    else where = Contacts.STARRED+"=1";
                }
                else {
                    if (prefs.getBoolean(contactPos+"onlyNumbers", false)) where = "((" +
                            GroupMembership.GROUP_ROW_ID + "=" + groupId + ") AND (" + Contacts.HAS_PHONE_NUMBER + ">0 ))";
                    else where = GroupMembership.GROUP_ROW_ID + "=" + groupId;
                }
                Cursor cur = null, photoCursor = null;
                // sortOrder 0: contact name; sortOrder 1: times contacted; sortOrder 2: last time contacted; else: family name (data3)
                int sortOrder = prefs.getInt(contactPos+"sortOrder", 0);
                try {
                    // Bound to the MIMETYPE placeholder added below, so the main query returns
                    // only structured-name rows, which carry DATA3.
                    String[] filter = new String[] {"vnd.android.cursor.item/name"};

                    // For filtering out keys that aren't present in the GroupMembership
                    if (groupId != -1 && !prefs.getBoolean("groupIsFav"+contactPos, false) &&
                            !(widgetId == -1 && prefs.getBoolean("groupIsFav", false))) {
                        String groupMembershipWhere = "";
                        // Get all keys from GroupMembership that correspond with the groupID/widgetgroupID
                        cur = contentResolver.query(dataUri, new String[] { Contacts.LOOKUP_KEY }, where, null, null);
                        int lookupKeyIndex = cur.getColumnIndex(Contacts.LOOKUP_KEY);
                        try {
                            while (cur.moveToNext()) {
                                groupMembershipWhere = groupMembershipWhere + "," + "'" + cur.getString(lookupKeyIndex) + "'";
                            }
                        }
                        finally {
                            cur.close();
                            if (groupMembershipWhere.length() > 0) groupMembershipWhere = groupMembershipWhere.substring(1);
                        }

                        // Add those keys to the where, together with the test that the MIMETYPE is right
                        where = ContactsContract.Data.MIMETYPE + "=?" + " AND " + Data.LOOKUP_KEY + " in " + "(" + groupMembershipWhere + ")";
                    }
                    else if (where == null) {
                        where = ContactsContract.Data.MIMETYPE + " = ?";
                    }
                    else {
                        // Only use the name records of each contact
                        where += " AND " + ContactsContract.Data.MIMETYPE + "=?";
                    }

                    // The provider orders rows to match the chosen mode, with the name as
                    // tie-break. For modes 1 to 3, sortContacts sorts again at the end, since the
                    // counts may come from the widget cache rather than the cursor.
                    cur = contentResolver.query(
                            ContactsContract.Data.CONTENT_URI,
                            projection,
                            where,
                            filter,
                            sortOrder == 1 ? "times_contacted DESC, display_name COLLATE LOCALIZED ASC" :
                                    sortOrder == 2 ? "last_time_contacted DESC, display_name COLLATE LOCALIZED ASC" :
                                            sortOrder == 0 ? "display_name COLLATE LOCALIZED ASC" :
                                                    "data3 COLLATE LOCALIZED ASC"
                    );


                    // A null cursor leaves the previous contacts list in place.
                    if (cur != null) {
                        // A contact can own several name rows, one per raw contact. Only the first
                        // row per lookup key, in provider order, becomes an entry.
                        Set<String> retrievedLookupKeys = new HashSet<String>();
                        // A new list is assigned rather than cleared, so the current adapter keeps
                        // showing the old one until setupGrid.
                        contacts = new ArrayList<ContactEntry>();
                        String lookupKey;
                        while (cur.moveToNext()) {
                            int indexLookupKey = cur.getColumnIndex(Contacts.LOOKUP_KEY);
                            lookupKey = cur.getString(indexLookupKey);
                            if (retrievedLookupKeys.contains(lookupKey)) continue;
                            else retrievedLookupKeys.add(lookupKey);
                            ContactEntry contact = new ContactEntry();
                            contact.lookupKey = lookupKey;
                            try {
                                contact.displayName = cur.getString(cur.getColumnIndex(Contacts.DISPLAY_NAME));
                                // Missing names become empty strings, so the collator gets
                                // non-null text.
                                if (contact.displayName == null) contact.displayName = "";
                            } catch (Exception e) {
                                contact.displayName = "";
                            }
                            try {
                                contact.sortDataName = cur.getString(cur.getColumnIndex(ContactsContract.Data.DATA3));
                                // Without a DATA3 value, the display name serves as the sort key
                                // for mode 3.
                                if (contact.sortDataName == null) contact.sortDataName = contact.displayName;
                            } catch (Exception e) {
                                contact.sortDataName = contact.displayName;
                                if (contact.sortDataName == null) contact.sortDataName = contact.displayName;
                            }
                            try {
                                // When the widget's contact cache exists, contact counts come from
                                // it rather than the cursor. A key missing from the cache throws,
                                // and the catch sets both counts to 0.
                                if (WidgetProvider4x1.contactCache != null) {
                                    WidgetProvider4x1.ContactInfo ci = WidgetProvider4x1.contactCache.get(contact.lookupKey);
                                    contact.timesContacted = ci.timesContacted;
                                    contact.lastTimeContacted = ci.lastContacted;
                                }
                                else {
                                    contact.timesContacted = Integer.valueOf(cur.getString(cur.getColumnIndex(Contacts.TIMES_CONTACTED)));
                                    contact.lastTimeContacted = Long.valueOf(cur.getString(cur.getColumnIndex(Contacts.LAST_TIME_CONTACTED)));
                                }
                            } catch (Exception e) {
                                contact.timesContacted = Integer.valueOf(0);
                                contact.lastTimeContacted = Long.valueOf(0l);
                            }
                            // The quick action is stored per lookup key, and its prefix picks
                            // quickType. For Call it depends on the saved phone type: 6 for
                            // mobile, work mobile or the quickIsCell flag, 7 home, 8 work, 9
                            // pager, otherwise 1. Then Sms 2, Whatsapp 3, Viber 4, Skype 10, Email
                            // 5. An empty or unmatched action leaves quickType at 0. A Call with
                            // no saved type defaults to TYPE_HOME, giving 7 unless quickIsCell is
                            // set.
                            contact.quickAction = prefs.getString(contact.lookupKey
                                    + "quickAction", "");
                            int savedCallType =  prefs.getInt(contact.lookupKey
                                    + "quickType", Phone.TYPE_HOME);
                            if (!"".equals(contact.quickAction)) {
                                if (contact.quickAction.startsWith("Call")) {
                                    if (savedCallType == Phone.TYPE_MOBILE
                                            || savedCallType == Phone.TYPE_WORK_MOBILE
                                            || prefs.getBoolean("quickIsCell", false))
                                        contact.quickType = 6;
                                    else if (savedCallType == Phone.TYPE_HOME)
                                        contact.quickType = 7;
                                    else if (savedCallType == Phone.TYPE_WORK)
                                        contact.quickType = 8;
                                    else if (savedCallType == Phone.TYPE_PAGER)
                                        contact.quickType = 9;
                                    else contact.quickType = 1;
                                }
                                else if (contact.quickAction.startsWith("Sms"))
                                    contact.quickType = 2;
                                else if (contact.quickAction.startsWith("Whatsapp"))
                                    contact.quickType = 3;
                                else if (contact.quickAction.startsWith("Viber"))
                                    contact.quickType = 4;
                                else if (contact.quickAction.startsWith("Skype"))
                                    contact.quickType = 10;
                                else if (contact.quickAction.startsWith("Email"))
                                    contact.quickType = 5;
                            }
                            // The full photo is decoded and scaled to a photoSizePx square. If
                            // that fails, including an out-of-memory error or a null bitmap from
                            // decodeStream, the contact's thumbnail blob from its photo directory
                            // is tried. If that fails too, the entry has no photo but is still
                            // listed.
                            String sPhotoURI = cur.getString(cur
                                    .getColumnIndex(Contacts.PHOTO_URI));
                            if (sPhotoURI != null) {
                                try (InputStream photoIn = contentResolver.openAssetFileDescriptor(
                                        Uri.parse(sPhotoURI), "r").createInputStream()) {
                                    contact.photo = Bitmap.createScaledBitmap(
                                            BitmapFactory.decodeStream(photoIn), photoSizePx,
                                            photoSizePx, true);
                                } catch (Exception | OutOfMemoryError e) {
                                    System.gc();
                                    // lookupContact resolves the lookup key to the contact's
                                    // current URI, and the photo directory is appended to it.
                                    Uri uri = Contacts.lookupContact(contentResolver,
                                            Uri.withAppendedPath(Contacts.CONTENT_LOOKUP_URI,
                                                    contact.lookupKey));
                                    Uri contactPhotoUri = Uri.withAppendedPath(uri,
                                            Contacts.Photo.CONTENT_DIRECTORY);
                                    photoCursor = contentResolver.query(contactPhotoUri,
                                            new String[] {Contacts.Photo.PHOTO}, null, null,
                                            null);
                                    try {
                                        if (photoCursor.moveToFirst()) {
                                            byte[] photoData = photoCursor.getBlob(0);
                                            if (photoData != null) {
                                                contact.photo = Bitmap.createScaledBitmap(
                                                        BitmapFactory.decodeStream(
                                                                new ByteArrayInputStream(
                                                                        photoData)), photoSizePx,
                                                        photoSizePx, true);
                                            }
                                        }
                                    } catch (Exception | OutOfMemoryError e2) {
                                        System.gc();
                                        contact.photo = null;
                                    } finally {
                                        if (photoCursor != null) {
                                            photoCursor.close();
                                        }
                                    }
                                }
                            }
                            contacts.add(contact);
                        }
                    }
                }
                finally {
                    if (cur != null) {
                        cur.close();
                    }
                }
                // Mode 0 keeps the provider's localized name order; the other modes are sorted
                // again in memory.
                if (sortOrder == 3 || sortOrder == 1 || sortOrder == 2) sortContacts();
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // Runs on the UI thread after a load that was not cancelled; the new adapter takes
                // the freshly built list.
                setupGrid();
                // Any exception from dismissing the wait dialog is swallowed.
                if (waitDialog != null) try {
                    waitDialog.dismiss();
                } catch (Exception e) {}
                // When the groups app is installed, every finished load asks it for the current
                // group's photo. requestGroupPhoto also sets returnedFromGroupsApp, so the next
                // onResume does not reload.
                if (isGroupsAppInstalled(MoreContacts.this)) requestGroupPhoto();
                // Show the contact-groups hint bubble once, if the groups app is not installed.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    SharedPreferences prefsNoId = getSharedPreferences("com.syvovo.madcontacts.preferences", MODE_PRIVATE);
                    if (!prefsNoId.getBoolean("mcginfodone", false) && !isGroupsAppInstalled(MoreContacts.this)) {
                        // The once-only flag is committed before scheduling, so the hint bubble
                        // appears at most once, one second after a load.
                        prefsNoId.edit().putBoolean("mcginfodone", true).commit();
                        Handler h = new Handler();
                        h.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                showMessageDialog(getResources().getString(R.string.mcg_bubble), "mcginfo");
                            }
                        }, 1000);
                    }
                }
            }
        };
        loadTask.execute((Void) null);
    }

    /**
     * The column width is the base photo size plus 5 dp, e.g. an entry of 48 at density 2 gives 96
     * + 10 = 106 px. sizeMultiplier is not applied here.
     */
    private void setupGrid() {
        int photoSize = prefs.getInt(contactPos+"photoSize", 4);
        contactAdapter = new ContactListAdapter(MoreContacts.this, widgetId,
                contacts, photoSize);
        contactGrid.setAdapter(contactAdapter);
        contactGrid.setColumnWidth(Math.round(WidgetProvider4x1.photoSizes[photoSize] * density + 5 * density));
    }

    /**
     * Asks the groups app's sharing activity for the file named groupPhoto plus the selected group
     * id. The answer comes back as request 1000 in onActivityResult, which copies it. If the
     * activity is missing, the error is logged rather than thrown.
     */
    private void requestGroupPhoto() {
        returnedFromGroupsApp = true;
        Intent iGiveMeGroupPhoto = new Intent();
        iGiveMeGroupPhoto.setClassName("com.syvovo.madcontactgroups", "com.syvovo.madcontactgroups.ShareGroupPhotos");
        iGiveMeGroupPhoto.putExtra("requestedFile", "groupPhoto"+groupIds[selectedGroupIndex]);
        try {
            startActivityForResult(iGiveMeGroupPhoto, 1000);
        } catch (ActivityNotFoundException e) {
            com.crashlytics.android.Crashlytics.logException(e);
        }
    }

    /**
     * Builds the spinner entries in this order: All contacts (id -1, counting every contact row),
     * then Favorites (id -3, only when some contact is starred). Then come the provider groups
     * with at least one member, sorted by localized title, without the provider's favorites group.
     */
    private ArrayList<GroupEntry> buildGroupList() {
        ArrayList<GroupEntry> groups = new ArrayList<GroupEntry>();
        int totalContacts = 0;
        Cursor cur = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, new String[] { ContactsContract.Contacts.LOOKUP_KEY }, null, null, null);
        if (cur != null) {
            totalContacts = cur.getCount(); // returns total contacts count
            cur.close();
        }
        // Add special group "All Contacts"
        GroupEntry allContactsGroup = new GroupEntry();
        allContactsGroup.groupTitle = getResources().getString(
                R.string.all_contacts);
        allContactsGroup.groupId = String.valueOf(-1);
        allContactsGroup.groupCountLabel = " (" + totalContacts + ")";
        groups.add(allContactsGroup);
        // Get info about the group of top-starred contacts
        Cursor curFavs = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, new String[] { ContactsContract.Contacts.STARRED }, Contacts.STARRED + "=1", null, null);
        if (curFavs != null) {
            int favCount = curFavs.getCount(); // returns total contacts count
            curFavs.close();
            if (favCount > 0) {
                // Add special group "Favorite Contacts"
                GroupEntry favGroup = new GroupEntry();
                favGroup.groupTitle = getResources().getString(R.string.fav_contacts);
                favGroup.groupId = String.valueOf(-3);
                favGroup.groupCountLabel = " (" + favCount + ")";
                groups.add(favGroup);
                favGroup.isFavorites = true;
            }
        }
        // The summary URI allows to get the number of contacts
        String[] projection = new String[] { ContactsContract.Groups._ID,
                ContactsContract.Groups.TITLE,
                ContactsContract.Groups.SUMMARY_COUNT,
                ContactsContract.Groups.FAVORITES};
        cur = getContentResolver().query(ContactsContract.Groups.CONTENT_SUMMARY_URI, projection,
                null, null, ContactsContract.Groups.TITLE + " COLLATE LOCALIZED ASC");
        if (cur != null) {
            while (cur.moveToNext()) {
                String groupId;
                String groupCountLabel;
                String groupTitle;
                // SUMMARY_COUNT is read as a string and parsed; groups with no members are
                // skipped.
                if (Integer.valueOf(cur.getString(cur.getColumnIndex(ContactsContract.Groups.SUMMARY_COUNT))) <= 0)
                    continue;
                String title = cur.getString(cur.getColumnIndex(ContactsContract.Groups.TITLE));
                // A title containing "Group:" keeps only what follows it, e.g. "System Group:
                // Friends" becomes "Friends".
                if (title != null && title.contains("Group:")) {
                    title = title.substring(title.indexOf("Group:") + 6).trim();
                }
                // Don't include the Favorites group.
                if (cur.isNull(cur.getColumnIndex(ContactsContract.Groups.FAVORITES))
                        || cur.getInt(cur.getColumnIndex(Groups.FAVORITES)) == 0) {
                    groupId = cur.getString(cur.getColumnIndex(ContactsContract.Groups._ID));
                    int groupCount = Integer.valueOf(cur.getString(cur.getColumnIndex(ContactsContract.Groups.SUMMARY_COUNT)));
                    groupCountLabel = " (" + groupCount + ")";
                    groupTitle = title;
                    GroupEntry group = new GroupEntry();
                    group.groupId = groupId;
                    group.groupTitle = groupTitle;
                    group.groupCountLabel = groupCountLabel;
                    groups.add(group);
                }
            }
            cur.close();
        }
        return groups;
    }

    /**
     * Turns the stored color and transparency into the main panel background: a translucent black
     * rounded shape under a three-stop left-to-right gradient with a 1 dp border. The default
     * color 0xff034173 is used when nothing is stored.
     */
    private void applyBackground() {
        backgroundColor = prefs.getInt("bgndColorCScreen", 0xff034173);
        // Transparency is a percentage; e.g. 0% gives round(100 × 2.55) = 255, fully opaque, and
        // 100% gives 0.
        int transparency = (int) Math.round((100 - prefs.getInt("bgndTransCScreen", 0)) * 2.55);
        gradientColors = computeGradientColors(backgroundColor, transparency);
        borderColor = prefs.getInt("borderColorWithTransCScreen", 0x26ffffff);
        GradientDrawable gd = new GradientDrawable(Orientation.LEFT_RIGHT, gradientColors);
        gd.setShape(GradientDrawable.RECTANGLE);
        gd.setCornerRadius(5 * density);
        gd.setStroke(Math.round(1 * density), borderColor);
        float[] radii = new float[8];
        radii[0] = 5 * density;
        radii[1] = 5 * density;
        radii[2] = 5 * density;
        radii[3] = 5 * density;
        radii[4] = 5 * density;
        radii[5] = 5 * density;
        radii[6] = 5 * density;
        radii[7] = 5 * density;
        RoundRectShape rr = new RoundRectShape(radii, null, null);
        ShapeDrawable sd = new ShapeDrawable(rr);
        sd.getPaint().setColor(0x60000000);
        Drawable[] ld = { sd, gd };
        LayerDrawable ldLayer = new LayerDrawable(ld);
        // The shadow layer is shifted 1 dp right and down, and the gradient stops 3 dp from the
        // right and 4 dp from the bottom. This lets the dark layer show as a shadow along those
        // two edges.
        ldLayer.setLayerInset(0, Math.round(1*density), Math.round(1*density), 0, 0);
        ldLayer.setLayerInset(1, 0, 0, Math.round(3*density), Math.round(4*density));
        ((LinearLayout) findViewById(R.id.layoutMain)).setBackgroundDrawable(ldLayer);
        // Same alpha-over-RGB step as the options panel; transparency × 16777216 places the alpha
        // byte in the top eight bits.
        findViewById(R.id.flChooseGroup).setBackgroundColor((transparency * 16777216)
                + (backgroundColor & 0xffffff));
        findViewById(R.id.line1).setBackgroundColor(borderColor);
        findViewById(R.id.line2).setBackgroundColor(borderColor);
    }

    /**
     * Fills groupIds, groupNames and the labels at matching positions and installs a themed
     * adapter. It then moves to the slot's stored group when that group is in the list, and
     * otherwise stays on position 0. The spinner then reports one selection, which the listener
     * treats as setup.
     */
    private void populateGroupSpinner(ArrayList<GroupEntry> groups) {
        String[] items = new String[groups.size()];
        groupIds = new int[groups.size()];
        groupNames = new String[groups.size()];
        for (int i = 0; i < groups.size(); i++) {
            GroupEntry group = groups.get(i);
            groupIds[i] = Integer.valueOf(group.groupId);
            groupNames[i] = group.groupTitle;
            items[i] = group.groupTitle + group.groupCountLabel;
            // Only the favorites entry sets this, to -3; otherwise the field keeps its previous
            // value.
            if (group.isFavorites) favoritesGroupId = Integer.valueOf(group.groupId);
        }
        Drawable d = groupSpinner.getBackground().getConstantState().newDrawable();
        if (prefs.getBoolean("bgndIsDark", true)) d.setColorFilter(Color.WHITE, Mode.SRC_ATOP);
        else d.setColorFilter(Color.BLACK, Mode.SRC_ATOP);
        groupSpinner.setBackgroundDrawable(d);
        ArrayAdapter<String> adapter = new ThemedSpinnerAdapter(getApplicationContext(), android.R.layout.simple_spinner_item, items);
        groupSpinner.setAdapter(adapter);
        groupSpinner.setSelection(0);
        // -2 is the default when nothing is stored, so it matches neither of the special entries
        // -1 and -3.
        int widgetGroup = prefs.getInt(contactPos+"groupId", -2);
        for (int i = 0; i < groupIds.length; i++) {
            if (widgetGroup == groupIds[i]) {
                selectedGroupIndex = i;
                groupSpinner.setSelection(selectedGroupIndex);
                break;
            }
        }
        groupSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View view, int position, long id) {
                // Every selection, including the skipped setup event, reloads contacts; only real
                // choices are written to preferences.
                selectedGroupIndex = position;
                if (skipNextGroupSelect) skipNextGroupSelect = false; // This happens with each initial populateGroupSpinner during setup
                else {
                    // Everything is committed before loadContacts, since the loader reads
                    // groupIsFav to choose the favorites query. For a widget slot, contactKey gets
                    // "morecontacts", the title, ";" and the id, e.g. "morecontactsFriends;5", and
                    // the widget is asked to update. Standalone mode stores only the global
                    // groupIsFav flag.
                    prefsEditor.putInt(contactPos+"groupId", groupIds[selectedGroupIndex]).commit();
                    // Also persist the selected group in the widget preferences.
                    if (widgetId != -1) {
                        prefsEditor.putString("contactKey"+contactPos, "morecontacts" + groupNames[selectedGroupIndex] + ";" +
                            groupIds[selectedGroupIndex]);
                        prefsEditor.putBoolean("groupIsFav"+contactPos, groupIds[selectedGroupIndex] == favoritesGroupId);
                        WidgetProvider4x1.requestUpdate(getBaseContext(), widgetId);
                    }
                    else prefsEditor.putBoolean("groupIsFav", groupIds[selectedGroupIndex] == favoritesGroupId);
                    prefsEditor.commit();
                }
                loadContacts(groupIds[selectedGroupIndex]);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });
    }

    /**
     * Generates three gradient colors from the background color, using the given alpha.
     */
    private int[] computeGradientColors(int color, int alpha) {
        int alph = Color.alpha(color);
        int effectColorShade;
        int effectColorShadeHoch;
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        int[] rgbColors = {Color.red(color), Color.green(color), Color.blue(color)};
        // Perceived brightness is a weighted root of the squared channels. E.g. the default
        // 0xff034173, with channels 3, 65 and 115, gives sqrt(2.2 + 2919.5 + 899.3) ≈ 61.
        int brightness = (int) Math.sqrt(rgbColors[0] * rgbColors[0] * .241 + 
                rgbColors[1]* rgbColors[1] *.691 + rgbColors[2] * rgbColors[2] * 
                .068);
        // From 35 up, the last stop is darkened by 0.05 in value and the first lightened by 0.025.
        // Darker colors are only darkened, by 0.0075 and 0.0125, so the default color takes the
        // first branch.
        if (brightness >= 35) {
            float value = hsv[2];
            hsv[2] -= 0.05;
            effectColorShadeHoch = Color.HSVToColor(alph, hsv);
            hsv[2] = value;
            hsv[2] += 0.025;
            effectColorShade = Color.HSVToColor(alph, hsv);
        }
        else {
            float value = hsv[2];
            hsv[2] -= 0.0075;
            effectColorShadeHoch = Color.HSVToColor(alph, hsv);
            hsv[2] = value;
            hsv[2] -= 0.0125;
            effectColorShade = Color.HSVToColor(alph, hsv);
        }
        // The passed alpha replaces each stop's top byte; e.g. alpha 204 over 0x034173 gives
        // 0xCC034173 for the middle stop.
        return new int[] {alpha << 24 | (effectColorShade & 0xffffff),
                alpha << 24 | (color & 0xffffff),
                alpha << 24 | (effectColorShadeHoch & 0xffffff)};
    }

    /**
     * getPackageInfo throws when the package is absent, which is reported as false.
     */
    static boolean isGroupsAppInstalled(Context ctxt) {
        try {
            ctxt.getPackageManager().getPackageInfo("com.syvovo.madcontactgroups", PackageManager.GET_ACTIVITIES);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The context must be an Activity, since the editor is started for a result; its return
     * arrives as request 1001.
     */
    static void openGroupEditor(Context ctxt, int groupId) {
        Intent intent = new Intent();
        intent.setClassName("com.syvovo.madcontactgroups", "com.syvovo.madcontactgroups.MainActivity");
        intent.putExtra("groupToEdit", groupId);
        ((Activity) ctxt).startActivityForResult(intent, 1001);
    }

    /**
     * Two layouts are used: getMadContactGroups, a themed dialog offering the groups app, and
     * mcginfo, the hint bubble. If show fails, the method returns before touching the dialog's
     * views.
     */
    @SuppressLint("NewApi")
    private void showMessageDialog(String message, String dialogView) {
        LayoutInflater adbInflater;
        float density = getResources().getDisplayMetrics().density;
        View content = null;
        if (dialogView.equals("getMadContactGroups")) {
            adbInflater = LayoutInflater.from(this);
            content = adbInflater.inflate(R.layout.view_alertdiag_getmadcontactgroups, null);
        } else if (dialogView.equals("mcginfo")) {
            adbInflater = LayoutInflater.from(this);
            content = adbInflater.inflate(R.layout.alertdiag_bubble, null);
        }
        AlertDialog.Builder builder;
        if (prefs.getBoolean("bgndIsDark", true)) builder = new AlertDialog.Builder(this, R.style.AppCompatTheme);
        else builder = new AlertDialog.Builder(this, R.style.AppCompatThemeLight);
        builder.setView(content);
        currentDialog = builder.create();
        try {
            currentDialog.show();
        } catch (Exception e) {
            com.crashlytics.android.Crashlytics.logException(e);
            return;
        }
        WindowManager.LayoutParams wmlp = currentDialog.getWindow().getAttributes();
        // Neither kind of dialog dims the screen behind it.
        wmlp.dimAmount = 0.0f;
        TextView messageText = (TextView) content.findViewById(R.id.tvMessage);
        messageText.setText(message);
        if (dialogView.equals("mcginfo")) {
            // The hint covers the whole screen but is not touchable, so touches reach this
            // activity, whose dispatchTouchEvent dismisses it. The message starts off the right
            // edge at the height of the Edit group button. BubbleMoveRunnable then slides it in
            // and shakes the button.
            wmlp.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
            wmlp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            wmlp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            DisplayMetrics display = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(display);
            FrameLayout layoutContent = (FrameLayout) content.findViewById(R.id.layoutAD);
            FrameLayout.LayoutParams lpMain = (FrameLayout.LayoutParams) layoutContent.getLayoutParams();
            lpMain.width = ViewGroup.LayoutParams.MATCH_PARENT;
            // The frame is as tall as the display, so the bubble can be moved down to the anchor's
            // screen height.
            lpMain.height = display.heightPixels;
            layoutContent.setLayoutParams(lpMain);
            int[] location = new int[2];
            final View anchorView = findViewById(R.id.editGroup);
            anchorView.getLocationOnScreen(location);
            messageText.animate().translationX(display.widthPixels).setDuration(0);
            messageText.animate().translationY(location[1]).setDuration(0).withEndAction(new 
                    BubbleMoveRunnable(this, messageText, location, density, anchorView));
        } else {
            // The offer dialog copies the main panel's gradient and border and the screen's text
            // color.
            LinearLayout layoutContent = (LinearLayout) content.findViewById(R.id.layoutAD);
            GradientDrawable gd = new GradientDrawable(Orientation.LEFT_RIGHT, gradientColors);
            gd.setShape(GradientDrawable.RECTANGLE);
            gd.setCornerRadius(5 * density);
            gd.setStroke(Math.round(1*density), borderColor);
            layoutContent.setBackgroundDrawable(gd);
            messageText.setTextColor(textColor);
        }
        // The changed attributes take effect once they are set back on the window, after show.
        currentDialog.getWindow().setAttributes(wmlp);
        View v = content.findViewById(R.id.adline1);
        if (v != null) {
            v.setBackgroundColor(borderColor);
        }
        v = content.findViewById(R.id.adline2);
        if (v != null) {
            v.setBackgroundColor(borderColor);
        }
        // Present only in the offer layout. It opens the store listing through the market scheme
        // and falls back to the web store page when no app handles that scheme.
        final TextView tvOpenMadContactGroups = (TextView) content.findViewById(R.id.tvGetMadContactGroups);
        if (tvOpenMadContactGroups != null) {
            tvOpenMadContactGroups.setTextColor(textColor);
            tvOpenMadContactGroups.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    currentDialog.dismiss();
                    Intent iOpenMadContactGroups = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.syvovo.madcontactgroups"));
                    try {
                        ActivityOptions options = ActivityOptions
                                .makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight());
                        startActivity(iOpenMadContactGroups, options.toBundle());
                    } catch (ActivityNotFoundException e) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.syvovo.madcontactgroups")));
                    }

                }
            });
        }
        TextView tvCancel = (TextView) content.findViewById(R.id.tvCancel);
        if (tvCancel != null) {
            tvCancel.setTextColor(textColor);
            tvCancel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    currentDialog.dismiss();
                }
            });
        }
    }

    /**
     * One grid entry, filled by doInBackground. The counts are boxed so sortContacts can call
     * compareTo; the load sets them to 0 when they cannot be read.
     */
    public static class ContactEntry {
        public String lookupKey, displayName, quickAction, sortDataName;
        public Bitmap photo;
        public Integer timesContacted;
        public int quickType;
        public Long lastTimeContacted;
    }

    /**
     * groupId is kept as text and parsed in populateGroupSpinner; -1 means all contacts and -3 the
     * starred contacts.
     */
    private class GroupEntry {
        public String groupId, groupTitle, groupCountLabel;
        public boolean isFavorites;
    }

    /**
     * An ArrayAdapter which is using a custom textsize - dependent on whether the spinner is the one on the topmenu (select group) or the options menu.
     */
    private class ThemedSpinnerAdapter extends ArrayAdapter<String> {

        /**
         * Shared by getView and getDropDownView. getView sets 16 sp for the group spinner and 12
         * sp otherwise, and drop-down rows use whatever value the last getView left.
         */
        private int textSize = 12;
        
        private ThemedSpinnerAdapter(Context context, int resource, String[] items) {
            super(context, resource, items);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // Drop-down rows are built with getView, so they use the simple_spinner_item layout,
            // with 5 dp padding and the panel's background color added.
            View view = super.getView(position, convertView, parent);
            if (view instanceof TextView) {
                TextView tv = (TextView) view;
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
                tv.setTextColor(textColor);
                tv.setShadowLayer(1f, 1f, 1f, Color.BLACK);
                tv.setPadding(Math.round(5*density), Math.round(5*density), Math.round(5*density), Math.round(5*density));
                view.setBackgroundColor(backgroundColor);
            }
            return view;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            if (view instanceof TextView) {
                if (parent.getId() == R.id.spChooseGroup) {
                    textSize = 16;
                }
                else textSize = 12;
                TextView tv = (TextView) view;
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
                tv.setTextColor(textColor);
                tv.setShadowLayer(1f, 1f, 1f, Color.BLACK);
            }
            return view;
        }
    }
}
