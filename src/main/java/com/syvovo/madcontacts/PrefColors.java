/*
 * An Android settings screen edits the background color, border color, text color and the two
 * transparencies of a widget, for each of two modes, and shows a live preview. onCreate reads the
 * widget id from the intent, opens a SharedPreferences file named after that id and reads the
 * starting mode, then binds views, draws the preview and syncs the controls. Each setting is
 * stored under the key at index mode of a two-entry key array. The color pickers, seek bars and
 * spinner write through one shared editor and commit at once, because the preview and controls are
 * then rebuilt by reading back from prefs.
 */
package com.syvovo.madcontacts;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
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
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

/**
 * Caches the current mode's values in fields. refreshPreview fills the background and border
 * fields, and updateControls fills textColor. The inner adapter also reads these fields.
 */
public class PrefColors extends androidx.appcompat.app.AppCompatActivity {
    /**
     * Set to -1 when the intent has no extras. It is appended to the preference file name, so each
     * widget id reads and writes its own file.
     */
    private int widgetId;

    private SharedPreferences prefs;
    /**
     * Every write in this class goes through this single editor and is committed at once.
     */
    private SharedPreferences.Editor editor;

    /**
     * Entry 0 is used for mode 0 and entry 1 for mode 1. This holds for every array below.
     */
    private final int[] defaultBgndColors = {Color.BLACK, 0xFF034173};
    private final String[] backgroundColorKeys = {"backgroundColorPref", "bgndColorCScreen"};
    private final String[] borderColorKeys = {"borderColorPref", "borderColorCScreen"};
    /**
     * Holds the border color with its alpha already set from the border transparency. Both the
     * border picker and the border seek bar rewrite it, so it stays in step with both settings.
     */
    private final String[] borderColorWithTransKeys = {"borderColorWithTransPref", "borderColorWithTransCScreen"};
    private final String[] textColorKeys = {"textColorPref", "textColorCScreen"};

    /**
     * Transparency is stored as a percentage. Opacity is 100 minus the value, so 0 means fully
     * opaque.
     */
    private final String[] bgndTransKeys = {"bgndTransparencyPref", "bgndTransCScreen"};
    private final String[] borderTransKeys = {"borderTransPref", "borderTransCScreen"};

    private String modeTitles[];

    /**
     * Always 0 or 1. It starts from the "chosenMode" preference and is toggled by the arrow
     * buttons.
     */
    private int mode;
    private float density;
    private LinearLayout colorsLayout;
    private TextView titleView, defaultPhotosLabel, modeTitleView, bgndColorLabel, bgndTransLabel, bgndTransPercentView;
    private TextView borderColorLabel, borderTransLabel, borderTransPercentView, textColorLabel;
    private View bgndColorView, borderColorView, textColorView;
    private SeekBar bgndTransSeekBar, borderTransSeekBar;
    private Spinner photoSpinner;
    private SeekBar.OnSeekBarChangeListener bgndTransListener, borderTransListener;

    private int textColor, bgndColor, bgndTransparency, borderColor, borderTransparency;
    private int[] gradientColors;
    private GradientDrawable gradientDrawable;

    /**
     * Opens the picker at the current background color. On OK it commits the new color before
     * calling refreshPreview, which reloads bgndColor from prefs. That is why the swatch on the
     * next line shows the new color.
     */
    public void onClickBgndColor(View v){
        final yuku.ambilwarna.AmbilWarnaDialog
                colorPickerBackground = new yuku.ambilwarna.AmbilWarnaDialog(this, bgndColor,
                new yuku.ambilwarna.AmbilWarnaDialog.OnAmbilWarnaListener() {
                    @Override
                    public void onOk(yuku.ambilwarna.AmbilWarnaDialog dialog, int color) {
                        // The dark flag is stored only when mode 1 is edited, but updateControls
                        // reads it in both modes to tint the spinner.
                        if(mode == 1)
                            editor.putBoolean("bgndIsDark", isDarkColor(color));

                        editor.putInt(backgroundColorKeys[mode], color);
                        editor.commit();
                        refreshPreview();
                        bgndColorView.setBackgroundColor(bgndColor);
                    }
                    @Override
                    public void onCancel(yuku.ambilwarna.AmbilWarnaDialog dialog) {
                    }
                });

        colorPickerBackground.show();
    }

