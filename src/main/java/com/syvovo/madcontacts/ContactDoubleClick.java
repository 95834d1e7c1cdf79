/*
 * Shows a dimmed popup menu for one slot of a home-screen widget, letting the user open, remove or
 * replace the slot's entry, set or clear its quick action, or go to reordering, preferences and
 * the app chooser. onCreate reads the widget id and slot position from the intent and loads that
 * widget's own preferences file. It then turns the slot's key into a display name before
 * applyLayout styles the popup and removes the rows that do not fit the entry. The click handlers
 * either write the slot's keys in the same preferences file and broadcast a widget update, or hand
 * off to another activity with a scale-up animation; most of them then finish.
 */
package com.syvovo.madcontacts;

import android.annotation.SuppressLint;
import android.app.ActivityOptions;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class ContactDoubleClick extends AppCompatActivity {
	/**
	 * Name shown in the popup, filled by resolveContactName; set to empty when a contact lookup
	 * throws.
	 */
	private String contactName;
	/**
	 * widgetId is -1 when absent from the intent, which makes notifyWidgetUpdated skip its
	 * broadcast; contactPos is the slot index used to build keys such as "contactKey"+contactPos.
	 */
	private int widgetId, contactPos;
	/**
	 * Per-widget preferences file, named with widgetId appended, loaded in onCreate before
	 * anything else reads it.
	 */
	private SharedPreferences prefs;
	/**
	 * Either the key passed in the intent or the one stored for the slot; the prefixes
	 * "application" and "morecontacts" mark special entries, and anything else is taken as a
	 * contacts lookup key.
	 */
	private String contactKey;
	/**
	 * Stays true for application and morecontacts entries; only a contact lookup key clears it,
	 * and applyLayout then keeps the open and quick action rows.
	 */
	private boolean isSpecialEntry = true;
	/**
	 * Set in onCreate when the intent carries its own contactKey; it switches quick action storage
	 * from the slot-based key to the contact-based key and hides the slot-editing rows.
	 */
	private boolean fromMoreContacts = false;
	
	/**
	 * Returns the three left-to-right gradient stops: one edge, the base color, the other edge.
	 * All three take bgndAlpha as alpha, replacing the background's own alpha.
	 */
	private int[] getGradientColors(int bgndColor, int bgndAlpha) {
		int colors[] = new int[3];		
		// The background's own alpha only feeds the HSV conversions below; the last three lines
		// replace it with bgndAlpha.
		int alpha = Color.alpha(bgndColor); // alpha (between 0 and 255)
		
		float[] hsv = new float[3];
		Color.colorToHSV(bgndColor, hsv);
		int r = Color.red(bgndColor);
		int g = Color.green(bgndColor);
		int b = Color.blue(bgndColor);
		// Weighted perceived brightness from 0 to 255; for the default 0xFF034173 (r 3, g 65, b
		// 115) it gives sqrt(2.2 + 2919.5 + 899.3) ≈ 61, so the first branch is taken.
		int hsp = (int) Math.sqrt(0.241 * (r*r) + 0.691 * (g*g) + 0.068 * (b*b));
		// Brighter colors get a wider spread: the right edge drops 0.05 in value and the left edge
		// rises 0.025, so the gradient runs lighter, base, darker.
		if (hsp >= 35) {
			float vOrig = hsv[2];
			hsv[2] -= 0.05;
			colors[2] = Color.HSVToColor(alpha, hsv);
			// Value is restored before the second shift so both edges are offset from the base
			// rather than from each other.
			hsv[2] = vOrig;
			hsv[2] += 0.025;
			colors[0] = Color.HSVToColor(alpha, hsv);
		} else {
			// For very dark colors both edges only darken slightly, the left edge (0.0125) more
			// than the right (0.0075).
			float vOrig = hsv[2];
			hsv[2] -= 0.0075;
			colors[2] = Color.HSVToColor(alpha, hsv);
			hsv[2] = vOrig;
			hsv[2] -= 0.0125;
			colors[0] = Color.HSVToColor(alpha, hsv);
		}
		
		// Keeps only the RGB bits and puts bgndAlpha in the top byte; with bgndAlpha 204 every
		// stop gets 0xCC as alpha.
		colors[0] = (bgndAlpha<<24) | (colors[0] & 0xFFFFFF);
		colors[1] = (bgndAlpha<<24) | (bgndColor & 0xFFFFFF);
		colors[2] = (bgndAlpha<<24) | (colors[2] & 0xFFFFFF);
	
		return colors;
	}
	
	/**
	 * Derives contactName from contactKey and clears isSpecialEntry only for plain contact keys.
	 */
	private void resolveContactName() {
		// The 11-character prefix "application" is followed by a package name, or by
		// "Preferences", which is shown as is without a package lookup.
		if(contactKey.startsWith("application")) {
			contactName = contactKey.substring(11);
			if(!"Preferences".equals(contactName)) {
				PackageManager packageManager = getPackageManager();
				try {
					contactName = (String)packageManager.getApplicationLabel(packageManager.getApplicationInfo(contactName, 0));
				} catch (final PackageManager.NameNotFoundException e) {
					// A package the package manager cannot find empties the slot and refreshes the
					// widget.
					prefs.edit().putString("contactKey"+contactPos, "").commit();
					notifyWidgetUpdated();
					finish();
				}			
			}
		}
		else if(contactKey.startsWith("morecontacts")) {
			// "morecontacts" is 12 characters. The name ends at the last ';', so "morecontactsAll
			// Contacts;-1" gives "All Contacts".
			contactName = contactKey.substring(12);
			int iPos = contactName.lastIndexOf(";");
			if(iPos!=-1) {
				contactName = contactName.substring(0,iPos);
			}
		}
		else {
			isSpecialEntry = false;
			// The key is treated as a contacts lookup key; lookupContact resolves it to a contact
			// URI, and the display name is read from the first row.
			Uri contactUri = Uri.withAppendedPath(Contacts.CONTENT_LOOKUP_URI, contactKey);
			try {
				contactUri = Contacts.lookupContact(getContentResolver(), contactUri);
			    String[] projection = new String[] {Phone.DISPLAY_NAME};
		        Cursor cursor = getContentResolver().query(contactUri, projection, null, null, null);
		        try {
		            if (cursor.moveToFirst()) {
	            		contactName = cursor.getString(cursor.getColumnIndex(Phone.DISPLAY_NAME));
		            }
		        } finally {
		            // Closed in finally so the cursor is released even when reading the name
		            // throws.
		            cursor.close();
		        }			
			} catch(Exception e) {
				// Any exception in the lookup leaves an empty name, which applyLayout treats as a
				// slot with no entry.
				contactName = "";
			}
		}
	}

	/**
	 * Styles the popup from the widget's preferences file and prunes rows that do not apply to the
	 * current entry; it reads contactName, isSpecialEntry and fromMoreContacts, so it must run
	 * after resolveContactName.
	 */
	private void applyLayout() {
    	SharedPreferences customPrefs = getSharedPreferences("com.syvovo.madcontacts.preferences"+widgetId, MODE_PRIVATE);

		float scale = getResources().getDisplayMetrics().density;

		// dim the background
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);		
		WindowManager.LayoutParams params = getWindow().getAttributes();
		// Replaces the 0.5 set in onCreate, since this method runs later.
		params.dimAmount = 0.4f;
		getWindow().setAttributes(params);
		
		int bgndColor = customPrefs.getInt("bgndColorCScreen", 0xFF034173);
		// The stored value is a transparency percentage: 20 gives opacity 80 and alpha round(2.55
		// * 80) = 204, while the default 0 gives 255.
		int bgndOpacity = 100 - (customPrefs.getInt("bgndTransCScreen", 0));
		int bgndAlpha = (int)Math.round(2.55*bgndOpacity);
		
		// determine edge colors
		int[] edgeColors = getGradientColors(bgndColor, bgndAlpha);
		
		int borderColor = customPrefs.getInt("borderColorWithTransCScreen", 0x26FFFFFF);
		
		// Shape for background
		GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, edgeColors);
		gradient.setShape(GradientDrawable.RECTANGLE);
		gradient.setCornerRadius(5 * scale);
		gradient.setStroke(Math.round(1 * scale), borderColor);
		
		// Shape for shadow		
		float[] outerR = new float[] {5 * scale, 5 * scale, 5 * scale, 5 * scale, 5 * scale, 5 * scale, 5 * scale, 5 * scale};
		RoundRectShape rr = new RoundRectShape(outerR, null, null);
		ShapeDrawable shadow = new ShapeDrawable(rr);        
		// Translucent black layer drawn under the gradient as a drop shadow.
		shadow.getPaint().setColor(0x60000000);		

		LayerDrawable layerDrawable = new LayerDrawable(new Drawable[] {shadow, gradient});
		// The shadow is pushed 1dp right and down while the gradient stops 3dp short on the right
		// and 4dp at the bottom, so the shadow shows only along those two edges.
		layerDrawable.setLayerInset(0, Math.round(1 * scale), Math.round(1 * scale), 0, 0);
		layerDrawable.setLayerInset(1, 0, 0, Math.round(3 * scale), Math.round(4 * scale));
    	
		LinearLayout layoutMain = (LinearLayout)findViewById(R.id.layoutMain);
		layoutMain.setBackgroundDrawable(layerDrawable);
		
		View flRemoveContact = findViewById(R.id.flRemoveContact);	
	   	View flContact = findViewById(R.id.flContact);	
    	
    	// apply textcolor
    	int textColor = customPrefs.getInt("textColorCScreen", 0xFFFFFFFF);

        TextView tvTitle = (TextView)findViewById(R.id.tvTitle);
        tvTitle.setTextColor(textColor);
        TextView tvFillView = (TextView)findViewById(R.id.tvFillView);
        tvFillView.setTextColor(textColor);
        TextView tvContact = (TextView)findViewById(R.id.tvContact);
        tvContact.setTextColor(textColor);
        TextView tvContactGroup = (TextView)findViewById(R.id.tvContactGroup);
        tvContactGroup.setTextColor(textColor);
        TextView tvWidgetPrefs = (TextView)findViewById(R.id.tvWidgetPrefs);
        tvWidgetPrefs.setTextColor(textColor);
        TextView tvChooseApp = (TextView)findViewById(R.id.tvChooseApp);
        tvChooseApp.setTextColor(textColor);
        findViewById(R.id.line1).setBackgroundColor(borderColor);
        
        // top
        Button btnReorderContacts = (Button)findViewById(R.id.btnReorderContacts);
        TextView tvContactName = (TextView)findViewById(R.id.tvContactName);
        TextView tvRemoveContact = (TextView)findViewById(R.id.tvRemoveContact);        
		
		View flOpenContact = findViewById(R.id.flOpenContact);
		TextView tvOpenContact = (TextView)findViewById(R.id.tvOpenContact);

		View flQuickAction = findViewById(R.id.flQuickAction);
		
		// Row backgrounds use the flat base color, not the gradient, with the same alpha as the
		// gradient.
		int bgndColorWithTrans = (bgndColor & 0xFFFFFF) | (bgndAlpha<<24);
		flOpenContact.setBackgroundColor(bgndColorWithTrans);
		flQuickAction.setBackgroundColor(bgndColorWithTrans);
		flRemoveContact.setBackgroundColor(bgndColorWithTrans);
		flContact.setBackgroundColor(bgndColorWithTrans);
		findViewById(R.id.flContactGroup).setBackgroundColor(bgndColorWithTrans);
		findViewById(R.id.flWidgetPrefs).setBackgroundColor(bgndColorWithTrans);
		findViewById(R.id.flChooseApp).setBackgroundColor(bgndColorWithTrans);
		
		int layoutPos = customPrefs.getInt("layoutPos", 0);		
		boolean keepSorted = customPrefs.getBoolean("keepSorted", false);
		boolean lockToGroup = customPrefs.getBoolean("lockToGroup", false);
		// Manual reordering is hidden when the layout position is non-zero, the list is kept
		// sorted, or it is locked to a group.
		if(layoutPos > 0 || keepSorted || lockToGroup) {
			btnReorderContacts.setVisibility(View.GONE);
		}
		else {
			btnReorderContacts.setTextColor(textColor);
		}
		
        // An empty name means the slot has no usable entry, so the rows that act on an entry are
        // removed and the fill options remain.
        if("".equals(contactName)) {
        	layoutMain.removeView(tvContactName);
        	layoutMain.removeView(flRemoveContact);
        	layoutMain.removeView(flOpenContact);
        	layoutMain.removeView(flQuickAction);
        	
        	// With lockToGroup set, the single-contact fill row is removed as well.
        	if(customPrefs.getBoolean("lockToGroup", false)) {
            	((ViewGroup)findViewById(R.id.layoutFillView)).removeView(flContact);        		
        	}
        }
        else {
            tvContactName.setText(contactName);
        	tvContactName.setTextColor(textColor);
            
            tvOpenContact.setText(getResources().getString(R.string.open)+" "+contactName);
            tvOpenContact.setTextColor(textColor);
            
            tvRemoveContact.setText(getResources().getString(R.string.remove)+" "+contactName);
            tvRemoveContact.setTextColor(textColor);
        	
            tvFillView.setText(getResources().getString(R.string.fill_spot2)+" "+ contactName+ " "+ getResources().getString(R.string.fill_spot3));
        	
        	if(customPrefs.getBoolean("lockToGroup", false)) {
            	((ViewGroup)findViewById(R.id.layoutFillView)).removeView(flContact);        		
        	}
        	// Plain contacts keep the quick action row; application and morecontacts entries lose
        	// the open and quick action rows instead.
        	if(!isSpecialEntry) {
        		final TextView tvQuickAction = (TextView)findViewById(R.id.tvQuickAction);
        		// A quick action is stored per slot as contactPos+"quickAction" for a normal slot,
        		// and per contact as contactKey+"quickAction" when opened from more contacts or
        		// with lockToGroup; the label offers to set one when the key in use is empty and
        		// to remove it otherwise. onClickQuickAction repeats this test, so both must
        		// change together.
        		if("".equals(customPrefs.getString(contactPos+"quickAction", "")) && !fromMoreContacts && !customPrefs.getBoolean("lockToGroup", false)
        				|| "".equals(customPrefs.getString(contactKey+"quickAction", "")) && (fromMoreContacts || customPrefs.getBoolean("lockToGroup", false)))
        			tvQuickAction.setText(getResources().getString(R.string.set_quick));
        		else
        			tvQuickAction.setText(getResources().getString(R.string.remove_quick));
        		
        		tvQuickAction.setTextColor(textColor);
        		TextView tvQuickActionSmall = (TextView)findViewById(R.id.tvQuickActionSmall);
        		tvQuickActionSmall.setTextColor(textColor);
        		
        		// Opened from more contacts, the slot-editing rows (remove, fill and reorder) are
        		// dropped.
        		if(fromMoreContacts) {
                	layoutMain.removeView(flRemoveContact);
                	layoutMain.removeView(findViewById(R.id.layoutFillView));
                	layoutMain.removeView(btnReorderContacts);
        		}
        		if(customPrefs.getBoolean("lockToGroup", false)) {
                	layoutMain.removeView(flRemoveContact);        		
        		}
        	}
        	else {
            	layoutMain.removeView(flOpenContact);
            	layoutMain.removeView(flQuickAction);
        	}
        }
	}
	
	/**
	 * Asks WidgetProvider4x1 to redraw this widget by broadcasting ACTION_APPWIDGET_UPDATE with
	 * the id under the "widget_ids" extra; nothing is sent when widgetId is -1.
	 */
	private void notifyWidgetUpdated(){
        int[] appWidgetIds = {widgetId};

		if(appWidgetIds[0] != -1){
            Intent intent = new Intent(getBaseContext(), WidgetProvider4x1.class);
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            intent.putExtra("widget_ids", appWidgetIds);
            sendBroadcast(intent);
		}
	}
		
	/**
	 * Fills the slot with the preferences entry, which resolveContactName shows as "Preferences",
	 * and drops any quick action kept for the slot.
	 */
	public void onClickAddWidgetPrefs(View view) {
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString("contactKey"+contactPos, "applicationPreferences");
		edit.remove(contactPos+"quickAction");
		edit.commit();
		
		notifyWidgetUpdated();
		
		finish();
	}
	
	@SuppressLint("NewApi")
	public void onClickAnotherApp(View view) {
		// AppChooser gets the widget and slot ids; this popup closes right after starting it.
		Intent i = new Intent(this, AppChooser.class);
		i.putExtra("widgetId", widgetId);
		i.putExtra("contactPos", contactPos);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		startActivity(i, ActivityOptions.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight()).toBundle());
	
		finish();
	}
	
	public void onClickCancel(View view) {
		finish();
	}
	
	@SuppressLint("NewApi")
	public void onClickContact(View view) {
		Intent i = new Intent(this, ContactClick.class);
		i.putExtra("widgetId", widgetId);
		i.putExtra("contactPos", contactPos);
		// An empty contactKey is passed instead of the current one, unlike onClickOpenContact.
		i.putExtra("contactKey", "");
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		startActivity(i, ActivityOptions.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight()).toBundle());
	
		finish();
	}	
	
	/**
	 * Unlike most handlers it does not finish, so the popup stays behind the Info screen.
	 */
	public void onClickInfo(View view) {
		Intent i = new Intent(this, Info.class);
		i.putExtra("widgetId", widgetId);
		startActivity(i, ActivityOptions.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight()).toBundle());
	}
	
	@SuppressLint("NewApi")
	public void onClickMoreContacts(View view) {
    	// Opens the same per-widget file that onCreate loaded into prefs.
    	SharedPreferences customPrefs = getSharedPreferences("com.syvovo.madcontacts.preferences"+widgetId, MODE_PRIVATE);
		SharedPreferences.Editor edit = customPrefs.edit();		
		// resolveContactName parses this back to the name "All Contacts", dropping the part after
		// the last ';'.
		edit.putString("contactKey"+contactPos, "morecontactsAll Contacts;-1");
		edit.remove(contactPos+"quickAction");
		edit.commit();
		
		notifyWidgetUpdated();
		
		finish();
	}
	
	/**
	 * Hands the current key to ContactClick together with the bypassQA flag, then closes.
	 */
	public void onClickOpenContact(View view) {
		Intent i = new Intent(this, ContactClick.class);
		i.putExtra("widgetId", widgetId);
		i.putExtra("contactPos", contactPos);
		i.putExtra("contactKey", contactKey);
		i.putExtra("bypassQA", true);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		startActivity(i, ActivityOptions.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight()).toBundle());
	
		finish();
	}
	
	@SuppressLint("NewApi")
	public void onClickQuickAction(View view) {
		// Same key choice as in applyLayout: with no quick action stored, ContactClick is opened
		// in quick action mode and this popup closes.
		if("".equals(prefs.getString(contactPos+"quickAction", "")) && !fromMoreContacts && !prefs.getBoolean("lockToGroup", false)
				|| "".equals(prefs.getString(contactKey+"quickAction", "")) && (fromMoreContacts || prefs.getBoolean("lockToGroup", false))) {
			Intent i = new Intent(this, ContactClick.class);
			i.putExtra("widgetId", widgetId);
			i.putExtra("contactPos", contactPos);
			i.putExtra("contactKey", contactKey);
			i.putExtra("quickAction", true);
			i.putExtra("fromMoreContacts", fromMoreContacts);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			startActivity(i, ActivityOptions.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight()).toBundle());
		
			finish();
		} else {
			// Otherwise the stored action is cleared in place and the popup stays open with its
			// label reset.
			SharedPreferences.Editor edit = prefs.edit();
			
			TextView tvQuickAction = (TextView)findViewById(R.id.tvQuickAction);
			tvQuickAction.setText(getResources().getString(R.string.set_quick));
			
			// The contact-based key is always cleared; the slot-based key only for a normal slot,
			// matching where applyLayout looks.
			edit.remove(contactKey+"quickAction").commit();
			
			if(!prefs.getBoolean("lockToGroup", false) && !fromMoreContacts)
				edit.remove(contactPos+"quickAction").commit();
			
			notifyWidgetUpdated();
		}
	}
	
	public void onClickRemoveContact(View view) {
		SharedPreferences.Editor edit = prefs.edit();
		
		// A morecontacts entry also has group id, number filter and favourite-group keys for this
		// slot, which are dropped with it.
		if(prefs.getString("contactKey"+contactPos, "").startsWith("morecontacts")) {
			edit.remove(contactPos+"groupId");
			edit.remove(contactPos+"onlyNumbers");
			edit.remove("groupIsFav"+contactPos);
		}
		
		// Removing the preferences entry from the last slot (position 19 under the default total
		// of 20) also sets noWidgetPrefs.
		if(contactPos == prefs.getInt("totalContacts", 20) - 1
				&& prefs.getString("contactKey"+contactPos, "").equals("applicationPreferences")) {
			edit.putBoolean("noWidgetPrefs", true);
		}
		
		// This single commit writes every edit queued above together with the emptied key.
		edit.putString("contactKey"+contactPos, "").commit();
		
		notifyWidgetUpdated();

		finish();
	}
	
	@SuppressLint("NewApi")
	public void onClickReorderContacts(View view) {
		Intent i = new Intent(this, ReorderContacts.class);
		i.putExtra("widgetId", widgetId);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		startActivity(i, ActivityOptions.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight()).toBundle());
	
		finish();
	}
	
	@SuppressLint("NewApi")
	public void onClickWidgetPrefs(View view) {
		Intent i = new Intent(this, Preferences.class);				
		i.putExtra("widgetId", widgetId);		
		
		// With a null view nothing is started; the popup stays open either way.
		if (view != null)
			startActivity(i, ActivityOptions.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight()).toBundle());
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		// Both ids default to -1 when missing.
		widgetId = extras.getInt("widgetId", -1);
		contactPos = intent.getIntExtra("contactPos", -1);
		
		prefs = getSharedPreferences("com.syvovo.madcontacts.preferences"+widgetId, MODE_PRIVATE);
		// The theme is set before super.onCreate and setContentView so the window is built with
		// it.
		if(!prefs.getBoolean("bgndIsDark", true)) {
			super.setTheme(R.style.AppCompatThemeLight);
		}
		
		super.onCreate(savedInstanceState);
		
		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
        // Fades the content in over 400 ms when the content view already exists here.
        View root = findViewById(android.R.id.content);
        if (root != null) {
	        
	        Animation anim = new AlphaAnimation(0f, 1f);
	        anim.setDuration(400);
	
	        AnimationSet set = new AnimationSet(true);
	        set.addAnimation(anim);
	        
	        root.setAnimation(set);	
        }
		
		// dim the background
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.dimAmount = 0.5f;
		getWindow().setAttributes(params);
		
		setContentView(R.layout.contactdoubleclick);
		// A contactKey in the intent marks a launch from more contacts; otherwise the key stored
		// for the slot is used.
		contactKey = getIntent().getStringExtra("contactKey");
		if(contactKey == null)
			contactKey = prefs.getString("contactKey"+contactPos, "");
		else
			fromMoreContacts = true;
		
		// The name must be resolved first because applyLayout reads contactName and
		// isSpecialEntry.
		resolveContactName();
		applyLayout();
	}

}
