/*
 * Lets the user configure one contacts widget, whose settings live in a preferences file named
 * after the widget id passed in the starting intent. onCreate binds the views, then styles the
 * background and, through applyTextColors, restores each checkbox, the count seek bar, the group
 * spinner and the sort spinner from those preferences. Click handlers and spinner listeners keep
 * the enabled flags, the dimmed alpha of each control and the stored keys consistent with one
 * another. All writes go through one shared editor, so values put by one handler without a commit
 * are saved by the next commit made anywhere. Message dialogs use the same colours and are closed
 * by any touch.
 */
package com.syvovo.madcontacts;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Groups;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;

import java.util.ArrayList;

public class PrefContacts extends AppCompatActivity {
	/**
	 * selectedGroupPosition starts at 0 (the "None" row), then holds the stored group's row, so
	 * the spinner's first selection is no change. favoritesGroupId keeps -100 until a
	 * favorites pseudo-group is listed, so no real group id matches it before then.
	 */
	private int widgetId, selectedGroupPosition = 0, favoritesGroupId = -100;
	/**
	 * Display density set in bindViews and used to turn dp sizes into pixels; it must be set
	 * before applyBackgroundStyle runs.
	 */
	private float density;
	/**
	 * Maps seek bar progress to a contact count, so progress 7 gives 10 and progress 31 gives 52.
	 * Counts go the other way by round(count × 0.61), so 12 becomes progress 7 and reads back as
	 * 10, not 12; callers therefore rewrite the input with the exact count after setProgress.
	 */
	private final int progressValues[] = {1,2,4,5,6,8,10,12,14,15,16,18,20,22,24,25,26,28,30,32,34,35,36,38,
			40,42,44,45,46,48,50,52,54,55,56,58,60,62,64,65,66,68,70,72,74,75,76,78,80,82,84,85,86,88,90,92,94,95,96,98,100};
	/**
	 * Read from preferences in applyBackgroundStyle and applyTextColors; ThemedSpinnerAdapter and
	 * the message dialogs read them later, so those two methods have to run first.
	 */
	private int bgndColor, textColor, borderColor;
	/**
	 * Rebuilt by populateGroupSpinner with one entry per spinner row in the same order, so a
	 * spinner position indexes both arrays directly. None is -2, all contacts -1 and favorites -3.
	 */
	private int[] groupIds;
	/**
	 * Three-stop gradient from computeGradientColors, reused for the message dialog backgrounds.
	 */
	private int[] gradientColors;
	private String[] groupNames;
	/**
	 * Count saved when the screen was built; it is static, so one value is shared by all instances
	 * and reset by each bindViews. onClickConfirm compares the stored count against it.
	 */
	private static int initialTotalContacts;
	/**
	 * Whether each option responds to clicks; while a flag is false its checkbox is shown at alpha
	 * 0.3.
	 */
	private boolean keepSortedEnabled = false, lockToGroupEnabled = false, spotsGroupSizeEnabled = false, 
			onlyNumbersEnabled = false, watermarkEnabled = false;	
	private SharedPreferences prefs;
	/**
	 * One editor shared by every handler; puts made without a commit stay pending until the next
	 * commit from any handler.
	 */
	private SharedPreferences.Editor prefsEditor;
	/**
	 * Last dialog shown, closed by dispatchTouchEvent and by its own buttons.
	 */
	private AlertDialog dialog;
	private SeekBar.OnSeekBarChangeListener seekBarListener;
	private TextView titleView, contactQuantLabel, contactQuantInput, contactQuantSmallLabel, chooseGroupLabel, lockToGroupLabel, sortByLabel;
	private CheckedTextView lockToGroupCheckBox, spotsGroupSizeCheckBox, onlyNumbersCheckBox, watermarkCheckBox, keepSortedCheckBox;
	private Button reorderButton;
	private SeekBar contactQuantSeekBar;
	private Spinner groupSpinner, sortBySpinner;
    private View contactQuantLayout, lockToGroupLayout, firstDivider, secondDivider, thirdDivider;
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// A press anywhere while the count input (or another AppCompatEditText) has focus clears
		// that focus, which makes the input's focus listener save the typed count, and hides the
		// keyboard.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			View focusedView = getCurrentFocus();
			if (focusedView instanceof AppCompatEditText) {
				getWindow().getDecorView().clearFocus();
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
			}
		}
		// Every touch event that reaches the activity closes the open dialog; the hint bubble's
		// window takes no touches, so they pass through to here and close it.
		if (dialog != null) {
			dialog.dismiss();
		}
		
		return super.dispatchTouchEvent(event);
	}
		
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 1000 is the request code used by startGroupPicker, and on success the returned group
		// name is selected in the rebuilt list. 1001 only rebuilds the list and reselects the
		// stored group id, whatever the result.
		switch (requestCode) {
			case 1000:
				if (resultCode == Activity.RESULT_OK && data != null) {
					String groupName = data.getStringExtra("groupName");
					populateGroupSpinner(buildGroupList(), groupName);
				}
				break;
			case 1001:
				populateGroupSpinner(buildGroupList(), null);
				break;
		}
	}

	/**
	 * Opens the picker of the separate groups app when it is installed; otherwise it offers to get
	 * that app.
	 */
	public void onClickAddGroup(View v) {
		if (MoreContacts.isGroupsAppInstalled(this)) {
			startGroupPicker();
		} else {
			String getMadContactGroupsString = getResources().getString(R.string.get_mad_contact_groups);
			showMessageDialog(getMadContactGroupsString, "getMadContactGroups");			
		}
	}

	public void onClickConfirm(View v) {
		// When the count changed during this visit, the slot one below the old count (contactKey11
		// for a starting count of 12) is emptied if it holds the value "applicationPreferences".
		if (prefs.getInt("totalContacts", 12) != initialTotalContacts) {
			String lastContactKey = prefs.getString("contactKey" + (initialTotalContacts - 1), "");
			if (lastContactKey.equals("applicationPreferences")) {
				prefs.edit().putString("contactKey" + (initialTotalContacts - 1), "").commit();
			}
		}
		finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// getExtras must not be null; a missing widgetId falls back to -1, which gives a
		// preferences file name ending in -1.
		widgetId = getIntent().getExtras().getInt("widgetId", -1);
		prefs = getSharedPreferences("com.syvovo.madcontacts.preferences" + widgetId, MODE_PRIVATE);
		prefsEditor = prefs.edit();

		// The light theme has to be set before super.onCreate and setContentView to take effect;
		// dark is the default.
		if (!prefs.getBoolean("bgndIsDark", true)) {
			super.setTheme(R.style.AppCompatThemeLight);
		}
		
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.prefcontacts);
		getWindow().getDecorView().clearFocus();
		
		// Show the message advertising MadContactGroups only once, and not while "firstStart" is still true.
		SharedPreferences mainPrefs = getSharedPreferences("com.syvovo.madcontacts.preferences", MODE_PRIVATE);
		if (!prefs.getBoolean("firstStart", true)) {
			// The flag is kept in the main preferences file shared by all widgets, and it is set
			// before the dialog is scheduled.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && !mainPrefs.getBoolean("mcginfodone", false)) {
				if (!MoreContacts.isGroupsAppInstalled(this)) {
					mainPrefs.edit().putBoolean("mcginfodone", true).commit();
					try {
						final View layoutMain = findViewById(R.id.layoutMain);
						ViewTreeObserver vto = layoutMain.getViewTreeObserver();
						// The hint waits for the first layout pass so the edit group button
						// already has its screen position; the listener removes itself so it fires
						// once.
						vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
							@SuppressLint("NewApi")
							@SuppressWarnings("deprecation")
							@Override
							public void onGlobalLayout() {
								layoutMain.getViewTreeObserver().removeOnGlobalLayoutListener(this);
								showMessageDialog(getResources().getString(R.string.mcg_bubble), "mcginfo");
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}

		// Order matters: bindViews sets density and the view fields that applyBackgroundStyle and
		// applyTextColors use.
		bindViews();
		applyBackgroundStyle();
		applyTextColors();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back saves the same way the confirm button does; super still handles the key afterwards.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onClickConfirm(null);
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Re-read on every resume. setProgress also fires the seek bar listener, which writes
		// progressValues[progress] into the input, so the saved count is written after it.
		contactQuantSeekBar.setProgress(Math.round((prefs.getInt("totalContacts", 12) * 0.61f)));		
		contactQuantInput.setText(String.valueOf(prefs.getInt("totalContacts", 12)));
	}

    public void onClickEditGroup(View v){
		if (MoreContacts.isGroupsAppInstalled(this)) {
			// Edits the group of the selected row; for the None row this passes -2.
			MoreContacts.openGroupEditor(this, groupIds[selectedGroupPosition]);
		} else {
			String getMadContactGroupsString = getResources().getString(R.string.get_mad_contact_groups);
			showMessageDialog(getMadContactGroupsString, "getMadContactGroups");

		}
    }

	public void onClickKeepSorted(View v) {
		if (keepSortedEnabled) {
			// Toggles from the stored value, not from the checkbox. keepSortedClicked records that
			// the user chose, so picking a sort order later no longer checks the box by itself.
			// While sorting is kept, the reorder button is dimmed, matching
			// onClickReorderContacts, which refuses in that case.
			boolean isKeepSortedChecked = !prefs.getBoolean("keepSorted", false);
			keepSortedCheckBox.setChecked(isKeepSortedChecked);
			prefsEditor.putBoolean("keepSortedClicked", true);					
			prefsEditor.putBoolean("keepSorted", isKeepSortedChecked).commit();
			if (keepSortedCheckBox.isChecked()) {
				reorderButton.setAlpha(0.3f);
				reorderButton.getBackground().setColorFilter(0x40000000, PorterDuff.Mode.MULTIPLY);					
			} else {
				reorderButton.setAlpha(1f);
				reorderButton.getBackground().clearColorFilter();
			}
		}
	}

	public void onClickLockToGroup(View v) {
		if (lockToGroupEnabled) {
			// Unlocking restores the stored keepSorted choice and enables it again, switches off
			// and disables the group size option, re-enables the count controls on scrollable
			// widgets, clears groupName and disables the watermark. The reorder button comes back
			// only if sorting is no longer kept.
			if (lockToGroupCheckBox.isChecked()) {
				lockToGroupCheckBox.setChecked(false);
				prefsEditor.putBoolean("lockToGroup", false);
				prefsEditor.putBoolean("getGroupOnce", true);
				keepSortedCheckBox.setChecked(prefs.getBoolean("keepSorted", false));
				keepSortedEnabled = true;
				keepSortedCheckBox.setAlpha(1f);
				prefsEditor.putBoolean("spotsGroupSize", false);
				spotsGroupSizeEnabled = false;
				spotsGroupSizeCheckBox.setAlpha(0.3f);
				spotsGroupSizeCheckBox.setChecked(false);
				if (prefs.getBoolean("isScrollable", false)) {
					contactQuantLayout.setAlpha(1f);
					contactQuantSeekBar.setEnabled(true);
					contactQuantInput.setEnabled(true);
				}
				prefsEditor.putString("groupName", "");
				watermarkEnabled = false;
				watermarkCheckBox.setAlpha(0.3f);
				watermarkCheckBox.setChecked(false);
				
				if (!keepSortedCheckBox.isChecked()) {
					reorderButton.setAlpha(1f);
					reorderButton.getBackground().clearColorFilter();
				}
			} else {
				// Locking forces keepSorted on and disables its box, and moves the sort spinner
				// off row 0, since a locked group needs a sort order. Group size is offered only
				// on scrollable widgets. Both branches set getGroupOnce and are saved by the
				// single commit below.
				lockToGroupCheckBox.setChecked(true);
				prefsEditor.putBoolean("lockToGroup", true);
				prefsEditor.putBoolean("getGroupOnce", true);
				prefsEditor.putBoolean("keepSorted", true);
				keepSortedCheckBox.setChecked(true);
				keepSortedEnabled = false;
				keepSortedCheckBox.setAlpha(0.3f);
				if (sortBySpinner.getSelectedItemId() == 0) {
					sortBySpinner.setSelection(1);
				}
				if (prefs.getBoolean("isScrollable", false)) {
					spotsGroupSizeEnabled = true;
					spotsGroupSizeCheckBox.setAlpha(1f);
				}
				watermarkEnabled = true;
				watermarkCheckBox.setAlpha(1f);

				reorderButton.setAlpha(0.3f);
				reorderButton.getBackground().setColorFilter(0x40000000, PorterDuff.Mode.MULTIPLY);
			}
			prefsEditor.commit();
		}
	}

	public void onClickOnlyNumbers(View v) {
		if (onlyNumbersEnabled) {
			boolean isOnlyNumbers = !prefs.getBoolean("onlyNumbers", false);
			onlyNumbersCheckBox.setChecked(isOnlyNumbers);
			prefsEditor.putBoolean("onlyNumbers", isOnlyNumbers);
		}
		// These two are stored even when the option is disabled, so any click records the group id
		// of the current spinner row.
		prefsEditor.putBoolean("getGroupOnce", true);
		prefsEditor.putInt("groupId", groupIds[groupSpinner.getSelectedItemPosition()]);
		prefsEditor.commit();
	}

	@SuppressLint("NewApi")
	public void onClickReorderContacts(View v) {
		// The checkbox decides, not the preference; reordering starts in a new task with a
		// scale-up animation from the button.
		if (!keepSortedCheckBox.isChecked()) {
			Intent startReorderActivity = new Intent(this, ReorderContacts.class);
			startReorderActivity.putExtra("widgetId", widgetId);
			startReorderActivity.putExtra("fromPrefContacts", true);
			startReorderActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            startActivity(startReorderActivity, ActivityOptions.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight()).toBundle());
		} else {
			Toast.makeText(getBaseContext(), getResources().getString(R.string.reorder_disabled), Toast.LENGTH_LONG).show();
		}
	}

	public void onClickSpotsGroupSize(View v) {
		// While checked, the count seek bar and input are dimmed and disabled.
		if (spotsGroupSizeEnabled) {
			if (spotsGroupSizeCheckBox.isChecked()) {
				spotsGroupSizeCheckBox.setChecked(false);
				prefsEditor.putBoolean("spotsGroupSize", false).commit();
				contactQuantLayout.setAlpha(1f);
				contactQuantSeekBar.setEnabled(true);
				contactQuantInput.setEnabled(true);
			} else {
				spotsGroupSizeCheckBox.setChecked(true);
				prefsEditor.putBoolean("spotsGroupSize", true).commit();
				contactQuantLayout.setAlpha(0.3f);
				contactQuantSeekBar.setEnabled(false);
				contactQuantInput.setEnabled(false);				
			}
		}
	}

	public void onClickWatermark(View v) {
		// Checking stores the selected group's name as groupName and unchecking stores an empty
		// string; applyTextColors shows the box checked exactly when groupName is not empty.
		if (watermarkEnabled) {
			if (watermarkCheckBox.isChecked()) {
				watermarkCheckBox.setChecked(false);
				prefsEditor.putString("groupName", "").commit();
			} else {
				watermarkCheckBox.setChecked(true);
				prefsEditor.putString("groupName", groupNames[selectedGroupPosition]).commit();
			}
		}
	}
	
	private void startGroupPicker() {
		Intent groupsPickerActivityIntent = new Intent();
		groupsPickerActivityIntent.setClassName("com.syvovo.madcontactgroups", "com.syvovo.madcontactgroups.MainActivity");
		groupsPickerActivityIntent.putExtra("addGroup", true);
		// The result comes back to onActivityResult with request code 1000.
		startActivityForResult(groupsPickerActivityIntent, 1000);
	}
	
	/**
	 * Builds the spinner rows in a fixed order: None (-2), all contacts (-1) with the contact
	 * count, favorites (-3) only when at least one contact is starred, then the provider's groups
	 * sorted by title. countLabel is " (n)" for counted rows and empty for None, and
	 * populateGroupSpinner parses it back.
	 */
	private ArrayList<ContactGroup> buildGroupList() {
		ArrayList<ContactGroup> contactGroups = new ArrayList<ContactGroup>();
		ContactGroup noneGroup = new ContactGroup();
		noneGroup.name = getResources().getString(R.string.none);
		noneGroup.id = String.valueOf(-2);
		noneGroup.countLabel = "";
		contactGroups.add(noneGroup);

		Cursor contactCursor = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, new String[] { Contacts.LOOKUP_KEY }, null, null, null);
		int numContacts = 0;
		if (contactCursor != null) {
			numContacts = contactCursor.getCount();
			contactCursor.close();
		}
		ContactGroup allContactsGroup = new ContactGroup();
		allContactsGroup.name = getResources().getString(R.string.all_contacts);
		allContactsGroup.id = String.valueOf(-1);
		allContactsGroup.countLabel = " (" + numContacts + ")";
		contactGroups.add(allContactsGroup);

		//Go through favorites list and see if any exist
    	Cursor favoritesCursor = this.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, new String[] { Contacts.STARRED }, "starred=1", null, null);
        if(favoritesCursor != null){
			int favoritesCount = favoritesCursor.getCount();
			favoritesCursor.close();

	    	if (favoritesCount > 0) {
				ContactGroup favGroup = new ContactGroup();
				favGroup.name = getResources().getString(R.string.fav_contacts);
				favGroup.id = String.valueOf(-3);
				favGroup.countLabel = " (" + favoritesCount + ")";
				contactGroups.add(favGroup);
				favGroup.favorite = true;
			}    	
        }

		String[] projection = new String[] { Groups._ID, Groups.TITLE, Groups.SUMMARY_COUNT, Groups.FAVORITES };
		Cursor cursor = this.getContentResolver().query(Groups.CONTENT_SUMMARY_URI, projection, null, null, Groups.TITLE + " COLLATE LOCALIZED ASC");
		if (cursor != null) {
			while (cursor.moveToNext()) {
				String numContactsString = cursor.getString(cursor.getColumnIndex(Groups.SUMMARY_COUNT));
				// Empty groups, groups with no title and groups flagged as favorites are left out;
				// the starred pseudo-group stands in for favorites.
				if (Integer.valueOf(numContactsString) > 0) {
					String groupName = cursor.getString(cursor.getColumnIndex(Groups.TITLE));
					if (groupName != null) {
						// Keeps only the text after "Group:", so "System Group: Family" is shown
						// as "Family".
						if (groupName.contains("Group:")) {
							groupName = groupName.substring(groupName.indexOf("Group:") + 6).trim();
						}
                        if (cursor.isNull(cursor.getColumnIndex(Groups.FAVORITES)) || (cursor.getInt(cursor.getColumnIndex(Groups.FAVORITES)) == 0)) {
                            ContactGroup group = new ContactGroup();
                            group.id = cursor.getString(cursor.getColumnIndex(Groups._ID));
                            group.name = groupName;
                            group.countLabel = " (" + numContactsString + ")";
                            contactGroups.add(group);
                        }
					}
				}
			}

			cursor.close();
		}		
		
		return contactGroups;
	}
    
	@SuppressWarnings("deprecation")
	private void applyBackgroundStyle() {
		// Set dim behind the main popup window
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);		

		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

		// Config dim amount
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.dimAmount = 0.4f;
		getWindow().setAttributes(lp);

		bgndColor = prefs.getInt("bgndColorCScreen", 0xFF034173);
		borderColor = prefs.getInt("borderColorWithTransCScreen", 0x26FFFFFF);
		// The transparency percent becomes an alpha: 0 gives 255, and 40 gives round(60 × 2.55) =
		// 153.
		int opacityPercent = 100 - prefs.getInt("bgndTransCScreen", 0);
		int bgndAlpha = (int) Math.round(opacityPercent * 2.55);

		gradientColors = computeGradientColors(bgndColor, bgndAlpha);

		// A drawable held in Preferences.backgroundDrawable is used when there is one; otherwise
		// one is built here from the gradient and border colours.
		GradientDrawable borderFill = Preferences.backgroundDrawable;
		if (borderFill == null) {
			borderFill = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, gradientColors);
			borderFill.setShape(GradientDrawable.RECTANGLE);
			borderFill.setCornerRadius(5 * density);
			borderFill.setStroke(Math.round(1 * density), borderColor);
		}
		float[] outerR = new float[] { 5 * density, 5 * density, 5 * density, 5 * density, 5 * density, 5 * density, 5 * density, 5 * density };
		RoundRectShape rr = new RoundRectShape(outerR, null, null);
		ShapeDrawable shadowFill = new ShapeDrawable(rr);
		shadowFill.getPaint().setColor(0x60000000);
		Drawable layers[] = new Drawable[2];
		layers[0] = shadowFill;
		layers[1] = borderFill;
		LayerDrawable layerDrawable = new LayerDrawable(layers);
		// The shadow is shifted 1 dp right and down and the fill is inset 3 dp at the right and 4
		// dp at the bottom, so the shadow shows along the fill's lower and right edges.
		layerDrawable.setLayerInset(0, Math.round(1 * density), Math.round(1 * density), 0, 0);
		layerDrawable.setLayerInset(1, 0, 0, Math.round(3 * density), Math.round(4 * density));
		LinearLayout mainLayout = (LinearLayout)findViewById(R.id.layoutMain);
		mainLayout.setBackgroundDrawable(layerDrawable);

		// The background RGB with the computed alpha: 0xFF034173 at alpha 153 gives 0x99034173.
		int rowColor = (bgndAlpha << 24) | (bgndColor & 0x00ffffff);
		findViewById(R.id.flChooseGroup).setBackgroundColor(rowColor);
		findViewById(R.id.llLockToGroup).setBackgroundColor(rowColor);
		spotsGroupSizeCheckBox.setBackgroundColor(rowColor);
		onlyNumbersCheckBox.setBackgroundColor(rowColor);
		watermarkCheckBox.setBackgroundColor(rowColor);
		findViewById(R.id.flSortBy).setBackgroundColor(rowColor);
		keepSortedCheckBox.setBackgroundColor(rowColor);
		
		firstDivider.setBackgroundColor(borderColor);
		secondDivider.setBackgroundColor(borderColor);
		thirdDivider.setBackgroundColor(borderColor);
		
		Drawable gsBackground = groupSpinner.getBackground().getConstantState().newDrawable();
		Drawable sbBackground = groupSpinner.getBackground().getConstantState().newDrawable();
		// Spinner backgrounds get fresh drawables, tinted white on dark backgrounds and black on
		// light ones.
		if (prefs.getBoolean("bgndIsDark", true)) {
			gsBackground.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
			sbBackground.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
		} else {
			gsBackground.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
			sbBackground.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
		}
		groupSpinner.setBackgroundDrawable(gsBackground);
		sortBySpinner.setBackgroundDrawable(sbBackground);
	}

	private void setupContactQuantSeekBar() {
		contactQuantInput.setText(String.valueOf(prefs.getInt("totalContacts", 12)));
		// Non-scrollable widgets can't change the count or use the group size option, so both are
		// dimmed and disabled.
		if (!prefs.getBoolean("isScrollable", false)) {
			contactQuantLayout.setAlpha(0.3f);
			contactQuantSeekBar.setEnabled(false);
			contactQuantInput.setEnabled(false);
			spotsGroupSizeCheckBox.setAlpha(0.3f);
			spotsGroupSizeCheckBox.setEnabled(false);
		}
		// On the first call this runs before the listener is attached, so the input keeps the
		// exact saved count; later calls fire the reused listener.
		contactQuantSeekBar.setProgress(Math.round((prefs.getInt("totalContacts", 12) * 0.61f)));

		// Built once and reused across calls. pendingTotal holds the count to save when the user
		// lets go of the bar.
		if (seekBarListener == null) {
			seekBarListener = new SeekBar.OnSeekBarChangeListener() {
				int pendingTotal;

				@Override
				public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
					// When code moves the bar to its maximum, pendingTotal is set to 500 and the
					// input is left alone; otherwise the count is looked up (progress 12 gives 20)
					// and shown at once.
					if (progress == sb.getMax() && !fromUser) {
						pendingTotal = 500;
					} else {
						pendingTotal = progressValues[progress];
						contactQuantInput.setText(String.valueOf(pendingTotal));
					}
				}

				public void onStartTrackingTouch(SeekBar sb) {
					// A touch that does not move the bar keeps the saved count.
					pendingTotal = prefs.getInt("totalContacts", 12);
				}

				public void onStopTrackingTouch(SeekBar sb) {
					prefsEditor.putBoolean("sbContactTouched", true);
					// A pending 500 is not saved; sbContactTouched then stays in the editor until
					// the next commit.
					if (pendingTotal != 500) {
						prefsEditor.putInt("totalContacts", pendingTotal).commit();
					}
				}
			};
		}
		contactQuantSeekBar.setOnSeekBarChangeListener(seekBarListener);
	}

	/**
	 * Besides colouring every label and checkbox, restores the checkbox states and enabled flags
	 * from preferences, then sets up the count seek bar, the group spinner and the sort spinner in
	 * that order.
	 */
	private void applyTextColors(){
		// -1 is the int value of opaque white.
		textColor = prefs.getInt("textColorCScreen", -1);
		titleView.setTextColor(textColor);
		contactQuantLabel.setTextColor(textColor);
		contactQuantInput.setTextColor(textColor);
		contactQuantSmallLabel.setTextColor(textColor);
		chooseGroupLabel.setTextColor(textColor);
		lockToGroupLabel.setTextColor(textColor);
		sortByLabel.setTextColor(textColor);
		lockToGroupCheckBox.setTextColor(textColor);
		spotsGroupSizeCheckBox.setTextColor(textColor);
		keepSortedCheckBox.setTextColor(textColor);
		onlyNumbersCheckBox.setTextColor(textColor);
		watermarkCheckBox.setTextColor(textColor);

		lockToGroupCheckBox.setChecked(prefs.getBoolean("lockToGroup", false));
		// A locked group always shows keepSorted checked and disabled and enables the watermark.
		// Group size is restored only on scrollable widgets, and while it is checked the count
		// controls are disabled.
		if (lockToGroupCheckBox.isChecked()) {
			keepSortedCheckBox.setChecked(true);
			if (prefs.getBoolean("isScrollable", false)) {
				spotsGroupSizeEnabled = true;				
				spotsGroupSizeCheckBox.setChecked(prefs.getBoolean("spotsGroupSize", false));
				if (spotsGroupSizeCheckBox.isChecked()) {
					contactQuantLayout.setAlpha(0.3f);
					contactQuantSeekBar.setEnabled(false);
					contactQuantInput.setEnabled(false);
				}
			}
			watermarkEnabled = true;
			keepSortedEnabled = false;
			keepSortedCheckBox.setAlpha(0.3f);
		} else {
			keepSortedCheckBox.setChecked(prefs.getBoolean("keepSorted", false));
			spotsGroupSizeCheckBox.setAlpha(0.3f);			
			watermarkCheckBox.setAlpha(0.3f);			
		}
		onlyNumbersCheckBox.setChecked(prefs.getBoolean("onlyNumbers", false));
		watermarkCheckBox.setChecked(false);
		// The watermark box is checked exactly when a group name is stored.
		if (!prefs.getString("groupName", "").equals("")) {
			watermarkCheckBox.setChecked(true);
		}

		// The reorder button shows only for layout position 0, and it is dimmed while sorting is
		// kept.
		if (prefs.getInt("layoutPos", 0) == 0){
			reorderButton.setTextColor(textColor);			
			if (keepSortedCheckBox.isChecked()) {
				reorderButton.setAlpha(0.3f);
				reorderButton.getBackground().setColorFilter(0x40000000, PorterDuff.Mode.MULTIPLY);
			}
		} else {
			reorderButton.setVisibility(View.GONE);
		}		

		setupContactQuantSeekBar();
		populateGroupSpinner(buildGroupList(), null);
		setupSortSpinner();
	}

	private void setupSortSpinner() {
		String[] sortModes = getResources().getStringArray(R.array.sort_modes);
		ThemedSpinnerAdapter sortModeSpinnerAdapter = new ThemedSpinnerAdapter(getApplicationContext(), android.R.layout.simple_spinner_item,
				sortModes);
		sortBySpinner.setAdapter(sortModeSpinnerAdapter);
		// The stored sort order is shown only when sorting is kept or a group is locked; otherwise
		// row 0 is shown.
		if (prefs.getBoolean("keepSorted", false) || prefs.getBoolean("lockToGroup", false)) {
			sortBySpinner.setSelection(prefs.getInt("sortOrder", 0));
		} else {
			sortBySpinner.setSelection(0);
		}

		sortBySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				prefsEditor.putInt("sortOrder", pos);

				// Row 0 means unsorted, which turns keepSorted off and disables it; a locked group
				// can't be unsorted, so the spinner is pushed back to row 1.
				if (pos == 0) {
					prefsEditor.putBoolean("keepSorted", false);
					keepSortedEnabled = false;
					keepSortedCheckBox.setChecked(false);
					keepSortedCheckBox.setAlpha(0.3f);

					if (prefs.getBoolean("lockToGroup", false)) {
						prefsEditor.putInt("sortOrder", 1);
						sortBySpinner.setSelection(1);
						keepSortedCheckBox.setChecked(true);
					}							
				} else {
					// && binds tighter than ||, so sortOnce is set when neither getGroupOnce nor
					// lockToGroup is stored true, and always for rows 2 and 3.
					if (!prefs.getBoolean("getGroupOnce", false) && !prefs.getBoolean("lockToGroup", false) || pos == 3 || pos == 2) {
						prefsEditor.putBoolean("sortOnce", true);
					}

					if (!prefs.getBoolean("lockToGroup", false)) {
						keepSortedEnabled = true;
						keepSortedCheckBox.setAlpha(1f);
						// The box is checked automatically only until the user has clicked it
						// once; after that the user's choice stands.
						if (!prefs.getBoolean("keepSortedClicked", false)) {
							keepSortedCheckBox.setChecked(true);
							prefsEditor.putBoolean("keepSorted", true).commit();
						}				
					}
				}
				prefsEditor.commit();
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}
	
	private void bindViews() {
		// density and the starting count are read here, before anything else uses them.
		density = getResources().getDisplayMetrics().density;
		initialTotalContacts = prefs.getInt("totalContacts", 12);
		
		firstDivider = findViewById(R.id.line1);
		secondDivider = findViewById(R.id.line2);
		thirdDivider = findViewById(R.id.line3);
		titleView = (TextView) this.findViewById(R.id.tvTitle);
		contactQuantLayout = findViewById(R.id.layoutContactQuant);
		contactQuantLabel = (TextView) this.findViewById(R.id.tvContactQuant);
		contactQuantInput = (TextView) this.findViewById(R.id.etContactQuantProgress);		
		// Done clears focus and closes the keyboard; returning false lets the default handling run
		// as well.
		contactQuantInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					contactQuantInput.clearFocus();
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
				return false;
			}
		});
		contactQuantInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// The typed count is saved when the input loses focus. Empty or "0" becomes 1, and
				// text that doesn't parse is ignored. For 50 the bar moves to round(30.5) = 31,
				// whose listener shows 52, so the input is set back to 50 afterwards.
				if (!hasFocus) {
					try {
						String quantity = contactQuantInput.getText().toString();
						if (quantity.equals("") || quantity.equals("0")) {
							quantity = "1";
						}
						int qty = Integer.valueOf(quantity);
						prefsEditor.putBoolean("sbContactTouched", true).putInt("totalContacts", qty).commit();
						contactQuantSeekBar.setProgress(Math.round((qty * 0.61f)));
						contactQuantInput.setText(String.valueOf(qty));
					} catch (Exception e) {
					}
				}
			}
		});
		contactQuantSeekBar = (SeekBar) this.findViewById(R.id.sbContactQuant);
		contactQuantSmallLabel = (TextView) this.findViewById(R.id.tvContactQuantSmall);
		chooseGroupLabel = (TextView) this.findViewById(R.id.tvChooseGroup);
		groupSpinner = (Spinner) findViewById(R.id.spChooseGroup);
		lockToGroupLayout = findViewById(R.id.llLockToGroup);
		lockToGroupCheckBox = (CheckedTextView) this.findViewById(R.id.cbLockToGroup);
		spotsGroupSizeCheckBox = (CheckedTextView) this.findViewById(R.id.cbSpotsGroupSize);
		lockToGroupLabel = (TextView) this.findViewById(R.id.tvLockToGroup);
		sortByLabel = (TextView) this.findViewById(R.id.tvSortBy);
		sortBySpinner = (Spinner) findViewById(R.id.spSortBy);
		keepSortedCheckBox = (CheckedTextView) this.findViewById(R.id.cbKeepSorted);
		onlyNumbersCheckBox = (CheckedTextView) this.findViewById(R.id.cbOnlyNumbers);
		watermarkCheckBox = (CheckedTextView) this.findViewById(R.id.cbWatermark);
		reorderButton = (Button) this.findViewById(R.id.btnReorderContacts);
	}

	/**
	 * Paints rows in the widget's text colour with a black shadow; dropdown rows reuse the
	 * closed-row view, add 5 dp padding and take the background colour. The colours are read as
	 * each row is bound.
	 */
	private class ThemedSpinnerAdapter extends ArrayAdapter<String> {
		public ThemedSpinnerAdapter(Context ctx, int resourceId, String[] strings) {
			super(ctx, resourceId, strings);
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);

			if (view instanceof TextView) {
				TextView textView = (TextView) view;
				textView.setTextColor(textColor);
				textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				textView.setShadowLayer(1, 1, 1, Color.BLACK);
				view.setPadding(Math.round(5 * density), Math.round(5 * density), Math.round(5 * density), Math.round(5 * density));
				view.setBackgroundColor(bgndColor);
			}

			return view;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);

			if (view instanceof TextView) {
				TextView textView = (TextView) view;
				textView.setTextColor(textColor);
				textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				textView.setShadowLayer(1, 1, 1, Color.BLACK);
			}

			return view;
		}
	}

	/**
	 * Returns {b2, base, b1} for a left-to-right gradient, each with the given alpha in place of
	 * its own. Luminosity sqrt(0.241R² + 0.691G² + 0.068B²) picks the spread: for 0xFF034173, R=3,
	 * G=65 and B=115 give about 61.8, at least 35, so b1 is 0.05 darker in HSV value and b2 is
	 * 0.025 lighter. Below 35, b1 is 0.0075 darker and b2 is 0.0125 darker.
	 */
	static int[] computeGradientColors(int bgndColor, int alpha) {
		int bgndAlpha = Color.alpha(bgndColor);
		float[] bgndHSV = new float[3];
		Color.colorToHSV(bgndColor, bgndHSV);

		int[] rgbVals = new int[] { Color.red(bgndColor), Color.green(bgndColor), Color.blue(bgndColor) };
		double luminosity = Math.sqrt(0.241 * rgbVals[0] * rgbVals[0] + 0.691 * rgbVals[1] * rgbVals[1] + 0.068 * rgbVals[2] * rgbVals[2]);
		int b1, b2;
		if (((int) luminosity) >= 35) {
			float backBrightness = bgndHSV[2];
			bgndHSV[2] = (float) (bgndHSV[2] - 0.05);
			b1 = Color.HSVToColor(bgndAlpha, bgndHSV);
			bgndHSV[2] = backBrightness;
			bgndHSV[2] = (float) (bgndHSV[2] + 0.025);
			b2 = Color.HSVToColor(bgndAlpha, bgndHSV);
		} else {
			float backBrightness = bgndHSV[2];
			bgndHSV[2] = (float) (bgndHSV[2] - 0.0075);
			b1 = Color.HSVToColor(bgndAlpha, bgndHSV);
			bgndHSV[2] = backBrightness;
			bgndHSV[2] = (float) (bgndHSV[2] - 0.0125);
			b2 = Color.HSVToColor(bgndAlpha, bgndHSV);
		}
		// Alpha moves into the top byte and replaces the alpha of each colour.
		alpha = alpha << 24;
		int[] gradientColors = new int[] {
				alpha | (b2 & 0x00ffffff),
				alpha | (bgndColor & 0x00ffffff),
				alpha | (b1 & 0x00ffffff) };
		return gradientColors;
	}
	
	/**
	 * Rebuilds groupIds, groupNames and the spinner from the list, then selects a row by the
	 * stored groupId or by the name returned from the group picker. The favorite row's id is kept
	 * in favoritesGroupId.
	 */
	private void populateGroupSpinner(ArrayList<ContactGroup> contactGroups, String groupNameFromGroupAct) {
		int groupCount = contactGroups.size();
		String[] groupNamesWithQty = new String[groupCount];
		groupIds = new int[groupCount];
		groupNames = new String[groupCount];
		for (int i = 0; i < groupCount; i++) {
			ContactGroup contactGroup = contactGroups.get(i);
			groupIds[i] = Integer.valueOf(contactGroup.id);
			groupNames[i] = contactGroup.name;
			groupNamesWithQty[i] = contactGroup.name + contactGroup.countLabel;
			if (contactGroup.favorite) {
				favoritesGroupId = Integer.valueOf(contactGroup.id);
			}
		}

		ThemedSpinnerAdapter groupSpinnerAdapter = new ThemedSpinnerAdapter(getApplicationContext(), android.R.layout.simple_spinner_item, groupNamesWithQty);
		groupSpinner.setAdapter(groupSpinnerAdapter);

		groupSpinner.setSelection(0);
		// Only the stored-id branch updates selectedGroupPosition, so a row chosen by name differs
		// from it and the listener stores the new group. An id or name that matches nothing leaves
		// row 0 selected.
		if (groupNameFromGroupAct == null || groupNameFromGroupAct.isEmpty() || groupNameFromGroupAct.equals("")) {
			int groupId = prefs.getInt("groupId", -2);
			for (int i = 0; i < groupIds.length; i++) {
				if (groupId == groupIds[i]) {
					groupSpinner.setSelection(i);
					selectedGroupPosition = i;
					break;
				}
			}
		} else {
			for (int i = 0; i < groupIds.length; i++) {
				if (groupNameFromGroupAct.equals(groupNames[i])) {
					groupSpinner.setSelection(i);
					break;
				}
			}
		}

		groupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				// The first item is "None": clear the group settings and disable the group options.
				if (pos == 0) {
					prefsEditor.remove("lockToGroup");
					prefsEditor.remove("getGroupOnce");
					prefsEditor.putBoolean("onlyNumbers", false);
					prefsEditor.putString("groupName", "");
					prefsEditor.commit();
					lockToGroupEnabled = false;
					spotsGroupSizeEnabled = false;
					onlyNumbersEnabled = false;
					watermarkEnabled = false;
					lockToGroupCheckBox.setChecked(false);
					spotsGroupSizeCheckBox.setChecked(false);
					onlyNumbersCheckBox.setChecked(false);
					watermarkCheckBox.setChecked(false);
					lockToGroupLayout.setAlpha(0.3f);
					spotsGroupSizeCheckBox.setAlpha(0.3f);
					onlyNumbersCheckBox.setAlpha(0.3f);
					watermarkCheckBox.setAlpha(0.3f);
					if (sortBySpinner.getSelectedItemId() == 0) {
						keepSortedEnabled = false;
						keepSortedCheckBox.setChecked(false);
						keepSortedCheckBox.setAlpha(0.3f);
					} else {
						keepSortedEnabled = true;
						keepSortedCheckBox.setChecked(prefs.getBoolean("keepSorted", false));
						keepSortedCheckBox.setAlpha(1f);
					}
				} else {
					lockToGroupEnabled = true;
					onlyNumbersEnabled = true;
					lockToGroupLayout.setAlpha(1f);
					onlyNumbersCheckBox.setAlpha(1f);
					// A missing lockToGroup counts as true (for example after None removed it), so
					// picking a group locks it by default; the box is unchecked first so that
					// onClickLockToGroup takes its locking branch.
					if (prefs.getBoolean("lockToGroup", true)) {
						lockToGroupCheckBox.setChecked(false);
						onClickLockToGroup(null);
					}
				}

				// Until the user has set the count, a scrollable widget's count follows the group:
				// countLabel " (15)" gives 15 + 1 = 16, and the count becomes the larger of that
				// and defTotalContacts (30 by default), here 30. None's empty label throws, which
				// leaves 0.
				if (prefs.getBoolean("isScrollable", false) && !prefs.getBoolean("sbContactTouched", false)) {
					int groupSize = 0;
					try {
						groupSize = Integer.valueOf(contactGroups.get(pos).countLabel.substring(2, contactGroups.get(pos).countLabel.length() - 1)) + 1;
					} catch (Exception e) {
					}
					if (selectedGroupPosition != pos) {
						int defTotalContacts = prefs.getInt("defTotalContacts", 30);
						defTotalContacts = groupSize > defTotalContacts ? groupSize : defTotalContacts;
						prefsEditor.putInt("totalContacts", defTotalContacts).commit();
						contactQuantSeekBar.setProgress(Math.round((defTotalContacts * 0.61f)));
						contactQuantInput.setText(String.valueOf(defTotalContacts));
					}
				}
				
				// The group is stored only when the row really changes; groupIsFav is true only
				// for the starred pseudo-group.
				if (selectedGroupPosition != pos) {
					selectedGroupPosition = pos;					
					prefsEditor.putInt("groupId", groupIds[pos]);
					prefsEditor.putBoolean("groupIsFav", groupIds[pos] == favoritesGroupId ? true : false);
					prefsEditor.putBoolean("getGroupOnce", true);
					if (watermarkCheckBox.isChecked()) {
						prefsEditor.putString("groupName", groupNames[pos]);
					}
					// Switching to None while contacts are stored asks whether to remove them.
					if (pos == 0) {
						String firstContactKey = prefs.getString("contactKey0", "-1");
						if (!firstContactKey.equals("-1")) {
							String removeContactsString = getResources().getString(R.string.remove_contacts);							
							showMessageDialog(removeContactsString, "removeContacts");
						}
					}
					prefsEditor.commit();
				}
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	@SuppressLint("NewApi")
	private void showMessageDialog(String messageString, String dialogType) {
		float density = getResources().getDisplayMetrics().density;

		View adView = null;
		if (dialogType.equals("removeContacts")) {
			adView = LayoutInflater.from(this).inflate(R.layout.alertdiagyesno, null);
		} else if (dialogType.equals("getMadContactGroups")) {
			adView = LayoutInflater.from(this).inflate(R.layout.view_alertdiag_getmadcontactgroups, null);			
		} else if (dialogType.equals("mcginfo")) {
			adView = LayoutInflater.from(this).inflate(R.layout.alertdiag_bubble, null);
		}
		
		AlertDialog.Builder adb;
		if (prefs.getBoolean("bgndIsDark", true)) {
			adb = new AlertDialog.Builder(this, R.style.AppCompatTheme);
		} else {
			adb = new AlertDialog.Builder(this, R.style.AppCompatThemeLight);
		}

		adb.setView(adView);
		dialog = adb.create();
		dialog.show();
		// The attributes are read after show and written back below.
		LayoutParams wLayoutParams = dialog.getWindow().getAttributes();

		TextView messageView = (TextView) adView.findViewById(R.id.tvMessage);
		messageView.setText(messageString);
		if (dialogType.equals("mcginfo")) {
			wLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
			wLayoutParams.width = LayoutParams.MATCH_PARENT;
			wLayoutParams.height = LayoutParams.MATCH_PARENT;

			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			FrameLayout alertLayout = (FrameLayout) adView.findViewById(R.id.layoutAD);
			FrameLayout.LayoutParams alertLayoutParams = (FrameLayout.LayoutParams) alertLayout.getLayoutParams();
			alertLayoutParams.width = LayoutParams.MATCH_PARENT;
			alertLayoutParams.height = dm.heightPixels;
			alertLayout.setLayoutParams(alertLayoutParams);

			int[] editGroupButtonCoord = new int[2];
			final View editGroupButton = findViewById(R.id.editGroup);
			editGroupButton.getLocationOnScreen(editGroupButtonCoord);
			// Zero-length animations place the message off the right edge at the button's height;
			// when they end, TranslateRunnable slides it in.
			messageView.animate().translationX(dm.widthPixels).setDuration(0);
			messageView.animate().translationY(editGroupButtonCoord[1]).setDuration(0).withEndAction(
					new TranslateRunnable(this, messageView, editGroupButtonCoord, density, editGroupButton));

		} else {
			wLayoutParams.dimAmount = 0.8f;
			LinearLayout alertLayout = (LinearLayout) adView.findViewById(R.id.layoutAD);
			GradientDrawable borderFill = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, gradientColors);
			borderFill.setShape(GradientDrawable.RECTANGLE);
			borderFill.setCornerRadius(5 * density);
			borderFill.setStroke(Math.round(1 * density), borderColor);		
			alertLayout.setBackgroundDrawable(borderFill);
			messageView.setTextColor(textColor);
		}
		
		dialog.getWindow().setAttributes(wLayoutParams);

		View line = adView.findViewById(R.id.adline1);
		if (line != null) {
			line.setBackgroundColor(borderColor);
		}
		line = adView.findViewById(R.id.adline2);
		if (line != null) {
			line.setBackgroundColor(borderColor);
		}		
		TextView buttonView = (TextView) adView.findViewById(R.id.tvNo);
		if (buttonView != null) {
			buttonView.setTextColor(textColor);
			buttonView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
		}
		buttonView = (TextView) adView.findViewById(R.id.tvYes);
		if (buttonView != null) {
			buttonView.setTextColor(textColor);
			buttonView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Yes removes contactKey0 through contactKey99.
					for (int i = 0; i < 100; i++) {
						prefsEditor.remove("contactKey" + i);
					}
					prefsEditor.commit();
					dialog.dismiss();
				}
			});
		}
		buttonView = (TextView) adView.findViewById(R.id.tvGetMadContactGroups);
		if (buttonView != null) {
			buttonView.setTextColor(textColor);
			buttonView.setOnClickListener(new View.OnClickListener() {
				@SuppressLint({ "NewApi"})
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					// Opens the store app, and falls back to the web store page when no app
					// handles market links.
					Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.syvovo.madcontactgroups"));
					try {
						ActivityOptions options = ActivityOptions.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight());
			            startActivity(marketIntent, options.toBundle());
		            } catch (ActivityNotFoundException e) {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.syvovo.madcontactgroups")));
		            }
				}
			});
		}

		buttonView = (TextView) adView.findViewById(R.id.tvCancel);
		if (buttonView != null) {
			buttonView.setTextColor(textColor);
			buttonView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
		}		
	}	
	
	/**
	 * One spinner row: id is a number stored as text, countLabel is " (n)" or empty, and favorite
	 * marks the starred pseudo-group.
	 */
	public class ContactGroup {
		public String name, id, countLabel;
		public boolean favorite;
	}
}