    public void onClickBorderColor(View v){
        final yuku.ambilwarna.AmbilWarnaDialog
                colorPickerBorder = new yuku.ambilwarna.AmbilWarnaDialog(this, borderColor,
                new yuku.ambilwarna.AmbilWarnaDialog.OnAmbilWarnaListener() {
                    @Override
                    public void onOk(yuku.ambilwarna.AmbilWarnaDialog dialog, int color) {
                        // The plain color is kept for the swatch and the picker, and a copy with
                        // alpha is kept for drawing.
                        editor.putInt(borderColorKeys[mode], color);
                        // Combine the picked color with the stored border transparency
                        int colorNoAlpha = color & 0x00FFFFFF;
                        double opacity = (100 - prefs.getInt(borderTransKeys[mode], 85));
                        // With the default transparency of 85: opacity is 15, 15 * 2.55 = 38.25,
                        // which rounds to 38 = 0x26, so the alpha byte is 0x26000000.
                        int colorAlpha = (int)Math.round(opacity * 2.55) << 24;
                        int colorWithAlpha =  colorAlpha | colorNoAlpha;
                        editor.putInt(borderColorWithTransKeys[mode], colorWithAlpha);

                        editor.commit();
                        refreshPreview();
                        borderColorView.setBackgroundColor(borderColor);
                    }
                    @Override
                    public void onCancel(yuku.ambilwarna.AmbilWarnaDialog dialog) {
                    }
                });

        colorPickerBorder.show();
    }

    public void onClickTextColor(View v){
        final yuku.ambilwarna.AmbilWarnaDialog
                colorPickerText = new yuku.ambilwarna.AmbilWarnaDialog(this, textColor,
                new yuku.ambilwarna.AmbilWarnaDialog.OnAmbilWarnaListener() {
                    @Override
                    public void onOk(yuku.ambilwarna.AmbilWarnaDialog dialog, int color) {
                        editor.putInt(textColorKeys[mode], color);
                        editor.commit();
                        // The text color is not part of the preview background, so only the
                        // controls are refreshed. updateControls reloads textColor from prefs and
                        // recolors every label.
                        updateControls();
                    }
                    @Override
                    public void onCancel(yuku.ambilwarna.AmbilWarnaDialog dialog) {
                    }
                });

        colorPickerText.show();
    }

    public void onClickConfirm(View v){
        finish();
    }

    /**
     * With only two modes, this and onClickRight both switch to the other mode. Both then redraw
     * the preview before the controls, because updateControls reads the fields that refreshPreview
     * loads.
     */
    public void onClickLeft(View v){
        if(mode == 0)
            mode = 1;
        else
            mode = 0;

        refreshPreview();
        updateControls();
    }

    public void onClickRight(View v){
        if(mode == 1)
            mode = 0;
        else
            mode = 1;

        refreshPreview();
        updateControls();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView. Android rejects window features requested after content
        // is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            widgetId = extras.getInt("widgetId", -1);
        }
        else
            widgetId = -1;

        setContentView(R.layout.prefcolors);

        // With no widget id the file name ends in "-1", so that case shares one file.
        prefs = getSharedPreferences("com.syvovo.madcontacts.preferences" + widgetId, Context.MODE_PRIVATE);
        editor = prefs.edit();

        density = getResources().getDisplayMetrics().density;

        mode = prefs.getInt("chosenMode", 0);

