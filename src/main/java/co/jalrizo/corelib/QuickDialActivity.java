package co.jalrizo.corelib;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

/**
 * Edits one favourites slot: a name and number typed in, or a contact picked from the phone's
 * contacts (its id lets Favorites show the contact's photo), and the busy-lamp switch. Favorites
 * sets the three statics before the start and redraws the slots when it resumes.
 */
public class QuickDialActivity extends AppBaseActivity {

    public static ImageInfo mQuickDialInfo;
    public static Integer mQuickDialid;
    /** True for an empty slot, false to edit a filled one; both use the same form. */
    public static boolean mNewQuickDial;

    static final int PICK_CONTACT = 1;

    EditText mName;
    EditText mNumber;
    CheckBox mBusyLamp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.quickdial);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.quickdial_title);

        mName = (EditText) findViewById(R.id.quickdial_name);
        mNumber = (EditText) findViewById(R.id.quickdial_number);
        mBusyLamp = (CheckBox) findViewById(R.id.quickdial_busylamp);
        mName.setText(mQuickDialInfo.displayName);
        mNumber.setText(mQuickDialInfo.number);
        mBusyLamp.setChecked(mQuickDialInfo.BusyLamp);

        findViewById(R.id.quickdial_contacts).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivityForResult(new Intent(Intent.ACTION_PICK, Phone.CONTENT_URI), PICK_CONTACT);
            }
        });
        findViewById(R.id.quickdial_save).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Save();
            }
        });
    }

    /**
     * The picked phone row gives the contact id, name, number and the number's label, which
     * Favorites shows under the image.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != PICK_CONTACT || resultCode != RESULT_OK || data == null)
            return;
        Cursor c = getContentResolver().query(data.getData(), new String[]{Phone.CONTACT_ID,
                Phone.DISPLAY_NAME, Phone.NUMBER, Phone.TYPE, Phone.LABEL}, null, null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                mQuickDialInfo.contactId = String.valueOf(c.getLong(0));
                mQuickDialInfo.callType = Phone.getTypeLabel(getResources(), c.getInt(3), c.getString(4)).toString();
                mName.setText(c.getString(1));
                mNumber.setText(c.getString(2));
            }
            c.close();
        }
    }

    /**
     * Puts the slot in the favourites, has the service store them, and subscribes to the
     * number's busy lamp when that is switched on.
     */
    void Save() {
        mQuickDialInfo.displayName = mName.getText().toString();
        mQuickDialInfo.number = mNumber.getText().toString();
        mQuickDialInfo.BusyLamp = mBusyLamp.isChecked();

        SharedSettings settings = SharedSettings.Instance();
        settings.FavoritesList().put(mQuickDialid, mQuickDialInfo);
        BackgroundEngine engine = SessionTalkApp.Engine();
        if (engine != null) {
            engine.SendDBEvent(new DBEvent(EventId.DB_EVENT_ID, DBEvent.Operation.SAVE_FAVORITES));
            if (mQuickDialInfo.BusyLamp && settings.ActiveProfile() != null)
                engine.SendConnectionStateEvent(new Events.BusyLampSubscribeEvent(settings.ActiveProfile().ProfileId, mQuickDialInfo.number));
        }
        finish();
    }
}
