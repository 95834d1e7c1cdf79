/*
 * Shows a themed overlay for one contact of a home-screen widget, from which the user calls,
 * texts, emails, maps or messages the contact through other apps, or records one of those actions
 * as a quick action that later runs at once. onCreate reads the widget id and that widget's
 * preferences, fills the static ContactData holder through loadContact, and then takes one of four
 * paths: it replays a stored quick action, hands over to the system contact screen or contact
 * picker, or builds the screen with applyTheme, setupActionButtons, setupEmailSpinner,
 * setupPhoneBar, showMapButton and setupGestures in that order. Spinner choices go through
 * onItemSelected into index fields and per-contact preferences, which the onClick handlers then
 * read. The action handlers end by calling onPause, which closes the activity shortly afterwards
 * unless awaitingPermission is set. onDestroy may later refresh the shared contact cache and ask
 * the widget to redraw.
 */
package com.syvovo.madcontacts;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.text.Html;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.makeramen.roundedimageview.RoundedImageView;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Implements OnItemSelectedListener so that all six spinners share one onItemSelected, which tells
 * them apart by view id. Most state lives either in the fields below or in the static ContactData
 * holder, and the setup methods must run after loadContact has filled that holder.
 */
public final class ContactClick extends AppCompatActivity implements AdapterView.OnItemSelectedListener {
	/**
	 * A spinner field stays null when its action is disabled in preferences; later steps use a
	 * null spinner to mean that action is off and skip or remove its row.
	 */
	private Spinner callSpinner, smsSpinner, whatsappSpinner, viberSpinner, skypeSpinner, emailSpinner;
	private LinearLayout mainLayout;
	private SharedPreferences prefs;
	private SharedPreferences.Editor prefsEditor;
	/**
	 * Screen density multiplier; every size in dp below is multiplied by it, so 10 dp on a density
	 * of 2.0 becomes 20 pixels.
	 */
	private float density;
	/**
	 * bgndColor is the base colour from preferences, and bgndColorWithTrans is the same RGB with
	 * the user's transparency as its alpha byte. sdkVersion is read once in onCreate and gates the
	 * fade animations of the phone bar.
	 */
	private int bgndColor, textColor, borderColor, bgndColorWithTrans, sdkVersion;
	/**
	 * Three colours from computeColors, ordered lighter, base, darker, used for the main
	 * background gradient and for every dialog. The field stays null until applyTheme runs, which
	 * showDialog checks for.
	 */
	private int[] gradientColors;
	/**
	 * Both stay -1 when the intent has no such extra. With widgetId -1 the preferences file name
	 * ends in "-1", and onClickAdvOptions opens the info screen instead of the contact menu.
	 */
	private int contactPos = -1, widgetId = -1;
	/**
	 * Positions in the ContactData arrays chosen by the spinners; only onItemSelected changes
	 * them. When no spinner fires they stay 0, which is what performQuickAction needs after it
	 * swaps the arrays for a single entry.
	 */
	private int callIndex = 0, smsIndex = 0, whatsappIndex = 0, viberIndex = 0, skypeIndex = 0, emailIndex = 0;
	/**
	 * String arrays from resources, indexed directly by the provider's type codes; phone types are
	 * clamped to this length in setupActionButtons before any lookup.
	 */
	private String[] phoneTypeNames, emailTypeNames;
	private TextView callTypeText, smsTypeText, whatsappTypeText, viberTypeText, skypeTypeText, emailTypeText;
	/**
	 * Lookup key of the shown contact. It also prefixes per-contact preference keys such as the
	 * saved spinner choices and the quick action of a group-locked or extra contact.
	 */
	private String contactKey = null;
	/**
	 * When true, the action handlers store the chosen action in preferences instead of launching
	 * another app.
	 */
	private boolean quickAction = false;
	private boolean fromMoreContacts = false;
	private boolean fromOnReceive = false;
	private boolean fromReorder = false;
	private GestureDetector gestureDetector;
	/**
	 * The view that started a call which had to wait for the phone permission, so
	 * onRequestPermissionsResult can repeat the call from the same view.
	 */
	private View pendingView;
	/**
	 * Set while a system dialog or another screen is expected to come to the front, so that
	 * onPause does not close this activity; onRequestPermissionsResult clears it again.
	 */
	private boolean awaitingPermission = false;
	private boolean isDarkTheme = true;
	/**
	 * True while the contact list is scrolled to its top; onFling only allows the downward swipe
	 * that closes the screen in that state.
	 */
	private boolean scrolledToTop = true;


