/*
 * Holds the editable list of contact slots for one widget, backed by a per-widget
 * SharedPreferences file and a private data file, both named from the widget id. The constructor
 * gets the slot data in one of two ways. It rebuilds it and writes it to the file when opened from
 * the preferences screen. Otherwise it reads the file back, rebuilding on any failure. The first
 * totalContacts slots then become ContactItems, which the move, swap, replace, clear and resize
 * operations edit in memory only. saveSlots writes keys and quick actions back to preferences,
 * keyed by each item's current position.
 */
package com.syvovo.madcontacts;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import com.crashlytics.android.Crashlytics;
import com.syvovo.madcontacts.advancedrecyclerview.ContactListModel;

public class ContactProvider extends ContactListModel
{
	/**
	 * Positions in this list are the on-screen order; each item's id stays fixed as it moves and
	 * is used as the adapter's stable id and by saveSlots to find preferences stored under the
	 * original slot index.
	 */
	private List<ContactItem> items;
	private SharedPreferences prefs;
	private Context context;
	private SharedPreferences.Editor prefsEditor;
	/**
	 * Read once from the static widget id when the object is built; it names both the preferences
	 * file and the data file.
	 */
	private int prefsId = ReorderContacts.widgetId;
	/**
	 * Indexed by slot, and also by a stored or random picture index to borrow another slot's
	 * fallback bitmap.
	 */
	private WidgetProvider4x1.ContactSlot[] contactData;
	/**
	 * Starts at 0 and is only advanced by resize when it adds slots.
	 */
	private int idCounter;
	
	public ContactProvider(Context context) {
		
		this.context = context;
		items = new LinkedList<ContactItem>();
		prefs = context.getSharedPreferences("com.syvovo.madcontacts.preferences" + prefsId,
			Context.MODE_PRIVATE);
		prefsEditor = prefs.edit();
		// Both paths leave contactData assigned, because loadContacts falls back to
		// resetToDefaults on any exception.
		if(ReorderContacts.openedFromPrefs)
			resetToDefaults();
		else
			loadContacts();
		
		// The loop reads contactData[i] for each i, so contactData must hold at least
		// totalContacts entries.
		int totalContacts = prefs.getInt("totalContacts", 20);
		for(int i=0;i<totalContacts;i++) {
			// Ids therefore run 0 to totalContacts-1, equal to the original slot index that
			// saveSlots reads quick-action preferences by.
			int pos = items.size();
			// Slots without a photo get one of the fallback pictures
			if(contactData[i].photoBitmap == null)
				items.add(new ContactItem(pos, contactData[i].contactKey, contactData[i].contactName,
					contactData[prefs.getInt(i+"PicId",new Random().nextInt(6))].fallbackBitmap, contactData[i].isAppIcon,
					contactData[i].iconIndex, false));
			else items.add(new ContactItem(pos, contactData[i].contactKey, contactData[i].contactName, contactData[i].photoBitmap,
				contactData[i].isAppIcon, contactData[i].iconIndex, false));
		}
	}
	
	// Per slot: key, name, icon flag, icon index and photo (or a null-contact marker), then the fallback bitmap
	private synchronized void writeContacts(ObjectOutputStream stream) throws IOException
	{
		// This writes contactData.length slots, at least six as loadContactSlots gives them;
		// readContacts reads at least six too, so the file of a widget with fewer slots loads.
		int size = contactData.length;
		for(int i=0;i<size;i++) {
			if(contactData[i].contactKey != null) {
				stream.writeUTF(contactData[i].contactKey);
				// writeUTF cannot take null, so a missing name is stored as an empty string and
				// comes back as "".
				if(contactData[i].contactName == null || contactData[i].contactName.isEmpty())
					stream.writeUTF("");
				else stream.writeUTF(contactData[i].contactName);
				stream.writeBoolean(contactData[i].isAppIcon);
				stream.writeInt(contactData[i].iconIndex);
				// A missing photo is stored as a null object, which readBitmap turns back into
				// null without reading width, height or config.
				if(contactData[i].photoBitmap != null)
					writeBitmap(stream, contactData[i].photoBitmap);
				else stream.writeObject(null);
			}
			else stream.writeUTF("isNullContact");
			// The fallback bitmap is written for every slot, including null-contact slots, which
			// is why readContacts reads it outside the key branch.
			if(contactData[i].fallbackBitmap != null)
				writeBitmap(stream, contactData[i].fallbackBitmap);
			else stream.writeObject(null);
		}
	}
	
