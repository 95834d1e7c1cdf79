package com.syvovo.madcontacts;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.util.Random;

/**
 * The settings of one widget, and the configure step of every widget size. It opens the settings
 * screens and, on confirm, lets the widget draw.
 */
public class Preferences extends AppCompatActivity {

	// The settings screens draw their panels with these; rebuilt each time this screen shows.
	static GradientDrawable backgroundDrawable;
	static GradientDrawable gradientBackground;
	static int[] gradientColors;

	// In the order of the "layoutSize" values: 4x1, 4x2, 4x3, 4x4, resizable, 5x2, 5x5
	private static final Class<?>[] widgetSizes = {WidgetProvider4x1.class, WidgetProvider4x2.class,
			WidgetProvider4x3.class, WidgetProvider4x4.class, WidgetProviderResizable.class,
			WidgetProvider5x2.class, WidgetProvider5x5.class};
	// Per "layoutSize", the index in WidgetProvider4x1.layoutIds of its first fixed layout
	private static final int[] firstFixedLayout = {-1, 0, 1, 3, -1, 5, 6};
	// Slots of the fixed layouts, by their index in WidgetProvider4x1.layoutIds
	private static final int[] fixedLayoutSlots = {5, 6, 9, 10, 13, 9, 12, 17, 20};
	private static final int REQUEST_WIDGET_LAYOUT = 1;

