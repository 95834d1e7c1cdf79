/*
 * Lets the user pick an installed app for one contact slot of a home-screen widget. onCreate reads
 * the widget id and slot from the launching intent, lays out and themes a dimmed window from that
 * widget's own preference file, then builds label, package and icon arrays in locale-aware label
 * order and hands them to the list. A tap writes the chosen package into the slot's preference
 * key, asks WidgetProvider4x1 to refresh that widget and closes. Cancel closes without writing
 * anything.
 */
package com.syvovo.madcontacts;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AppChooser extends AppCompatActivity {
    /**
     * Parallel arrays filled by loadApps in sorted label order; index i of each describes the same
     * app, and setUpList reads packageNames by the tapped position.
     */
    private String[] labels;
    private String[] packageNames;
    private Drawable[] icons;

    /**
     * Maps each sorted position to an index in the unsorted app list; e.g. labels Zed and Ann at
     * indexes 0 and 1 give {1, 0}.
     */
    private int[] order;
    /**
     * Is -1 when the launching intent lacks it; it names the preference file and is the id sent in
     * the update broadcast, which is skipped for -1.
     */
    private int widgetId;
    /**
     * Slot number appended to the contactKey and quickAction preference keys.
     */
    private int contactPos;

    /**
     * Map keys are list indexes as strings and values are labels, so sorting the keys by value
     * yields the order in which list entries are copied into the arrays.
     */
    private void loadApps() {
        try {
            Intent intent = new Intent(Intent.ACTION_MAIN, null);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            // Results are per launcher activity, so a package with two launcher activities appears
            // twice.
            List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, 0);
            int size = list.size();
            Map<String, String> map = new HashMap<>();
            for (int i = 0; i < size; i++) {
                ResolveInfo resolveInfo = list.get(i);
                map.put(String.valueOf(i), resolveInfo.loadLabel(getPackageManager()).toString());
            }
            this.order = new int[size];
            // The keys are unique, so order is a permutation of 0..size-1 and list.get(order[i])
            // below stays in range.
            this.order = sortKeysByValue(map);
            this.labels = new String[size];
            this.packageNames = new String[size];
            this.icons = new Drawable[size];
            // Row i takes the entry at list index order[i]; with order {1, 0}, row 0 copies list
            // entry 1.
            for (int i = 0; i < size; i++) {
                ResolveInfo resolveInfo = list.get(this.order[i]);
                this.labels[i] = resolveInfo.loadLabel(getPackageManager()).toString();
                this.packageNames[i] = resolveInfo.activityInfo.packageName;
                this.icons[i] = resolveInfo.loadIcon(getPackageManager());
            }
        } catch (Exception e) {
            // Falls back to the package list printed by the "pm" shell command
            List<PackageInfo> packages = new ArrayList<>();
            // Reached on any exception from the launcher query; this path covers every installed
            // package, not only apps with a launcher entry.
            Process process = null;
            BufferedReader reader = null;
            try {
                process = Runtime.getRuntime().exec("pm list packages");
                reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                String line;
                while ((line = reader.readLine()) != null) {
                    // Keeps the text after the first colon; a line with no colon gives indexOf -1,
                    // so the whole line is used.
                    String packageName = line.substring(line.indexOf(':') + 1);
                    // An unknown package name throws, which ends the loop through the catch below
                    // and keeps the packages already added.
                    packages.add(getPackageManager().getPackageInfo(packageName, 0));
                }
                // Runs only after the output has been read to its end.
                process.waitFor();
            } catch (Exception e2) {
                e2.printStackTrace();
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (Exception e3) {
                        e3.printStackTrace();
                    }
                }
            }
            // If the command failed before yielding any line, size is 0 and every array is empty,
            // so the list shows nothing.
            int size = packages.size();
            Map<String, String> map = new HashMap<>();
            for (int i = 0; i < size; i++) {
                ApplicationInfo appInfo = packages.get(i).applicationInfo;
                map.put(String.valueOf(i), appInfo.loadLabel(getPackageManager()).toString());
            }
            this.order = new int[size];
            this.order = sortKeysByValue(map);
            this.labels = new String[size];
            this.packageNames = new String[size];
            this.icons = new Drawable[size];
            for (int i = 0; i < size; i++) {
                ApplicationInfo appInfo = packages.get(this.order[i]).applicationInfo;
                this.labels[i] = appInfo.loadLabel(getPackageManager()).toString();
                this.packageNames[i] = appInfo.packageName;
                this.icons[i] = appInfo.loadIcon(getPackageManager());
            }
        }
    }

    /**
     * Must run after setContentView, since it looks up layoutMain, tvTitle and line1.
     */
    private void applyTheme() {
        // Each widget has its own preference file, named by appending widgetId.
        SharedPreferences preferences = getSharedPreferences("com.syvovo.madcontacts.preferences" + this.widgetId, MODE_PRIVATE);
        float scale = getResources().getDisplayMetrics().density;
        float cornerRadius = 5.0f * scale;
        float lineWidth = 1.0f * scale;
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.dimAmount = 0.5f;
        getWindow().setAttributes(layoutParams);
        int defaultColor = 0xFF3B4F51;
        int defaultTrans = 0;
        int bgndColor = preferences.getInt("bgndColorCScreen", defaultColor);
        // The stored value is a transparency percentage; e.g. 40 gives opacity 60 and alpha
        // round(60 × 2.55) = 153, while the default 0 gives 255.
        int bgndOpacity = (100 - preferences.getInt("bgndTransCScreen", defaultTrans));
        int bgndAlpha = (int) Math.round(bgndOpacity * 2.55d);
        int[] colors = computeGradientColors(bgndColor, bgndAlpha);
        int borderColor = preferences.getInt("borderColorWithTransCScreen", 0x26FFFFFF);
        // LEFT_RIGHT puts colors[0] at the left edge.
        GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
        bg.setShape(GradientDrawable.RECTANGLE);
        bg.setCornerRadius(cornerRadius);
        bg.setStroke(Math.round(lineWidth), borderColor);
        float[] radius = new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius};
        RoundRectShape rrs = new RoundRectShape(radius, null, null);
        ShapeDrawable shadow = new ShapeDrawable(rrs);
        shadow.getPaint().setColor(0x60000000);
        // The shadow layer is inset one line width from the left and top, and the background 3dp
        // from the right and 4dp from the bottom, so the shadow shows below and to the right; at
        // density 2 that is 2px, 6px and 8px.
        LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{shadow, bg});
        layerDrawable.setLayerInset(0, Math.round(lineWidth), Math.round(lineWidth), 0, 0);
        layerDrawable.setLayerInset(1, 0, 0, Math.round(3.0f * scale), Math.round(4.0f * scale));
        LinearLayout layoutMain = (LinearLayout) findViewById(R.id.layoutMain);
        layoutMain.setBackgroundDrawable(layerDrawable);
        int textColor = preferences.getInt("textColorCScreen", 0xFFFFFFFF);
        TextView tv = (TextView) findViewById(R.id.tvTitle);
        tv.setTextColor(textColor);
        findViewById(R.id.line1).setBackgroundColor(borderColor);
    }

    /**
     * Requires loadApps to have run first, since the adapter gets the filled arrays.
     */
    private void setUpList() {
        ListView listView = (ListView) findViewById(R.id.listView);
        AppListAdapter listAdapter = new AppListAdapter(getBaseContext(), this.widgetId, this.labels, this.icons);
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                SharedPreferences preferences = getSharedPreferences("com.syvovo.madcontacts.preferences" + widgetId, MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                // Stores the choice as the text application followed by the package name, and
                // drops any quick action saved for the same slot.
                editor.putString("contactKey" + contactPos, "application" + packageNames[position]);
                editor.remove(contactPos + "quickAction");
                // commit writes synchronously, so the values are saved before the update broadcast
                // is sent.
                editor.commit();
                notifyWidgetUpdate();
                finish();
            }
        });
    }

    private void notifyWidgetUpdate() {
        // Wrapped in an array because it is sent under the widget_ids extra.
        int[] widgetIds = new int[]{this.widgetId};
        if (widgetIds[0] != -1) {
            // An explicit component, so only WidgetProvider4x1 receives this update action.
            Intent intent = new Intent(getBaseContext(), WidgetProvider4x1.class);
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            intent.putExtra("widget_ids", widgetIds);
            sendBroadcast(intent);
        }
    }

    /**
     * Leaves the preferences untouched.
     */
    public void onClickCancel(View view) {
        finish();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called before setContentView, as Android requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        View rootView = findViewById(android.R.id.content);
        if (rootView != null) {
            AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
            alphaAnimation.setDuration(400);
            AnimationSet animationSet = new AnimationSet(true);
            animationSet.addAnimation(alphaAnimation);
            rootView.setAnimation(animationSet);
        }
        this.widgetId = getIntent().getExtras().getInt("widgetId", -1);
        this.contactPos = getIntent().getIntExtra("contactPos", -1);
        // Order matters: theming needs the inflated views, and the list needs the arrays loadApps
        // fills.
        setContentView(R.layout.appchooser);
        applyTheme();
        loadApps();
        setUpList();
    }

    // Returns a lighter, the base and a darker shade of the color, all with the given alpha
    private int[] computeGradientColors(int startColor, int alpha) {
        int baseAlpha = Color.alpha(startColor);
        int baseColor = startColor;
        int[] gc = new int[3];
        float[] centerHsv = new float[3];
        double changePercent = 0.05d;
        int endColor;
        Color.colorToHSV(startColor, centerHsv);
        int r = Color.red(startColor);
        int g = Color.green(startColor);
        int b = Color.blue(startColor);
        // Perceived brightness from weighted squared channels; the default 0xFF3B4F51, channels
        // 59, 79 and 81, gives sqrt(838.9 + 4312.5 + 446.1), about 74.
        int y = (int) Math.sqrt(((r * r) * 0.241d) + ((g * g) * 0.691d) + ((b * b) * 0.068d));
        // Brighter bases get HSV value minus 0.05 and plus 0.025, so the default's 81/255, about
        // 0.318, becomes about 0.268 and 0.343. Darker bases get two slightly darker shades, minus
        // 0.0075 and minus 0.0125.
        if (y >= 35) {
            float tmp = centerHsv[2];
            centerHsv[2] = (float) (centerHsv[2] - changePercent);
            startColor = Color.HSVToColor(baseAlpha, centerHsv);
            // Restores the value so the second shift starts from the base and not from the first
            // shifted value.
            centerHsv[2] = tmp;
            centerHsv[2] = (float) (centerHsv[2] + (changePercent / 2.0d));
            endColor = Color.HSVToColor(baseAlpha, centerHsv);
        } else {
            float tmp = centerHsv[2];
            centerHsv[2] = (float) (centerHsv[2] - 0.0075d);
            startColor = Color.HSVToColor(baseAlpha, centerHsv);
            centerHsv[2] = tmp;
            centerHsv[2] = (float) (centerHsv[2] + ((-changePercent) / 4.0d));
            endColor = Color.HSVToColor(baseAlpha, centerHsv);
        }
        // The mask keeps the low 24 bits (red, green, blue), and alpha replaces the top byte.
        // The base's own alpha is dropped.
        gc[0] = (0x00FFFFFF & endColor) | (alpha << 24);
        gc[1] = (0x00FFFFFF & baseColor) | (alpha << 24);
        gc[2] = (0x00FFFFFF & startColor) | (alpha << 24);
        return gc;
    }

    /**
     * Sorts the entries by collating their values in the current locale, then parses each key back
     * to an int, so keys must be integer strings.
     */
    private <K extends Comparable<String>, V extends Comparable<String>> int[] sortKeysByValue(Map<K, V> mapToSort) {
        Locale currentLocale = getResources().getConfiguration().locale;
        // A HashMap has no order of its own, so entries with equal labels keep its iteration
        // order; Collections.sort is stable.
        List<Map.Entry<K, V>> list = new LinkedList<>(mapToSort.entrySet());
        final Collator collator = Collator.getInstance(currentLocale);
        // TERTIARY strength lets case and accent differences decide the order, so apple and Apple
        // are not treated as equal.
        collator.setStrength(Collator.TERTIARY);
        Collections.sort(list, new Comparator<Map.Entry<K, V>>() {
            public int compare(Map.Entry<K, V> entry1, Map.Entry<K, V> entry2) {
                // If the cast or the comparison throws, entry1 is reported as the smaller.
                int res = -1;
                try {
                    res = collator.compare((String) entry1.getValue(), (String) entry2.getValue());
                } catch (Exception e) {
                }
                return res;
            }
        });
        int[] intKeys = new int[list.size()];
        int j = 0;
        for (Map.Entry<K, V> entry : list) {
            // Keys come from String.valueOf(i), so "3" parses back to 3.
            intKeys[j] = Integer.valueOf(String.valueOf(entry.getKey()));
            j++;
        }
        return intKeys;
    }
}