	private WidgetProvider4x1.ContactSlot[] readContacts(ObjectInputStream stream)
			throws IOException, ClassNotFoundException
	{
		// At least six, so that every PicId finds its fallback picture.
		int size = Math.max(prefs.getInt("totalContacts", 20), 6);
		WidgetProvider4x1.ContactSlot[] contactSlots = new WidgetProvider4x1.ContactSlot[size];
		for (int i = 0; i < size; i++) {
			contactSlots[i] = new WidgetProvider4x1.ContactSlot();
			// The marker string in place of a key means the slot is empty; its key, name, flag,
			// index and photo are then left unset.
			String key = stream.readUTF();
			if (!key.equals("isNullContact")) {
				contactSlots[i].contactKey = key;
				contactSlots[i].contactName = stream.readUTF();
				contactSlots[i].isAppIcon = stream.readBoolean();
				contactSlots[i].iconIndex = stream.readInt();
				contactSlots[i].photoBitmap = readBitmap(stream);
			}
			contactSlots[i].fallbackBitmap = readBitmap(stream);
		}
		return contactSlots;
	}
	
	/**
	 * Any exception, such as a missing file, a stream that ends early or an unknown class, is
	 * logged and replaced by rebuilding the defaults, which also rewrites the file.
	 */
	private void loadContacts()
	{
		try (FileInputStream saveFile = context.openFileInput(String.valueOf(prefsId))) {
			ObjectInputStream stream = new ObjectInputStream(saveFile);
			contactData = readContacts(stream);
			stream.close();
		} catch(Exception e) {
			Crashlytics.logException(e);
			e.printStackTrace();
			resetToDefaults();
		}
	}
	
