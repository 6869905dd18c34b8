/*
 * Robolectric tests of the settings database. The first checks the columns a fresh DBHelper
 * creates, in their declared order. The second hand-builds a version 1 Settings.db whose Settings
 * table lacks ConfigColumn, then opens it through StoreDB and checks that a config read succeeds
 * and finds nothing.
 */
package co.jalrizo.corelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.database.Cursor;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DBHelperTest {

    @Test
    public void createsSettingsTableWithItsColumns() {
        DBHelper helper = new DBHelper(RuntimeEnvironment.getApplication());
        // SELECT * yields the full column list even when the table has no rows, and
        // try-with-resources closes the cursor before the helper is closed.
        try (Cursor c = helper.getWritableDatabase().rawQuery("SELECT * FROM " + DBHelper.TABLE_NAME, null)) {
            // Comparing the printed array checks the column names and their order together.
            assertEquals("[id, SipColumn, RecentsColumn, FavoritesColumn, PreferencesColumn, MessagesColumn, ConfigColumn]",
                    java.util.Arrays.toString(c.getColumnNames()));
        }
        helper.close();
    }

    @Test
    public void versionOneDatabaseGetsConfigColumn() throws Exception {
        // A database left by an install at version 1, whose Settings table had no config column
        Application app = RuntimeEnvironment.getApplication();
        // Creates the databases directory so the hand-made file can be opened in a fresh sandbox.
        app.getDatabasePath("Settings.db").getParentFile().mkdirs();
        android.database.sqlite.SQLiteDatabase old = android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("Settings.db"), null);
        old.execSQL("CREATE TABLE Settings(id INTEGER PRIMARY KEY, SipColumn BLOB, RecentsColumn BLOB, FavoritesColumn BLOB, PreferencesColumn BLOB, MessagesColumn BLOB)");
        // Stamps the file as version 1 so the app's own open treats it as an existing older
        // database, not a new one.
        old.setVersion(1);
        old.close();
        StoreDB db = new StoreDB(app);
        db.openWrite();
        db.insertDummyRow();
        // the engine's first read of the config after the upgrade: none stored yet
        assertNull(db.getConfig());
        db.close();
    }
}
