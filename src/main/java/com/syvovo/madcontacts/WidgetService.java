/*
 * Supplies the rows of a widget's collection view from a RemoteViewsService. The factory keeps the
 * widget id. In onDataSetChanged it reloads display settings from that widget's preferences and
 * gets contact slots either from a private cache file named after the id or, when "mustUpdate" is
 * set or the cache fails to load, from WidgetProvider4x1.loadContactSlots, which it then writes
 * back to the cache. getViewAt builds each row with its name, photo, quick icon and a fill-in
 * click intent. When a row cannot be built, it asks the provider for an update, within a retry
 * limit.
 */
package com.syvovo.madcontacts;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.util.Random;

public class WidgetService extends RemoteViewsService {

	@Override
	public WidgetContactsFactory onGetViewFactory(Intent intent) {
		return(new WidgetContactsFactory(getApplicationContext(), intent));
	}

	private class WidgetContactsFactory implements RemoteViewsFactory {
		private int widgetId;
		private Context context;
		private WidgetProvider4x1.ContactSlot[] contacts;
		/**
		 * retryPending blocks further update requests until the next onDataSetChanged. loadFailed
		 * and retryCount track failed rows for the three-try limit.
		 */
		private boolean retryPending = false;
		private boolean loadFailed = false;
		private int retryCount = 0;
		private int contactCount;
		private SharedPreferences prefs;
		private int textColor;
		private int borderColor;
		private boolean fitXY;
		private int layoutId;

		public WidgetContactsFactory(Context context, Intent intent){
			this.context = context;
			// If the extra is missing, INVALID_APPWIDGET_ID is used to name both the preferences
			// file and the cache file.
			widgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			// Crash reporting is set up only while the static field shared with WidgetProvider4x1
			// is still null.
			if(WidgetProvider4x1.crashKit == null){
				WidgetProvider4x1.crashKit = Fabric.with(context, new Crashlytics());
			}
		}

		@Override
		public void onCreate() {
			// Nothing to set up here; the data is loaded in onDataSetChanged().
		}

		@Override
		public void onDestroy(){
			if(contacts != null){
				for (int i=0, l=contacts.length; i<l; i++) {
					if(contacts[i].photoBitmap != null)
						contacts[i].photoBitmap.recycle();
					if(contacts[i].fallbackBitmap != null)
						contacts[i].fallbackBitmap.recycle();
				}
			}
		}

		private void loadContacts(){
			// The cache file lives in app-private storage under the widget id. Any failure,
			// including a missing file or a bad stream, falls back to rebuilding and rewriting the
			// slots.
			try (FileInputStream fileIn = openFileInput(String.valueOf(widgetId))) {
				ObjectInputStream in = new ObjectInputStream(fileIn);
				contacts = readContacts(in);
				in.close();
			} catch (Exception ex) {
				Crashlytics.logException(ex);
				ex.printStackTrace();
				refreshContacts();
			}
		}

		private void refreshContacts(){
			// prefs must already be set here; onDataSetChanged assigns it before calling either
			// loader.
			contacts = WidgetProvider4x1.loadContactSlots(context, widgetId, prefs);
			// With "spotsGroupSize" the slots just loaded set a new count.
			contactCount = prefs.getInt("totalContacts", 20);
			try (FileOutputStream fileOut = openFileOutput(String.valueOf(widgetId), Context.MODE_PRIVATE)) {
				ObjectOutputStream out = new ObjectOutputStream(fileOut);
				writeContacts(out);
				out.flush();
				out.close();
			} catch (Exception ex){
				Crashlytics.logException(ex);
				ex.printStackTrace();
				// A failed write deletes the partial file, so the next load rebuilds instead of
				// reading it.
				File file = new File(getFilesDir(), String.valueOf(widgetId));
				file.delete();
			}
		}

		@Override
		public int getCount() {
			// The count comes from "totalContacts", not from the array length. A position past the
			// array's end is caught in getViewAt and treated as a failed row.
			return(contactCount);
		}

		@Override
		public RemoteViews getLoadingView() {
			// layoutId is set in onDataSetChanged, so this uses the value from the latest reload.
			RemoteViews view = new RemoteViews(context.getPackageName(), layoutId);
			view.setImageViewResource(R.id.contact, R.drawable.loading);
			view.setTextViewText(R.id.contactname, "Loading...");
			return view;
		}