	/**
	 * The square side is the photoSizes entry in dp times the screen density; for example, an
	 * entry of 60 at density 2.0 gives 120 px.
	 */
	private Bitmap createPrefsIcon()
	{
		int photoSizeIndex = prefs.getInt("photoSize", 5);
		int actualSize = Math.round(WidgetProvider4x1.photoSizes[photoSizeIndex] *
			context.getResources().getDisplayMetrics().density);
		Drawable prefsImage =  context.getResources().getDrawable(R.drawable.widgetprefs);
		Bitmap bitmap = Bitmap.createBitmap(prefsImage.getIntrinsicWidth(),
			prefsImage.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		// The empty bitmap is scaled to the target size before drawing, and the drawable's bounds
		// are set to the canvas, so the icon is drawn at the final resolution rather than scaled
		// afterwards.
		bitmap = Bitmap.createScaledBitmap(bitmap, actualSize, actualSize, true);
		Canvas canvas = new Canvas(bitmap);
		prefsImage.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		prefsImage.draw(canvas);
		return bitmap;
	}
	
	/**
	 * Rebuilds contactData from the widget's slot loader and stores it so the next loadContacts
	 * can read it. If writing fails, the partial file is deleted, so a later load fails to open it
	 * and rebuilds instead of reading a truncated stream.
	 */
	private void resetToDefaults()
	{
		contactData = WidgetProvider4x1.loadContactSlots(context, prefsId, prefs);
		try (FileOutputStream dataFile = context.openFileOutput(String.valueOf(prefsId), Context.MODE_PRIVATE)) {
			ObjectOutputStream stream = new ObjectOutputStream(dataFile);
			writeContacts(stream);
			stream.flush();
			stream.close();
		} catch(Exception e) {
			Crashlytics.logException(e);
			e.printStackTrace();
			new File(context.getFilesDir(), String.valueOf(prefsId)).delete();
		}
	}
	
	/**
	 * Turns the entry into an "add contact" placeholder with the same id, key "" and quick action
	 * 0. The adapter reports an empty key as an empty slot on click. The new item is unselected,
	 * so selection loops do not see it again.
	 */
	@Override
	public void clearItem(int position)
	{
		// Clearing the last slot sets noWidgetPrefs, and resize then stops putting the
		// preferences entry back there.
		if(position == (items.size() - 1))
			prefsEditor.putBoolean("noWidgetPrefs", true).commit();
		items.set(position, new ContactItem(items.get(position).getId(), "",
			context.getResources().getString(R.string.add_contact),
			contactData[new Random().nextInt(5)].fallbackBitmap, false, 0, false));
	}
	
	/**
	 * Quick-action entries are copied from the item's original id to its current position. For
	 * example, an item with id 5 now at position 2 gets "2quickAction" from "5quickAction". Editor
	 * puts are not visible through prefs until commit, so each read still sees the old committed
	 * values even after earlier positions were written in this loop.
	 */
	public void saveSlots()
	{
		int total = prefs.getInt("totalContacts", 20);
		for(int i=0;i<total;i++) {
			prefsEditor.putString("contactKey" + i, getItem(i).getKey());
			// A quick action of 0 means none, so the position's quickAction entry is removed.
			if(getItem(i).getQuickAction() == 0)
				prefsEditor.remove(i + "quickAction");
			else {
				prefsEditor.putString(i + "quickAction",
					prefs.getString(getItem(i).getId() + "quickAction", ""));
				prefsEditor.putInt(i + "quickType", prefs.getInt(getItem(i).getId() + "quickType",
					1));
			}
		}
		prefsEditor.commit();
	}
	
	private void writeBitmap(ObjectOutputStream stream, Bitmap bitmap)
			throws IOException
	{
		// Four bytes per pixel, matching ARGB_8888; for example, a 100×100 bitmap gives 40000
		// bytes.
		int size = bitmap.getWidth() * bitmap.getHeight() * 4;
		ByteBuffer buffer = ByteBuffer.allocate(size);
		bitmap.copyPixelsToBuffer(buffer);
		byte[] arr = new byte[size];
		// ByteBuffer.allocate makes a heap buffer, so arr becomes its backing array holding the
		// copied pixels.
		if(buffer.hasArray()) {
			try {
				arr = buffer.array();
			} catch(BufferUnderflowException e) {
				e.printStackTrace();
			}
		}
		String config = bitmap.getConfig().name();
		// The order written here, pixel array, width, height, then config name, is the order
		// readBitmap reads back.
		stream.writeObject(arr);
		stream.writeInt(bitmap.getWidth());
		stream.writeInt(bitmap.getHeight());
		stream.writeObject(config);
	}
	
	@Override
	public ContactEntry getItem(int position)
	{
		// Positions outside 0 to getItemCount()-1 throw here rather than from the list.
		if (position < 0 || position >= getItemCount()) {
			throw new IndexOutOfBoundsException("index = " + position);
		}
		return items.get(position);
	}
	
	@Override
	public void swapItems(int fromPosition, int toPosition)
	{
		if (fromPosition == toPosition)
			return;
		ReorderContacts.hasUnsavedChanges = true;
		// Only the two entries trade places; moveItem instead shifts every entry in between.
		Collections.swap(items, toPosition, fromPosition);
	}
	
	private Bitmap readBitmap(ObjectInputStream stream) throws IOException,
			ClassNotFoundException
	{
		Bitmap bitmap;
		byte[] arr = (byte[]) stream.readObject();
		if(arr != null) {
			int width = stream.readInt();
			int height = stream.readInt();
			String config = (String) stream.readObject();
			// The stored enum name restores the pixel format, and width times height must match
			// the array length written by writeBitmap.
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.valueOf(config));
			ByteBuffer buffer = ByteBuffer.wrap(arr);
			bitmap.copyPixelsFromBuffer(buffer);
			return bitmap;
		}
		else return null;
	}
	
	@Override
	public int getItemCount()
	{
		return items.size();
	}
	
