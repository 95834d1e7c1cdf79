/*
 * Shows an info dialog with the app name and version, plus actions to send an app invite, open the
 * store listing or a social page, or email support. onCreate reads the widget id from the
 * launching intent and opens that widget's preferences file. It then sets the theme, inflates the
 * layout, and calls initViews then applyStyles; that order matters because applyStyles writes to
 * the paint and text views that initViews creates. Click handlers start external activities, and
 * invite results come back through onActivityResult, which logs them to a shared analytics
 * instance.
 */
package com.syvovo.madcontacts;

import android.annotation.SuppressLint;
import android.app.ActivityOptions;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.appinvite.AppInviteInvitation;
import com.google.firebase.analytics.FirebaseAnalytics;

public class Info extends AppCompatActivity {

    /**
     * Request code that links onClickInvite's startActivityForResult to the branch in
     * onActivityResult.
     */
    private static final int REQUEST_INVITE = 101;

    private Paint strokePaint;
	private TextView appNameView, versionView, questionsView, rateView,
			facebookView, moreView;
	/**
	 * Stays 0 when the launching intent has no extras, so the preferences file name then ends in
	 * 0.
	 */
	private int mAppWidgetId;
	private SharedPreferences mPref;

    /**
     * Builds the three gradient colors from the stored background color, and replaces each one's
     * alpha with pAlpha. With the default 0xff034173 (r=3, g=65, b=115), lum = sqrt(9*0.241 +
     * 4225*0.691 + 13225*0.068) ≈ 61. That is at least 35, so the bright branch shifts HSV value
     * by -0.05 and +0.025.
     */
    private int[] computeColors(int pAlpha) {
        int transRGB = mPref.getInt("bgndColorCScreen", 0xff034173);
        int alpha = Color.alpha(transRGB);

        float[] hsv = new float[3];
        Color.colorToHSV(transRGB, hsv);

        int red = Color.red(transRGB);
        int green = Color.green(transRGB);
        int blue = Color.blue(transRGB);

        int[] RGB = new int[]{red, green, blue};

        // Weighted perceived brightness from 0 to 255; green counts most and blue least.
        int lum = (int) Math.sqrt(RGB[0] * RGB[0] * 0.241 + RGB[1] * RGB[1] * 0.691 + RGB[2] * RGB[2] * 0.068);

        int endColor, startColor;
        // Darker colors get much smaller value shifts, and both of their shifts go down, so the
        // gradient stays subtle.
        if (lum >= 35) {
            double value = hsv[2];
            hsv[2] -= 0.05;
            startColor = Color.HSVToColor(alpha, hsv);
            hsv[2] = (float) (value + 0.025);
            endColor = Color.HSVToColor(alpha, hsv);
        } else {
            double value = hsv[2];

            hsv[2] -= 0.0075;
            startColor = Color.HSVToColor(alpha, hsv);

            hsv[2] = (float) (value - 0.0125);
            endColor = Color.HSVToColor(alpha, hsv);
        }
        // Order is end, base, start, which with LEFT_RIGHT runs from the end color on the left to
        // the start color on the right. pAlpha << 24 overwrites the top byte, so 255 gives a fully
        // opaque color.
        return new int[]{endColor & 0x00FFFFFF | pAlpha << 24, transRGB & 0x00FFFFFF | pAlpha << 24, startColor & 0x00FFFFFF | pAlpha << 24};
	}
	