        // initViews must run first because the other two calls use the bound views. refreshPreview
        // must run before updateControls, which shows the transparency and color fields it loads.
        initViews();
        refreshPreview();
        updateControls();
        // Sets the shared flag on every opening of this screen, whether or not any setting then
        // changes.
        WidgetProvider4x1.needsBitmapRefresh = true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)  {
        // The activity is finished, and the key is still passed on to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    // Weighted perceived brightness of the color
    private boolean isDarkColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);

        int[] values = new int[] { Color.red(color), Color.green(color), Color.blue(color) };
        // Weighted root of squared channels. White gives 255 because the weights add up to 1.0.
        // Pure blue gives sqrt(65025 * .068) ≈ 66, which is at most 75 and so counts as dark.
        int grayScale = (int) Math.sqrt(values[0] * values[0] * .2410 + values[1] * values[1]
                * .6910 + values[2] * values[2] * .0680);
        return (grayScale <= 75);
    }

    // Lighter, original and darker variants of the background color with the given alpha
    private int[] computeGradientColors(int alpha){
        int[] newGradientColors = new int[3];
        // The HSV variants keep the background's own alpha here. The requested alpha replaces it
        // at the end.
        int bgndAlpha = Color.alpha(bgndColor);

        float[] hsv = new float[3];
        Color.colorToHSV(bgndColor, hsv);
        int colorNoAlpha = bgndColor & 0x00FFFFFF;
        int colorAlpha = alpha << 24;

        int[] values = new int[] { Color.red(bgndColor), Color.green(bgndColor), Color.blue(bgndColor) };
        int grayScale = (int) Math.sqrt(values[0] * values[0] * .2410 + values[1] * values[1]
                * .6910 + values[2] * values[2] * .0680);

        float originalV = hsv[2];
        int darkerBgnd;

        // For brighter colors the first variant gets 0.025 more value and the dark one 0.05 less.
        // For very dark colors both variants move only slightly down: 0.0125 and 0.0075.
        if(grayScale >= 35) {
            hsv[2] -= .0500;
            darkerBgnd = Color.HSVToColor(bgndAlpha, hsv);
            hsv[2] = originalV;
            hsv[2] += .0250;
        }
        else {
            hsv[2] -= .0075;
            darkerBgnd = Color.HSVToColor(bgndAlpha, hsv);
            hsv[2] = originalV;
            hsv[2] -= .0125;
        }
        int lighterBgnd = Color.HSVToColor(bgndAlpha, hsv);

        // & binds tighter than |, so each variant's alpha byte is cleared before the requested
        // alpha is ORed in. All three gradient stops therefore share the same alpha.
        newGradientColors[0] = colorAlpha | lighterBgnd & 0x00FFFFFF;
        newGradientColors[1] = colorAlpha | colorNoAlpha;
        newGradientColors[2] = colorAlpha | darkerBgnd & 0x00FFFFFF;

        return newGradientColors;
    }

    private void refreshPreview(){
        // Dims whatever is behind this window to 40 percent, so the preview shows against the
        // dimmed home screen.
        getWindow().setFlags( WindowManager.LayoutParams.FLAG_DIM_BEHIND,
                WindowManager.LayoutParams.FLAG_DIM_BEHIND );

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.dimAmount = .4f;
        getWindow().setAttributes(lp);

        bgndColor = prefs.getInt(backgroundColorKeys[mode], defaultBgndColors[mode]);
        int bgndAlpha;
        bgndTransparency = prefs.getInt(bgndTransKeys[mode], 0);
        double bgndOpacity = (100 - bgndTransparency);
        // Transparency 0 gives alpha 255, transparency 100 gives 0, and 50 gives 127.5, which
        // rounds to 128.
        bgndAlpha = (int)Math.round(bgndOpacity * 2.55);
        gradientColors = computeGradientColors(bgndAlpha);
        borderTransparency = prefs.getInt(borderTransKeys[mode], 85);
        borderColor = prefs.getInt(borderColorKeys[mode], 0xFFFFFFFF);
        // The fallback 0x26FFFFFF is white at the default 85 percent transparency, worked out as
        // in the border picker.
        int borderColorWithAlpha = prefs.getInt(borderColorWithTransKeys[mode], 0x26FFFFFF);

        gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, gradientColors);
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);

        // The corner radius and stroke width are given in dp and scaled to pixels by the screen
        // density.
        gradientDrawable.setCornerRadius(5 * density);
        gradientDrawable.setStroke(Math.round(1 * density), borderColorWithAlpha);
        float[] corners = new float[]{5 * density,5 * density,5 * density,5 * density,5 * density,5 * density,
                5 * density,5 * density};
        RoundRectShape rr = new RoundRectShape(corners, null, null);
        ShapeDrawable sd = new ShapeDrawable(rr);
        // Masking keeps only alpha bits, so the paint becomes translucent black 0x60000000.
        sd.getPaint().setColor(Color.DKGRAY & 0x60000000);

        Drawable[] layers = new Drawable[2];
        layers[0] = sd;
        layers[1] = gradientDrawable;
        LayerDrawable mainLayers = new LayerDrawable(layers);
        // The shadow layer is pushed 1dp right and down, and the gradient is pulled in 3dp on the
        // right and 4dp at the bottom. This lets the shadow show along the lower-right edge.
        mainLayers.setLayerInset(0, Math.round(1 * density), Math.round(1 * density), 0, 0);
        mainLayers.setLayerInset(1, 0, 0, Math.round(3 * density), Math.round(4 * density));

        LinearLayout layoutMain = (LinearLayout)findViewById(R.id.layoutMain);
        layoutMain.setBackgroundDrawable(mainLayers);

        // The spinner row gets a flat fill with the same alpha as the gradient's middle stop.
        double rowOpacity = (100 - bgndTransparency);
        int colorAlpha = (int)Math.round(rowOpacity * 2.55) << 24;
        int colorWithAlpha =  colorAlpha | (bgndColor & 0x00FFFFFF);
        findViewById(R.id.flSPDefaultContactPhotos).setBackgroundColor(colorWithAlpha);
        findViewById(R.id.line1).setBackgroundColor(borderColorWithAlpha);
        findViewById(R.id.line2).setBackgroundColor(borderColorWithAlpha);
        findViewById(R.id.line3).setBackgroundColor(borderColorWithAlpha);
        findViewById(R.id.line4).setBackgroundColor(borderColorWithAlpha);
        findViewById(R.id.line5).setBackgroundColor(borderColorWithAlpha);
    }

    private void updateControls() {
        colorsLayout.setAlpha(1);
        colorsLayout.setBackgroundColor(Color.TRANSPARENT);

        bgndTransSeekBar.setEnabled(true);
        // The progress is set before the listener is attached. On the first call this fires
        // nothing; on later calls it only updates the percent text and the stored progress.
        bgndTransSeekBar.setProgress(bgndTransparency);
        // Each listener is built once and reused on every mode switch. Its progress field carries
        // the last value from drag start until release.
        if(bgndTransListener == null) {
            bgndTransListener = new SeekBar.OnSeekBarChangeListener() {
                int progress;
                @Override
                public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
                    bgndTransPercentView.setText(progressValue + "%");
                    progress = progressValue;
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    progress = seekBar.getProgress();
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // The mode is read when the drag ends, so the value goes to whichever mode is
                    // current then. Dragging itself writes nothing.
                    editor.putInt(bgndTransKeys[mode], progress);
                    editor.commit();
                    refreshPreview();
                }
            };
        }
        bgndTransSeekBar.setOnSeekBarChangeListener(bgndTransListener);

        borderTransSeekBar.setEnabled(true);
        borderTransSeekBar.setProgress(borderTransparency);
        if(borderTransListener == null) {
            borderTransListener = new SeekBar.OnSeekBarChangeListener() {
                int progress;
                @Override
                public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
                    borderTransPercentView.setText(progressValue + "%");
                    progress = progressValue;
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    progress = seekBar.getProgress();
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    editor.putInt(borderTransKeys[mode], progress);
                    double opacity = (100 - progress);
                    int colorAlpha = (int)Math.round(opacity * 2.55) << 24;
                    // Only the RGB bits of the stored border color are used, so the fallback acts
                    // as white. The new alpha follows the same percent-to-byte rule as the border
                    // picker.
                    int colorWithAlpha =  colorAlpha |  (prefs.getInt(borderColorKeys[mode], 0x0FFFFFFF) & 0x00FFFFFF);
                    editor.putInt(borderColorWithTransKeys[mode], colorWithAlpha);
                    editor.commit();
                    refreshPreview();
                }
            };
        }
        borderTransSeekBar.setOnSeekBarChangeListener(borderTransListener);

        // Defaults to opaque white when this mode has no stored text color.
        textColor = prefs.getInt(textColorKeys[mode], 0xFFFFFFFF);
        titleView.setTextColor(textColor);
        defaultPhotosLabel.setTextColor(textColor);
        modeTitleView.setTextColor(textColor);
        bgndColorLabel.setTextColor(textColor);
        bgndTransLabel.setTextColor(textColor);
        bgndTransPercentView.setTextColor(textColor);
        borderColorLabel.setTextColor(textColor);
        borderTransLabel.setTextColor(textColor);
        borderTransPercentView.setTextColor(textColor);
        textColorLabel.setTextColor(textColor);

        modeTitleView.setText(modeTitles[mode]);
        bgndTransPercentView.setText(bgndTransparency + "%");
        borderTransPercentView.setText(borderTransparency + "%");
        bgndColorView.setBackgroundColor(bgndColor);
        borderColorView.setBackgroundColor(borderColor);
        textColorView.setBackgroundColor(textColor);

        photoSpinner = (Spinner) findViewById(R.id.spDefaultContactPhotos);
        Drawable photoSpinnerDrawable = photoSpinner.getBackground().getConstantState().newDrawable();
        // The dark flag defaults to true. The spinner background is tinted white on dark
        // backgrounds and black otherwise.
        if(prefs.getBoolean("bgndIsDark", true)) {
            photoSpinnerDrawable.setColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_ATOP);
        } else {
            photoSpinnerDrawable.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
        }
        photoSpinner.setBackgroundDrawable(photoSpinnerDrawable);
        // A new adapter is set on each call. Its rows read textColor and bgndColor from the
        // activity when they are drawn, so they follow the current mode.
        ColorSpinnerAdapter spinnerAdapter = new ColorSpinnerAdapter(getApplicationContext(), android.R.layout.simple_spinner_item,
                getResources().getStringArray(R.array.sp_default_contact_photos));
        photoSpinner.setAdapter(spinnerAdapter);

        // Position 0 stands for true and position 1 for false. The listener below writes the same
        // mapping back on each selection.
        if(prefs.getBoolean("defaultContactPhotosColorfull", true)) {
            photoSpinner.setSelection(0);
        }
        else {
            photoSpinner.setSelection(1);
        }
        photoSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                if(position == 0) {
                    editor.putBoolean("defaultContactPhotosColorfull", true).commit();
                }
                else {
                    editor.putBoolean("defaultContactPhotosColorfull", false).commit();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }

        });
    }

    /**
     * Looks up views from the layout set in onCreate, so it must run after setContentView.
     */
    private void initViews() {
        colorsLayout = (LinearLayout)findViewById(R.id.layoutColors);
        bgndColorView = findViewById(R.id.ivBgndColor);
        borderColorView = findViewById(R.id.ivBorderColor);
        textColorView = findViewById(R.id.ivTextColor);
        bgndTransSeekBar = (SeekBar)findViewById(R.id.sbBgndTransparency);
        borderTransSeekBar = (SeekBar)findViewById(R.id.sbBorderTransparency);

        titleView = (TextView)findViewById(R.id.tvTitle);
        defaultPhotosLabel = (TextView)findViewById(R.id.tvDefaultContactPhotos);
        modeTitleView = (TextView)findViewById(R.id.modeTitle);
        bgndColorLabel = (TextView)findViewById(R.id.tvBgndColor);
        bgndTransLabel = (TextView)findViewById(R.id.tvBgndTrans);
        bgndTransPercentView = (TextView)findViewById(R.id.bgndTransPercent);
        borderColorLabel = (TextView)findViewById(R.id.tvBorderColor);
        borderTransLabel = (TextView)findViewById(R.id.tvBorderTrans);
        borderTransPercentView = (TextView)findViewById(R.id.borderTransPercent);
        textColorLabel = (TextView)findViewById(R.id.tvTextColor);

        modeTitles = getResources().getStringArray(R.array.mode_titles);
    }

    /**
     * Being an inner class, it reads the activity's current textColor, bgndColor and density when
     * it draws.
     */
    public class ColorSpinnerAdapter extends ArrayAdapter<String> {
        public ColorSpinnerAdapter(Context context, int textViewResourceId,
                                   String[] objects) {
            super(context, textViewResourceId, objects);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View v = super.getView(position, convertView, parent);
            if (v instanceof TextView) {
                TextView tv = (TextView) v;
                tv.setTextColor(textColor);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                tv.setShadowLayer(1, 1, 1, Color.BLACK);
                v.setPadding(Math.round(5 * density),Math.round(5 * density),Math.round(5 * density),Math.round(5 * density));
                v.setBackgroundColor(bgndColor);
            }
            return v;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent){
            View v = super.getView(position, convertView, parent);
            if (v instanceof TextView) {
                TextView tv = (TextView) v;
                tv.setTextColor(textColor);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                tv.setShadowLayer(1, 1, 1,  Color.BLACK);
                v.setPadding(Math.round(5 * density), Math.round(2 * density), Math.round(5 * density), 0);
            }
            return v;
        }
    }
}
