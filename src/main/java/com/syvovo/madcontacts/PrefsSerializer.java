/*
 * Copies a SharedPreferences file to a byte array and back using Data streams. serialize writes
 * every entry with a one-byte type tag. restore clears the target, replays the stored entries
 * through one Editor, then puts back a few keys before a single commit. Only boolean, int, long,
 * float and String values are supported.
 */
package com.syvovo.madcontacts;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Stream format: a UTF header, an int equal to the entry count plus one, then per entry a UTF
 * key, a type byte and its value.
 */
class PrefsSerializer {
	/**
	 * These tags are written before each value and read back by restore, so changing a number
	 * would make existing backups decode as the wrong type.
	 */
	private final static int TYPE_BOOLEAN = 0;
	private final static int TYPE_LONG = 1;
	private final static int TYPE_INT = 2;
	private final static int TYPE_FLOAT = 3;
	private final static int TYPE_STRING = 5;

	PrefsSerializer() {
		super();
	}

	/**
	 * @return Un array de bytes que representa las preferencias ahora mismo
	 */
	public byte[] serialize(final SharedPreferences preferences, String header)
			throws IOException {

		DataOutputStream output = null;
		// 2048 is only the starting capacity; the array grows for larger files.
		final ByteArrayOutputStream byteArray = new ByteArrayOutputStream(2048);
		output = new DataOutputStream(byteArray);
		Map<String, ?> all = preferences.getAll();
		output.writeUTF(header);
		// Because the count is one higher than the entry total, restore starts its loop at 1. An
		// empty file therefore stores 1 and restores no entries.
		output.writeInt(all.size() + 1);

		for (Entry<String, ?> entry : all.entrySet()) {
			writePreference(entry.getKey(), entry.getValue(), output);
		}

		output.flush();
		return byteArray.toByteArray();
	}

	/**
	 * Replaces the preferences with the serialized ones, keeping layoutSize and firstStart.
	 */

	public boolean restore(byte[] buffer, SharedPreferences preferences)
			throws IOException {
		// These current values are kept so the restored file keeps its own layoutSize and
		// firstStart instead of the backup's. They default to 0 and true when missing.
		int layoutSize = preferences.getInt("layoutSize", 0);
		boolean firstStart = preferences.getBoolean("firstStart", true);
		Editor editor = preferences.edit();
		// An Editor applies clear() before any puts at commit time, so keys absent from the backup
		// are removed while everything put afterward survives.
		editor.clear();
		final ByteArrayInputStream byteArray = new ByteArrayInputStream(buffer);
		DataInputStream input = null;
		input = new DataInputStream(byteArray);

		// The header is read only to move past it; its content is not checked.
		input.readUTF(); // header
		int size = input.readInt();
		for (int i = 1; i < size; i++) {
			String key = input.readUTF();
			byte type = input.readByte();
			readPreference(key, type, input, editor);
		}
		editor.putBoolean("firstStart", firstStart);
		editor.putInt("layoutSize", layoutSize);
		// portWidth is always reset to -1 after a restore, overriding any value from the backup.
		editor.putInt("portWidth", -1);
		return editor.commit();
	}

	/**
	 * Reads one preference element and put it in the preference file.
	 */

	private void readPreference(String key, byte type, DataInputStream input,
			Editor editor) throws IOException {
		// A tag outside these five puts nothing and reads no value bytes.
		switch (type) {
		case TYPE_BOOLEAN:
			editor.putBoolean(key, input.readBoolean());
			break;
		case TYPE_INT:
			editor.putInt(key, input.readInt());
			break;
		case TYPE_LONG:
			editor.putLong(key, input.readLong());
			break;
		case TYPE_FLOAT:
			editor.putFloat(key, input.readFloat());
			break;
		case TYPE_STRING:
			editor.putString(key, input.readUTF());
			break;
		default:
			break;
		}
	}

	/**
	 * Write one preference element in the representation
	 */

	private void writePreference(String key, Object value, DataOutputStream output)
			throws IOException {
		output.writeUTF(key);

		// Any other value type, such as a string set returned by getAll, aborts serialize with
		// IllegalArgumentException.
		if (value instanceof Boolean) {
			output.writeByte(TYPE_BOOLEAN);
			output.writeBoolean((Boolean) value);
		} else if (value instanceof Integer) {
			output.writeByte(TYPE_INT);
			output.writeInt((Integer) value);
		} else if (value instanceof Long) {
			output.writeByte(TYPE_LONG);
			output.writeLong((Long) value);
		} else if (value instanceof Float) {
			output.writeByte(TYPE_FLOAT);
			output.writeFloat((Float) value);
		} else if (value instanceof String) {
			output.writeByte(TYPE_STRING);
			output.writeUTF((String) value);
		} else {
			throw new IllegalArgumentException("Type " + value.getClass().getName()
					+ " not supported");
		}
	}

}