	@SuppressWarnings("deprecation")
	private void applyStyles() {
		// Runs after onCreate's dim setup, so the 0.4 dim set here is the value that takes effect.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		float scale = dm.density;


		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.dimAmount = 0.4F;
		getWindow().setAttributes(lp);

		int borderColor = mPref.getInt("borderColorWithTransCScreen", 0x26ffffff);
		strokePaint.setColor(borderColor);

		// A shared gradient from Preferences is used as is; a new one is built only when that
		// field is null.
		GradientDrawable myGrad = Preferences.gradientBackground;
		if (myGrad == null) {
			int[] colors = computeColors(255);

			myGrad = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
			myGrad.setShape(GradientDrawable.RECTANGLE);
			myGrad.setCornerRadius(10 * scale);
			myGrad.setStroke(Math.round(1.f * scale), borderColor);
		}
		// Rounded shadow layer: translucent black drawn under the gradient.
		float radius = 5 * scale;
		float[] outerRadii = new float[]{radius, radius, radius, radius, radius, radius, radius, radius};

		RoundRectShape rr = new RoundRectShape(outerRadii, null, null);
		ShapeDrawable sd = new ShapeDrawable(rr);
		sd.getPaint().setColor(0x60000000);

		Drawable[] layers = new Drawable[2];
		layers[0] = sd;
		layers[1] = myGrad;
		LayerDrawable layerDrawable = new LayerDrawable(layers);
		// The shadow is inset 1dp at the top and left, and the gradient 3dp at the right and 4dp
		// at the bottom. The shadow therefore shows only along the bottom-right edges.
		layerDrawable.setLayerInset(0, Math.round(1.f * scale), Math.round(1.f * scale), 0, 0);
		layerDrawable.setLayerInset(1, 0, 0, Math.round(3.f * scale), Math.round(4.f * scale));

		LinearLayout main = (LinearLayout) findViewById(R.id.layoutMain);
		main.setBackgroundDrawable(layerDrawable);

		findViewById(R.id.line1).setBackgroundColor(borderColor);

		// The stored transparency is a percentage, so opacity = 100 - trans, scaled to 0..255. For
		// example, trans 40 gives 60 * 2.55 = 153 (0x99) as alpha; the default 0 gives 255, fully
		// opaque.
		int back = 100 - mPref.getInt("bgndTransCScreen", 0);
		back = ((int) Math.round(back * 2.55)) << 24;
		// Keeps the stored color's RGB and swaps in the computed alpha.
		back = mPref.getInt("bgndColorCScreen", 0xff034173) & 0x00FFFFFF | back;

		findViewById(R.id.flQuestions).setBackgroundColor(back);
		findViewById(R.id.flRate).setBackgroundColor(back);
		findViewById(R.id.flFacebook).setBackgroundColor(back);
		findViewById(R.id.flMore).setBackgroundColor(back);
		findViewById(R.id.flInvite).setBackgroundColor(back);

		// If the package lookup fails, the version stays empty and the label reads just "Version
		// ".
		String version = "";
		try {
			PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			version = pinfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}

		int textColor = mPref.getInt("textColorCScreen", 0xffffffff);
		versionView.setText("Version " + version);
		appNameView.setTextColor(textColor);
		versionView.setTextColor(textColor);
		questionsView.setTextColor(textColor);
		rateView.setTextColor(textColor);
		facebookView.setTextColor(textColor);
		moreView.setTextColor(textColor);

		((TextView) findViewById(R.id.tvInvite)).setTextColor(textColor);
		((TextView) findViewById(R.id.tvInviteSmall)).setTextColor(textColor);
	}

	/**
	 * Must run before applyStyles, which dereferences strokePaint and these views.
	 */
	private void initViews() {
		float scale = getResources().getDisplayMetrics().density;
		strokePaint = new Paint();
		strokePaint.setAntiAlias(true);
		strokePaint.setStyle(Paint.Style.STROKE);
		// The stroke width is 1dp converted to pixels; its color is set later in applyStyles from
		// the border preference.
		strokePaint.setStrokeWidth(1.f * scale);

		appNameView = (TextView) findViewById(R.id.tvAppName);
		versionView = (TextView) findViewById(R.id.tvVersion);
		questionsView = (TextView) findViewById(R.id.tvQuestions);

		rateView = (TextView) findViewById(R.id.tvRate);
		facebookView = (TextView) findViewById(R.id.tvFacebook);
		moreView = (TextView) findViewById(R.id.tvMore);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result other than RESULT_OK, including the user backing out, shows the failure
		// toast.
		if (requestCode == REQUEST_INVITE) {
			if (resultCode == RESULT_OK) {
				// Get the invitation IDs of all sent messages
				String[] ids = AppInviteInvitation.getInvitationIds(resultCode,
						data);
				Bundle bu = new Bundle();
				// Logs how many invitations were sent as the item id, e.g. "Invite 3".
				bu.putString("item_id", "Invite " + ids.length);
				// Lazily creates the analytics instance that this class shares through a static
				// field on WidgetProvider4x1.
				if (WidgetProvider4x1.analytics == null) {
					WidgetProvider4x1.analytics = FirebaseAnalytics.getInstance(getApplicationContext());
				}
				WidgetProvider4x1.analytics.logEvent("select_content", bu);
			} else {
				Toast.makeText(getBaseContext(),
						getString(R.string.invite_send_failed), Toast.LENGTH_SHORT).show();
			}
		}
	}