	private SharedPreferences prefs;
	private int widgetId;
	private boolean configuring;
	private float density;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The widget host passes EXTRA_APPWIDGET_ID to configure a new widget; the app's own
		// screens pass "widgetId".
		Bundle extras = getIntent().getExtras();
		widgetId = -1;
		if (extras != null) {
			widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			configuring = widgetId != AppWidgetManager.INVALID_APPWIDGET_ID;
			if (!configuring) widgetId = extras.getInt("widgetId", -1);
		}
		prefs = getSharedPreferences("com.syvovo.madcontacts.preferences" + widgetId, MODE_PRIVATE);
		// Leaving without confirming cancels the new widget.
		if (configuring) setResult(RESULT_CANCELED, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
		if (prefs.getBoolean("firstStart", true)) writeDefaults();

		if (!prefs.getBoolean("bgndIsDark", true))
			super.setTheme(R.style.AppCompatThemeLight);
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.preferences);
		density = getResources().getDisplayMetrics().density;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// PrefColors may have changed the colours the backgrounds are made of.
		int bgndColor = prefs.getInt("bgndColorCScreen", 0xFF034173);
		int borderColor = prefs.getInt("borderColorWithTransCScreen", 0x26FFFFFF);
		gradientColors = PrefContacts.computeGradientColors(bgndColor, (int) Math.round((100 - prefs.getInt("bgndTransCScreen", 0)) * 2.55));
		backgroundDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, gradientColors);
		backgroundDrawable.setShape(GradientDrawable.RECTANGLE);
		backgroundDrawable.setCornerRadius(5 * density);
		backgroundDrawable.setStroke(Math.round(1 * density), borderColor);
		gradientBackground = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, PrefContacts.computeGradientColors(bgndColor, 255));
		gradientBackground.setShape(GradientDrawable.RECTANGLE);
		gradientBackground.setCornerRadius(10 * density);
		gradientBackground.setStroke(Math.round(1 * density), borderColor);

		((LinearLayout) findViewById(R.id.layoutMain)).setBackgroundDrawable(backgroundDrawable.getConstantState().newDrawable());
		((TextView) findViewById(R.id.tvTitle)).setTextColor(prefs.getInt("textColorCScreen", Color.WHITE));
	}

	/**
	 * A new widget starts scrollable in the size of its provider. The migrations of older stored
	 * preferences are marked done, as there is nothing to migrate.
	 */
	private void writeDefaults() {
		int layoutSize = 0;
		AppWidgetProviderInfo info = AppWidgetManager.getInstance(this).getAppWidgetInfo(widgetId);
		if (info != null) {
			for (int i = 0; i < widgetSizes.length; i++) {
				if (widgetSizes[i].getName().equals(info.provider.getClassName())) layoutSize = i;
			}
		}
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("layoutSize", layoutSize);
		editor.putInt("layoutPos", 0);
		// A one-row 4x1 widget starts at photo size 2, as the V3 migration gives it, so its names show.
		if (layoutSize == 0) editor.putInt("photoSize", 2);
		editor.putInt("layoutId", layoutSize == 0 ? 20 : 23);
		editor.putBoolean("isScrollable", true);
		editor.putInt("totalContacts", 20);
		editor.putBoolean("conversion3Done", true);
		editor.putBoolean("conversion4Done", true);
		editor.putBoolean("conversion5Done", true);
		editor.putBoolean("conversion7Done", true);
		editor.putBoolean("conversion8Done", true);
		// random default photos for slots 0 to 99, never the same twice in a row
		Random random = new Random();
		int prevPicNr = 0;
		for (int i = 0; i < 100; i++) {
			int nextPicNr = random.nextInt(6);
			while (nextPicNr == prevPicNr) nextPicNr = random.nextInt(6);
			editor.putInt(i + "PicId", nextPicNr);
			prevPicNr = nextPicNr;
		}
		editor.commit();
	}

	public void onClickContacts(View v) {
		// PrefContacts reads the contacts and groups right away.
		if (ContextCompat.checkSelfPermission(this, "android.permission.READ_CONTACTS") != PackageManager.PERMISSION_GRANTED) {
			startActivity(new Intent(this, PermissionsCheck.class).putExtra("widgetId", widgetId));
			return;
		}
		startActivity(new Intent(this, PrefContacts.class).putExtra("widgetId", widgetId));
	}

	public void onClickColors(View v) {
		startActivity(new Intent(this, PrefColors.class).putExtra("widgetId", widgetId));
	}

	public void onClickContactLayout(View v) {
		startActivity(new Intent(this, PrefContactLayout.class).putExtra("widgetId", widgetId));
	}

	public void onClickWidgetLayout(View v) {
		Intent i = new Intent(this, PrefWidgetLayout.class);
		i.putExtra("widgetId", widgetId);
		i.putExtra("layoutSize", prefs.getInt("layoutSize", 0));
		startActivityForResult(i, REQUEST_WIDGET_LAYOUT);
	}

	public void onClickBackup(View v) {
		startActivity(new Intent(this, PrefsBackup.class).putExtra("widgetId", widgetId));
	}

	/**
	 * PrefWidgetLayout returns the chosen position in its grid as the result code, or -1 when
	 * nothing changed. Position 0 is the scrollable layout; the others are the fixed layouts of
	 * this widget's size, in the order of WidgetProvider4x1.layoutIds.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != REQUEST_WIDGET_LAYOUT || resultCode == -1) return;

		int layoutSize = prefs.getInt("layoutSize", 0);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("layoutPos", resultCode);
		if (resultCode == 0 || firstFixedLayout[layoutSize] == -1) {
			// The ten scrollable layouts follow the ten photo sizes.
			editor.putBoolean("isScrollable", true);
			editor.putInt("layoutId", 18 + prefs.getInt("photoSize", 5));
		} else {
			int layoutIndex = firstFixedLayout[layoutSize] + resultCode - 1;
			editor.putBoolean("isScrollable", false);
			// The "inside" layouts follow the nine fixed ones in the same order.
			editor.putInt("layoutId", layoutIndex + (prefs.getBoolean("namesInside", false) ? 9 : 0));
			editor.putInt("totalContacts", fixedLayoutSlots[layoutIndex]);
		}
		editor.commit();
		WidgetProvider4x1.needsBitmapRefresh = true;
	}

	public void onClickConfirm(View v) {
		prefs.edit().putBoolean("firstStart", false).commit();
		WidgetProvider4x1.needsBitmapRefresh = true;
		WidgetProvider4x1.requestUpdate(this, widgetId);
		if (configuring) setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Like the other settings screens, BACK confirms.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onClickConfirm(null);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
