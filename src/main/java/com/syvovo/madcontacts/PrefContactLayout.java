/*
 * Lets the user choose which contact actions (call, SMS, WhatsApp, Viber, Skype, email) a widget
 * offers, and stores each choice in a SharedPreferences file tied to one widget id. onCreate opens
 * that file. bindViews then looks up the views, applyTheme paints a dimmed, rounded, partly
 * transparent dialog from stored colors, and loadSettings sets text colors, checkbox states and
 * the two spinners. Each click handler flips one stored boolean, commits it at once and mirrors it
 * on its checkbox, so the preferences file, not the view, holds the real state.
 * ThemedSpinnerAdapter is an inner class and reads the activity's color and density fields when it
 * draws rows.
 */
package com.syvovo.madcontacts;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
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
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class PrefContactLayout extends AppCompatActivity {

	/**
	 * Per-widget preferences, opened in onCreate before any view work; every setting in this
	 * screen is read from here.
	 */
	private SharedPreferences prefs;
	/**
	 * Created once in bindViews and reused by every handler; each write is followed by commit, so
	 * changes are saved at once.
	 */
	private SharedPreferences.Editor prefsEditor;
	private CheckedTextView callCheck;
	private TextView titleText;
	private CheckedTextView defaultAndroidCheck;
	private CheckedTextView smsCheck;
	private CheckedTextView emailCheck;
	private CheckedTextView viberCheck;
	private CheckedTextView skypeCheck;
	private CheckedTextView sentWithCheck;
	/**
	 * Screen density, set in bindViews and used to turn dp sizes into pixels, e.g. 5dp at density
	 * 2.0 gives 10px.
	 */
	private float density;
	/**
	 * The id from the launching intent, or -1 when the extra is absent.
	 */
	private int widgetId;
	private Spinner whatsappActionSpinner;
	/**
	 * Stored background color with its own alpha; the dropdown rows of ThemedSpinnerAdapter use it
	 * unchanged, while the option rows get the transparency-adjusted copy.
	 */
	private int backgroundColor;
	private int textColor;
	private TextView whatsappActionText;
	private View whatsappLayout;
	// Skips the callback fired by the initial setSelection
	private boolean ignoreWhatsappSelection = true;
	private int borderColor;
	private CheckedTextView whatsappCheck;
	private View buttonPlacementLayout;
	private TextView buttonPlacementText;
	private Spinner buttonPlacementSpinner;
	// Skips the callback fired by the initial setSelection
	private boolean ignoreButtonPlacementSelection = true;

	/**
	 * Needs density and buttonPlacementSpinner from bindViews, and sets backgroundColor, which the
	 * spinner adapter later reads.
	 */
	private void applyTheme() {
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.dimAmount = 0.4f;
		getWindow().setAttributes(params);
		
		backgroundColor = prefs.getInt("bgndColorCScreen", 0xFF034173);
		borderColor = prefs.getInt("borderColorWithTransCScreen", 0x26FFFFFF);

		// All eight radii are the same, so every corner is rounded by 5dp in both x and y.
		float[] outerRadii = new float[8];
		outerRadii[0] = 5 * density;
		outerRadii[1] = 5 * density;
		outerRadii[2] = 5 * density;
		outerRadii[3] = 5 * density;
		outerRadii[4] = 5 * density;
		outerRadii[5] = 5 * density;
		outerRadii[6] = 5 * density;
		outerRadii[7] = 5 * density;
		RoundRectShape rr = new RoundRectShape(outerRadii, null, null);
		ShapeDrawable shadowDrawable = new ShapeDrawable(rr);
		Paint paint = shadowDrawable.getPaint();
		paint.setColor(0x60000000);

		Drawable[] layers = new Drawable[2];
		layers[0] = shadowDrawable;
		layers[1] = Preferences.backgroundDrawable;
		LayerDrawable layerDrawable = new LayerDrawable(layers);
		// The shadow layer is shifted 1dp right and down, and the background layer stops 3dp short
		// on the right and 4dp short at the bottom, so the dark shadow shows only as a band along
		// those two edges.
		layerDrawable.setLayerInset(0, Math.round(1 * density), Math.round(1 * density), 0, 0);
		layerDrawable.setLayerInset(1, 0, 0, Math.round(3 * density), Math.round(4 * density));

		LinearLayout layoutMain = (LinearLayout) findViewById(R.id.layoutMain);
		layoutMain.setBackgroundDrawable(layerDrawable);

		// The stored value is a transparency percentage from 0 to 100. For example, 40 gives
		// opacity 60 and alpha round(60 * 2.55) = 153, while 0 gives 255, fully opaque.
		int opacity = 100 - prefs.getInt("bgndTransCScreen", 0);
		int alpha = (int) Math.round(opacity * 2.55);
		// Keeps the stored RGB and replaces only the alpha byte with the computed one.
		int backgroundWithTrans = (alpha << 24) | (backgroundColor & 0x00FFFFFF);
		findViewById(R.id.cbDefaultAndroid).setBackgroundColor(backgroundWithTrans);
		findViewById(R.id.cbCall).setBackgroundColor(backgroundWithTrans);
		findViewById(R.id.cbSms).setBackgroundColor(backgroundWithTrans);
		findViewById(R.id.llWhatsapp).setBackgroundColor(backgroundWithTrans);
		findViewById(R.id.flWhatsappAction).setBackgroundColor(backgroundWithTrans);
		findViewById(R.id.cbViber).setBackgroundColor(backgroundWithTrans);
		findViewById(R.id.cbSkype).setBackgroundColor(backgroundWithTrans);
		findViewById(R.id.cbEmail).setBackgroundColor(backgroundWithTrans);
		findViewById(R.id.flButtonPlacement).setBackgroundColor(backgroundWithTrans);
		findViewById(R.id.llSentWith).setBackgroundColor(backgroundWithTrans);
		findViewById(R.id.line1).setBackgroundColor(borderColor);
		findViewById(R.id.line2).setBackgroundColor(borderColor);
		
		// Tints a new drawable built from the spinner background's constant state: white on dark
		// themes and black on light ones. SRC_ATOP keeps the drawable's shape while replacing its
		// color.
		Drawable spinnerBackground = buttonPlacementSpinner.getBackground().getConstantState().newDrawable();
		if (prefs.getBoolean("bgndIsDark", true))
			spinnerBackground.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
		else
			spinnerBackground.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
		buttonPlacementSpinner.setBackgroundDrawable(spinnerBackground);
	}

	/**
	 * textColor is set here before the adapters are built, because ThemedSpinnerAdapter reads it
	 * whenever it draws a row.
	 */
	private void loadSettings() {
		textColor = prefs.getInt("textColorCScreen", Color.WHITE);
		titleText.setTextColor(textColor);
		defaultAndroidCheck.setTextColor(textColor);
		callCheck.setTextColor(textColor);
		smsCheck.setTextColor(textColor);
		whatsappActionText.setTextColor(textColor);
		whatsappCheck.setTextColor(textColor);
		viberCheck.setTextColor(textColor);
		skypeCheck.setTextColor(textColor);
		emailCheck.setTextColor(textColor);
		sentWithCheck.setTextColor(textColor);
		buttonPlacementText.setTextColor(textColor);
		((TextView)findViewById(R.id.tvSentWithSmall)).setTextColor(textColor);

		Boolean defaultAndroid = prefs.getBoolean("defaultAndroidScreen", false);
		defaultAndroidCheck.setChecked(defaultAndroid);
		// With the default Android screen on, every other option is disabled and drawn at 30%
		// opacity, as in the checked branch of onClickDefaultAndroid. No enabling branch is needed
		// here because newly inflated views start enabled.
		if (defaultAndroid) {
			callCheck.setEnabled(false);
			callCheck.setAlpha(0.3f);
			smsCheck.setEnabled(false);
			smsCheck.setAlpha(0.3f);

			whatsappLayout.setEnabled(false);
			whatsappLayout.setAlpha(0.3f);
			
			viberCheck.setEnabled(false);
			viberCheck.setAlpha(0.3f);
			skypeCheck.setEnabled(false);
			skypeCheck.setAlpha(0.3f);
			emailCheck.setEnabled(false);
			emailCheck.setAlpha(0.3f);
			callCheck.setEnabled(false);
			callCheck.setAlpha(0.3f);
			buttonPlacementLayout.setEnabled(false);
			buttonPlacementLayout.setAlpha(0.3f);
		}

		// Defaults when nothing is stored: call, SMS and email are on; WhatsApp, Viber, Skype and
		// the sent-with line are off.
		callCheck.setChecked(prefs.getBoolean("callEnabled", true));
		smsCheck.setChecked(prefs.getBoolean("smsEnabled", true));
		whatsappCheck.setChecked(prefs.getBoolean("whatsappEnabled", false));
		viberCheck.setChecked(prefs.getBoolean("viberEnabled", false));
		skypeCheck.setChecked(prefs.getBoolean("skypeEnabled", false));
		emailCheck.setChecked(prefs.getBoolean("emailEnabled", true));
		sentWithCheck.setChecked(prefs.getBoolean("sentWith", false));

		ThemedSpinnerAdapter adapter = new ThemedSpinnerAdapter(getApplicationContext(), android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.spinner_whatsapp));
		whatsappActionSpinner.setAdapter(adapter);
		// Item index 1 stands for a stored true and index 0 for false; the button placement
		// spinner below uses the same mapping.
		if (prefs.getBoolean("whatsappCall", false))
			whatsappActionSpinner.setSelection(1);
		else
			whatsappActionSpinner.setSelection(0);
		whatsappActionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				// The spinner reports its initial selection once after layout, and the flag
				// swallows that first callback. Later callbacks toggle the stored value instead of
				// writing the position. For example, with false stored, picking item 1 stores
				// true.
				if (ignoreWhatsappSelection) {
					ignoreWhatsappSelection = false;
					return;
				} else {
					prefsEditor.putBoolean("whatsappCall", !prefs.getBoolean("whatsappCall", false));
					prefsEditor.commit();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		// The adapter variable is reused. This adapter is a separate instance whose getView picks
		// the larger text size for this spinner.
		adapter = new ThemedSpinnerAdapter(getApplicationContext(), android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.spinner_btnplacement));
		buttonPlacementSpinner.setAdapter(adapter);
		if (prefs.getBoolean("buttonsRightPref", false))
			buttonPlacementSpinner.setSelection(1);
		else
			buttonPlacementSpinner.setSelection(0);
		buttonPlacementSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				if (ignoreButtonPlacementSelection) {
					ignoreButtonPlacementSelection = false;
					return;
				} else {
					prefsEditor.putBoolean("buttonsRightPref", !prefs.getBoolean("buttonsRightPref", false));
					prefsEditor.commit();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}
	
	/**
	 * Needs prefs to be open already, and must run before applyTheme and loadSettings, which use
	 * every field it fills.
	 */
	private void bindViews() {
		prefsEditor = prefs.edit();
		density = getResources().getDisplayMetrics().density;
		titleText = (TextView) findViewById(R.id.tvTitle);
		defaultAndroidCheck = (CheckedTextView) findViewById(R.id.cbDefaultAndroid);
		callCheck = (CheckedTextView) findViewById(R.id.cbCall);
		smsCheck = (CheckedTextView) findViewById(R.id.cbSms);
		whatsappLayout = findViewById(R.id.llWhatsapp);
		whatsappCheck = (CheckedTextView) findViewById(R.id.cbWhatsapp);
		whatsappActionText = (TextView)findViewById(R.id.tvWhatsappAction);
		whatsappActionSpinner = (Spinner) findViewById(R.id.spWhatsappAction);
		viberCheck = (CheckedTextView) findViewById(R.id.cbViber);
		skypeCheck = (CheckedTextView) findViewById(R.id.cbSkype);
		emailCheck = (CheckedTextView) findViewById(R.id.cbEmail);
		sentWithCheck = (CheckedTextView) findViewById(R.id.cbSentWith);
		buttonPlacementLayout = findViewById(R.id.rlButtonPlacement);
		buttonPlacementText = (TextView)findViewById(R.id.tvButtonPlacement);
		buttonPlacementSpinner = (Spinner) findViewById(R.id.spButtonPlacment);
	}
	
	 /**
	  * Draws spinner rows in the user's text color with a black shadow. Because the class is
	  * inner, it reads textColor, backgroundColor and density from the activity at draw time.
	  */
	 public class ThemedSpinnerAdapter extends ArrayAdapter<String> {
		  /**
		   * Shared by both draw methods and overwritten on each getView call, so dropdown rows use
		   * whatever size the last getView chose.
		   */
		  private int textSize = 17;
		  public ThemedSpinnerAdapter(Context context, int textViewResourceId, String[] objects) {
		    super(context, textViewResourceId, objects);
		  }

		  @Override
		  public View getDropDownView(int position, View convertView, ViewGroup parent) {
			  // Builds dropdown rows with super.getView, so they use the same simple_spinner_item
			  // layout as the closed spinner. It then pads them 5dp on all sides and paints them
			  // with the opaque background color.
			  View v = super.getView(position, convertView, parent);
		       
		      if (v instanceof TextView) {
		    	  TextView tv = (TextView) v;

		    	  tv.setTextColor(textColor);
		    	  tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
		    	  tv.setShadowLayer(1, 1, 1, Color.BLACK);
		    	  v.setPadding(Math.round(5*density), Math.round(5*density), Math.round(5*density), Math.round(5*density));
		    	  v.setBackgroundColor(backgroundColor);
		      }
		       
		      return v;
		  }
		  
		  @Override
		  public View getView(int position, View convertView, ViewGroup parent) {
			  View v = super.getView(position, convertView, parent);
			  
			  if (v instanceof TextView) {
				  // 17sp for the button placement spinner and 14sp for any other parent, such as
				  // the WhatsApp action spinner.
				  if (parent.getId() == R.id.spButtonPlacment)
					  textSize = 17;
				  else
					  textSize = 14;
		    	  TextView tv = (TextView) v;

		    	  tv.setTextColor(textColor);
		    	  tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
		    	  tv.setShadowLayer(1, 1, 1, Color.BLACK);
		    	  // Closed rows get 5dp side padding, 2dp top padding and none at the bottom,
		    	  // which keeps them tighter than dropdown rows.
		    	  v.setPadding(Math.round(5*density), Math.round(2*density), Math.round(5*density), Math.round(0));
		      }
			  return v;
		  }
	 }
	
    /**
     * Like the other option handlers, it reads the stored flag, shows its negation on the
     * checkbox, then writes that negation back and commits, so view and file stay in step.
     */
    public void onClickCall(View v) {
    	callCheck.setChecked(!prefs.getBoolean("callEnabled", true));
    	prefsEditor.putBoolean("callEnabled", !prefs.getBoolean("callEnabled", true)).commit();
    }
	
	public void onClickConfirm(View v) {
		finish();
	}
	
    /**
     * Flips the stored flag, then enables or disables every other option row to match the new
     * checkbox state.
     */
    public void onClickDefaultAndroid(View v) {
    	defaultAndroidCheck.setChecked(!prefs.getBoolean("defaultAndroidScreen", false));
    	prefsEditor.putBoolean("defaultAndroidScreen", !prefs.getBoolean("defaultAndroidScreen", false)).commit();
    	// isChecked already holds the value set two lines above, which is the new stored value.
    	if (defaultAndroidCheck.isChecked()) {
			callCheck.setEnabled(false);
			callCheck.setAlpha(0.3f);
			smsCheck.setEnabled(false);
			smsCheck.setAlpha(0.3f);

			whatsappLayout.setEnabled(false);
			whatsappLayout.setAlpha(0.3f);
			
			viberCheck.setEnabled(false);
			viberCheck.setAlpha(0.3f);
			skypeCheck.setEnabled(false);
			skypeCheck.setAlpha(0.3f);
			emailCheck.setEnabled(false);
			emailCheck.setAlpha(0.3f);
			callCheck.setEnabled(false);
			callCheck.setAlpha(0.3f);
			buttonPlacementLayout.setEnabled(false);
			buttonPlacementLayout.setAlpha(0.3f);
		} else {
			callCheck.setEnabled(true);
			callCheck.setAlpha(1f);
			smsCheck.setEnabled(true);
			smsCheck.setAlpha(1f);

			whatsappLayout.setEnabled(true);
			whatsappLayout.setAlpha(1f);
			
			viberCheck.setEnabled(true);
			viberCheck.setAlpha(1f);
			skypeCheck.setEnabled(true);
			skypeCheck.setAlpha(1f);
			emailCheck.setEnabled(true);
			emailCheck.setAlpha(1f);
			callCheck.setEnabled(true);
			callCheck.setAlpha(1f);
			buttonPlacementLayout.setEnabled(true);
			buttonPlacementLayout.setAlpha(1f);
		}
    }

    public void onClickEmail(View v) {
    	emailCheck.setChecked(!prefs.getBoolean("emailEnabled", true));
    	prefsEditor.putBoolean("emailEnabled", !prefs.getBoolean("emailEnabled", true)).commit();
    }

    public void onClickSentWith(View v) {
    	sentWithCheck.setChecked(!prefs.getBoolean("sentWith", false));
    	prefsEditor.putBoolean("sentWith", !prefs.getBoolean("sentWith", false)).commit();
    }

    public void onClickSkype(View v) {
    	skypeCheck.setChecked(!prefs.getBoolean("skypeEnabled", false));
    	prefsEditor.putBoolean("skypeEnabled", !prefs.getBoolean("skypeEnabled", false)).commit();
    }

    public void onClickSms(View v) {
    	smsCheck.setChecked(!prefs.getBoolean("smsEnabled", true));
    	prefsEditor.putBoolean("smsEnabled", !prefs.getBoolean("smsEnabled", true)).commit();
    }

    public void onClickViber(View v) {
    	viberCheck.setChecked(!prefs.getBoolean("viberEnabled", false));
    	prefsEditor.putBoolean("viberEnabled", !prefs.getBoolean("viberEnabled", false)).commit();
    }

    public void onClickWhatsapp(View v) {
    	whatsappCheck.setChecked(!prefs.getBoolean("whatsappEnabled", false));
    	prefsEditor.putBoolean("whatsappEnabled", !prefs.getBoolean("whatsappEnabled", false)).commit();
    }

    @Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}


    /**
     * Reads the widget id, opens that widget's preferences, picks the theme, inflates the layout,
     * and then fills and styles the views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
        	widgetId = extras.getInt("widgetId", -1);
        } else {
        	widgetId = -1;
        }
        // Each widget has its own preferences file, named with the widget id as a suffix. With no
        // "widgetId" extra the id is -1, so the file is "com.syvovo.madcontacts.preferences-1".
        prefs = getSharedPreferences("com.syvovo.madcontacts.preferences"+widgetId, MODE_PRIVATE);

        // The light theme has to be set before super.onCreate and setContentView so that the
        // inflated views use it; dark is the default when nothing is stored.
        if (!prefs.getBoolean("bgndIsDark", true))
        	super.setTheme(R.style.AppCompatThemeLight);
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.prefcontactlayout);

        // Order matters: bindViews fills the fields, applyTheme sets backgroundColor and styles
        // the views, and loadSettings builds the adapters that read those fields.
        bindViews();
        applyTheme();
        loadSettings();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back closes the screen; the event is still passed on to super afterwards.
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
        finish();
        }

        return super.onKeyDown(keyCode, event);
   }

    
    @Override
    protected void onResume() {
        super.onResume();
	}

}