	public void onClickCancel(View v) {
		finish();
	}

    @SuppressLint("NewApi")
    public void onClickFacebook(View v) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/exampledeveloper"));
        // The scale-up animation grows the new activity out of the tapped view's bounds.
        startActivity(intent, ActivityOptions.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight()).toBundle());
	}

	public void onClickInvite(View v) {
		// Any exception while building or launching the invite intent becomes a toast instead of a
		// crash.
		try {
			Intent intent = new AppInviteInvitation.IntentBuilder(
					getString(R.string.invite_title))
					.setMessage(getString(R.string.invite_message))
					.setCustomImage(
							Uri.parse("android.resource://com.syvovo.madcontacts/drawable/ic_launcher"))
					.setCallToActionText(getString(R.string.invite_cta))
					.build();
            startActivityForResult(intent, REQUEST_INVITE);
		} catch (Exception e) {
			Toast.makeText(getBaseContext(),
					"Unable to send app invite", Toast.LENGTH_SHORT).show();
		}
	}

    @SuppressLint("NewApi")
    public void onClickMore(View v) {
        try {
            // Tries the store app's market scheme first; if no activity handles it, the catch
            // opens the web store page instead.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://developer?id=Example_Developer"));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            startActivity(intent, ActivityOptions.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight()).toBundle());
        } catch (ActivityNotFoundException e) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=Example_Developer"));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            // The web fallback is started without the scale-up animation.
            startActivity(intent);
        }
	}

	@SuppressLint("NewApi")
	public void onClickQuestions(View v) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        // This MIME type narrows the handlers to email apps, so the catch below covers devices
        // without one.
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@developer.example"});
        try {
            startActivity(intent, ActivityOptions.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight()).toBundle());
        } catch (android.content.ActivityNotFoundException ex) {
            Toast.makeText(getBaseContext(), "No email client installed.", Toast.LENGTH_LONG).show();
        }
	}

    @SuppressLint("NewApi")
    public void onClickRate(View v) {
        try {
            // Market link first, with the web details page as the fallback, the same pattern as
            // onClickMore.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.syvovo.madcontacts"));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            startActivity(intent, ActivityOptions.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight()).toBundle());
        } catch (android.content.ActivityNotFoundException anfe) {
            Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.syvovo.madcontacts"));
            viewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            startActivity(viewIntent);
        }
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		final int NO_WIDGET_ID = -1;
		Bundle extras = getIntent().getExtras();
		if (extras != null) {	
			// Prefers the standard app widget id extra and falls back to a "widgetId" extra; -1
			// marks that neither was present.
			mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID)
				mAppWidgetId = extras.getInt("widgetId", NO_WIDGET_ID);
		}
		// Each widget has its own preferences file, named by its id, so styling follows the
		// launching widget.
		mPref = getSharedPreferences("com.syvovo.madcontacts.preferences" + mAppWidgetId, Context.MODE_PRIVATE);

		// The theme must be set before super.onCreate to apply; a light background switches to the
		// light theme.
		if (!mPref.getBoolean("bgndIsDark", true))
			super.setTheme(R.style.AppCompatThemeLight);
		
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because window features cannot be requested once
		// content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.dimAmount = 0.5F;
		getWindow().setAttributes(lp);
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

    	}
		setContentView(R.layout.prefinfo);

		initViews();
		applyStyles();
	}
}
