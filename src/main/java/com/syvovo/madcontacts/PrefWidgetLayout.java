/*
 * An activity, shown as a dimmed, fixed-width window, edits the display settings of one widget.
 * The settings live in a SharedPreferences file named after the widget id from the launching
 * intent. onCreate picks the theme from the stored background darkness, inflates the layout, then
 * calls configureLayout to size and color the views and setupPhotoSizeControls to wire the seek
 * bar and aspect spinner. Each control writes its choice straight to the preferences and sets
 * WidgetProvider4x1.needsBitmapRefresh. For layout sizes other than 0 and 4, a grid lets the user
 * pick a layout, and selectedPosition is returned as the result code on confirm or back.
 */
package com.syvovo.madcontacts;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class PrefWidgetLayout extends AppCompatActivity {

	private GridView contactsGrid;
	private int bgndColor, textColor, borderColor;
	private int layoutSize, widgetId;
	/**
	 * Static, so one value is shared by every instance of this activity; it tracks the grid
	 * position last loaded or clicked.
	 */
	static int layoutPosition;
	float density;
	private CheckedTextView namesInsideBox, hideNamesBox;
	private SeekBar photoSizeSeekBar;
	private TextView photoSizeText;
	private LinearLayout photoSizeLayout, gridLayout;
	private LayoutListAdapter gridAdapter;
	/**
	 * Becomes the activity result code and stays -1 until a grid click, a seek bar release or a
	 * names-inside toggle sets it; -1 is the same value as Activity.RESULT_OK.
	 */
	private int selectedPosition = -1;
	private SeekBar.OnSeekBarChangeListener photoSizeListener;
	/**
	 * Lets the first spinner selection callback be skipped, so the selection restored from
	 * preferences is not written back as a user change.
	 */
	private boolean ignoreSpinnerSelection = true;
	
	private SharedPreferences prefs;
	
	private void configureLayout() {
        density = getResources().getDisplayMetrics().density;
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.dimAmount = (float) 0.4;

		contactsGrid = (GridView) findViewById(R.id.gridContactsLayoutID);
		// Screen diagonal in inches from pixels and dpi; for example 1080x1920 at 420 dpi gives
		// about 2.57 by 4.57 inches, a diagonal near 5.24, so the one-column branch is taken.
		float yInches = metrics.heightPixels / metrics.ydpi;
		float xInches = metrics.widthPixels / metrics.xdpi;
		double diagonalInches = Math.sqrt(xInches * xInches
				+ yInches * yInches);
		if (diagonalInches >= 6.5) {
			// 6.5inch device or bigger
			contactsGrid.setNumColumns(2);
			// 500 dp converted to pixels; at density 2.0 the window is 1000 px wide.
			params.width = Math.round(density*500);
		} else {
			// smaller device
			contactsGrid.setNumColumns(1);
			params.width = Math.round(density*275);
		}
		getWindow().setAttributes(params);
		
        bgndColor = prefs.getInt("bgndColorCScreen",
				0xFF034173);
		borderColor = prefs.getInt("borderColorWithTransCScreen",
				0x26FFFFFF);
		textColor = prefs.getInt("textColorCScreen",
				0xFFFFFFFF);

        // Eight values are four corners times an x and a y radius, all 5 dp here.
        float[] outerRadii = new float[8];
        outerRadii[0] = 5*density;
        outerRadii[1] = 5*density;
        outerRadii[2] = 5*density;
        outerRadii[3] = 5*density;
        outerRadii[4] = 5*density;
        outerRadii[5] = 5*density;
        outerRadii[6] = 5*density;
        outerRadii[7] = 5*density;
        // Create a RoundRectShape with rounded corners
        RoundRectShape rr = new RoundRectShape(outerRadii, null, null);
        // Create a translucent dark ShapeDrawable from the RoundRectShape
        ShapeDrawable border = new ShapeDrawable(rr);
        border.getPaint().setColor(0x60000000);
        
        Drawable[] layers = new Drawable[2];
        layers[0] = border;
        layers[1] = Preferences.backgroundDrawable;
        
        LayerDrawable shadowedBackground = new LayerDrawable(layers);
        // The dark shape is inset 1 dp from the top and left while the background layer is inset 3
        // dp right and 4 dp bottom, so only the shape's lower-right edge shows, like a drop
        // shadow.
        shadowedBackground.setLayerInset(0, Math.round(1*density), Math.round(1*density), 0, 0);
        shadowedBackground.setLayerInset(1, 0, 0, Math.round(3*density), Math.round(4*density));

        gridLayout = (LinearLayout) findViewById(R.id.layoutGrid);
        gridLayout.setBackgroundDrawable(shadowedBackground);
		// The stored value is a transparency percentage, 0 by default; for example 20 gives
		// opacity 80, alpha round(204.0) = 204 (0xCC), which is put above the RGB bits of the
		// stored background color.
		int bgndOpacity = 100 - prefs.getInt(
				"bgndTransCScreen", 0);
		int bgndColorAlpha = (int) Math.round(bgndOpacity*2.55);
		int bgndColorWithTrans = bgndColorAlpha << 24
                | (prefs.getInt("bgndColorCScreen",
                        0xFF034173) & 0x00ffffff);

		findViewById(R.id.flSPContactPhotoAspect).setBackgroundColor(bgndColorWithTrans);
		findViewById(R.id.cbNamesInside).setBackgroundColor(bgndColorWithTrans);
		findViewById(R.id.cbHideNames).setBackgroundColor(bgndColorWithTrans);
        
    	photoSizeLayout = (LinearLayout) findViewById(R.id.llContactPhotoSize);
    	
        TextView label = (TextView) findViewById(R.id.tvTitle);
        label.setTextColor(textColor);
        label = (TextView) findViewById(R.id.tvContactPhotoSize);
        label.setTextColor(textColor);
        label = (TextView) findViewById(R.id.tvPhotoSizeNumber);
        label.setTextColor(textColor);
        label = (TextView) findViewById(R.id.tvContactPhotoAspect);
        label.setTextColor(textColor);
        namesInsideBox = (CheckedTextView) findViewById(R.id.cbNamesInside);
        hideNamesBox = (CheckedTextView) findViewById(R.id.cbHideNames);
        namesInsideBox.setTextColor(textColor);
        hideNamesBox.setTextColor(textColor);
        
		namesInsideBox.setChecked(prefs.getBoolean("namesInside", false));
		hideNamesBox.setChecked(prefs.getBoolean("hideNames", false));
		
		findViewById(R.id.line1).setBackgroundColor(borderColor);
		findViewById(R.id.line2).setBackgroundColor(borderColor);
		findViewById(R.id.line3).setBackgroundColor(borderColor);
	}
	
	private void setupPhotoSizeControls()
	{
		photoSizeSeekBar = (SeekBar) findViewById(R.id.sbContactPhotoSize);
		photoSizeText = (TextView) findViewById(R.id.tvPhotoSizeNumber);
		
    	// Progress is zero-based, but the label shows progress + 1, so the default of 5 is
    	// displayed as 6.
    	photoSizeSeekBar.setProgress(prefs.getInt("photoSize", 5));
    	
		photoSizeText.setText(String.valueOf(prefs.getInt("photoSize", 5) + 1));
		
    	photoSizeListener = new SeekBar.OnSeekBarChangeListener() {
    		// Starts from the restored progress, so releasing the bar without moving it still
    		// saves the current value.
    		int progress = photoSizeSeekBar.getProgress();
    	    @Override
    	    public void onProgressChanged(SeekBar seekBar, 
    	    	int progressValue, boolean fromUser) {
    	    	progress = progressValue;
    	    	photoSizeText.setText(String.valueOf(progress + 1));
    	    }

    	    @Override
    	    public void onStartTrackingTouch(SeekBar seekBar) {
    	    } 

    	    @Override
    	    public void onStopTrackingTouch(SeekBar seekBar) {
    	    	WidgetProvider4x1.needsBitmapRefresh = true;
    			// Photo size applies only to layout 0, since the grid handler disables the bar for
    			// every other position, so the result is forced to 0.
    			selectedPosition = 0;
    	    	SharedPreferences.Editor editor = prefs.edit();
    			editor.putInt("photoSize", progress);
    			// Reset the size multiplier
    			editor.putFloat("sizeMultiplier", 1.f);
    			editor.commit();
    	    }
    	};
        photoSizeSeekBar.setOnSeekBarChangeListener(photoSizeListener);
        Spinner contactPhotoAspect = (Spinner) findViewById(R.id.spContactPhotoAspect);
        
        // A new drawable from the constant state is mutated before tinting, so the color filter
        // does not change other views that share the same drawable state.
        final Drawable backgroundDrawable = contactPhotoAspect.getBackground().getConstantState().newDrawable().mutate();
        if (prefs.getBoolean("bgndIsDark", true)) {
        	backgroundDrawable.setColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_ATOP);
        } else {
        	backgroundDrawable.setColorFilter(0xFF000000, PorterDuff.Mode.SRC_ATOP);
        }
        contactPhotoAspect.setBackgroundDrawable(backgroundDrawable);
        
        AspectAdapter adapter = new AspectAdapter(getApplicationContext(), 
        		android.R.layout.simple_spinner_item,
        		getResources().getStringArray(R.array.spinner_contactphotoaspect));
		contactPhotoAspect.setAdapter(adapter);
        // Spinner index 1 stands for fit-XY, which is stored as a separate flag; any other index
        // is stored as photoShape, default 2.
        if (prefs.getBoolean("fitXYPref", false)) {
			contactPhotoAspect.setSelection(1);
		} else {
			contactPhotoAspect.setSelection(prefs.getInt("photoShape", 2));
		}
        
		contactPhotoAspect.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				if (ignoreSpinnerSelection) {
					ignoreSpinnerSelection = false;
					return;
				}
				
				WidgetProvider4x1.needsBitmapRefresh = true;
				
				SharedPreferences.Editor editor = prefs.edit();
				
				// For example, picking index 2 stores fitXYPref false and photoShape 2, while
				// picking index 1 stores fitXYPref true and photoShape 0.
				if (parent.getSelectedItemPosition() == 1) {
					// fitxyselected
					editor.putBoolean("fitXYPref", true);
					editor.putInt("photoShape", 0);
					editor.commit();
				} else {
					// fitxy not selected
					editor.putBoolean("fitXYPref", false);
					editor.putInt("photoShape", parent.getSelectedItemPosition());
					editor.commit();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
	}
	
	public void onClickConfirm(View button) { 
		setResult(selectedPosition);
		finish();
	}
	
	public void onClickHideNames(View button) {
		// The new state is derived from the stored value rather than the checkbox, so the
		// preference is the source of truth.
		boolean newState = !prefs.getBoolean("hideNames", false);
		hideNamesBox.setChecked(newState);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("hideNames", newState);
		editor.commit();
		
	}
	
	public void onClickNamesInside(View button) {
		boolean newState = !prefs.getBoolean("namesInside", false);
		namesInsideBox.setChecked(newState);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("namesInside", newState);
		editor.commit();
		
		// Toggling this option without a grid click returns the stored layout position instead of
		// -1.
		if (selectedPosition == -1) {
			selectedPosition = prefs.getInt("layoutPos", 0);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Intent intent = getIntent();
		// With no extra, widget id 0 and layout size 1 are used, so the preferences file becomes
		// the one suffixed with 0.
		widgetId = intent.getIntExtra("widgetId", 0);
		layoutSize = intent.getIntExtra("layoutSize", 1);

		prefs = getSharedPreferences("com.syvovo.madcontacts.preferences" + widgetId, MODE_PRIVATE);
		
		// The theme has to be set before super.onCreate for it to apply to the inflated views.
		if (!prefs.getBoolean("bgndIsDark", true)) {
			// light theme for light backgrounds
			super.setTheme(R.style.AppCompatThemeLight);
		}
		
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, which in turn must run before
		// the two setup methods look up their views.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.gridwidgetlayout);
		configureLayout();
		setupPhotoSizeControls();
        
        // No layout grid for layout sizes 0 and 4
		if (layoutSize == 0 || layoutSize == 4) { 
			gridLayout.removeView(contactsGrid);
		} else {
			
			layoutPosition = prefs.getInt("layoutPos", 0);
			// Matches the click handler: a saved layout other than 0 opens with the photo size
			// controls dimmed and disabled.
			if (layoutPosition != 0) {
				photoSizeLayout.setEnabled(false);
				photoSizeLayout.setAlpha(.2f);
				photoSizeSeekBar.setEnabled(false);
			}
			
			gridAdapter = new LayoutListAdapter(this, layoutSize);
			gridAdapter.notifyDataSetChanged();
			contactsGrid.setAdapter(gridAdapter);
			
			// Checks and scrolls to the saved layout so the current choice is visible on open.
			contactsGrid.setItemChecked(prefs.getInt("layoutPos",0), true);
			contactsGrid.setSelection(prefs.getInt("layoutPos",0));
			
			contactsGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					
					WidgetProvider4x1.needsBitmapRefresh = true;

					PrefWidgetLayout.this.selectedPosition = position;
					
					/* Photo size can only be adjusted for the
					 * first layout; any other layout disables it
					 */
					if (position == 0) {
						photoSizeLayout.setEnabled(true);
						photoSizeLayout.setAlpha(1f);
						photoSizeSeekBar.setEnabled(true);
					} else {
						photoSizeLayout.setEnabled(false);
						photoSizeLayout.setAlpha(.2f);
						photoSizeSeekBar.setEnabled(false);
						// Leaving layout 0 also clears the spotsGroupSize flag immediately, not
						// only on confirm.
						prefs.edit().putBoolean("spotsGroupSize", false).commit();
					}
					

					layoutPosition = position;
					// Redraws the grid items after the chosen position changes.
					gridAdapter.notifyDataSetChanged();
				}
			});
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK) {
        	// Back returns the same result as the confirm button, so any choice made is reported
        	// either way.
        	setResult(selectedPosition);
        	finish();
        }
        return super.onKeyDown(keyCode, event);
    }
	
	/**
	 * Styles both the closed spinner view and its drop-down rows with the colors read in
	 * configureLayout, so it must be built after that method has run.
	 */
	public class AspectAdapter extends ArrayAdapter<String> {
	   public AspectAdapter(Context context, int resource, String[] source){
	      super(context, resource,source);
	   }

	   @Override
	   public View getDropDownView ( int position,  View convertView,  ViewGroup parent ) {
	      // The drop-down row is built through getView, so it uses the same simple_spinner_item
	      // layout as the closed view; it then gets the background color and 5 dp padding on every
	      // side.
	      View v = super.getView(position, convertView, parent);

	      if (v instanceof TextView) {
	          TextView textView = (TextView) v;
	          textView.setTextColor(textColor);
	          textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
	          textView.setShadowLayer(1, 1, 1, 0xFF000000);
	          v.setPadding(Math.round(density*5), Math.round(density*5), Math.round(density*5), Math.round(density*5));
	          v.setBackgroundColor(bgndColor);
	      }
	      
	      return v;
	    }
	   
	   @Override
	   public View getView ( int position,  View convertView,  ViewGroup parent ) {
	      View v = super.getView(position, convertView, parent);

	      if (v instanceof TextView) {
	          TextView textView = (TextView) v;
	          textView.setTextColor(textColor);
	          textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
	          textView.setShadowLayer(1, 1, 1, 0xFF000000);
	          // The closed view gets 5 dp side padding, 2 dp on top and none at the bottom, and
	          // keeps the spinner's own tinted background.
	          v.setPadding(Math.round(density*5), Math.round(density*2), Math.round(density*5), 0);
	      }
	      
	      return v;
	    }
	}
}
