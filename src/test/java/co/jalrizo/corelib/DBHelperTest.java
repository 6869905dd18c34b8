package co.jalrizo.corelib;

import static org.junit.Assert.assertEquals;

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
        try (Cursor c = helper.getWritableDatabase().rawQuery("SELECT * FROM " + DBHelper.TABLE_NAME, null)) {
            assertEquals("[id, SipColumn, RecentsColumn, FavoritesColumn, PreferencesColumn, MessagesColumn, ConfigColumn]",
                    java.util.Arrays.toString(c.getColumnNames()));
        }
        helper.close();
    }
}
