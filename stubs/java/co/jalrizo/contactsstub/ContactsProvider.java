package co.jalrizo.contactsstub;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.telephony.PhoneNumberUtils;

/**
 * Stands in for the device's contacts provider (authority com.android.contacts), which Robolectric
 * does not have: raw contacts and their data rows (a name, phone numbers, SIP addresses) in an
 * in-memory SQLite database. Rows go in as the contacts app writes them (RawContacts, then Data);
 * reads cover what the app asks: PhoneLookup by number, Phone rows, Data rows and one Data row by
 * its id (a picked phone row), each with the contact's display name. A raw contact is its own
 * contact.
 */
public class ContactsProvider extends ContentProvider {

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE raw (_id INTEGER PRIMARY KEY AUTOINCREMENT, account TEXT)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, "
                + "mimetype TEXT, data1 TEXT, data2 TEXT, data3 TEXT)");
        db.execSQL("CREATE VIEW v AS SELECT d._id, d.raw_contact_id, d.raw_contact_id AS contact_id, "
                + "n.data1 AS display_name, d.mimetype, d.data1, d.data2, d.data3 FROM data d LEFT JOIN data n "
                + "ON n.raw_contact_id = d.raw_contact_id AND n.mimetype = '" + StructuredName.CONTENT_ITEM_TYPE + "'");
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Every raw contact is stored with a null account, whatever values are passed; the
        // platform provider keeps the account it is given.
        String table = uri.getPath().startsWith("/raw_contacts") ? "raw" : "data";
        if (table.equals("raw")) {
            values = new ContentValues();
            values.putNull("account");
        }
        return ContentUris.withAppendedId(uri, db.insert(table, null, values));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        String path = uri.getPath();
        if (path.startsWith("/phone_lookup/")) {
            // The contact of each phone row whose number matches, as the platform compares numbers.
            MatrixCursor found = new MatrixCursor(projection);
            Cursor c = db.rawQuery("SELECT contact_id, display_name, data1 FROM v WHERE mimetype = ?",
                    new String[]{Phone.CONTENT_ITEM_TYPE});
            while (c.moveToNext()) {
                if (PhoneNumberUtils.compare(c.getString(2), uri.getLastPathSegment())) {
                    MatrixCursor.RowBuilder row = found.newRow();
                    for (String column : projection) {
                        row.add(column.equals(ContactsContract.PhoneLookup._ID) ? c.getString(0)
                                : column.equals(ContactsContract.PhoneLookup.DISPLAY_NAME) ? c.getString(1) : null);
                    }
                }
            }
            c.close();
            return found;
        }
        if (path.matches("/data/\\d+")) {
            // One data row, as the contact picker hands it
            selection = ContactsContract.Data._ID + " = ?";
            args = new String[]{uri.getLastPathSegment()};
        }
        String where = selection == null ? "1" : "(" + selection + ")";
        if (path.startsWith("/data/phones")) {
            where += " AND mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'";
        } else if (!path.startsWith("/data")) {
            return null;
        }
        return db.query("v", projection, where, args, null, null, sort);
    }

    @Override
    public String getType(Uri uri) {
        // Gives null for every URI, unlike the platform provider, which gives the contact MIME
        // types.
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        // Changes nothing and returns 0, unlike the platform provider.
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        // Likewise deletes nothing and returns 0.
        return 0;
    }

    /** Hook (the contacts app's part): a device contact with a name and a phone number, written as the contacts app writes it. */
    public static void addContact(ContentResolver resolver, String name, String number) {
        long raw = ContentUris.parseId(resolver.insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues()));
        String[][] rows = {{StructuredName.CONTENT_ITEM_TYPE, name}, {Phone.CONTENT_ITEM_TYPE, number}};
        for (String[] row : rows) {
            ContentValues values = new ContentValues();
            values.put(ContactsContract.Data.RAW_CONTACT_ID, raw);
            values.put(ContactsContract.Data.MIMETYPE, row[0]);
            values.put(ContactsContract.Data.DATA1, row[1]);
            values.put(ContactsContract.Data.DATA2, Phone.TYPE_MOBILE);
            resolver.insert(ContactsContract.Data.CONTENT_URI, values);
        }
    }
}
