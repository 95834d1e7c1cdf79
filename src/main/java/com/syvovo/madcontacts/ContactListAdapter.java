/*
 * Lists contact entries, each with a rounded photo, a quick-action icon and a name, sized from the
 * chosen widget layout size. The constructor reads colors and the photo shape from this widget's
 * preferences, turns sizes into pixels using display density, and decodes six default pictures,
 * shrinking them when memory runs out. getView reuses row views through a ViewHolder and draws
 * each entry with these settings, using a default picture when an entry has no photo.
 */
package com.syvovo.madcontacts;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.Random;

public class ContactListAdapter extends ArrayAdapter<MoreContacts.ContactEntry> {
	private final Context context;
	private ArrayList<MoreContacts.ContactEntry> contacts;
	private SharedPreferences prefs;
	private int textColor;
	private int borderColor;
	private int photoSizePx;
	private int textSize;
	private float density;
	private Bitmap[] defaultPhotos;
	private boolean oval;
	private float cornerRadius;

	public ContactListAdapter(Context context, int widgetId, ArrayList<MoreContacts.ContactEntry> contactsList, int selectedLayoutSize) {
		super(context, R.layout.listitem_morecontacts, contactsList);
		this.context = context;
		contacts = contactsList;
		prefs = context.getSharedPreferences("com.syvovo.madcontacts.preferences" + widgetId, Context.MODE_PRIVATE);
		textColor = prefs.getInt("textColorCScreen", 0xffffffff);
		borderColor = prefs.getInt("borderColorWithTransCScreen", 0x26ffffff);
		Resources r = context.getResources();
		density = r.getDisplayMetrics().density;
		// The icon size is the layout's photoSizes value times 0.3 times density, rounded. For
		// example, a value of 100 at density 2.0 gives 60 px, used later as the quick icon's width
		// and height.
		photoSizePx = Math.round(WidgetProvider4x1.photoSizes[selectedLayoutSize] * 0.3f * density);
		// This table holds one sp size per layout size, so selectedLayoutSize must lie in 0..9.
		int[] textSizes = {10, 10, 11, 11, 11, 11, 12, 12, 14, 17};
		textSize = Math.round(textSizes[selectedLayoutSize]);
		// photoShape 2, the default when unset, gives rounded corners; 3 gives an oval; any other
		// value gives square corners. Radii scale with density, so 10 at density 2.0 becomes 20
		// px.
		if(prefs.getInt("photoShape", 2) == 2){
			// round corners
			oval = false;
			cornerRadius = 10f * density;
		} else if(prefs.getInt("photoShape", 2) == 3){
			// circular photos
			oval = true;
			cornerRadius = 32.5f * density;
		} else {
			// rectangular photos
			oval = false;
			cornerRadius = 0f;
		}
		boolean bitmapsReady = false;
		// Repeats until all six default photos decode. Each is scaled to a square, first of
		// MoreContacts.photoSizePx. After an OutOfMemoryError the array is dropped, a GC is
		// requested, the square shrinks by a tenth and the loop waits 50 ms before the next try.
		int defaultPhotoSizePx = MoreContacts.photoSizePx;
		while(!bitmapsReady){
			try	{
				defaultPhotos = new Bitmap[6];
				defaultPhotos[0] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), WidgetProvider4x1.defaultContactPhotos[0]), defaultPhotoSizePx, defaultPhotoSizePx, true);
				defaultPhotos[1] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), WidgetProvider4x1.defaultContactPhotos[1]), defaultPhotoSizePx, defaultPhotoSizePx, true);
				defaultPhotos[2] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), WidgetProvider4x1.defaultContactPhotos[2]), defaultPhotoSizePx, defaultPhotoSizePx, true);
				defaultPhotos[3] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), WidgetProvider4x1.defaultContactPhotos[3]), defaultPhotoSizePx, defaultPhotoSizePx, true);
				defaultPhotos[4] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), WidgetProvider4x1.defaultContactPhotos[4]), defaultPhotoSizePx, defaultPhotoSizePx, true);
				defaultPhotos[5] = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(context.getResources(), WidgetProvider4x1.defaultContactPhotos[5]), defaultPhotoSizePx, defaultPhotoSizePx, true);
				bitmapsReady = true;
			} catch (OutOfMemoryError e) {
		        // Set them to null and attempt to request that the VM GC soon
		        defaultPhotos = null;
		        System.gc();
		        try {
					Thread.sleep(50);
				} catch (InterruptedException e1) {
				}
		        // As a worked case, 120 px becomes 108, then 97, then 87 after successive
		        // failures.
		        defaultPhotoSizePx = (int) Math.round(0.9 * defaultPhotoSizePx);
			}
		}
	}
	
	@SuppressLint("InlinedApi")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.listitem_morecontacts, parent, false);
			holder = new ViewHolder();
			holder.photo = (RoundedImageView) convertView.findViewById(R.id.rivContact);
			holder.quickIcon = (ImageView) convertView.findViewById(R.id.ivContactQuick);
			holder.nameView = (TextView) convertView.findViewById(R.id.tvContactName);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.photo.mutateBackground(true);
		if(contacts.get(position).photo != null){
			holder.photo.setImageBitmap(contacts.get(position).photo);
		} else {
			// When an entry has no photo, the preference "<position>PicId" picks one of the six
			// defaults, for example "3PicId" for row 3. The stored value must be 0..5. If it is
			// unset, a new random index is drawn on every bind, so the picture can change when the
			// row is redrawn.
			holder.photo.setImageBitmap(defaultPhotos[prefs.getInt(position + "PicId", new Random().nextInt(6))]);
		}
		holder.photo.setCornerRadius(cornerRadius);
		holder.photo.setOval(oval);
		holder.photo.setBorderWidth(density);
		holder.photo.setBorderColor(borderColor);
		// The cast requires the quick icon's parent in listitem_morecontacts to be a
		// RelativeLayout.
		RelativeLayout.LayoutParams llp = (RelativeLayout.LayoutParams) holder.quickIcon.getLayoutParams();
		llp.width = llp.height = photoSizePx;
		// quickType must be a valid index into WidgetProvider4x1.quickActionIcons.
		holder.quickIcon.setImageResource(WidgetProvider4x1.quickActionIcons[contacts.get(position).quickType]);
		holder.nameView.setTextColor(textColor);
		holder.nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
		holder.nameView.setText(contacts.get(position).displayName);

		return convertView;
	}

	static class ViewHolder {
		RoundedImageView photo;
		ImageView quickIcon;
		TextView nameView;
	}

}
