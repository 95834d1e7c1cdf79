/*
 * Launcher screen that shows a how-to panel or goes straight to the more contacts list. onCreate
 * opens MoreContacts when started through a URI whose path is /morecontacts, or, for a plain
 * start, when the neverShowHowto flag is set in the app-wide preferences file; the checkbox
 * handler toggles that flag. The panel gets the same rounded gradient and shadow as the widget
 * popups. When the package tested by isFreeVersionInstalled is present, it appends a warning and a
 * button that asks the system to uninstall that package.
 */
package com.syvovo.madcontacts;

import android.app.ActivityOptions;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class IconApp extends AppCompatActivity {
	private SharedPreferences prefs;
	private CheckedTextView neverShowCheckBox;

	/**
	 * Presence is tested by asking the package manager for the package's info; any exception,
	 * including not found, counts as absent.
	 */
	private boolean isFreeVersionInstalled() {
		try
		{
			getPackageManager().getPackageInfo("com.syvovo.madcontactsads", PackageManager.GET_ACTIVITIES);
		}
		catch (Exception e)
		{
			return false;
		}
		
		return true;		
	}

	/**
	 * Passes -1 for widget and slot, as no widget started this screen.
	 */
	public void openMoreContacts() {
		Intent i = new Intent(this, MoreContacts.class);
		i.putExtra("widgetId", -1);
		i.putExtra("contactPos", -1);
		startActivity(i);
		finish();
	}
		
	public void onClickCancel(View view) {
		finish();
	}
	
	public void onClickInfo(View view) {
		Intent i = new Intent(this, Info.class);
		i.putExtra("widgetId", -1);
		startActivity(i, ActivityOptions.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight()).toBundle());
	}
	
	public void onClickMoreContacts(View view) {
		openMoreContacts();
	}
	
	public void onClickNeverShow(View view) {
		SharedPreferences.Editor edit = prefs.edit();
		// Writes the opposite of the box's current state and flips the box to match.
		if(neverShowCheckBox.isChecked()) {
			edit.putBoolean("neverShowHowto", false).commit();
			neverShowCheckBox.setChecked(false);
		} else {
			edit.putBoolean("neverShowHowto", true).commit();
			neverShowCheckBox.setChecked(true);
		}			
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// check if activity was called from morecontacts url
        Uri data = getIntent().getData();
		
		// Unlike the widget popups, this file name carries no widget id, so the flag is shared
		// across the app.
		prefs = getSharedPreferences("com.syvovo.madcontacts.preferences", MODE_PRIVATE);
		// A URI start redirects only when its path is /morecontacts and ignores the never-show
		// flag; without a URI the flag decides.
		if(data != null) {
			if(data.getPath().equals("/morecontacts")) {
				openMoreContacts();
			}
		} else if(prefs.getBoolean("neverShowHowto", false)) {
			openMoreContacts();
		}
		
		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// dim the background
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.dimAmount = 0.5f;
		getWindow().setAttributes(params);
		
		setContentView(R.layout.iconapp);
		
		float scale = getResources().getDisplayMetrics().density;
		
		// Shape for background
		GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] {0xFF074679,0xFF034173,0xFF003870});
		gradient.setShape(GradientDrawable.RECTANGLE);
		gradient.setCornerRadius(5 * scale);		
		gradient.setStroke(Math.round(1 * scale), 0x75FFFFFF);
		
		// Shape for shadow		
		float[] outerR = new float[] {5 * scale, 5 * scale, 5 * scale, 5 * scale, 5 * scale, 5 * scale, 5 * scale, 5 * scale};
		RoundRectShape rr = new RoundRectShape(outerR, null, null);
		ShapeDrawable shadow = new ShapeDrawable(rr);        
		shadow.getPaint().setColor(0x60000000);		

		LayerDrawable layerDrawable = new LayerDrawable(new Drawable[] { shadow, gradient });
		// Same insets as the popups: shadow 1dp right and down, gradient 3dp short on the right
		// and 4dp at the bottom.
		layerDrawable.setLayerInset(0, Math.round(1 * scale), Math.round(1 * scale), 0, 0);
		layerDrawable.setLayerInset(1, 0, 0, Math.round(3 * scale), Math.round(4 * scale));
		
		LinearLayout layoutIcon = (LinearLayout)findViewById(R.id.layoutIcon);
		layoutIcon.setBackgroundDrawable(layerDrawable);
		
		neverShowCheckBox = (CheckedTextView)findViewById(R.id.cbNeverShowAgain);
		
		// Extra views are appended at the end of layoutIcon only when the other package is found.
		if(isFreeVersionInstalled()) {
	    	View line1 = new View(this);
	    	LinearLayout.LayoutParams laParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Math.round(1 * scale));
	    	// The 3dp right margin matches the gradient's right inset so the line ends at the
	    	// panel's visible edge.
	    	laParams.setMargins(0, 0, Math.round(3 * scale), 0);
	    	line1.setLayoutParams(laParams);
	    	line1.setBackgroundColor(0x75FFFFFF);
	    	layoutIcon.addView(line1);
	    	
			TextView tvRemovePro = new TextView(this);
			tvRemovePro.setText(getResources().getString(R.string.free_version_installed));
			tvRemovePro.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			tvRemovePro.setPadding(Math.round(5 * scale), Math.round(5 * scale), Math.round(5 * scale), 0);
			tvRemovePro.setTextColor(0xFFFF0000);
			tvRemovePro.setShadowLayer(1, 1, 1, 0xFF000000);
			layoutIcon.addView(tvRemovePro);

			Button btnRemovePro = new Button(this);
			btnRemovePro.setText(getResources().getString(R.string.uninstall));
	    	laParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	    	laParams.setMargins(Math.round(5 * scale), 0, Math.round(5 * scale), Math.round(5 * scale));
	    	btnRemovePro.setLayoutParams(laParams);
	    	btnRemovePro.setTextColor(0xFFFFFFFF);
	    	layoutIcon.addView(btnRemovePro);
	    	btnRemovePro.setOnClickListener(new View.OnClickListener() {
	
	    		@Override
	    		public void onClick(View v) {
	    			// ACTION_DELETE with a package: URI asks the system to uninstall that package;
	    			// this screen then closes.
	    			Uri packageURI = Uri.parse("package:com.syvovo.madcontactsads");
	    			Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
	    			startActivity(uninstallIntent);
	    			finish();
	    		}
	    		
	    	});
			
			
		}
	}
}