		@Override
		public RemoteViews getViewAt(int position) {
			RemoteViews view = new RemoteViews(context.getPackageName(), layoutId);

			if(contacts != null && contacts.length > 0){
				try{
					// Contact name
					if(contacts[position].contactName != null){
						// An empty name hides the label; a null name leaves the label as the
						// layout defines it.
						if(contacts[position].contactName.equals("")){
							view.setViewVisibility(R.id.contactname, View.INVISIBLE);
						} else {
							view.setViewVisibility(R.id.contactname, View.VISIBLE);
							view.setTextColor(R.id.contactname, textColor);
							view.setTextViewText(R.id.contactname, contacts[position].contactName);
						}
					}

					// Contact photo
					if(!fitXY || contacts[position].isAppIcon){
						if(contacts[position].photoBitmap != null) {
							view.setImageViewBitmap(R.id.contact, contacts[position].photoBitmap);
						} else {
							try {
								// A slot without a photo borrows the fallback of the slot chosen
								// by "<position>PicId". For example, "2PicId" set to 4 shows
								// contacts[4].fallbackBitmap. If the key is unset, a random 0..5
								// is drawn; a bad index uses slot 0's fallback.
								view.setImageViewBitmap(R.id.contact, contacts[prefs.getInt(position + "PicId", new Random().nextInt(6))].fallbackBitmap);
							} catch (Exception ex) {
								view.setImageViewBitmap(R.id.contact, contacts[0].fallbackBitmap);
							}
						}
						view.setImageViewBitmap(R.id.contactXY, null);
						view.setInt(R.id.contactXY, "setBackgroundColor", 0);
					} else {
						view.setImageViewBitmap(R.id.contact, null);
						if(contacts[position].photoBitmap != null) {
							view.setImageViewBitmap(R.id.contactXY, contacts[position].photoBitmap);
						} else {
							// This lookup has no inner catch, so a bad index fails the whole row
							// through the outer catch.
							view.setImageViewBitmap(R.id.contactXY, contacts[prefs.getInt(position + "PicId", new Random().nextInt(6))].fallbackBitmap);
						}
						view.setInt(R.id.contactXY, "setBackgroundColor", borderColor);
					}
					// Quick action icon
					view.setImageViewResource(R.id.contactquick, WidgetProvider4x1.quickActionIcons[contacts[position].iconIndex]);
					// Id of the appwidget that this service is responsible for
					Bundle extras = new Bundle();
					// These extras carry the widget id and row position into the item click
					// intent, identifying which slot was tapped.
					extras.putInt("widgetId", widgetId);
					extras.putInt("contactPos", position);
					// Intent to handle the item click
					Intent fillInIntent = new Intent();
					fillInIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
					fillInIntent.putExtras(extras);
					// Set the fill intent as the click behavior for the list item
					view.setOnClickFillInIntent(R.id.widgetitem, fillInIntent);

					// A row that builds successfully clears the failure state.
					loadFailed = false;
					retryCount = 0;
					return view;
				} catch (Exception ex){
					loadFailed = true;
					Crashlytics.logException(ex);
				}
			}
			// Worked case: a failing row sets loadFailed, raises retryCount to 1, sets
			// retryPending and requests an update. Later rows request nothing until
			// onDataSetChanged clears retryPending. After three failed rounds, requests stop until
			// a row succeeds. With a null or empty array and no earlier failure, retryCount stays
			// 0, so every round requests again.
			if(!retryPending){
				if(loadFailed)
					retryCount++;
				if(retryCount < 3){
					retryPending = true;
					WidgetProvider4x1.requestUpdate(getBaseContext(), widgetId);
				}
			}

			return view;
		}

		@Override
		public int getViewTypeCount() {
			// This reports ten row view types to the host; each row uses the one layoutId chosen
			// from the item layout tables by photoSize.
			return(10);
		}

		@Override
		public long getItemId(int position) {
			return(position);
		}

		@Override
		public boolean hasStableIds() {
			return(true);
		}

		@Override
		public void onDataSetChanged() {
			// WidgetProvider4x1's static stopRefreshLoop flag is raised before any loading.
			WidgetProvider4x1.stopRefreshLoop = true;
			prefs = getSharedPreferences("com.syvovo.madcontacts.preferences" + widgetId, Context.MODE_PRIVATE);
			textColor = prefs.getInt("textColorPref", 0xffffffff);
			borderColor = prefs.getInt("borderColorWithTransPref", 0x26ffffff);
			fitXY = prefs.getBoolean("fitXYPref", false);
			if(prefs.getBoolean("namesInside", false))
				layoutId = WidgetProvider4x1.insideItemLayouts[prefs.getInt("photoSize", 5)];
			else
				layoutId = WidgetProvider4x1.itemLayouts[prefs.getInt("photoSize", 5)];
			contactCount = prefs.getInt("totalContacts", 20);
			if(prefs.getBoolean("mustUpdate", false)){
				// The flag is committed as false before refreshing, so later reloads read the
				// cache until the flag is set again.
				prefs.edit().putBoolean("mustUpdate", false).commit();
				refreshContacts();
			} else {
				loadContacts();
			}
			// Clearing this after the load lets getViewAt request an update again.
			retryPending = false;
		}

