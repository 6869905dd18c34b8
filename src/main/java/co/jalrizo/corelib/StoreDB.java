package co.jalrizo.corelib;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The engine's store over DBHelper. Each insert serializes one object into its BLOB column of the
 * single Settings row (an update of that row, despite the name), and each get reads it back, or
 * null while the column is empty.
 * BackgroundEngine opens and closes around every call, from the main thread and from its handler
 * thread, so the methods share one lock and the database is closed only when the last open has
 * been closed.
 */
public class StoreDB {

	/**
	 * Every column lives in this one row, so insertDummyRow must have created it first; otherwise
	 * each update changes no row.
	 */
	private static final int ROW_ID = 1;

	private DBHelper dbHelper;
	private SQLiteDatabase database;
	/**
	 * Opens not yet matched by a close; the helper is closed only when this falls back to 0.
	 */
	private int openCount = 0;

	public StoreDB(Context context) {
		dbHelper = new DBHelper(context);
	}

	public synchronized void openWrite() {
		// Counted before the open, since every caller closes in finally even after a failed open.
		openCount++;
		database = dbHelper.getWritableDatabase();
	}

	public synchronized void openRead() {
		openCount++;
		database = dbHelper.getReadableDatabase();
	}

	/**
	 * A close with no open leaves the count at 0 rather than negative, so the next open still
	 * counts from 0.
	 */
	public synchronized void close() {
		if (openCount > 0) {
			openCount--;
		}
		if (openCount == 0) {
			dbHelper.close();
			database = null;
		}
	}

	/**
	 * Runs on every service start, so the row is inserted only when it is not there yet.
	 */
	public synchronized void insertDummyRow() {
		ContentValues values = new ContentValues();
		values.put(DBHelper.KEY_ID, ROW_ID);
		database.insertWithOnConflict(DBHelper.TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_IGNORE);
	}

	public synchronized void insertSIPProfiles(ArrayList<Profile> profiles) throws IOException {
		insertObject(DBHelper.SIP_COLUMN, profiles);
	}

	public synchronized Object getSIPProfiles() throws IOException, ClassNotFoundException {
		return getObject(DBHelper.SIP_COLUMN);
	}

	public synchronized void insertRecents(ArrayList<CallSummary> recents) throws IOException {
		insertObject(DBHelper.RECENTS_COLUMN, recents);
	}

	public synchronized Object getRecents() throws IOException, ClassNotFoundException {
		return getObject(DBHelper.RECENTS_COLUMN);
	}

	public synchronized void insertFavorites(HashMap<Integer, ImageInfo> favorites) throws IOException {
		insertObject(DBHelper.FAVORTES_COLUMN, favorites);
	}

	public synchronized Object getFavorites() throws IOException, ClassNotFoundException {
		return getObject(DBHelper.FAVORTES_COLUMN);
	}

	public synchronized void insertPrefs(UserPrefsSettings prefs) throws IOException {
		insertObject(DBHelper.PREF_COLUMN, prefs);
	}

	public synchronized Object getPreferences() throws IOException, ClassNotFoundException {
		return getObject(DBHelper.PREF_COLUMN);
	}

	public synchronized void insertMessages(ArrayList<MessageSummary> messages) throws IOException {
		insertObject(DBHelper.MESSAGES_COLUMN, messages);
	}

	public synchronized Object getMessages() throws IOException, ClassNotFoundException {
		return getObject(DBHelper.MESSAGES_COLUMN);
	}

	public synchronized void insertConfig(Config config) throws IOException {
		insertObject(DBHelper.CONFIG_COLUMN, config);
	}

	public synchronized Object getConfig() throws IOException, ClassNotFoundException {
		return getObject(DBHelper.CONFIG_COLUMN);
	}

	/**
	 * Replaces the whole column with a new serialization of obj. Callers hold the lock and have
	 * opened the database.
	 */
	private void insertObject(String column, Serializable obj) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bos);
		out.writeObject(obj);
		// Closing flushes the object stream's buffered tail into bos; taking the bytes before this
		// could cut the data short.
		out.close();

		ContentValues values = new ContentValues();
		values.put(column, bos.toByteArray());
		// Only row ROW_ID is changed, and every other column keeps its value.
		database.update(DBHelper.TABLE_NAME, values, DBHelper.KEY_ID + "=?",
				new String[] { String.valueOf(ROW_ID) });
	}

	/**
	 * Returns the stored object uncast, or null when the row is missing or the column is empty.
	 */
	private Object getObject(String column) throws IOException, ClassNotFoundException {
		Cursor cursor = database.query(DBHelper.TABLE_NAME, new String[] { column },
				DBHelper.KEY_ID + "=?", new String[] { String.valueOf(ROW_ID) }, null, null, null);
		try {
			// An empty column is the first run, or a version 2 row that has no config yet.
			if (!cursor.moveToFirst() || cursor.isNull(0)) {
				return null;
			}
			ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(cursor.getBlob(0)));
			try {
				return in.readObject();
			} finally {
				in.close();
			}
		} finally {
			cursor.close();
		}
	}
}
