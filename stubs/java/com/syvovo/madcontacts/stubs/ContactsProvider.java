/*
 * Keeps contacts, data rows and groups in SQLite opened on first use, and answers queries through
 * views that add has_phone_number, the contact's columns on each data row and each group's member
 * count; a photo row's bytes also go to a cache file that openFile serves.
 */
package com.syvovo.madcontacts.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stand-in for Android's contacts provider (authority com.android.contacts), which is part of the
 * phone and which Robolectric does not have. It keeps what is inserted through a ContentResolver
 * in SQLite and answers the URIs, columns, selections and sort orders that the app queries. The
 * start and the tests register it; the app's manifest does not.
 *
 * Inserts: "contacts" (display_name, lookup, starred, times_contacted, last_time_contacted),
 * "data" (contact_id, mimetype, data1..data3, data15, account_type, sourceid) and "groups" (title,
 * favorites). A photo row's data15 is kept as the file behind the contact's photo_uri.
 */
public class ContactsProvider extends ContentProvider {
    public static final String AUTHORITY = "com.android.contacts";

    private static final String PHONE = "vnd.android.cursor.item/phone_v2";
    private static final String EMAIL = "vnd.android.cursor.item/email_v2";
    private static final String POSTAL = "vnd.android.cursor.item/postal-address_v2";
    private static final String PHOTO = "vnd.android.cursor.item/photo";
    private static final String GROUP_MEMBERSHIP = "vnd.android.cursor.item/group_membership";