    /**
     * Reads the colour, transparency and shape preferences, computes the gradient colours, and,
     * when the content view exists, styles the photo, name and background. Every later setup step
     * reads the colour fields set here.
     */
    private void applyTheme() {
        // setup theme colors
        density = getResources().getDisplayMetrics().density;

        // Darkens the home screen behind this window and makes the window itself very slightly
        // see-through.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.dimAmount = 0.40f; // Dim level. 0.0 - no dim, 1.0 - completely opaque
        lp.alpha = 0.98f;
        getWindow().setAttributes(lp);

        // Base colour, border and text colour fall back to built-in defaults when the preference
        // has never been saved.
        bgndColor = prefs.getInt("bgndColorCScreen", 0xff034173);
        // convert trans % to alpha value (transparency)
        int transparencyRemaped = (int) Math.round((100-prefs.getInt("bgndTransCScreen", 0))*2.55);

        // The gradient colours get the same alpha as bgndColorWithTrans, so the photo card and the
        // spinner frames look equally transparent.
        gradientColors = computeColors(bgndColor, transparencyRemaped);

        borderColor = prefs.getInt("borderColorWithTransCScreen", 0x26ffffff);
        textColor = prefs.getInt("textColorCScreen", 0xffffffff);
        // The alpha goes into the top byte and the RGB of the base colour is kept; with alpha 153
        // and the default base this gives 0x99034173.
        bgndColorWithTrans = (transparencyRemaped << 24) | (bgndColor & 0x00ffffff);

        // bgndIsDark picks the light or dark styling used throughout, such as the light round-rect
        // drawables and the text shadow on the name.
        isDarkTheme = prefs.getBoolean("bgndIsDark", true);

        mainLayout = (LinearLayout) findViewById(R.id.layoutMain);

		// Null when no content view was set, as on the quick action path where showDialog calls
		// applyTheme only to get the colours; the view styling is then skipped.
		if (mainLayout != null) {
			RoundedImageView roundPhotoView = (RoundedImageView)findViewById(R.id.contactPhoto);
			roundPhotoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			roundPhotoView.mutateBackground(true);
			// Uses the bitmap loadContact left in ContactData.photo, so the contact must be loaded
			// before this runs.
			roundPhotoView.setImageDrawable(new BitmapDrawable(getResources(), ContactData.photo));
			roundPhotoView.setBorderWidth(density);
			roundPhotoView.setBorderColor(borderColor);

			TextView contactName = (TextView) findViewById(R.id.contactName);

			// A pale shadow under the name when the theme is light.
			if (!isDarkTheme) contactName.setShadowLayer(1, 1, 1, 0xffdddddd);
			contactName.setTextColor(textColor);
			contactName.setText(ContactData.displayName);

            // The background runs left to right from the lighter to the darker colour, with a 1 dp
            // border in the border colour.
            GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, gradientColors);
            gradient.setShape(GradientDrawable.RECTANGLE);
            gradient.setStroke(Math.round((density * 1)), borderColor);

			RoundRectShape rrs = null;
            // Shape codes: 2, also the default, gives 10 dp round corners, 3 gives a 60 dp radius
            // drawn as a circle, and any other value gives nearly square 1 dp corners. The photo,
            // the gradient and the shadow all get the same radius so their outlines line up.
            int photoShape = prefs.getInt("photoShape", 2);

            // round corners
            if (photoShape == 2) {
                roundPhotoView.setCornerRadius((density * 10.0f));
                gradient.setCornerRadius(density * 10.0f);
                // RoundRectShape takes eight radii, an x and y value for each of the four corners,
                // so all eight entries hold the same radius.
                rrs = new RoundRectShape(new float[] { 10.0f * density, 10.0f * density, 10.0f * density, 10.0f * density,
                10.0f * density, 10.0f * density, 10.0f * density, 10.0f * density }, null, null);
            // circle
            } else if (photoShape == 3) {
                roundPhotoView.setCornerRadius((density * 60.0f));
                gradient.setCornerRadius(density * 60.0f);
                rrs = new RoundRectShape(new float[] { 60.0f * density, 60.0f * density, 60.0f * density, 60.0f * density,
                60.0f * density, 60.0f * density, 60.0f * density, 60.0f * density }, null, null);

                // extra spacing for the circle shape
				View pusher = new View(this);
				// The circle case adds a 32 dp empty view and extra top padding on the button row,
				// giving space for the larger round photo.
				pusher.setMinimumHeight(Math.round(32.0f * density));

                mainLayout.addView(pusher);
                findViewById(R.id.rlBtns).setPadding(0, Math.round(28.0f * density),
                Math.round(3.0f * density), 0);

            // square corners
            } else {
                roundPhotoView.setCornerRadius(density);
                gradient.setCornerRadius(density);
				rrs = new RoundRectShape(new float[] { density, density, density, density,
                density, density, density, density }, null, null);
            }
            // A semi-transparent black shape with the same corner radius is drawn under the
            // gradient as a drop shadow.
            ShapeDrawable shadow = new ShapeDrawable(rrs);
            shadow.getPaint().setColor(0x60000000);
            Drawable[] layers = { shadow, gradient };
            LayerDrawable layerDrawable = new LayerDrawable(layers);
            // The shadow layer starts 1 dp right and down, while the gradient layer stops 3 dp
            // before the right edge and 4 dp above the bottom, so the shadow shows along the right
            // and bottom.
            layerDrawable.setLayerInset(0, Math.round((density * 1)), Math.round((density * 1)), 0, 0);
            layerDrawable.setLayerInset(1, 0, 0, Math.round((density * 3)), Math.round((density * 4)));

            mainLayout.setBackgroundDrawable(layerDrawable);
		}
    }

	

	/**
	 * Configures the call, SMS, WhatsApp, Viber, Skype and email rows. Enabled rows get their
	 * spinner field and type label, disabled rows are removed from the layout. It then builds the
	 * phone number list, shares it between the phone spinners and selects each one's saved or
	 * default number.
	 */
	private void setupActionButtons() {

		// Each action follows the same pattern: when enabled in preferences, tint its spinner
		// frame and keep the spinner and type label; otherwise remove the whole row from its
		// parent layout. Call, SMS and email are on by default, the other three are off.
		if (prefs.getBoolean("callEnabled", true)) {
			findViewById(R.id.flCallSpinner).setBackgroundColor(bgndColorWithTrans);
			callSpinner = (Spinner) findViewById(R.id.callSpinner);

			callTypeText = (TextView)findViewById(R.id.callType);
			if (!isDarkTheme) callTypeText.setBackgroundResource(R.drawable.tvroundrectlight);
		} else {
            View v = findViewById(R.id.callLayout);

            // The row may be missing from the chosen layout, so it is only removed when found.
            if (v != null) {
                ((LinearLayout) v.getParent()).removeView(v);
            }
        }

		if (prefs.getBoolean("smsEnabled", true)) {
			findViewById(R.id.flSmsSpinner).setBackgroundColor(bgndColorWithTrans);
			smsSpinner = (Spinner) findViewById(R.id.smsSpinner);
			smsTypeText = (TextView)findViewById(R.id.smsType);

			if (!isDarkTheme) smsTypeText.setBackgroundResource(R.drawable.tvroundrectlight);
		} else {
            View v = findViewById(R.id.smsLayout);

            if (v != null) {
                ((LinearLayout) v.getParent()).removeView(v);
            }
        }

		if(prefs.getBoolean("whatsappEnabled", false)) {
			findViewById(R.id.flWhatsappSpinner).setBackgroundColor(bgndColorWithTrans);
			whatsappSpinner = (Spinner) findViewById(R.id.whatsappSpinner);
			whatsappTypeText = (TextView)findViewById(R.id.whatsappType);

			if (!isDarkTheme) whatsappTypeText.setBackgroundResource(R.drawable.tvroundrectlight);

		} else {
            View v = findViewById(R.id.whatsappLayout);

            if (v != null) {
                ((LinearLayout) v.getParent()).removeView(v);
            }
        }

		if(prefs.getBoolean("viberEnabled", false)) {
			findViewById(R.id.flViberSpinner).setBackgroundColor(bgndColorWithTrans);
			viberSpinner = (Spinner) findViewById(R.id.viberSpinner);

			viberTypeText = (TextView)findViewById(R.id.viberType);
			if (!isDarkTheme) viberTypeText.setBackgroundResource(R.drawable.tvroundrectlight);
		} else {
            View v = findViewById(R.id.viberLayout);

            if (v != null) {
                ((LinearLayout)v.getParent()).removeView(v);
            }
        }

        // setup skype
		if(prefs.getBoolean("skypeEnabled", false)) {
			findViewById(R.id.flSkypeSpinner).setBackgroundColor(bgndColorWithTrans);
			skypeSpinner = (Spinner) findViewById(R.id.skypeSpinner);

			skypeTypeText = (TextView)findViewById(R.id.skypeType);
			if (!isDarkTheme) skypeTypeText.setBackgroundResource(R.drawable.tvroundrectlight);

		} else {
            View v = findViewById(R.id.skypeLayout);

            if (v != null) {
                ((LinearLayout)v.getParent()).removeView(v);
            }
        }

		// setup email
		if(prefs.getBoolean("emailEnabled", true)) {
			findViewById(R.id.flEmailSpinner).setBackgroundColor(bgndColorWithTrans);
			emailSpinner = (Spinner) findViewById(R.id.emailSpinner);

			emailTypeText = (TextView)findViewById(R.id.emailType);
			if (!isDarkTheme) emailTypeText.setBackgroundResource(R.drawable.tvroundrectlight);
		} else {
            View v = findViewById(R.id.emailLayout);

            if (v != null) {
                ((LinearLayout) v.getParent()).removeView(v);
            }
        }

        // An empty phone list is treated like no list; the else branch below puts a placeholder in
        // its place.
        if (ContactData.phoneNumbers != null && ContactData.phoneNumbers.length != 0) {
            // Display strings are built in a separate array so ContactData.phoneNumbers keeps the
            // bare numbers that the handlers dial.
            String phoneNumbersWtype[] = new String[ContactData.phoneNumbers.length];
            // types beyond the known type names are reset to 0
            int length = phoneTypeNames.length;
            // sanitize number type values and create display array
            for (int i = 0; i < ContactData.phoneNumbers.length; i++) {
                phoneNumbersWtype[i] = ContactData.phoneNumbers[i];

                // The reset is written back into ContactData.phoneTypes, so later lookups in
                // setupPhoneBar and onItemSelected also stay in range. Because Phone.TYPE_CUSTOM
                // is 0, such a number is then handled like a custom-labelled one.
                if (ContactData.phoneTypes[i] >= length) {
                    ContactData.phoneTypes[i] = 0;
                }

                // A non-empty type name is appended after " - "; otherwise a custom-typed number
                // shows its own label instead. A number with neither stays bare. onItemSelected
                // later cuts the text at " - " for the selected view.
                if (!"".equals(phoneTypeNames[ContactData.phoneTypes[i]]))
                    phoneNumbersWtype[i] += " - " + phoneTypeNames[ContactData.phoneTypes[i]];
                else if (ContactData.phoneTypes[i] == 0 && ContactData.phoneLabels[i] != null && !ContactData.phoneLabels[i].equals("")) {
                    phoneNumbersWtype[i] += " - " + ContactData.phoneLabels[i];
                }
            }

            // One adapter serves all phone spinners, so they show the same numbers in the same
            // order and their positions index the same ContactData arrays.
            ArrayAdapter<String> aAdapter = new ContactAdapter(this.getApplicationContext(), android.R.layout.simple_spinner_item, phoneNumbersWtype);

            if (callSpinner != null) {
                // The key combines the action and the contact, so each contact remembers its own
                // number per action; -1 means nothing saved yet.
                int defaultCall = prefs.getInt("defaultCall" + contactKey, -1);

                // A missing or out-of-range saved position falls back to the first mobile number,
                // else to 0. Example: types [HOME, MOBILE] with nothing saved gives position 1.
                if (defaultCall == -1 || defaultCall >= ContactData.phoneNumbers.length) {
                    defaultCall = 0;
                    for (int i = 0; i < ContactData.phoneTypes.length; i++) {
                        if (ContactData.phoneTypes[i] == Phone.TYPE_MOBILE) {
                            defaultCall = i;
                            break;
                        }
                    }
                }

                callTypeText.setTextColor(textColor);
                callTypeText.setText(phoneTypeNames[ContactData.phoneTypes[defaultCall]]);
                callSpinner.setAdapter(aAdapter);
                // The listener is set before setSelection because onItemSelected is the only place
                // that moves the chosen position into callIndex and saves it.
                callSpinner.setOnItemSelectedListener(this);
                callSpinner.setSelection(defaultCall);

                // set a better icon depending if number is mobile or home
                if (ContactData.phoneTypes[defaultCall] == Phone.TYPE_MOBILE) {
                    ((ImageView) findViewById(R.id.callBtn)).setImageResource(R.drawable.cellphone);
                } else if (ContactData.phoneTypes[defaultCall] == Phone.TYPE_HOME) {
                    ((ImageView) findViewById(R.id.callBtn)).setImageResource(R.drawable.homephone);
                } else if (ContactData.phoneTypes[defaultCall] == Phone.TYPE_WORK){
                    ((ImageView) findViewById(R.id.callBtn)).setImageResource(R.drawable.workphone);
                } else if (ContactData.phoneTypes[defaultCall] == Phone.TYPE_PAGER) {
                    ((ImageView) findViewById(R.id.callBtn)).setImageResource(R.drawable.pager);
                } else {
                    ((ImageView) findViewById(R.id.callBtn)).setImageResource(R.drawable.phone);
                }
            }

			// Same defaulting as for calls, saved under "defaultSms" plus the contact key.
			if (smsSpinner != null) {
                int defaultSms = prefs.getInt("defaultSms" + contactKey, -1);

                if (defaultSms == -1 || defaultSms >= ContactData.phoneNumbers.length) {
                    defaultSms = 0;
                    for (int i = 0; i < ContactData.phoneTypes.length; i++) {
                        if (ContactData.phoneTypes[i] == Phone.TYPE_MOBILE) {
                            defaultSms = i;
                            break;
                        }
                    }
                }

                smsTypeText.setTextColor(textColor);
                smsTypeText.setText(phoneTypeNames[ContactData.phoneTypes[defaultSms]]);
                smsSpinner.setAdapter(aAdapter);
                smsSpinner.setOnItemSelectedListener(this);
                smsSpinner.setSelection(defaultSms);
			}


			// Same defaulting, saved under "defaultWhatsapp" plus the contact key.
			if (whatsappSpinner != null) {
                int defaultWhatsapp = prefs.getInt("defaultWhatsapp" + contactKey, -1);

                if (defaultWhatsapp == -1 || defaultWhatsapp >= ContactData.phoneNumbers.length) {
                    defaultWhatsapp = 0;
                    for (int i = 0; i < ContactData.phoneTypes.length; i++) {
                        if (ContactData.phoneTypes[i] == Phone.TYPE_MOBILE) {
                            defaultWhatsapp = i;
                            break;
                        }
                    }
                }

                whatsappTypeText.setTextColor(textColor);
                whatsappTypeText.setText(phoneTypeNames[ContactData.phoneTypes[defaultWhatsapp]]);
                whatsappSpinner.setAdapter(aAdapter);
                whatsappSpinner.setOnItemSelectedListener(this);
				whatsappSpinner.setSelection(defaultWhatsapp);
			}

			// Same defaulting, saved under "defaultViber" plus the contact key.
			if (viberSpinner != null) {
                int defaultViber = prefs.getInt("defaultViber" + contactKey, -1);

                if (defaultViber == -1 || defaultViber >= ContactData.phoneNumbers.length) {
                    defaultViber = 0;
                    for (int i = 0; i < ContactData.phoneTypes.length; i++) {
                        if (ContactData.phoneTypes[i] == Phone.TYPE_MOBILE) {
                            defaultViber = i;
                            break;
                        }
                    }
                }

                viberTypeText.setTextColor(textColor);
                viberTypeText.setText(phoneTypeNames[ContactData.phoneTypes[defaultViber]]);
                viberSpinner.setAdapter(aAdapter);
                viberSpinner.setOnItemSelectedListener(this);
				viberSpinner.setSelection(defaultViber);

			}

			// Same defaulting, saved under "defaultSkype" plus the contact key.
			if (skypeSpinner != null) {
                int defaultSkype = prefs.getInt("defaultSkype" + contactKey, -1);

                if (defaultSkype == -1 || defaultSkype >= ContactData.phoneNumbers.length) {
                    defaultSkype = 0;
                    for (int i = 0; i < ContactData.phoneTypes.length; i++) {
                        if (ContactData.phoneTypes[i] == Phone.TYPE_MOBILE) {
                            defaultSkype = i;
                            break;
                        }
                    }
                }

                skypeTypeText.setTextColor(textColor);
                skypeTypeText.setText(phoneTypeNames[ContactData.phoneTypes[defaultSkype]]);
                skypeSpinner.setAdapter(aAdapter);
                skypeSpinner.setOnItemSelectedListener(this);
                skypeSpinner.setSelection(defaultSkype);
			}

		} else {
            // A one-element placeholder keeps the arrays non-null for later code; setupPhoneBar
            // compares the first entry against this same no_number string to skip the bar.
            ContactData.phoneNumbers = new String[]{getResources().getString(R.string.no_number)};
            ContactData.phoneTypes = new Integer[]{0};
            ContactData.phoneLabels = new String[]{""};

            // Only rows still present, marked by a non-null spinner, are removed, since without
            // numbers none of the phone actions has anything to use.
            if (callSpinner != null) {
                View v = findViewById(R.id.callLayout);

                if (v != null) ((LinearLayout)v.getParent()).removeView(v);
            }

            if (smsSpinner != null) {
                View v = findViewById(R.id.smsLayout);

                if (v != null) ((LinearLayout)v.getParent()).removeView(v);
            }

            if (whatsappSpinner != null) {
                View v = findViewById(R.id.whatsappLayout);

                if (v != null) ((LinearLayout)v.getParent()).removeView(v);
            }

            if (viberSpinner != null) {
                View v = findViewById(R.id.viberLayout);

                if (v != null) ((LinearLayout)v.getParent()).removeView(v);
            }

            if (skypeSpinner != null) {
                View v = findViewById(R.id.skypeLayout);

                if (v != null) ((LinearLayout)v.getParent()).removeView(v);
            }
		}
	}

	/**
	 * Fills the email spinner, or puts a placeholder in ContactData and removes the email row when
	 * the contact has no address. It must run after setupActionButtons, which sets emailSpinner
	 * only when email is enabled.
	 */
	private void setupEmailSpinner() {
		if (ContactData.emailAddresses == null || ContactData.emailAddresses.length == 0) { // displaying "no email" as first email
			// The "no email" string becomes the single address so the email arrays are never null
			// afterwards.
			ContactData.emailAddresses = new String[]{getResources().getString(R.string.no_email)};
			ContactData.emailTypes = new Integer[]{0};
			ContactData.emailLabels = new String[]{""};

			if (emailSpinner != null) {
                View v = findViewById(R.id.emailLayout);

                if (v != null) ((LinearLayout)v.getParent()).removeView(v);
            }

		} else {
			if (emailSpinner != null) {
				String emailsWtype[] = new String[ContactData.emailAddresses.length];

				for (int i = 0; i < ContactData.emailAddresses.length; i++) {

					// Custom-typed addresses show their own label after " - ", the others the
					// resource name for their type code.
					if (ContactData.emailTypes[i] == Email.TYPE_CUSTOM) {
						emailsWtype[i] = ContactData.emailAddresses[i] + " - " + ContactData.emailLabels[i];
					} else {
						emailsWtype[i] = ContactData.emailAddresses[i] + " - " + emailTypeNames[ContactData.emailTypes[i]];
					}
				}

                ArrayAdapter<String> aAdapter = new ContactAdapter(this.getApplicationContext(), android.R.layout.simple_spinner_item, emailsWtype);
                aAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                // Unlike the phone defaults, no type is preferred here: an unsaved or out-of-range
                // choice selects the first address.
                int defaultEmail = prefs.getInt("defaultEmail" + contactKey, 0);

                if (defaultEmail >= ContactData.emailAddresses.length) {
                    defaultEmail = 0;
                }

                emailTypeText.setTextColor(textColor);
                emailTypeText.setText(emailTypeNames[ContactData.emailTypes[defaultEmail]]);
                emailSpinner.setAdapter(aAdapter);
                emailSpinner.setOnItemSelectedListener(this);
                emailSpinner.setSelection(defaultEmail);
            }
        }
    }

	/**
	 * Routes touches on the scroll view to a gesture detector and tracks whether the content is at
	 * its top, which onFling needs before closing the screen on a downward swipe.
	 */
	private void setupGestures() {
		gestureDetector = new GestureDetector(this, new GestureListener());

		ContactScrollView contactScrollView = (ContactScrollView) findViewById(R.id.contactScrollView);
        contactScrollView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returns the detector's answer; GestureListener accepts every down event so a
				// fling can be recognised.
				return gestureDetector.onTouchEvent(event);
			}

		});

        contactScrollView.setOnScrollViewListener(new ContactScrollView.OnScrollViewListener() {
			@Override
			public void onScrollChanged2(ContactScrollView v, int l, int t, int oldl, int oldt) {
				// Reaching the top only counts after 150 ms, while any other scroll position
				// clears the flag at once, so a swipe that is still scrolling the content up
				// cannot close the screen.
				if (t == 0) {
					final Handler handlerTop = new Handler();
					handlerTop.postDelayed(new Runnable() {
						@Override
						public void run() {
							scrolledToTop = true;
						}
					}, 150);
				} else scrolledToTop = false;
			}
		});
	}

	/**
	 * The map button stays in its layout state and only becomes visible when loadContact found at
	 * least one postal address.
	 */
	private void showMapButton() {
		if(ContactData.postalAddresses != null && ContactData.postalAddresses.length > 0) {
			findViewById(R.id.mapContact).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Builds a horizontal bar with one tappable item per phone number, or a collapsed strip when
	 * the user hid the bar. Its arrow and strip both rewrite the showPhoneBar preference and call
	 * this method again to rebuild the bar.
	 */
	@SuppressLint("InlinedApi")
	private void setupPhoneBar() {
		final LinearLayout phoneBar = (LinearLayout) findViewById(R.id.llPhoneBar);
		final HorizontalScrollView phoneBarScroll = (HorizontalScrollView) findViewById(R.id.hsvPhoneBar);
		// The count is read before the null test just below.
		int numberCount = ContactData.phoneNumbers.length;
		// a single number only gets a phone bar when the call button is disabled
		if (ContactData.phoneNumbers == null || numberCount <= 1) {
			// With at most one number and the call button shown, that number is already reachable
			// through the call button, so no bar is built.
			if (prefs.getBoolean("callEnabled", true)) {
				return;
			}

			// Also no bar when the single entry is the no_number placeholder set by
			// setupActionButtons, which therefore has to run first.
			if (ContactData.phoneNumbers == null
					|| ContactData.phoneNumbers[0].equals(getResources().getString(R.string.no_number))) {
				return;
			}
		}

		// A bar hidden by an earlier toggle has alpha 0, so it fades in over 125 ms on devices
		// that support the animation.
		if (phoneBar.getAlpha() == 0 && sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
			phoneBar.animate().alpha(1).setDuration(125).setListener(null);
		}

		if (prefs.getBoolean("showPhoneBar", true)) {
			for (int phoneIndex = 0; phoneIndex < numberCount; phoneIndex++) {

				// Inflating with the bar as root attaches the new item, and findViewById below
				// then has to find this newest copy.
				LayoutInflater.from(this).inflate(R.layout.phonebar_item, phoneBar);
				// manage diplay for list of phones
				LinearLayout singlePhone = (LinearLayout) findViewById(R.id.llPhone);
				// The tag holds the number's index, which onClickCall reads back when the item is
				// tapped.
				singlePhone.setTag(phoneIndex);

				// Each inflated view's id is cleared after use, so the next loop's findViewById
				// finds only the copy it just inflated and not an older one with the same id.
				singlePhone.setId(-1);

				// with fewer than 3 phones, use a fixed width for each phone
				if (numberCount < 3) {
					// With one or two numbers each item is fixed at 100 dp wide with a 20 dp right
					// margin, leaving the layout's own width rules for three or more.
					LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) singlePhone.getLayoutParams();
					lp.width = Math.round(100 * density);
					lp.setMargins(0, 0, Math.round(20 * density), 0);
				}

				if (!isDarkTheme) singlePhone.findViewById(R.id.llPhoneNumber)
						.setBackgroundResource(R.drawable.tvroundrectlight);

				TextView phoneType = (TextView) findViewById(R.id.tvPhoneType);

				// Custom types show the stored label; the try guards against a labels array
				// shorter than the number list, and on failure only logs the error.
				if (ContactData.phoneTypes[phoneIndex] == Phone.TYPE_CUSTOM) {
					try {
						phoneType.setText(ContactData.phoneLabels[phoneIndex]);
					} catch (Exception e) {
						Crashlytics.logException(e);
					}
				} else {
					phoneType.setText(phoneTypeNames[ContactData.phoneTypes[phoneIndex]]);
				}

				phoneType.setTextColor(textColor);
				phoneType.setId(-1);

				TextView phoneNumberText = (TextView) findViewById(R.id.tvPhoneNumber);
				phoneNumberText.setText(ContactData.phoneNumbers[phoneIndex]);
				phoneNumberText.setTextColor(textColor);
				phoneNumberText.setId(-1);

				ImageView phoneImage = (ImageView) findViewById(R.id.ivPhone);

				// set a better icon depending if number is mobile or home
				if (ContactData.phoneTypes[phoneIndex] == Phone.TYPE_MOBILE || ContactData.phoneTypes[phoneIndex] == Phone.TYPE_WORK_MOBILE) {
					phoneImage.setImageResource(R.drawable.cellphone);
				} else if (ContactData.phoneTypes[phoneIndex] == Phone.TYPE_HOME) {
					phoneImage.setImageResource(R.drawable.homephone);
				} else if (ContactData.phoneTypes[phoneIndex] == Phone.TYPE_WORK){
					phoneImage.setImageResource(R.drawable.workphone);
				} else if (ContactData.phoneTypes[phoneIndex] == Phone.TYPE_PAGER) {
					phoneImage.setImageResource(R.drawable.pager);
				} else {
					phoneImage.setImageResource(R.drawable.phone);
				}

				phoneImage.setId(-1);
			}

			// custom arrow view to hide phone bar
			ImageView ivPhoneBarArrow = new ImageView(this);
			// The arrow at the end of the bar collapses it, styled to match the dark or light
			// theme.
			ivPhoneBarArrow.setImageResource(R.drawable.arrowup);

			if (isDarkTheme) ivPhoneBarArrow.setBackgroundResource(R.drawable.tvroundrect);
			else ivPhoneBarArrow.setBackgroundResource(R.drawable.tvroundrectlight);

			ivPhoneBarArrow.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			// 30 dp wide and as tall as the bar, with small margins and side padding.
			LinearLayout.LayoutParams lpIV = new LinearLayout.LayoutParams(Math.round(30 * density), LinearLayout.LayoutParams.MATCH_PARENT);
			lpIV.setMargins(Math.round(4 * density), Math.round(4 * density),
					Math.round(4 * density), Math.round(1 * density));

			ivPhoneBarArrow.setLayoutParams(lpIV);
			ivPhoneBarArrow.setPadding(Math.round(5 * density), 0, Math.round(5 * density), 0);

			ivPhoneBarArrow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The preference is committed before the rebuild because setupPhoneBar reads
					// showPhoneBar to choose which branch to build.
					prefsEditor.putBoolean("showPhoneBar", false).commit();

					if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
						phoneBar.animate().alpha(0).setDuration(100).setListener(null);
						phoneBar.setAlpha(0);
					}
					// Existing items are removed first, since the rebuild only adds views and
					// would otherwise stack a second set.
					phoneBar.removeAllViews();
					setupPhoneBar();
				}
			});

			phoneBar.addView(ivPhoneBarArrow);
			
		} else {
			// Collapsed state: a single strip that brings the bar back when tapped.
			LayoutInflater.from(this).inflate(R.layout.phonebar_hidden, phoneBar);
			TextView tvHiddenPhoneBar = (TextView) findViewById(R.id.tvHiddenPhoneBar);
			tvHiddenPhoneBar.setTextColor(textColor);
			View clickForPhoneBar = findViewById(R.id.rlHiddenPhoneBar);
			
			if (!isDarkTheme) clickForPhoneBar.setBackgroundResource(R.drawable.tvroundrectlight);

			clickForPhoneBar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					prefsEditor.putBoolean("showPhoneBar", true).commit();

					// Alpha is set to 0 before the rebuild so its fade-in check at the start of
					// setupPhoneBar runs again.
					phoneBar.removeAllViews();
					if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
						phoneBar.animate().alpha(0).setDuration(100).setListener(null);
						phoneBar.setAlpha(0);
					}

					setupPhoneBar();
				}
			});
	
		}

        // The scroll container only becomes visible once the bar has content.
        phoneBarScroll.setVisibility(View.VISIBLE);
	}

    /**
     * Bumps the in-memory usage count and last-contact time of this contact in the widget's cache;
     * nothing is written to the contacts provider. addOrUpdateContact later copies these counters
     * into a fresh cache entry.
     */
    private void recordUsage() {
        if (WidgetProvider4x1.contactCache != null) {
            WidgetProvider4x1.ContactInfo ci = WidgetProvider4x1.contactCache.get(contactKey);

            if (ci != null) {
                ci.timesContacted++;
                ci.lastContacted = System.currentTimeMillis();
            }
        }
    }

    private void openContactInSystem() {
        // Opens the contact by lookup key in the system contacts app and closes this overlay.
        Uri mSelectedContactUri = Uri.withAppendedPath(Contacts.CONTENT_LOOKUP_URI, contactKey);
        Intent contactEditIntent = new Intent(Intent.ACTION_VIEW);
        contactEditIntent.setData(mSelectedContactUri);

        startActivity(contactEditIntent);
        finish();
    }

    /**
     * With a widget it opens the contact menu for this slot, adding the contact key only for an
     * extra contact that has no slot. Without a widget it opens the info screen. Both screens
     * scale up from the tapped view.
     */
    @SuppressLint("NewApi")
    public void onClickAdvOptions(View v) {
        if (widgetId != -1) {
            Intent advOptions = new Intent(this, ContactDoubleClick.class);
            advOptions.putExtra("widgetId", widgetId);
            advOptions.putExtra("contactPos", contactPos);
            // From more contacts there is no slot, so the menu is told the contact itself.
            if (fromMoreContacts) advOptions.putExtra("contactKey", contactKey);

            startActivity(advOptions, ActivityOptions.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight()).toBundle());
        } else {
            // opened without a widget
            Intent info;

            info = new Intent(this, Info.class);
            info.putExtra("widgetId", widgetId);
            startActivity(info, ActivityOptions.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight()).toBundle());
        }
    }

	/**
	 * Asks for the call permission first when needed and resumes later through
	 * onRequestPermissionsResult. It then picks the number either from a phone bar item's tag or
	 * from the call spinner, and either dials it or stores it as a quick action.
	 */
	@SuppressLint("NewApi")
    public void onClickCall(View v) {
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE)
				!= PackageManager.PERMISSION_GRANTED) {
			// awaitingPermission keeps onPause from closing the activity while the system
			// permission dialog covers it; request code 1 is the one onRequestPermissionsResult
			// handles for calls.
			awaitingPermission = true;
			pendingView = v;
			ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.CALL_PHONE}, 1);
		} else {

			int numberType = 0;
			String number;
			// a phone bar item carries its number index as tag
			if (v != null && !(v instanceof ImageButton)) {
				// Any view other than the call ImageButton is treated as a phone bar item carrying
				// its number index as tag; a null view, as from performQuickAction, uses
				// callIndex.
				number = ContactData.phoneNumbers[(int) v.getTag()];
				try {
					// the type may be missing
					numberType = ContactData.phoneTypes[(int) v.getTag()];
				} catch (Exception e) {}
			} else {
				number = ContactData.phoneNumbers[callIndex];
				try {
					// the type may be missing
					numberType = ContactData.phoneTypes[callIndex];
				} catch (Exception e) {}
			}

			// escape '#' for the tel uri
			try {
				// For example "*31#" becomes "*31%23", since a raw '#' would start the fragment
				// part of the tel URI.
				number = number.replace("#", "%23");
			} catch (Exception e) {}

			// ACTION_CALL dials at once without showing the dialer, which is why the permission
			// check above is needed.
			if (!quickAction) {
				Intent phoneCall = new Intent(Intent.ACTION_CALL);
				phoneCall.setData(Uri.parse("tel:" + number));

				try {
					if(v != null) {
						startActivity(phoneCall,
								ActivityOptions.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight()).toBundle());
					} else {
						startActivity(phoneCall);
					}
					recordUsage();

				} catch (Exception e) {
					Toast.makeText(this.getBaseContext(), "Cannot make a call...", Toast.LENGTH_LONG).show();
					Crashlytics.logException(e);
				}
			} else {
				// Widget slots store the quick action under the slot position; extra contacts and
				// group-locked widgets store it under the contact key. The stored form is "Call"
				// then "tel:" then the number, which performQuickAction cuts back to the number.
				if (!fromMoreContacts && !prefs.getBoolean("lockToGroup", false)) {
					prefsEditor.putString(contactPos + "quickAction", "Call" + "tel:" + number);
					// save number type for calls
					prefsEditor.putInt(contactPos + "quickType", numberType);
				} else {
					prefsEditor.putString(contactKey + "quickAction", "Call" + "tel:" + number);
					prefsEditor.putInt(contactKey + "quickType", numberType);
				}

				prefsEditor.commit();
			}

			// Calling onPause directly schedules the same delayed finish as leaving the screen,
			// unless a permission request is pending.
			onPause();
		}
	}
	
	@SuppressLint("NewApi")
    public void onClickEditContact(View v) {
		// awaitingPermission keeps this activity open behind the editor so that onActivityResult
		// with code 1002 can refresh the widget afterwards. The extra asks the contacts editor to
		// return once the contact is saved.
		try {
			awaitingPermission = true;
			Intent editContact = new Intent(Intent.ACTION_EDIT);
			editContact.putExtra("finishActivityOnSaveCompleted", true);
			// The editor is given the numeric contact id found by loadContact, not the lookup key.
			editContact.setData(Uri.withAppendedPath(Contacts.CONTENT_URI, String.valueOf(ContactData.contactId)));


            startActivityForResult(editContact, 1002);
		} catch (Exception e) {
			Crashlytics.logException(e);
			Toast.makeText(this.getBaseContext(), "Unable to edit contact. " +
			"Your device may not support contact edition.", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Sends mail to the address chosen in the email spinner, or stores "Email" plus the address as
	 * a quick action.
	 */
	@SuppressLint("NewApi")
    public void onClickEmail(View v) {
		if (!quickAction) {
			// The message/rfc822 type limits the chooser to mail apps.
			Intent email = new Intent(Intent.ACTION_SEND);
			email.setType("message/rfc822");
			email.putExtra(Intent.EXTRA_EMAIL  , new String[]{ContactData.emailAddresses[emailIndex]});

            // append a link to the app
            if (prefs.getBoolean("sentWith", false)) {
                // When the sentWith preference is on, a short signature with a link to the app is
                // put into the mail body.
                String linkToReplace = "https://play.google.com/store/apps/details?id=com.example.widgetapp";
                String link = "<a href=\"" + linkToReplace + "\">"
                        + "https://play.google.com/store/apps/details?id=com.example.widgetapp" + "</a></body></html>";

                // From Android N the two-argument fromHtml is used, since the one-argument form is
                // deprecated there.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    email.putExtra(android.content.Intent.EXTRA_TEXT, "\n\n"
                            + getResources().getString(R.string.sent_with) + "\n"
                            + Html.fromHtml(link, Html.FROM_HTML_MODE_LEGACY));
                } else {
                    email.putExtra(android.content.Intent.EXTRA_TEXT, "\n\n"
                            + getResources().getString(R.string.sent_with) + "\n"
                            + Html.fromHtml(link));
                }
            }

			try {
				if(v != null) {
					startActivity(email, ActivityOptions.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight()).toBundle());
				} else {
					startActivity(email);
				}

				recordUsage();
			} catch (ActivityNotFoundException e) {
				Crashlytics.logException(e);
				try {
					Intent intent = new Intent(Intent.ACTION_SENDTO);
					intent.setType("text/plain");
					intent.setData(Uri.parse("mailto:" + ContactData.emailAddresses[emailIndex]));
					startActivity(intent);

				}catch (Exception e1) {
					Crashlytics.logException(e1);
					Toast.makeText(this, "No email client found.", Toast.LENGTH_LONG).show();
				}
			}
		} else {
			// The email quick action is always stored under the contact key and also under the
			// slot position for a normal widget slot; performQuickAction cuts off the five letters
			// of "Email".
			prefsEditor.putString(contactKey + "quickAction", "Email" + ContactData.emailAddresses[emailIndex]).commit();
			if (!fromMoreContacts && !prefs.getBoolean("lockToGroup", false)) {
				prefsEditor.putString(contactPos + "quickAction", "Email" + ContactData.emailAddresses[emailIndex]).commit();
			}
			
			prefsEditor.commit();
		}

		onPause();
		
	}

	@SuppressLint("NewApi")
    public void onClickMap(View v) {
		// One address opens the maps web URL directly with it as the destination (daddr); more
		// than one shows a dialog listing them, whose items open the same kind of URL.
		if (ContactData.postalAddresses.length == 1) {
			try {
				Intent viewMap = new Intent(android.content.Intent.ACTION_VIEW,
				Uri.parse("http://maps.google.com/maps?" +
				"daddr=" + Uri.encode(ContactData.postalAddresses[0])));

				startActivity(viewMap, ActivityOptions.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight()).toBundle());

			} catch (Exception e) {
				Crashlytics.logException(e);
				Toast.makeText(this.getBaseContext(), "Unable to get contact address", Toast.LENGTH_LONG).show();
			}
		} else {
			showDialog(getResources().getString(R.string.choose_address), "choose_address");
		}
	}

	/**
	 * Builds a Skype URI, preferring the contact's Skype account over the phone number, then opens
	 * Skype or stores the URI as a quick action.
	 */
	@SuppressLint("NewApi")
    public void onClickSkype(View v) {
		// A plain number from the contact matches neither test below; a URI replayed by
		// performQuickAction already starts with "tel:" or ends with "?chat" and is used as is.
		String targetNormalized = null;
		// use skype account if number cannot be used
		if (!ContactData.phoneNumbers[skypeIndex].startsWith("tel:")
			&& !ContactData.phoneNumbers[skypeIndex].endsWith("?chat")) {
			// handle situation when Skype name may be used

			Cursor skypeCur = this.getContentResolver().query(Data.CONTENT_URI, new String[] {"sourceid"},
			"account_type=? AND mimetype= ? AND contact_id= ?",
			new String[] {"com.skype.contacts.sync", "vnd.android.cursor.item/name", String.valueOf(ContactData.contactId)}, null);

			// The data row of the Skype sync account holds the account name in sourceid, giving
			// "skype:<name>?chat"; without such a row or on any error the phone number is dialled
			// as "tel:<number>".
			try {
				if (skypeCur.moveToFirst()) {
					targetNormalized = "skype:" + skypeCur.getString(skypeCur.getColumnIndex("sourceid")) + "?chat";
				} else {
					// in case Skype name can't be retrieved, use regular number
					targetNormalized = "tel:" + ContactData.phoneNumbers[skypeIndex];
				}
			} catch (Exception e) {
				// in case Skype name can't be retrieved, use regular number
				targetNormalized = "tel:" + ContactData.phoneNumbers[skypeIndex];
			} finally {
				skypeCur.close();
			}
		} else { // if phone number is valid
			targetNormalized = ContactData.phoneNumbers[skypeIndex];
		}

		if (!quickAction) {
			Intent skype = new Intent(Intent.ACTION_VIEW,
			Uri.parse(targetNormalized));

			// The intent names Skype's main activity explicitly, so only Skype can handle it and
			// its absence ends in the toast below.
			skype.setComponent(new ComponentName("com.skype.raider",
			"com.skype.raider.Main"));
			// The two flags are separate bits, so adding them gives the same value as OR-ing them.
			skype.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK +
			Intent.FLAG_ACTIVITY_TASK_ON_HOME);

			try {
				if(v != null) {
					startActivity(skype,
							ActivityOptions.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight()).toBundle());
				} else {
					startActivity(skype);
				}

				recordUsage();
			} catch (Exception e) {
				Toast.makeText(this.getBaseContext(), "Skype not found...", Toast.LENGTH_LONG).show();
			}
		} else {
			// Saved as "Skype" followed by the URI; performQuickAction drops those five letters,
			// so "Skypetel:5550100" is replayed as "tel:5550100".
			prefsEditor.putString(contactKey + "quickAction", "Skype" + targetNormalized);

			if (!fromMoreContacts && !prefs.getBoolean("lockToGroup", false)) {
				prefsEditor.putString(contactPos + "quickAction", "Skype" + targetNormalized);
			}

			prefsEditor.commit();
		}

		onPause();
	}

	@SuppressLint("NewApi")
    public void onClickSms(View v) {
		if (!quickAction) {
			// The sms: URI opens the messaging app addressed to the selected number with an empty
			// body.
			Intent sendToSms = new Intent(Intent.ACTION_SENDTO, Uri.parse("sms:" + ContactData.phoneNumbers[smsIndex]));
			sendToSms.putExtra("sms_body", "");
			sendToSms.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK +
			Intent.FLAG_ACTIVITY_TASK_ON_HOME);

			try {
				if(v != null) {
					startActivity(sendToSms, ActivityOptions.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight()).toBundle());
				}else {
					startActivity(sendToSms);
				}
				recordUsage();
			} catch (Exception e) {
				Toast.makeText(this.getBaseContext(), "Cannot send SMS...", Toast.LENGTH_LONG).show();
				Crashlytics.logException(e);
			}
		} else {
			// For example "Smssms:5550100"; performQuickAction drops the first seven characters to
			// get back "5550100".
			prefsEditor.putString(contactKey + "quickAction", "Smssms:"
			+ ContactData.phoneNumbers[smsIndex]);

			if (!fromMoreContacts && !prefs.getBoolean("lockToGroup", false)) {
				prefsEditor.putString(contactPos + "quickAction", "Smssms:"
				+ ContactData.phoneNumbers[smsIndex]);
			}
			
			prefsEditor.commit();
		}

		onPause();
	}

	@SuppressLint("NewApi")
    public void onClickViber(View v) {
		if (!quickAction) {
			Intent viber = new Intent(Intent.ACTION_VIEW);
			// Targets Viber's start activity directly with the number URI-encoded inside a tel
			// URI.
			viber.setClassName("com.viber.voip","com.viber.voip.WelcomeActivity");
			viber.setData(Uri.parse("tel:" + Uri.encode(ContactData.phoneNumbers[viberIndex])));

			try {
				if(v != null) {
					startActivity(viber, ActivityOptions.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight()).toBundle());
				} else {
					startActivity(viber);
				}
				recordUsage();
			} catch (Exception e) {
				Toast.makeText(this.getBaseContext(), "Viber not found...", Toast.LENGTH_LONG).show();
			}
		} else {
			// Stored as "Vibertel:" plus the number; the nine-character prefix is removed on
			// replay.
			prefsEditor.putString(contactKey + "quickAction", "Vibertel:"
			+ ContactData.phoneNumbers[viberIndex]);

			if (!fromMoreContacts && !prefs.getBoolean("lockToGroup", false)) {
				prefsEditor.putString(contactPos + "quickAction", "Vibertel:"
				+ ContactData.phoneNumbers[viberIndex]);
			}

			prefsEditor.commit();
		}

		onPause();
	}

	@SuppressLint("NewApi")
    public void onClickWhatsapp(View v) {
		// launch whatsapp unless a quick action is being set
		if(!quickAction) { 
			// Opens WhatsApp on the contact's chat or voice-call data row when one exists, else
			// through the send API with the raw phone number, or stores a quick action.
			String idToSend = null;
			String type;
			// mimetype of the whatsapp data row to open
			if(prefs.getBoolean("whatsappCall", false)) {
				// The whatsappCall preference selects which kind of WhatsApp data row to open: the
				// voice call row or the profile row.
				type = "vnd.android.cursor.item/vnd.com.whatsapp.voip.call";
			} else {
				type = "vnd.android.cursor.item/vnd.com.whatsapp.profile";
			}

			// Find WhatsApp Id
			String COLUMNS[] = new String[] { Data._ID, Data.MIMETYPE };
			// All data rows of this contact are read, and their MIME type is compared in Java
			// below rather than in the query.
			Cursor whatsapp = this.getContentResolver().query(Data.CONTENT_URI, COLUMNS, ContactsContract.Data.LOOKUP_KEY + "=?",
			new String[]{contactKey}, null);
			if (whatsapp != null) {
				// The loop does not break, so with several matching rows the id of the last one is
				// used.
				while (whatsapp.moveToNext()) {
					if (type.equals(whatsapp.getString(whatsapp.getColumnIndex(ContactsContract.Data.MIMETYPE)))) {
						// whatsapp data row id
						idToSend = String.valueOf(whatsapp.getLong(whatsapp.getColumnIndex(ContactsContract.Data._ID)));
					}
				}

				whatsapp.close();
			}

			Intent whatsAppIntent;
			// With a row id the intent points at that contacts data row with its MIME type;
			// otherwise the number goes into the send API's phone parameter.
			if(idToSend != null) {
				whatsAppIntent= new Intent(Intent.ACTION_VIEW);
				whatsAppIntent.setDataAndType(Uri.parse("content://com.android.contacts/data/" + idToSend), type );
			}else{
				whatsAppIntent= new Intent(Intent.ACTION_VIEW);
				whatsAppIntent.setData(Uri.parse("http://api.whatsapp.com/send?phone=" + ContactData.phoneNumbers[whatsappIndex]));
			}

			// Restricting the intent to the WhatsApp package keeps a browser from taking the
			// fallback URL, so a missing app ends in the toast instead.
			whatsAppIntent.setPackage("com.whatsapp");

			try {
				if(v != null) {
					startActivity(whatsAppIntent, ActivityOptions.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight()).toBundle());
				} else {
					startActivity(whatsAppIntent);
				}
				recordUsage();
			} catch (Exception e) {
				Toast.makeText(this.getBaseContext(), "Whatsapp not found...", Toast.LENGTH_LONG).show();
			}
		} else { // run in quick action
			// Stored as "Whatsappsmsto:" plus the number; the fourteen-character prefix is removed
			// on replay.
			prefsEditor.putString(contactKey + "quickAction", "Whatsappsmsto:"
			+ ContactData.phoneNumbers[whatsappIndex]);
			if (!fromMoreContacts && !prefs.getBoolean("lockToGroup", false)) {
				prefsEditor.putString(contactPos + "quickAction", "Whatsappsmsto:"
				+ ContactData.phoneNumbers[whatsappIndex]);
			}

			prefsEditor.commit();
		}

		onPause();
	}

	@SuppressLint("NewApi")
    public void onClickWidgetPrefs(View v) {
		// Opens the preferences of this widget.
		Intent prefsIntent = new Intent(this, Preferences.class);
		// The preferences screen gets the widget id and a flag saying it was opened from here.
		prefsIntent.putExtra("widgetId", widgetId);
		prefsIntent.putExtra("fromContactClick", true);
		
	    startActivity(prefsIntent,
		ActivityOptions.makeScaleUpAnimation(v, 0, 0, v.getWidth(), v.getHeight()).toBundle());
	}

	/**
	 * Entry point: sets up preferences and theme, checks the contacts permission, reads the intent
	 * extras, loads the contact and then picks exactly one path: pick a contact, replay a quick
	 * action, show this screen, or open the system contact screen.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The widget id is needed first because it names the preferences file: widget 12 reads
		// "com.syvovo.madcontacts.preferences12", and an intent without an id reads the file
		// ending in "-1".
		widgetId = getIntent().getIntExtra("widgetId", -1);

		prefs = getSharedPreferences("com.syvovo.madcontacts.preferences" + widgetId, Context.MODE_PRIVATE);
		prefsEditor = prefs.edit();

		// The light theme has to be set before super.onCreate, before any view of this activity is
		// created.
		if (!prefs.getBoolean("bgndIsDark", true)) super.setTheme(R.style.AppCompatThemeLight);

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Slides the overlay up from the bottom; slideOutAndFinish plays the matching slide down.
        overridePendingTransition(R.anim.slide_up, 0);

        sdkVersion = android.os.Build.VERSION.SDK_INT;

        // The analytics instance is shared through the widget provider; addOrUpdateContact logs
        // events through it and needs it to be set.
        if (WidgetProvider4x1.analytics == null) {
            WidgetProvider4x1.analytics = FirebaseAnalytics.getInstance(getApplicationContext());
        }

        // check for contact perms. if none, redirect
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS)
				!= PackageManager.PERMISSION_GRANTED) {

            // Without READ_CONTACTS the permission screen is opened in a new task and this
            // activity ends before anything queries contacts.
            Intent permissionsCheck = new Intent(this, PermissionsCheck.class);
            permissionsCheck.putExtra("widgetId", widgetId);

            permissionsCheck.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            startActivity(permissionsCheck);

			finish();

            return;
		}
		
		contactPos = getIntent().getIntExtra("contactPos", -1);
		quickAction = getIntent().getBooleanExtra("quickAction", false);
		fromOnReceive = getIntent().getBooleanExtra("fromOnReceive", false);
		fromMoreContacts = getIntent().getBooleanExtra("fromMoreContacts", false);
		fromReorder = getIntent().getBooleanExtra("fromReorder", false);
		contactKey = getIntent().getStringExtra("contactKey");
		// bypassQA lets the caller open the full screen even when a quick action is stored.
		boolean bypassQA = getIntent().getBooleanExtra("bypassQA", false);

		phoneTypeNames = getResources().getStringArray(R.array.phonetypes_names);
		emailTypeNames = getResources().getStringArray(R.array.emailtypes_names);

		// get key if not passed through
		if (contactKey == null) {
			// A widget slot stores its contact under "contactKey" plus the slot position, so slot
			// 3 reads "contactKey3"; an empty string means the slot has no contact.
			contactKey = prefs.getString("contactKey" + contactPos, "");
		}

		if (WidgetProvider4x1.contactClickTask != null) {
			// A pending contact task started by the widget is cancelled before the static contact
			// data is rebuilt here.
			WidgetProvider4x1.contactClickTask.cancel(true);
		}

		// load contact if incorrect data exists, or if it was not passed through
		if (!fromOnReceive || !WidgetProvider4x1.contactsLoaded || ContactData.contactId == 0) {
			// The contact is reloaded unless the widget just loaded it for this opening.
			// ContactData.contactId is 0 only before any load, since loadContact sets -1 or a real
			// id.
			if (!contactKey.equals("")) {
                loadContact(this, contactKey, prefs.getInt(contactPos + "PicId", 0));
			}
		}

		// pick new contact only if none, or if no contacts IDs
		if (contactKey.equals("") || ContactData.contactId == -1) {
			// An empty slot, or a key that no longer resolves (contactId -1 from loadContact),
			// opens the contact picker instead of the screen.
			pickContact();

        // perform quick action only if an action is set. Enable again quick action
        } else if (!quickAction && !bypassQA && !fromMoreContacts
        && !"".equals(prefs.getString(contactPos + "quickAction", ""))) {
            // A normal widget slot with a stored action replays it without showing the screen,
            // unless the caller is setting a quick action or asked to bypass it.
            performQuickAction(prefs.getString(contactPos + "quickAction", ""));

            return;

        // lock to group will always launch quick actions. when setting quick action, group should not be locked
        } else if ( !quickAction && !bypassQA && !"".equals(prefs.getString(contactKey + "quickAction", ""))
        && (prefs.getBoolean("lockToGroup", false)
        || (fromMoreContacts && !getIntent().getBooleanExtra("longClickSoNoQuick", false)))) {
            // Actions stored under the contact key replay when the widget is locked to a group, or
            // for an extra contact unless it was opened by a long click.
            performQuickAction(prefs.getString(contactKey + "quickAction", ""));

            return;

        // if no advanced activity desired, launch default Android screen
        } else if (!prefs.getBoolean("defaultAndroidScreen", false) || quickAction) {
            // if no phone or email, immediate launch contact screen in Android
            if ((ContactData.phoneNumbers == null || ContactData.phoneNumbers.length == 0)
                    && (ContactData.emailAddresses == null || ContactData.emailAddresses.length == 0)) {
                // A contact with neither phone numbers nor email addresses has nothing to act on
                // here, so the system contact screen is shown instead.
                recordUsage();

                openContactInSystem();

                return;
            }

            // switch to right buttons if desired in prefs
            if (prefs.getBoolean("buttonsRightPref", false)) {
                // Two layouts with the same view ids, differing only in which side the buttons are
                // on.
                setContentView(R.layout.contactclickright);
            } else {
                setContentView(R.layout.contactclick);
            }

            // applyTheme must come first, since every later step reads the colours it sets.
            applyTheme();

            if (quickAction) {
                // When setting a quick action, a dialog explains the mode before the user taps an
                // action.
                showDialog(getResources().getString(R.string.quick_action_message), "setQuickAction");
            }

            // setupActionButtons must precede the next two calls: setupEmailSpinner needs
            // emailSpinner, and setupPhoneBar needs the no_number placeholder it may store.
            setupActionButtons();
            setupEmailSpinner();
            setupPhoneBar();
            showMapButton();
            setupGestures();
        } else {
            // The defaultAndroidScreen preference sends every normal open straight to the system
            // contact screen.
            recordUsage();

            openContactInSystem();
        }
	}

    /**
     * Marks the contact data as stale for the next opening and, in some modes, refreshes the
     * widget two seconds later from a posted callback.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Forces the next onCreate that comes from the widget to reload the contact instead of
        // trusting ContactData.
        WidgetProvider4x1.contactsLoaded = false;

        // The refresh runs for group-locked widgets, after a quick action was set from a widget
        // slot, and when the widget is kept sorted with any sortOrder other than 1.
        if (prefs.getBoolean("lockToGroup", false) || (quickAction && !fromMoreContacts)
        || (prefs.getBoolean("keepSorted", false) && prefs.getInt("sortOrder", 0) != 1)) {
            final Handler handlerH = new Handler();
            // The callback runs two seconds after destruction; its cache refresh is skipped for
            // group-locked widgets, but the update request is still sent.
            handlerH.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!prefs.getBoolean("lockToGroup", false)) {
                            addOrUpdateContact(ContactClick.this, widgetId, contactKey);
                        }

                        WidgetProvider4x1.requestUpdate(getBaseContext(), widgetId);
                    }
            }, 2000);
        }
    }

    /**
     * Static so callers outside this activity can fill ContactData for a lookup key: id, name,
     * deduplicated phone numbers, emails and postal addresses, and a square photo. On any failure
     * before the photo step it leaves contactId -1 and an empty name.
     */
    @SuppressLint("InlinedApi")
    public static void loadContact(Context c, String lookupKey, int defaultPhotoIndex) {
        boolean isNew;
        // Clears the previous contact's fields first, so a failed load cannot leave older numbers
        // or emails behind.
        WidgetProvider4x1.contactsLoaded = false;
        ContactData.contactId = -1;
        ContactData.displayName = "";
        ContactData.phoneNumbers = null;
        ContactData.phoneTypes = null;
        ContactData.emailAddresses = null;
        ContactData.emailTypes = null;

        // The old bitmap is recycled to free its memory before a new photo is decoded.
        if (ContactData.photo != null) {
            ContactData.photo.recycle();
        }

        ContactData.photo = null;
        // Photos are scaled to 295 dp square; on a density of 2.0 that is 590 by 590 pixels.
        int size = Math.round(295 * c.getResources().getDisplayMetrics().density);

        Uri mSelectedContactUri = Uri.withAppendedPath(Contacts.CONTENT_LOOKUP_URI, lookupKey);

        // on any error the contact is marked as not found
        try {
            ContentResolver cr = c.getContentResolver();
            // lookupContact resolves the lookup key to the current contact URI, which also works
            // when the contact's row id has changed since the key was stored.
            final Uri contactUri = Contacts.lookupContact(cr, mSelectedContactUri);
			Cursor mainCursor = cr.query(contactUri, new String[]{ContactsContract.Contacts._ID,
					ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER,
					ContactsContract.Contacts.PHOTO_URI}, null, null, null);

            if (mainCursor != null) {
                try {
                    if (mainCursor.moveToFirst()) {
                        // The id arrives as a string and is parsed; a non-numeric value throws
                        // into the outer catch and marks the contact as not found.
                        ContactData.contactId = Integer.valueOf(mainCursor.getString(mainCursor.getColumnIndex(ContactsContract.Contacts._ID)));

                        try {
                            ContactData.displayName = mainCursor.getString(mainCursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                        } catch (Exception e) {
                            ContactData.displayName = "";
                        }

                        int hasNumbers;
                        try {
                            // A failed HAS_PHONE_NUMBER read counts as no numbers, so the phone
                            // query below is skipped.
                            hasNumbers = Integer.parseInt(mainCursor.getString(mainCursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)));
                        } catch (Exception e) {
                            Crashlytics.logException(e);
                            hasNumbers = 0;
                        }

                        // if contact has numbers, query them all
                        if (hasNumbers > 0) {
                            String[] projection = new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER,
                                    ContactsContract.CommonDataKinds.Phone.TYPE,
                                    ContactsContract.CommonDataKinds.Phone.LABEL};

                            // Phone rows are queried by contact id, in the provider's default
                            // order.
                            Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                    projection,
                                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                                    new String[]{Long.toString(ContactData.contactId)}, null);


                            if (pCur != null) {
                                ArrayList<String> thePhoneNumbers = new ArrayList<String>();
                                ArrayList<Integer> thePhoneNumberTypes = new ArrayList<Integer>();
                                ArrayList<String> thePhoneNumberLabels = new ArrayList<String>();

                                while (pCur.moveToNext()) {
                                    try {
                                        String number = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                                        // Duplicates are dropped by exact string match, so "555
                                        // 0100" and "5550100" both stay.
                                        isNew = !thePhoneNumbers.contains(number);
                                        if (isNew) {
                                            thePhoneNumbers.add(number);
                                        } else {
                                            continue;
                                        }
                                        try {
                                            // The type and label are added right after their
                                            // number, so index i of the three lists normally
                                            // describes the same number.
                                            int phonetype = Integer.valueOf(pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE)));
                                            thePhoneNumberTypes.add(phonetype);
                                            // Only custom-typed numbers keep their label; every
                                            // other number gets an empty string so the lists keep
                                            // the same length.
                                            if (phonetype == Phone.TYPE_CUSTOM) {
                                                // keep labels aligned with the numbers
                                                thePhoneNumberLabels.add(pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL)));

                                            } else { // just create a space in array if there is no phone label
                                                thePhoneNumberLabels.add("");
                                            }
                                        } catch (Exception err) { // add an empty cell if there is an issue
                                            // An unreadable type becomes 0, which is
                                            // Phone.TYPE_CUSTOM, with an empty label.
                                            thePhoneNumberTypes.add(0);
                                            thePhoneNumberLabels.add("");
                                            Crashlytics.logException(err);
                                        }

                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }

                                pCur.close();
                                // The lists become arrays only after the cursor is closed; if the
                                // query returned null, phoneNumbers stays null.
                                ContactData.phoneNumbers = thePhoneNumbers.toArray(new String[thePhoneNumbers.size()]);
                                ContactData.phoneTypes = thePhoneNumberTypes.toArray(new Integer[thePhoneNumberTypes.size()]);
                                ContactData.phoneLabels = thePhoneNumberLabels.toArray(new String[thePhoneNumberLabels.size()]);
                            }
                        }

                        String[] projectionE = new String[]{ContactsContract.CommonDataKinds.Email.ADDRESS,
                                ContactsContract.CommonDataKinds.Email.TYPE,
                                ContactsContract.CommonDataKinds.Email.LABEL};

                        // Emails are always queried, whatever HAS_PHONE_NUMBER said.
                        Cursor eCur = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                                projectionE,
                                ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
                                new String[]{Long.toString(ContactData.contactId)}, null);

                        if (eCur != null) {
                            ArrayList<String> theEmailAddresses = new ArrayList<String>();
                            ArrayList<Integer> theEmailAddressesTypes = new ArrayList<Integer>();
                            ArrayList<String> theEmailAddressesLabels = new ArrayList<String>();

                            while (eCur.moveToNext()) {
                                try {
                                    String email = eCur.getString(eCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS));

                                    // skip duplicate emails
                                    isNew = !theEmailAddresses.contains(email);
                                    if (isNew) {
                                        theEmailAddresses.add(email);
                                    } else {
                                        continue;
                                    }

                                    try {
                                        // Same type and label alignment as for phone numbers, with
                                        // Email.TYPE_CUSTOM keeping its label.
                                        int emailType = Integer.valueOf(eCur.getString(eCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE)));
                                        theEmailAddressesTypes.add(emailType);
                                        if (emailType == Email.TYPE_CUSTOM) {
                                            // keep labels aligned with the addresses
                                            theEmailAddressesLabels.add(eCur.getString(eCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.LABEL)));
                                        } else { // just create a space in array if there is no email label
                                            theEmailAddressesLabels.add("");
                                        }
                                    } catch (Exception err) { // add an empty cell if there is an issue
                                        theEmailAddressesTypes.add(0);
                                        theEmailAddressesLabels.add("");
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }

                            eCur.close();
                            ContactData.emailAddresses = theEmailAddresses.toArray(new String[theEmailAddresses.size()]);
                            ContactData.emailTypes = theEmailAddressesTypes.toArray(new Integer[theEmailAddressesTypes.size()]);
                            ContactData.emailLabels = theEmailAddressesLabels.toArray(new String[theEmailAddressesLabels.size()]);
                        }

                        // query postal addresses
                        String[] projectionA = new String[]{StructuredPostal.FORMATTED_ADDRESS};

                        // Only the formatted address of each postal row is read, which is what the
                        // map intents need.
                        Cursor aCur = cr.query(StructuredPostal.CONTENT_URI,
                                projectionA,
                                StructuredPostal.CONTACT_ID + " = ?",
                                new String[]{Long.toString(ContactData.contactId)}, null);

                        if (aCur != null) {
                            ArrayList<String> thePostalAddresses = new ArrayList<String>();

                            while (aCur.moveToNext()) {
                                try {
                                    String address = aCur.getString(aCur.getColumnIndex(StructuredPostal.FORMATTED_ADDRESS));
                                    // Repeated formatted addresses are kept once.
                                    isNew = !thePostalAddresses.contains(address);
                                    if (isNew) {
                                        thePostalAddresses.add(address);
                                    } else {
                                        continue;
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }

                            aCur.close();
                            ContactData.postalAddresses = thePostalAddresses.toArray(new String[thePostalAddresses.size()]);
                        }

                        try {
                            AssetFileDescriptor fd;
                            // Any failure in this block, such as a missing photo URI or running
                            // out of memory while decoding, goes to the thumbnail fallback below.
                            Uri photoUri = Uri.parse(mainCursor.getString(mainCursor.getColumnIndex(ContactsContract.Contacts.PHOTO_URI)));

                            fd = cr.openAssetFileDescriptor(photoUri, "r");
                            Bitmap contactPhoto = BitmapFactory
                                    .decodeStream(fd.createInputStream());
                            fd.close();

                            // The decoded photo is scaled to the size square, stretching
                            // non-square images.
                            ContactData.photo = Bitmap.createScaledBitmap(contactPhoto, size, size, true);

                        } catch(Exception | OutOfMemoryError e) {
                            // fall back to the photo blob of the contact
                            System.gc();
                            // The fallback reads the contact's photo row blob; a null blob or a
                            // failed decode leaves the photo unset.
                            Cursor curPhoto = cr.query(Uri.withAppendedPath(contactUri, Contacts.Photo.CONTENT_DIRECTORY),
                                    new String[]{ContactsContract.CommonDataKinds.Photo.PHOTO}, null, null, null);

                            try {

                                if (curPhoto.moveToFirst()) {
                                    byte[] data = curPhoto.getBlob(0);

                                    if (data != null) {
                                        InputStream is = new ByteArrayInputStream(data);
                                        Bitmap contactPhoto = BitmapFactory.decodeStream(is);

                                        ContactData.photo = Bitmap.createScaledBitmap
                                                (contactPhoto, size, size, true);
                                    }
                                }
                            }catch(Exception | OutOfMemoryError oom) {
                                // A second failure is swallowed after a collection hint, so the
                                // default photo below is used.
                                System.gc();
                            } finally {
                                if (curPhoto != null) {
                                    curPhoto.close();
                                }
                            }
                        }
                    }
                } finally {
                    if (mainCursor != null) {
                        mainCursor.close();
                    }
                }
            }
        } catch (Exception e) {
			// An error anywhere from the lookup to the address queries marks the contact as not
			// found and returns before a default photo is set.
			ContactData.displayName = "";
            ContactData.contactId = -1;
			Crashlytics.logException(e);
			return;
        }

        // final check of photo. if none was loaded, load default photo
		if (ContactData.photo == null) {
			// defaultPhotoIndex indexes WidgetProvider4x1.defaultContactPhotos and must be within its
			// length.
			Bitmap contactPhotoDefault = BitmapFactory
			.decodeResource(c.getResources(),
			WidgetProvider4x1.defaultContactPhotos[defaultPhotoIndex]);

			// When no photo was found, a bundled default picture chosen by the widget's per-slot
			// index is scaled to the same size.
			contactPhotoDefault = Bitmap.createScaledBitmap(contactPhotoDefault, size, size, true);
			ContactData.photo = contactPhotoDefault;
		}
	}

	/**
	 * Refreshes one entry of the widget's shared contact cache from the contacts provider, keeping
	 * its usage counters. Without permission it only logs an analytics event; while a full load
	 * task runs it only requests a widget update.
	 */
	static void addOrUpdateContact(Context c, int widgetId, String lookupKey) {
		if (ContextCompat.checkSelfPermission(c, Manifest.permission.READ_CONTACTS)
				!= PackageManager.PERMISSION_GRANTED) {
			Bundle b = new Bundle();
			b.putString(FirebaseAnalytics.Param.ITEM_ID, "CC addOrUpdateContactInHM no contacts permission");
			// Needs WidgetProvider4x1.analytics to be set, as onCreate ensures.
			WidgetProvider4x1.analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, b);

			return;
		}

		// the running task refreshes everything, just request an update
		if (WidgetProvider4x1.contactLoadTask != null
				&& WidgetProvider4x1.contactLoadTask.getStatus() == AsyncTask.Status.RUNNING) {
			// The running load task will rebuild the cache anyway, so only a redraw is requested
			// and the cache is left alone.
			WidgetProvider4x1.requestUpdate(c, widgetId);
		} else {
			if (WidgetProvider4x1.contactCache == null) {
				// The cache is created on first use, so the puts and removes below always have a
				// map.
				WidgetProvider4x1.contactCache = new HashMap<>();
			}

			Uri mSelectedContactUri = Uri.withAppendedPath(Contacts.CONTENT_LOOKUP_URI, lookupKey);
			Cursor cur = null;

			try {
				// The key is resolved again here, so the cached entry is built from the contact's
				// current row.
				Uri contactUri = Contacts.lookupContact(c.getContentResolver(), mSelectedContactUri);
				String[] projection = {ContactsContract.Contacts.LOOKUP_KEY, ContactsContract.Contacts.DISPLAY_NAME,
						ContactsContract.Contacts.TIMES_CONTACTED, ContactsContract.Contacts.LAST_TIME_CONTACTED,
						ContactsContract.Contacts.PHOTO_URI, ContactsContract.Contacts._ID};
				cur = c.getContentResolver().query(contactUri, projection, null, null, null);

				if (cur == null || !cur.moveToFirst()) {
					Bundle b = new Bundle();
					b.putString(FirebaseAnalytics.Param.ITEM_ID, "CC addOrUpdateContactInHM cursor is empty");
					WidgetProvider4x1.analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, b);
					// A contact that no longer resolves is dropped from the cache so the widget
					// stops showing it.
					WidgetProvider4x1.contactCache.remove(lookupKey);
				} else {
					WidgetProvider4x1.ContactInfo ci = new WidgetProvider4x1.ContactInfo();
					ci.lookupKey = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
					ci.displayName = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

					if (ci.displayName == null) {
						// A null display name is stored as an empty string.
						ci.displayName = "";
					}

					// keep the usage counters of the cached entry
					WidgetProvider4x1.ContactInfo oldCi = WidgetProvider4x1.contactCache.get(lookupKey);
					// The counters updated by recordUsage carry over into the new entry, since the
					// other fields are read fresh from the provider.
					if (oldCi != null) {
						ci.timesContacted = oldCi.timesContacted;
						ci.lastContacted = oldCi.lastContacted;
					} else {
						ci.timesContacted = 0;
						ci.lastContacted = 0L;
					}

					try {
						ci.photoUri = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.PHOTO_URI));
					} catch (Exception e) {
						ci.photoUri = null;
					}

					// data3 of the structured name row is the family name column, used here as the
					// sort name.
					String[] nameArgs = {"vnd.android.cursor.item/name",
							cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID))};
					Cursor nameCur = c.getContentResolver().query(Data.CONTENT_URI, new String[]{"data3"},
							"mimetype = ? AND contact_id = ?", nameArgs, null);

					if (nameCur != null && nameCur.moveToFirst()) {
						ci.sortName = nameCur.getString(nameCur.getColumnIndex("data3"));
					}
					if (nameCur != null) nameCur.close();

					if (ci.sortName == null) {
						// Contacts without a family name sort by their display name.
						ci.sortName = ci.displayName;
					}

					// The entry is stored under the key given by the caller, not the one the
					// provider returned.
					WidgetProvider4x1.contactCache.put(lookupKey, ci);
				}
			} catch (Exception e) {
				Crashlytics.logException(e);
				// A failed lookup also removes the entry rather than keeping stale data.
				WidgetProvider4x1.contactCache.remove(lookupKey);
			} finally {
				if (cur != null) {
					cur.close();
				}
			}
		}
	}

	/**
	 * Opens the system contact picker for this slot, or for the reorder screen when fromReorder is
	 * set; a group-locked widget picks nothing and only asks for a redraw.
	 */
	@SuppressLint("NewApi")
	public void pickContact() {
		if (!prefs.getBoolean("lockToGroup", false)) {
			// Keeps this activity open behind the picker so onActivityResult can store the choice.
			awaitingPermission = true;

			Intent pickContactIntent = new Intent(Intent.ACTION_PICK,
					Contacts.CONTENT_URI);
			// Request code 1001 stores the choice in this slot, 1003 passes it to the reorder
			// screen; onActivityResult tells them apart.
			int intentId = 1001;

			if (fromReorder) {
				intentId = 1003;
			}

			try {
				startActivityForResult(pickContactIntent, intentId);
			} catch (Exception neverWillHappenException) {
				// Last Chance fall back whoops!
				Intent getContentIntent = new Intent(Intent.ACTION_GET_CONTENT);
				// The fallback asks for any activity that returns a single contact item.
				getContentIntent.setType(Contacts.CONTENT_ITEM_TYPE);

				try {
					startActivityForResult(getContentIntent, intentId);
				} catch (Exception luckyYouException) {
					Crashlytics.logException(luckyYouException);
					Toast.makeText(this.getBaseContext(), "Unable to start contact picker activity. " +
					"Your device may not support contacts.", Toast.LENGTH_LONG).show();
				}
			}

        // a group-locked widget picks no contact, it is only refreshed
		} else {
			WidgetProvider4x1.requestUpdate(getBaseContext(), widgetId);
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// A fresh editor; each branch below commits its own changes.
		SharedPreferences.Editor editor = prefs.edit();
		Cursor c = null;
		
		switch (requestCode) {
			// Contact picked for a widget slot.
			case (1001) :
				
				
				if (data != null) {
					try {
						Uri result = data.getData();
						c = this.getContentResolver().query(result, new String[]{ContactsContract.Contacts.LOOKUP_KEY},
								null, null, null);
						c.moveToFirst();
						String cKey = c.getString(c.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
						// The picked contact's lookup key replaces the slot's contact key.
						editor.putString("contactKey" + contactPos, cKey);
						// The slot's stored quick action is removed, since it was recorded for the
						// previous contact.
						editor.remove(contactPos + "quickAction");
						editor.commit();
					} catch (Exception e) {
						Toast.makeText(this, "Not a valid contact", Toast.LENGTH_LONG).show();
					} finally {
						if (c != null) {
							c.close();
						}
					}

					// The widget is asked to redraw whenever the picker returned data, including
					// when the key could not be read.
					WidgetProvider4x1.requestUpdate(getBaseContext(), widgetId);
				}
				
				break;
			case (1002) :
				// Returning from the contact editor: a deleted contact clears the slot key, so the
				// slot becomes empty.
				if (!contactExists(ContactData.contactId, getBaseContext())) {
					editor.putString("contactKey" + contactPos, "");
					editor.commit();
				}

                // refresh the cached data of the edited contact
                else if (!prefs.getBoolean("lockToGroup", false) || !prefs.getBoolean("getGroupOnce", false)) {
                    // The cache entry is refreshed unless the widget is group-locked and
                    // getGroupOnce is also set.
                    addOrUpdateContact(this, widgetId, contactKey);
                }

				WidgetProvider4x1.requestUpdate(getBaseContext(), widgetId);
				
				break;
			case (1003) :

				if (data != null) {
					try {
						Uri result = data.getData();
						c = this.getContentResolver().query(result, new String[]{ContactsContract.Contacts.LOOKUP_KEY},
								null, null, null);
						c.moveToFirst();
						String cKey = c.getString(c.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));

						// The reorder screen reads the picked key from this preference.
						editor.putString("ReorderContacts_AddContactKey", cKey).commit();
					} catch (Exception e) {
						Toast.makeText(this, "Not a valid " +
								"contact", Toast.LENGTH_LONG).show();
					} finally {
						if (c != null) {
							c.close();
						}
					}
				}
		}

		// Every result closes this activity, including a cancelled picker.
		finish();
	}
	
	// check if contact exists
	private boolean contactExists(long contactId, Context c) {
		// Queries the contact by id and returns true when a row comes back; the id -1 from a
		// failed load counts as missing without a query.
		if(contactId == -1) return false;
		Uri lookupUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, ContactData.contactId);
		String[] mProjection = { Contacts.DISPLAY_NAME };
		Cursor cur = c.getContentResolver().query(lookupUri,mProjection, null, null, null); 
		try {
			if (cur.moveToFirst())
			return true;
		} finally {
			cur.close();
		}

		return false;    
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the activity directly instead of waiting for the delayed finish in onPause.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Derives the three gradient colours from the base colour: a lighter and a darker shade by
	 * shifting its HSV value, then all three with the given alpha replacing their own.
	 */
	private int[] computeColors(int baseColor, int bgndTrans) {
		int aAlpha = Color.alpha(baseColor);
		float hsv[] = new float[3];
		Color.colorToHSV(baseColor,hsv);
		// Perceived brightness is the square root of the weighted squared channels. For the
		// default 0xff034173, r=3, g=65, b=115, the sum is about 3821 and the root 61, which is
		// above the threshold of 35.
		int rgb[] = new int[]{Color.red(baseColor), Color.green(baseColor), Color.blue(baseColor)};
		// luma origin 0-255
		int luma = (int) Math.sqrt(.241 * (rgb[0] * rgb[0]) + .691 * (rgb[1] * rgb[1]) + .068 * (rgb[2] * rgb[2]));
		int lighterColor, darkerColor;
		// if too bright
		if (luma >= 35) {// 35 is the threshold
			// Bright colours go 0.05 darker and 0.025 lighter in HSV value; for the default, with
			// value 115/255 ≈ 0.451, that gives about 0.401 and 0.476.
			float hsvTmpB = hsv[2];
			hsv[2] -= .05;
			darkerColor = Color.HSVToColor(aAlpha, hsv);
			hsv[2] = hsvTmpB;
			hsv[2] += .025;
			lighterColor = Color.HSVToColor(aAlpha, hsv);
		} else {
			// offsets for dark colors
			float hsvTmpB = hsv[2];
			// Very dark colours shift far less toward black and more toward white (0.0075 down,
			// 0.06 up), so the gradient stays visible.
			hsv[2] -= .0075;
			darkerColor = Color.HSVToColor(aAlpha, hsv);
			hsv[2] = hsvTmpB;
			hsv[2] += .06;
			lighterColor = Color.HSVToColor(aAlpha, hsv);
		}

		// The alpha byte comes from the caller, so all three colours share the user's
		// transparency.
		return new int[]{
			(bgndTrans << 24) | (lighterColor & 0x00ffffff),
			(bgndTrans << 24) | (baseColor & 0x00ffffff),
			(bgndTrans << 24) | (darkerColor & 0x00ffffff)
		};
	}

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /**
     * Closes the overlay 25 ms after it loses the foreground, as when another app is launched,
     * unless it is waiting for a permission dialog or another screen's result.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (!awaitingPermission) {
            final Handler handlerH = new Handler();
            handlerH.postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 25);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Clearing the flag lets a later pause close the activity again.
        awaitingPermission = false;
        switch(requestCode) {
            // Code 0 is answered with a widget redraw when granted, and the activity closes either
            // way.
            case(0) :
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    WidgetProvider4x1.requestUpdate(getBaseContext(), widgetId);
                }

                finish();

                break;
            case(1) :
                if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Code 1 is the call permission requested by onClickCall; when granted, the
                    // call is repeated with the saved view, and when refused a dialog offers to
                    // ask again.
                    onClickCall(pendingView);
                } else {
                    showDialog(getResources().getString(R.string.permissions_call), "permissions_call");
                }

                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Replays a stored action string by cutting off its prefix, putting the rest in ContactData as
     * the only entry, and calling the matching handler with a null view. The index fields are
     * still 0, so the handler uses that single entry.
     */
    private void performQuickAction(String action) {
        if (action.startsWith("Call")) {
            // "Call" plus "tel:" is eight characters, so "Calltel:5550100" leaves "5550100".
            ContactData.phoneNumbers = new String[]{action.substring(8)};

            onClickCall(null);
        } else if (action.startsWith("Sms")) {
            ContactData.phoneNumbers = new String[]{action.substring(7)};

            onClickSms(null);
        } else if (action.startsWith("Whatsapp")) {
            ContactData.phoneNumbers = new String[]{action.substring(14)};

            onClickWhatsapp(null);
        } else if (action.startsWith("Viber")) {
            ContactData.phoneNumbers = new String[]{action.substring(9)};

            onClickViber(null);
        } else if (action.startsWith("Skype")) {
            // The Skype value keeps its "tel:" or "skype:" form, which onClickSkype uses
            // unchanged.
            ContactData.phoneNumbers = new String[]{action.substring(5)};

            onClickSkype(null);
        } else if (action.startsWith("Email")) { // email
            ContactData.emailAddresses = new String[]{action.substring(5)};

            onClickEmail(null);
        } else {
            // An unrecognised action string just closes the activity.
            finish();
        }
    }

    /**
     * Shows one of three themed dialogs: quick action help, call permission refusal, or address
     * choice. Which buttons exist depends on the inflated layout, so each one is looked up and
     * wired only when present.
     */
    private void showDialog(String message, String dialogType) {
        View dialogView = null;

        if (dialogType.equals("setQuickAction")) {
            // The dialog type names the layout; an unknown type leaves dialogView null.
            dialogView = LayoutInflater.from(this).inflate(R.layout.alertdiagokcancel, (ViewGroup) getCurrentFocus());
        } else if (dialogType.equals("permissions_call")) {
            dialogView = LayoutInflater.from(this).inflate(R.layout.alertdiagyesno, (ViewGroup) getCurrentFocus());
        } else if (dialogType.equals("choose_address")) {
            dialogView = LayoutInflater.from(this).inflate(R.layout.view_alertdiag_chooseaddress, (ViewGroup) getCurrentFocus());
        }

        AlertDialog.Builder builder;

        // The dialog follows the same dark or light preference as the activity theme.
        if (prefs.getBoolean("bgndIsDark", true)) {
            builder = new AlertDialog.Builder(this, R.style.AppCompatTheme);
        } else {
            builder = new AlertDialog.Builder(this, R.style.AppCompatThemeLight);
        }

        builder
                .setView(dialogView);

        final AlertDialog dialog = builder.create();
        dialog.show();

        final WindowManager.LayoutParams lpC = dialog.getWindow().getAttributes();
        // The area behind the dialog is dimmed more strongly than behind the overlay itself.
        lpC.dimAmount=0.8f;
        dialog.getWindow().setAttributes(lpC);

        LinearLayout layout = (LinearLayout) dialogView.findViewById(R.id.layoutAD);

        // On the quick action and permission paths no screen was built, so the colours are
        // computed here first.
        if (gradientColors == null) {
            applyTheme();
        }

        final GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, gradientColors);
        gradient.setShape(GradientDrawable.RECTANGLE);
        gradient.setCornerRadius(5 * density);
        gradient.setStroke(Math.round((1 * density)), borderColor);

        layout.setBackgroundDrawable(gradient);

        dialogView.findViewById(R.id.adline1).setBackgroundColor(borderColor);
        if (dialogView.findViewById(R.id.adline2) != null)  dialogView.findViewById(R.id.adline2).setBackgroundColor(borderColor);

        TextView tvMessage = (TextView) dialogView.findViewById(R.id.tvMessage);
        tvMessage.setTextColor(textColor);
        tvMessage.setText(message);

        TextView tvCancel =  (TextView) dialogView.findViewById(R.id.tvCancel);
        if (tvCancel != null) {
            tvCancel.setTextColor(textColor);
            // Cancel closes the whole activity, not just the dialog.
            tvCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
            });
        }

        TextView tvOk =  (TextView) dialogView.findViewById(R.id.tvOk);
        if (tvOk != null) {
            tvOk.setTextColor(textColor);
            tvOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
            });
        }

        TextView tvYes =  (TextView) dialogView.findViewById(R.id.tvYes);
        if (tvYes != null) {
            tvYes.setTextColor(textColor);
            tvYes.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Yes asks for the call permission again; awaitingPermission keeps the
                        // activity open while the system dialog is shown.
                        awaitingPermission = true;

                        ActivityCompat.requestPermissions(ContactClick.this, new String[] {Manifest.permission.CALL_PHONE}, 1);
                        dialog.dismiss();
                    }
            });
        }

        TextView tvNo =  (TextView) dialogView.findViewById(R.id.tvNo);
        if (tvNo != null) {
            tvNo.setTextColor(textColor);
            tvNo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
            });
        }

        ListView adresses =  (ListView) dialogView.findViewById(R.id.lvAdresses);

        if (adresses != null) {
            // Lists the contact's formatted addresses; tapping one opens the maps web URL with
            // that address as destination.
            ArrayAdapter<String> aAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, ContactData.postalAddresses);
            adresses.setAdapter(aAdapter);
            adresses.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Intent viewMap = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://maps.google.com/maps?" +
                    "daddr=" + Uri.encode(ContactData.postalAddresses[position])));

                    startActivity(viewMap);
                }
            });
        }
    }

    // data of the currently loaded contact
    public static class ContactData {
        /**
         * Static state shared between loadContact and this activity, holding one contact at a
         * time. contactId is 0 before any load and -1 when the last load failed. The number, type
         * and label arrays share indices, as do the email arrays.
         */
        static long contactId;
        static String displayName;
        static String[] phoneNumbers, phoneLabels, emailAddresses, emailLabels, postalAddresses;
        static Integer[] phoneTypes, emailTypes;
        static Bitmap photo;
    }

    /**
     * Array adapter that draws spinner rows in the theme's text colour at 17 sp with a dark
     * shadow.
     */
    private class ContactAdapter extends ArrayAdapter<String> {
        public ContactAdapter(Context context, int resource, String[] objects) {
            super(context, resource, objects);
        }

        /**
         * Dropdown rows are built with getView, so they use the same item layout as the closed
         * spinner; they are then padded 7 dp and filled with the opaque base colour.
         */
        @SuppressLint("NewApi")
        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View view = null;

            try {
                view = super.getView(position, convertView, parent);
            } catch (Exception e) {
                Crashlytics.logException(e);
            }

            // When the row is not a TextView, or super failed and left it null, it is returned
            // unstyled.
            if (view instanceof TextView) {
                TextView tv=(TextView) view;
                tv.setTextColor(textColor);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                tv.setShadowLayer(1, 1, 1, 0xff000000);

                int pw = Math.round(7 * density);
                view.setPadding(pw, pw, pw, pw);
                view.setBackgroundColor(bgndColor);
            }

            return view;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;

            try {
                view = super.getView(position, convertView, parent);
            } catch (Exception e) {
                Crashlytics.logException(e);
            }

            if (view instanceof TextView) {
                TextView tv=(TextView) view;

                tv.setTextColor(textColor);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP,17);
                tv.setShadowLayer(1, 1, 1, 0xff000000);
            }

            return view;
        }
    }

    /**
     * Recognises a downward fling that closes the overlay.
     */
    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            // Accepting every down event keeps the detector receiving the rest of the gesture,
            // which onFling needs.
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean isHandleTouch = false;

            try {
				float deltaY = e2.getY() - e1.getY();
				float deltaX = e2.getX() - e1.getX();

				// The fling must be mostly vertical, move more than 100 pixels downward faster
				// than 100 pixels per second, and start while the list is at its top.
				if (Math.abs(deltaY) > Math.abs(deltaX) && Math.abs(deltaY) > 100 && Math.abs(velocityY) > 100
                        && deltaY > 0 && scrolledToTop) {
                    isHandleTouch = slideOutAndFinish();
				}
			} catch (Exception e) {
                e.printStackTrace();
            }

            return isHandleTouch;
        }
    }

    /**
     * Plays the slide down animation on the scroll view, hides it when done and then closes the
     * activity; returns true so the fling counts as handled.
     */
    public boolean slideOutAndFinish() {
        final View scrollV = findViewById(R.id.contactScrollView);
        Animation out = AnimationUtils.loadAnimation(this, R.anim.slide_down);
        out.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                scrollV.setVisibility(View.INVISIBLE);
                finish();
            }
            @Override
            public void onAnimationRepeat(Animation animation) {}
            @Override
            public void onAnimationStart(Animation animation) {}
        });

        scrollV.startAnimation(out);

        return true;
    }

    /**
     * Runs for every spinner selection, including the initial one set in setup: it shortens the
     * shown text, stores the position in the matching index field, shows the number or email type
     * next to the button, and saves the position per contact.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        SharedPreferences.Editor editor = prefs.edit();

        if (parent != null) {
        // Skips the call when the spinner has no child views yet.
        if (parent.getChildAt(0) != null) {
            int spinnerId = parent.getId();

            // check to remove phone label for display
            try {
                // Only the number or address stays in the closed spinner; "5550100 - Work" becomes
                // "5550100" while the dropdown keeps the full text.
                TextView textV = (TextView) view;
                String currentValue = (String) textV.getText();
                if (currentValue != null && currentValue.contains(" - ")) {
                    textV.setText(currentValue.substring(0, currentValue.indexOf(" - ")));
                }
            } catch (Exception e) {
				Crashlytics.logException(e);
            }

            switch (spinnerId) {
            case R.id.callSpinner:
                // From here on onClickCall dials ContactData.phoneNumbers at this position.
                callIndex = position;

                // display number type next to the call button in case of numbers saved as labels
                try {
                    // A custom type shows the contact's own label; any lookup failure shows
                    // "Other".
                    if (ContactData.phoneTypes[position] == Phone.TYPE_CUSTOM) {
                        callTypeText.setText(ContactData.phoneLabels[position]);

                    } else {
                        callTypeText.setText(phoneTypeNames[ContactData.phoneTypes[position]]);
                    }

                } catch (Exception e) {
                    callTypeText.setText("Other");
                }

                // Saved per contact, so setupActionButtons selects the same number the next time
                // this contact is opened.
                editor.putInt("defaultCall" + contactKey, position);

                // set a better icon depending if number is mobile or home
                if (ContactData.phoneTypes != null) {
                    // Updates the call button icon with the same type rules as the phone bar.
                    if (ContactData.phoneTypes[callIndex] == Phone.TYPE_MOBILE
                        || ContactData.phoneTypes[callIndex] == Phone.TYPE_WORK_MOBILE) {
                        ((ImageView) findViewById(R.id.callBtn)).setImageResource(R.drawable.cellphone);
                    } else if (ContactData.phoneTypes[callIndex] == Phone.TYPE_HOME) {

                        ((ImageView) findViewById(R.id.callBtn)).setImageResource(R.drawable.homephone);
                    } else if (ContactData.phoneTypes[callIndex] == Phone.TYPE_WORK){

                        ((ImageView) findViewById(R.id.callBtn)).setImageResource(R.drawable.workphone);
                    } else if (ContactData.phoneTypes[callIndex] == Phone.TYPE_PAGER) {
                        ((ImageView) findViewById(R.id.callBtn)).setImageResource(R.drawable.pager);
                    } else ((ImageView) findViewById(R.id.callBtn)).setImageResource(R.drawable.phone);
                }

                break;

            case R.id.smsSpinner:

                smsIndex = position;

                // display number type next to the sms button in case of numbers saved as labels
                try {
                    if (ContactData.phoneTypes[position] == Phone.TYPE_CUSTOM) {
                        smsTypeText.setText(ContactData.phoneLabels[position]);
                    } else {
                        smsTypeText.setText(phoneTypeNames[ContactData.phoneTypes[position]]);
                    }
                } catch (Exception e) {
                    smsTypeText.setText("Other");
                }

                editor.putInt("defaultSms" + contactKey, position);
                break;

            case R.id.whatsappSpinner:
                whatsappIndex = position;

                // display number type next to the whatsapp button in case of numbers saved as labels
                try {
                    if (ContactData.phoneTypes[position] == Phone.TYPE_CUSTOM) {
                        whatsappTypeText.setText(ContactData.phoneLabels[position]);
                    } else {
                        whatsappTypeText.setText(phoneTypeNames[ContactData.phoneTypes[position]]);
                    }
                } catch (Exception e) {
                    whatsappTypeText.setText("Other");
                }

                editor.putInt("defaultWhatsapp" + contactKey, position);
                break;

            case R.id.viberSpinner:
                viberIndex = position;

                // display number type next to the viber button in case of numbers saved as labels
                try {
                    if (ContactData.phoneTypes[position] == Phone.TYPE_CUSTOM) {
                        viberTypeText.setText(ContactData.phoneLabels[position]);
                    } else {
                        viberTypeText.setText(phoneTypeNames[ContactData.phoneTypes[position]]);
                    }
                } catch (Exception e) {
                    viberTypeText.setText("Other");
                }

                editor.putInt("defaultViber" + contactKey, position);

                break;
            case R.id.skypeSpinner:
                skypeIndex = position;

                // display number type next to the skype button in case of numbers saved as labels
                try {
                    if (ContactData.phoneTypes[position] == Phone.TYPE_CUSTOM) {
                        skypeTypeText.setText(ContactData.phoneLabels[position]);
                    } else {
                        skypeTypeText.setText(phoneTypeNames[ContactData.phoneTypes[position]]);
                    }
                } catch (Exception e) {
                    skypeTypeText.setText("Other");
                }

                editor.putInt("defaultSkype" + contactKey, position);
                break;	
            case R.id.emailSpinner:
                emailIndex = position;

                // display email type next to the email button in case of emails saved as labels
                try {
                    if (ContactData.emailTypes[position] == Email.TYPE_CUSTOM) {
                        emailTypeText.setText(ContactData.emailLabels[position]);
                    } else {
                        emailTypeText.setText(emailTypeNames[ContactData.emailTypes[position]]);
                    }
                } catch (Exception e) {
                    emailTypeText.setText("Other");
                }

                // The email choice is saved under "defaultEmail" plus the contact key and read
                // back by setupEmailSpinner.
                editor.putInt("defaultEmail" + contactKey, position);
                break;	
            }

            // One commit stores whichever key the selected spinner set.
            editor.commit();
            }
        }
    }
}
