/*
 * Lets the user save one widget's SharedPreferences into one of four internal backup slots,
 * restore or delete a slot, or open OpenFileDialog to save to or restore from an external file.
 * onCreate picks the preferences file from the "widgetId" extra and creates the slot files. It
 * then styles the window, reads each slot's header into the name, layout and date arrays, and
 * wires up the buttons and the list. selectedIndex is shared by the list, the buttons and both
 * dialogs, and decides which slot backup, restore and delete act on. Slot reads and writes hold
 * WidgetProvider4x1.backupFileLock, the same lock PrefsBackupAgentHelper takes around system
 * backup and restore.
 */
package com.syvovo.madcontacts;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.app.backup.BackupManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.crashlytics.android.Crashlytics;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class PrefsBackup extends AppCompatActivity {
	
	/**
	 * Slot files backup1 to backup4 in getFilesDir(), created in onCreate; the array index matches
	 * the list position and selectedIndex.
	 */
	private File[] backupFiles = new File[4];
	/**
	 * Per-slot layout label and date parsed from each slot's header; "" marks a slot with no
	 * header. These arrays are static, so their contents carry over into later instances of this
	 * activity.
	 */
	static String[] backupLayouts = { "", "", "", "", "" };
	static String[] backupDates = { "", "", "", "", "" };
	/**
	 * Display name per slot, initialised to R.string.empty; that string also serves as the
	 * empty-slot marker that the buttons and dialogs test against.
	 */
	private String[] backupNames;
	/**
	 * Labels indexed by the "layoutSize" preference; the label at that index is stored in a new
	 * backup's header and compared against it on restore.
	 */
	private String[] layoutNames;
	private SharedPreferences prefs;
	private int borderColor;
	static int textColor;
	/**
	 * Taken from the launching intent, -1 when absent; it suffixes the prefs file name, and -1
	 * stops sendWidgetUpdate from broadcasting.
	 */
	static int widgetId;
	private ListView listView;
	private BackupListAdapter listAdapter;
	/**
	 * Static, so it keeps its value when the activity is reopened, and setupButtons reads it
	 * before any list click.
	 */
	static int selectedIndex;
	private Button backupButton, deleteButton, restoreButton;
	private BackupManager backupManager; 

	/**
	 * Builds a yyyy-MM-dd string in the default time zone: MONTH is zero-based, hence the +1, and
	 * single digits get a leading zero, so month 3 and day 7 become "03" and "07". The result goes
	 * into the comma-separated header, so it must not contain a comma.
	 */
	public static String currentDateString() {
		GregorianCalendar cal = new GregorianCalendar();
		int year = cal.get(Calendar.YEAR);
		int month = (cal.get(Calendar.MONTH)) + 1;
		int day = (cal.get(Calendar.DAY_OF_MONTH));
		return year + "-" + ((month < 10) ? "0" + month : month) + "-" + ((day < 10) ? "0" + day : day);
	}
	
	/**
	 * Each slot file is read as a readUTF string "layout,date,name" at its start. A missing file,
	 * a short read or fewer than three fields throws, and the slot keeps its defaults. split(",")
	 * cuts a name containing a comma: "a,b" yields fields[2] = "a".
	 */
	private void loadBackupInfo() {
		// unreadable backup files are deleted
		for (int slot = 0; slot < backupFiles.length; slot++) {
			try {
				byte[] bytes = readBackupFile(backupFiles[slot]);
				ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
				DataInputStream dis = new DataInputStream(bis);
				String backupString = dis.readUTF();
				String[] backupFields = backupString.split(",");
				backupLayouts[slot] = backupFields[0];
				backupDates[slot] = backupFields[1];
				backupNames[slot] = backupFields[2];
			} catch (Exception e) {
                // A missing file also ends up here; delete then just returns false.
                backupFiles[slot].delete();
			}
		}
	}

	/**
	 * Dims the activity behind the window and builds its background from two layers. The first is
	 * a translucent black rounded rectangle shifted 1dp right and down. The second is the
	 * gradient, inset 3dp from the right and 4dp from the bottom, so the black layer shows as a
	 * shadow edge. With density 2, the corners are 10px and the stroke 2px. It also sets the
	 * static textColor, which setupButtons and both dialogs read later, so this must run first.
	 */
	private void styleWindow() {
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND,
				WindowManager.LayoutParams.FLAG_DIM_BEHIND);

		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.dimAmount = 0.4f; // Dim level. 0.0 - no dim, 1.0 - completely opaque
		getWindow().setAttributes(lp);

		borderColor = prefs.getInt("borderColorWithTransCScreen", 0x26ffffff);
		float scale = getResources().getDisplayMetrics().density;
		// The gradient colours come from the static Preferences.gradientColors.
		GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, Preferences.gradientColors);
		gd.setShape(GradientDrawable.RECTANGLE);
		gd.setCornerRadius(5 * scale);
		gd.setStroke(Math.round(1 * scale), borderColor);

		float r = 5 * scale;
		RoundRectShape rr = new RoundRectShape(new float[] { r, r, r, r, r, r, r, r }, null, null);
		ShapeDrawable shapeDrawable = new ShapeDrawable(rr);
		shapeDrawable.getPaint().setColor(0x60000000);

		LayerDrawable layerDrawable = new LayerDrawable(new Drawable[] { shapeDrawable, gd });
		layerDrawable.setLayerInset(0, Math.round(1 * scale), Math.round(1 * scale), 0, 0);
		layerDrawable.setLayerInset(1, 0, 0, Math.round(3 * scale), Math.round(4 * scale));

		findViewById(R.id.layoutMain).setBackgroundDrawable(layerDrawable);

		findViewById(R.id.line1).setBackgroundColor(borderColor);

		// textColor is static and is reused by every button and dialog text set below and in the
		// dialog builders.
		textColor = prefs.getInt("textColorCScreen", 0xffffffff);
		((TextView) findViewById(R.id.tvTitle)).setTextColor(textColor);
		((TextView) findViewById(R.id.tvName)).setTextColor(textColor);
		((TextView) findViewById(R.id.tvSize)).setTextColor(textColor);
		((TextView) findViewById(R.id.tvDate)).setTextColor(textColor);
	}

	/**
	 * Colours the five buttons and, when the selected slot holds the empty marker, disables delete
	 * and restore and dims them to 0.4 alpha. It depends on loadBackupInfo having filled
	 * backupNames.
	 */
	private void setupButtons() {
		backupButton = (Button) findViewById(R.id.backupBtn);
		backupButton.setTextColor(textColor);
		deleteButton = (Button) findViewById(R.id.deleteBtn);
		deleteButton.setTextColor(textColor);
		restoreButton = (Button) findViewById(R.id.restoreBtn);
		restoreButton.setTextColor(textColor);
		
		if (backupNames[selectedIndex]
				.equals(getResources().getString(R.string.empty))) {
			deleteButton.setEnabled(false);
			restoreButton.setEnabled(false);
			deleteButton.setAlpha(0.4f);
			restoreButton.setAlpha(0.4f);
		}
		
		((Button) findViewById(R.id.saveToFileBtn)).setTextColor(textColor);
		((Button) findViewById(R.id.restoreFromFileBtn)).setTextColor(textColor);
	}
	
	/**
	 * A click stores the position in selectedIndex, refreshes the adapter, and enables or disables
	 * delete and restore by the same empty-marker test setupButtons uses.
	 */
	private void setupListView() {
		listView = (ListView) findViewById(R.id.listView);
		listAdapter = new BackupListAdapter(getApplicationContext(), backupNames);
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				selectedIndex = position;
				listAdapter.notifyDataSetChanged();

				if (backupNames[position].equals(getResources().getString(R.string.empty))) {
					deleteButton.setEnabled(false);
					restoreButton.setEnabled(false);
					deleteButton.setAlpha(0.4f);
					restoreButton.setAlpha(0.4f);
				} else {
					deleteButton.setEnabled(true);
					restoreButton.setEnabled(true);
					deleteButton.setAlpha(1f);
					restoreButton.setAlpha(1f);
				}
			}
		});
	}
	
	/**
	 * Broadcasts ACTION_APPWIDGET_UPDATE straight to WidgetProvider4x1, with this widget's id
	 * under the "widget_ids" extra. Nothing is sent when there is no widget (-1).
	 */
	private void sendWidgetUpdate() {
		int[] appWidgetIds = { widgetId };
		if (appWidgetIds[0] != -1) {
			Intent intent = new Intent(getBaseContext(), WidgetProvider4x1.class);
			intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
			intent.putExtra("widget_ids", appWidgetIds);
			sendBroadcast(intent);
		}
	}
	
	/**
	 * Serializer factory used by both the backup and the restore paths; it is protected, so a
	 * subclass can supply a different codec.
	 */
	protected PrefsSerializer createCodec() {
		return new PrefsSerializer();
	}

	@SuppressLint("NewApi")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// 1001 is the picker request from onClickRestoreFromFile. RESULT_CANCELED means no file
		// was chosen. Otherwise data must carry "filePath".
		if (requestCode == 1001 && resultCode != RESULT_CANCELED) {
			// Passing the path makes showConfirmDialog's restore branch read this file instead of
			// the selected slot.
			String filePath = data.getStringExtra("filePath");
			showConfirmDialog(getResources().getString(R.string.message_backup_restore1) + " " + filePath + getResources().getString(R.string.message_backup_restore2), "restore", filePath);
		}
	}
	
	public void onClickBackup(View v) {
		showBackupDialog(getResources().getString(R.string.bak_choose_name));
	}

	public void onClickCancel(View v) {
		finish();
	}

	public void onClickDelete(View v) {
		showConfirmDialog(getResources().getString(R.string.message_backup_delete) + " " + backupNames[selectedIndex] + "?", "delete", null);
	}

	/**
	 * Compares the current layout label with the one stored in the slot and, when they differ,
	 * puts the alert text in front of the confirmation. For example, layoutSize 1 gives "4x2"; a
	 * slot saved as "4x1" gets the alert.
	 */
	public void onClickRestore(View v) {
		String message;	
		
		if (layoutNames[prefs.getInt("layoutSize", 0)].equals(backupLayouts[selectedIndex]))
			message = getResources().getString(R.string.message_backup_restore1) + " " + backupNames[selectedIndex] + getResources().getString(R.string.message_backup_restore2);
		else
			message = getResources().getString(R.string.message_backup_alert) + getResources().getString(R.string.message_backup_restore1) + " " + backupNames[selectedIndex] + getResources().getString(R.string.message_backup_restore2);
		
		showConfirmDialog(message, "restore", null);
	}

	@SuppressLint("NewApi")
	public void onClickRestoreFromFile(View v) {
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) 
				!= PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1001);

		} else {
			Intent intent = new Intent(this, OpenFileDialog.class);
			intent.putExtra("widgetId", widgetId);
			intent.putExtra("saveMode", false);
			if (v != null) {
				ActivityOptions activityOptions = ActivityOptions.makeScaleUpAnimation(
						v, 0, 0, v.getWidth(), v.getHeight());
				startActivityForResult(intent, 1001, activityOptions.toBundle());
			} else
				startActivityForResult(intent, 1001);
		}
	}

	@SuppressLint("NewApi")
	public void onClickSaveToFile(View v) {
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) 
				!= PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1000);
		} else {
			Intent intent = new Intent(PrefsBackup.this, OpenFileDialog.class);
			intent.putExtra("widgetId", widgetId);
			intent.putExtra("saveMode", true);
			if (v != null) {
				ActivityOptions activityOptions = ActivityOptions.makeScaleUpAnimation(
						v, 0, 0, v.getWidth(), v.getHeight());
				startActivity(intent, activityOptions.toBundle());
			} else
				startActivity(intent);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Bundle extras = getIntent().getExtras();
		widgetId = -1;
		if (extras != null) {
			widgetId = extras.getInt("widgetId", -1);
		}

		// Each widget has its own prefs file: widgetId 12 gives
		// "com.syvovo.madcontacts.preferences12", and no extra gives the "-1" suffix.
		prefs = getSharedPreferences("com.syvovo.madcontacts.preferences" + widgetId, MODE_PRIVATE);
		if (!prefs.getBoolean("bgndIsDark", true))
			super.setTheme(R.style.AppCompatThemeLight);
        super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		layoutNames = new String[] { "4x1", "4x2", "4x3", "4x4", getResources().getString(R.string.resizable), "5x2", "5x5" };
		backupNames = new String[] { getResources().getString(R.string.empty),
				getResources().getString(R.string.empty),
				getResources().getString(R.string.empty),
				getResources().getString(R.string.empty) };
		
		backupManager = new BackupManager(this);
		
		backupFiles[0] = new File(getFilesDir(), "backup1");
		backupFiles[1] = new File(getFilesDir(), "backup2");
		backupFiles[2] = new File(getFilesDir(), "backup3");
		backupFiles[3] = new File(getFilesDir(), "backup4");
		
		setContentView(R.layout.prefbackup);
		styleWindow();
		loadBackupInfo();
		setupButtons();
		setupListView();
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1000: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(
                            getBaseContext(),
                            getResources().getString(R.string.storage_permission),
                            Toast.LENGTH_LONG).show();
                } else {
                    onClickSaveToFile(null);
                }
                break;
            }
            case 1001: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(
                            getBaseContext(),
                            getResources().getString(R.string.storage_permission),
                            Toast.LENGTH_LONG).show();
                } else {
                    onClickRestoreFromFile(null);
                }
                break;
            }
        }
    }
	
	/**
	 * The name field is prefilled with the current name when the slot is occupied, with the cursor
	 * at the end. An empty name makes the save tap do nothing, and the dialog stays open.
	 * Otherwise the slot is updated, serialized and written; the dialog closes on both success and
	 * failure.
	 */
	private void showBackupDialog(String title) {
		View layout = LayoutInflater.from(this).inflate(R.layout.alertdiagedittext, null, false);
		
		AlertDialog.Builder builder;
		if (prefs.getBoolean("bgndIsDark", true))
			builder = new AlertDialog.Builder(this, R.style.AppCompatTheme);
		else
			builder = new AlertDialog.Builder(this, R.style.AppCompatThemeLight);
		builder.setView(layout);
		final AlertDialog dialog = builder.create();
		dialog.show();

		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		lp.dimAmount = 0.8f; // Dim level. 0.0 - no dim, 1.0 - completely opaque
		dialog.getWindow().setAttributes(lp);

		layout.findViewById(R.id.layoutAD).setBackgroundDrawable(
				Preferences.backgroundDrawable);
		layout.findViewById(R.id.adline1).setBackgroundColor(borderColor);
		layout.findViewById(R.id.adline2).setBackgroundColor(borderColor);
		layout.findViewById(R.id.adline3).setBackgroundColor(borderColor);

		TextView titleView = (TextView) layout.findViewById(R.id.tvMessage);
		titleView.setTextColor(textColor);
		titleView.setText(title);

		final EditText etName = (EditText) layout.findViewById(R.id.etBackupName);
		etName.setTextColor(textColor);
		if (!backupNames[selectedIndex]
				.equals(getResources().getString(R.string.empty))) {
			etName.setText(backupNames[selectedIndex]);
			etName.setSelection(backupNames[selectedIndex].length());
		}

		TextView cancelView = (TextView) layout.findViewById(R.id.tvCancel);
		cancelView.setTextColor(textColor);
		cancelView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		TextView backupView = (TextView) layout.findViewById(R.id.tvBackup);
		backupView.setTextColor(textColor);
		backupView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!etName.getText().toString().equals("")) {

					SharedPreferences prefs = getSharedPreferences(
							"com.syvovo.madcontacts.preferences" + widgetId, MODE_PRIVATE);
					// Kept to put the slot back as it was if the save fails.
					String[] oldSlot = {backupNames[selectedIndex], backupLayouts[selectedIndex], backupDates[selectedIndex]};
					backupNames[selectedIndex] = etName.getText().toString();
					backupLayouts[selectedIndex] = layoutNames[prefs.getInt("layoutSize",
							0)];
					backupDates[selectedIndex] = currentDateString();
					String backupString = backupLayouts[selectedIndex] + "," + backupDates[selectedIndex] + ","
							+ backupNames[selectedIndex];
					try {
						byte[] bytes = createCodec().serialize(prefs,
								backupString);

						writeBackupFile(backupFiles[selectedIndex], bytes);

						deleteButton.setEnabled(true);
						restoreButton.setEnabled(true);
						deleteButton.setAlpha(1f);
						restoreButton.setAlpha(1f);
						// Points the adapter's static array at this one before the refresh.
						BackupListAdapter.backupNames = backupNames;
						listAdapter.notifyDataSetChanged();
						// Asks the system to schedule a backup, which copies the slot files
						// through PrefsBackupAgentHelper.
						backupManager.dataChanged(); // Notify the Backup
														// Manager of a
														// data change
					} catch (IOException e1) {
						// Writing failed, so the slot's name, layout and date go back to their
						// earlier values to match the file.
						backupNames[selectedIndex] = oldSlot[0];
						backupLayouts[selectedIndex] = oldSlot[1];
						backupDates[selectedIndex] = oldSlot[2];
						Toast.makeText(getBaseContext(), getResources().getString(R.string.bak_unable), Toast.LENGTH_SHORT).show();
                        Crashlytics.logException(e1);
					}

					dialog.dismiss();
				}
			}
		});
	}

	/**
	 * action is "restore" or "delete"; filePath is used only by restore, and null means the
	 * selected slot. A failed restore shows a toast, logs the error and closes just the dialog. A
	 * delete clears the slot's state only when the file was actually removed.
	 */
	private void showConfirmDialog(String title, final String action, final String filePath) {
		View layout = LayoutInflater.from(this).inflate(R.layout.alertdiagyesno, (ViewGroup) findViewById(R.id.layoutMain),
				false);	
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(layout);
		final AlertDialog dialog = builder.create();
		dialog.show();

		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		lp.dimAmount = 0.8f; // Dim level. 0.0 - no dim, 1.0 - completely opaque
		dialog.getWindow().setAttributes(lp);

		layout.findViewById(R.id.layoutAD).setBackgroundDrawable(
				Preferences.backgroundDrawable);
		layout.findViewById(R.id.adline1).setBackgroundColor(borderColor);
		layout.findViewById(R.id.adline2).setBackgroundColor(borderColor);

		TextView titleView = (TextView) layout.findViewById(R.id.tvMessage);
		titleView.setTextColor(textColor);
		titleView.setText(title);

		TextView noView = (TextView) layout.findViewById(R.id.tvNo);
		noView.setTextColor(textColor);
		noView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		TextView yesView = (TextView) layout.findViewById(R.id.tvYes);
		yesView.setTextColor(textColor);
		yesView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (action.equals("restore")) {
					SharedPreferences prefs = getSharedPreferences(
									"com.syvovo.madcontacts.preferences" + widgetId, MODE_PRIVATE);
					PrefsSerializer codec = createCodec();
					try {
						byte[] bytes;
						
						if (filePath != null) {
							bytes = readBackupFile(new File(filePath));
						} else {
							bytes = readBackupFile(backupFiles[selectedIndex]);
						}

						// The codec writes the backup's values into this widget's prefs file.
						codec.restore(bytes, prefs);

						SharedPreferences.Editor editor = prefs.edit();
						// commit writes synchronously, so the flag is stored before the widget
						// update broadcast goes out below.
						editor.putBoolean("backupRestored", true).commit();
                        WidgetProvider4x1.needsBitmapRefresh = true;

						Toast.makeText(getBaseContext(), getResources().getString(R.string.backup_restored),
								Toast.LENGTH_LONG).show();
						sendWidgetUpdate();
						finish();
					} catch (IOException e1) {
						Toast.makeText(getBaseContext(), getResources().getString(R.string.bak_unable_restore),
								Toast.LENGTH_SHORT).show();
                        Crashlytics.logException(e1);
						dialog.dismiss();
					}
				} else if (action.equals("delete")) {

					// delete returns false when the file could not be removed; the slot state is
					// then left as it was.
					if (backupFiles[selectedIndex].delete()) {
						backupLayouts[selectedIndex] = "";
						backupDates[selectedIndex] = "";
						backupNames[selectedIndex] = getResources()
								.getString(R.string.empty);
						deleteButton.setEnabled(false);
						restoreButton.setEnabled(false);
						deleteButton.setAlpha(0.4f);
						restoreButton.setAlpha(0.4f);
						BackupListAdapter.backupNames = backupNames;
						listAdapter.notifyDataSetChanged();
						backupManager.dataChanged();
					} else {
						Toast.makeText(getBaseContext(), getResources().getString(R.string.bak_unable_delete),
								Toast.LENGTH_SHORT).show();
					}
					dialog.dismiss();
				}
			}
		});
	}

	/**
	 * Reads the whole file while holding the shared lock; a missing file throws
	 * FileNotFoundException, an IOException. The length check is needed because the array size
	 * must fit in an int. The loop handles reads that return fewer bytes than requested: a
	 * 100-byte file may arrive as 60 bytes, then 40. A -1 before the array is full means the file
	 * got shorter, and that throws.
	 */
	private byte[] readBackupFile(File file) throws IOException {
		synchronized (WidgetProvider4x1.backupFileLock) {
			InputStream istr = new FileInputStream(file);
			byte[] bytes;
			int length;
			long len = file.length();
			if (len > Integer.MAX_VALUE) {
				istr.close();
				throw new IOException("Could not completely read file "
						+ file.getName() + " as it is too long (" + len
						+ " bytes, max supported " + Integer.MAX_VALUE + ")");
			}
			bytes = new byte[(int) len];
			length = 0;
			while (length < bytes.length) {
				int r = istr.read(bytes, length, (bytes.length - length));
				if (r < 0)
					break;
				length += r;
			}
			if (length < bytes.length) {
				istr.close();
				throw new IOException("Could not completely read file "
						+ file.getName());
			}
			istr.close();
			return bytes;
		}
	}

	/**
	 * FileOutputStream truncates an existing file before writing. The flush inside the lock makes
	 * sure the bytes are written before another thread can take it. The finally block closes the
	 * stream and ignores errors there, while write errors still reach the caller.
	 */
	private void writeBackupFile(File file, byte[] bytes)
			throws IOException {
		BufferedOutputStream bos = null;

		try {
			synchronized (WidgetProvider4x1.backupFileLock) {
				FileOutputStream fos = new FileOutputStream(file);
				bos = new BufferedOutputStream(fos);
				bos.write(bytes);
				bos.flush();
			}
		} finally {
			if (bos != null) {
				try {
					bos.flush();
					bos.close();
				} catch (Exception e) {
				}
			}
		}
	}
}