    private static final int CONTACTS = 1, CONTACT = 2, CONTACT_LOOKUP = 3, CONTACT_PHOTO = 4, CONTACT_DISPLAY_PHOTO = 5,
            DATA = 6, PHONES = 7, EMAILS = 8, POSTALS = 9, GROUPS = 10, GROUPS_SUMMARY = 11;
    private static final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        matcher.addURI(AUTHORITY, "contacts", CONTACTS);
        matcher.addURI(AUTHORITY, "contacts/#", CONTACT);
        matcher.addURI(AUTHORITY, "contacts/lookup/*", CONTACT_LOOKUP);
        matcher.addURI(AUTHORITY, "contacts/lookup/*/#", CONTACT_LOOKUP);
        matcher.addURI(AUTHORITY, "contacts/#/photo", CONTACT_PHOTO);
        matcher.addURI(AUTHORITY, "contacts/#/display_photo", CONTACT_DISPLAY_PHOTO);
        matcher.addURI(AUTHORITY, "data", DATA);
        matcher.addURI(AUTHORITY, "data/phones", PHONES);
        matcher.addURI(AUTHORITY, "data/emails", EMAILS);
        matcher.addURI(AUTHORITY, "data/postals", POSTALS);
        matcher.addURI(AUTHORITY, "groups", GROUPS);
        matcher.addURI(AUTHORITY, "groups_summary", GROUPS_SUMMARY);
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        // With a null name, SQLiteOpenHelper opens an in-memory database, so everything inserted
        // is lost with this provider, unlike the phone's contacts, which are kept on disk.
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, lookup TEXT, display_name TEXT,"
                        + " starred INTEGER DEFAULT 0, times_contacted INTEGER DEFAULT 0, last_time_contacted INTEGER DEFAULT 0,"
                        + " photo_uri TEXT)");
                // Untyped data columns keep what is stored: a number's text, a group's id, a photo's bytes
                db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER, mimetype TEXT,"
                        + " data1, data2, data3, data15, account_type TEXT, sourceid TEXT)");
                db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, favorites INTEGER DEFAULT 0)");
                db.execSQL("CREATE VIEW contacts_view AS SELECT *, EXISTS (SELECT 1 FROM data WHERE contact_id = contacts._id"
                        + " AND mimetype = '" + PHONE + "') AS has_phone_number FROM contacts");
                db.execSQL("CREATE VIEW data_view AS SELECT data.*, lookup, display_name, starred, times_contacted,"
                        + " last_time_contacted, photo_uri, has_phone_number FROM data JOIN contacts_view c ON contact_id = c._id");
                db.execSQL("CREATE VIEW groups_summary AS SELECT *, (SELECT COUNT(DISTINCT contact_id) FROM data WHERE mimetype = '"
                        + GROUP_MEMBERSHIP + "' AND data1 = groups._id) AS summ_count FROM groups");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table;
        String where = null;
        String[] whereArgs = null;
        switch (matcher.match(uri)) {
            case CONTACTS: table = "contacts_view"; break;
            case CONTACT: table = "contacts_view"; where = "_id = ?"; whereArgs = new String[] {uri.getLastPathSegment()}; break;
            case CONTACT_LOOKUP: table = "contacts_view"; where = "lookup = ?"; whereArgs = new String[] {uri.getPathSegments().get(2)}; break;
            case CONTACT_PHOTO:
                table = "data"; where = "contact_id = ? AND mimetype = ?";
                whereArgs = new String[] {uri.getPathSegments().get(1), PHOTO};
                break;
            case DATA: table = "data_view"; break;
            case PHONES: table = "data_view"; where = "mimetype = ?"; whereArgs = new String[] {PHONE}; break;
            case EMAILS: table = "data_view"; where = "mimetype = ?"; whereArgs = new String[] {EMAIL}; break;
            case POSTALS: table = "data_view"; where = "mimetype = ?"; whereArgs = new String[] {POSTAL}; break;
            case GROUPS: table = "groups"; break;
            case GROUPS_SUMMARY: table = "groups_summary"; break;
            default: throw new IllegalArgumentException("Unknown URI " + uri);
        }
        if (where != null) {
            selection = selection == null ? where : "(" + selection + ") AND " + where;
            selectionArgs = concat(selectionArgs, whereArgs);
        }
        return helper.getReadableDatabase().query(table, projection, selection, selectionArgs, null, null, sortOrder);
    }

    private static String[] concat(String[] first, String[] second) {
        if (first == null) return second;
        String[] all = new String[first.length + second.length];
        System.arraycopy(first, 0, all, 0, first.length);
        System.arraycopy(second, 0, all, first.length, second.length);
        return all;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = helper.getWritableDatabase();
        switch (matcher.match(uri)) {
            // The real provider refuses inserts on contacts, which it builds from raw contacts,
            // and takes data rows by raw_contact_id; here both are inserted directly, with data
            // tied by contact_id, and a missing lookup key becomes lookup followed by the new id,
            // e.g. lookup7 for id 7.
            case CONTACTS: {
                long id = db.insert("contacts", null, values);
                if (!values.containsKey("lookup")) {
                    ContentValues key = new ContentValues();
                    key.put("lookup", "lookup" + id);
                    db.update("contacts", key, "_id = ?", new String[] {String.valueOf(id)});
                }
                return ContentUris.withAppendedId(uri, id);
            }
            case DATA: {
                long id = db.insert("data", null, values);
                if (PHOTO.equals(values.getAsString("mimetype"))) savePhoto(db, values.getAsLong("contact_id"), values.getAsByteArray("data15"));
                return ContentUris.withAppendedId(uri, id);
            }
            case GROUPS:
                return ContentUris.withAppendedId(uri, db.insert("groups", null, values));
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    private void savePhoto(SQLiteDatabase db, long contactId, byte[] photo) {
        try (FileOutputStream out = new FileOutputStream(photoFile(contactId))) {
            out.write(photo);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        ContentValues values = new ContentValues();
        values.put("photo_uri", "content://" + AUTHORITY + "/contacts/" + contactId + "/display_photo");
        db.update("contacts", values, "_id = ?", new String[] {String.valueOf(contactId)});
    }

    private File photoFile(long contactId) {
        File dir = new File(getContext().getCacheDir(), "contact_photos");
        dir.mkdirs();
        return new File(dir, String.valueOf(contactId));
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only display_photo URIs open here, and always read-only, whatever mode is asked.
        if (matcher.match(uri) != CONTACT_DISPLAY_PHOTO) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(photoFile(Long.parseLong(uri.getPathSegments().get(1))), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Every update throws here, where the real provider updates contacts, data and groups.
        throw new UnsupportedOperationException("The app does not update contacts");
    }

    /**
     * Only contacts/# is accepted here; the real provider also deletes through other URIs such as
     * data and groups.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // A contact goes with its data, as when the user deletes it in the contacts app.
        if (matcher.match(uri) != CONTACT) throw new IllegalArgumentException("Unknown URI " + uri);
        SQLiteDatabase db = helper.getWritableDatabase();
        String[] id = {uri.getLastPathSegment()};
        db.delete("data", "contact_id = ?", id);
        return db.delete("contacts", "_id = ?", id);
    }

    @Override
    public String getType(Uri uri) {
        // Null is answered for every URI, where the real provider names a MIME type for its
        // contact and data URIs.
        return null;
    }
}