		/**
		 * For each slot, this writes either a key or the "isNullContact" marker; after a key come
		 * the name, app-icon flag, icon index and photo. A fallback bitmap or a null is written
		 * for every slot. readContacts must read in this same order.
		 */
		private synchronized void writeContacts(ObjectOutputStream out) throws IOException {
			// Write the contact slots to the stream
			for(int i=0, l=contacts.length; i<l; i++){
				if(contacts[i].contactKey != null){
					out.writeUTF(contacts[i].contactKey);
					if(contacts[i].contactName != null && !contacts[i].contactName.isEmpty()){
						out.writeUTF(contacts[i].contactName);
					} else {
						out.writeUTF("");
					}
					out.writeBoolean(contacts[i].isAppIcon);
					out.writeInt(contacts[i].iconIndex);
					if(contacts[i].photoBitmap != null){
						writeBitmap(out, contacts[i].photoBitmap);
					} else {
						out.writeObject(null);
					}
				} else {
					out.writeUTF("isNullContact");
				}
				if(contacts[i].fallbackBitmap != null){
					writeBitmap(out, contacts[i].fallbackBitmap);
				} else {
					out.writeObject(null);
				}
			}
		}

		/**
		 * The stream must hold at least this many slots. Reading past its end throws, which makes
		 * loadContacts rebuild the slots.
		 */
		private WidgetProvider4x1.ContactSlot[] readContacts(ObjectInputStream in) throws IOException, ClassNotFoundException {
			// At least six, as written, so that every PicId finds its fallback picture.
			int size = Math.max(contactCount, 6);
			WidgetProvider4x1.ContactSlot[] slots = new WidgetProvider4x1.ContactSlot[size];
			
			for(int i=0; i<size; i++){
				slots[i] = new WidgetProvider4x1.ContactSlot();
				// Any string other than the marker is read as the contact key and then discarded;
				// only the fields after it are kept.
				if(!in.readUTF().equals("isNullContact")){
					slots[i].contactName = in.readUTF();
					slots[i].isAppIcon = in.readBoolean();
					slots[i].iconIndex = in.readInt();
					slots[i].photoBitmap = readBitmap(in);
				}
				slots[i].fallbackBitmap = readBitmap(in);
			}

			return slots;
		}

		private void writeBitmap(ObjectOutputStream out, Bitmap bitmap) throws IOException {
			// First we write the image Bitmap data
			int numBytes = bitmap.getWidth() * bitmap.getHeight() * 4;      
			ByteBuffer buffer = ByteBuffer.allocate(numBytes);
			bitmap.copyPixelsToBuffer(buffer);

			byte[] bitmapBytes = new byte[numBytes];
			if (buffer.hasArray()) {
				try {
					bitmapBytes = buffer.array();
				}
				catch (java.nio.BufferUnderflowException e) {
					e.printStackTrace();
				}
			}
			// Per bitmap, the bytes, width, height and config name are written in that order.
			// readBitmap rebuilds the config with Bitmap.Config.valueOf.
			String configName = bitmap.getConfig().name();
			out.writeObject(bitmapBytes);
			out.writeInt(bitmap.getWidth());
			out.writeInt(bitmap.getHeight());
			out.writeObject(configName);
		}

		private Bitmap readBitmap(ObjectInputStream in) throws IOException, ClassNotFoundException {
			Bitmap bitmap = null;
			// A null here is the marker writeContacts writes for a missing bitmap, and nothing
			// further is read for it.
			byte[] bitmapBytes = (byte[]) in.readObject();
			// Byte array may be null
			if (bitmapBytes != null) {
				int width = in.readInt();
				int height = in.readInt();
				String configName = (String) in.readObject();
				bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.valueOf(configName));
				ByteBuffer buffer = ByteBuffer.wrap(bitmapBytes);
				bitmap.copyPixelsFromBuffer(buffer);
			}
			return bitmap;
		}
	}

}
