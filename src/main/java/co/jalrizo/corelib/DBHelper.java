package co.jalrizo.corelib;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * Keeps one row of BLOB columns per id in Settings.db; version 3 added the config column.
 */
public class DBHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "Settings.db";
	private static final int DATABASE_VERSION = 3;
	public static final String TABLE_NAME = "Settings";

	// Table Columns names
    public static final String KEY_ID = "id";
    static final String SIP_COLUMN = "SipColumn";
    static final String RECENTS_COLUMN = "RecentsColumn";
    static final String FAVORTES_COLUMN = "FavoritesColumn";
    static final String PREF_COLUMN = "PreferencesColumn";
    static final String MESSAGES_COLUMN = "MessagesColumn";
    static final String CONFIG_COLUMN = "ConfigColumn";
    
    // Database creation sql statement
    private static final String DATABASE_CREATE = "CREATE TABLE " + TABLE_NAME + "(" 
    		+ KEY_ID +" INTEGER PRIMARY KEY," + SIP_COLUMN + " BLOB,"
    		+ RECENTS_COLUMN + " BLOB,"
            + FAVORTES_COLUMN + " BLOB," 
    		+ PREF_COLUMN + " BLOB," 
            + MESSAGES_COLUMN + " BLOB,"
    		+ CONFIG_COLUMN + " BLOB"+  ")";

	public DBHelper(Context context) {

		// Raising DATABASE_VERSION makes SQLiteOpenHelper call onUpgrade on the next open of an
		// older file.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
        try {
            // Exceptions here are swallowed, so a failed create leaves the database with no
            // Settings table.
            db.execSQL(DATABASE_CREATE);
        } catch (Exception ex) {

        }

	}
	

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(DBHelper.class.getName(),
                    "Upgrading database from version " + oldVersion + " to "
                            + newVersion + ", which will destroy all old data");

        // Versions before 3 lack the config column; no step drops old data, whatever the log
        // line says.
        if(oldVersion<3 && newVersion==3){
            // Adds the config column in place, so rows from versions 1 and 2 keep their data and
            // read null there.
            db.execSQL("ALTER TABLE "+TABLE_NAME + " ADD COLUMN " + CONFIG_COLUMN + " BLOB");
        }
    }

}