	/**
	 * getId returns the fixed slot id, getKey returns the key, getLabel returns the label and
	 * getQuickAction returns the quick-action index.
	 */
	private static final class ContactItem extends ContactEntry {
		public int id;
		private final String key;
		private final String label;
		public final transient Bitmap photo;
		public final int quickAction;
		/**
		 * Toggled through setSelected; the adapter tints selected items and removeSelectedItems
		 * acts on them.
		 */
		public boolean selected;
		
		ContactItem(int id, String key, String label, Bitmap photo,
			boolean isIcon, int quickAction, boolean selected)
		{
			this.id = id;
			this.key = key;
			this.label = label;
			this.photo = photo;
			this.quickAction = quickAction;
			this.selected = selected;
		}
		
		@Override
		public int getId()
		{
			return id;
		}
		
		@Override
		public boolean isSelected()
		{
			return selected;
		}
		
		@Override
		public void setSelected(boolean s)
		{
			this.selected = s;
		}
		
		@Override
		public String getKey()
		{
			return key;
		}
		
		@Override
		public String getLabel()
		{
			return label;
		}
		
		@Override
		public Bitmap getPhoto()
		{
			return photo;
		}
		
		@Override
		public int getQuickAction()
		{
			return quickAction;
		}
		
		@Override
		public String toString()
		{
			return label;
		}
	}
	
	@Override
	public void moveItem(int fromPosition, int toPosition)
	{
		if (fromPosition == toPosition)
			return;
		ReorderContacts.hasUnsavedChanges = true;
		// Removing and reinserting shifts the entries in between; for example, moving 0 to 2 in
		// [A,B,C,D] gives [B,C,A,D].
		final ContactItem item = items.remove(fromPosition);
		items.add(toPosition, item);
	}
	
	@Override
	public void replaceItem(int position, String key, String label, Bitmap photo)
	{
		ReorderContacts.hasUnsavedChanges = true;
		// The old id is kept so the adapter's stable id for this position does not change.
		int id = items.get(position).getId();
		// With no photo, a fallback picture is taken from a random slot among the first six.
		if(photo == null) photo = contactData[new Random().nextInt(6)].fallbackBitmap;
		items.set(position, new ContactItem(id, key, label, photo, false, 0, false));
	}
	
	@Override
	public void resize(int newSize)
	{
		// Growing appends placeholders and shrinking trims from the end. Then, unless
		// noWidgetPrefs is set, the preferences entry is moved to the last slot.
		int oldSize = items.size();
		if(oldSize <= newSize) {
			for(int i=oldSize;i<newSize;i++) {
				// idCounter grows by oldSize for each added slot; for example, from 0 with oldSize
				// 4, two new slots get ids 4 and 8.
				idCounter = idCounter + oldSize;
				items.add(new ContactItem(idCounter, "", context.getResources().getString(R.string.add_contact),
					contactData[new Random().nextInt(5)].fallbackBitmap, false, 0, false));
			}
		} else {
			for(int i=(oldSize - 1);i>=newSize;i--) {
				items.remove(i);
			}
		}
		// Keep the preferences entry in the last slot
		if(!prefs.getBoolean("noWidgetPrefs", false)) {
			// When growing from 4 to 6, a preferences entry in old slot 3 becomes a placeholder,
			// and slot 5 then becomes the preferences entry.
			if(oldSize < newSize) {
				if(items.get(oldSize-1).getLabel().equals(context.getResources().getString(R.string.prefs)))
					items.set(oldSize - 1, new ContactItem(items.get(oldSize - 1).getId(), "",
						context.getResources().getString(R.string.add_contact),
						contactData[new Random().nextInt(5)].fallbackBitmap, false, 0, false));
			}
			// When the list is empty, for example after resize(0), this skips the last-slot
			// lookup.
			if(items.size() > 0) {
				if(items.get(newSize - 1).getLabel().equals(context.getResources().getString(R.string.add_contact)))
					items.set(newSize - 1, new ContactItem(items.get(newSize - 1).getId(),
						"applicationPreferences",
						context.getResources().getString(R.string.prefs), createPrefsIcon(), false, 0, false));
			}
		}
	}
}
