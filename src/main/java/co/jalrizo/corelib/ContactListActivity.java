/*
 * Lists a contact's numbers beneath a title row for the active SIP account, and dials a tapped
 * number through a bound BackgroundEngine service. Numbers and type labels arrive as parallel
 * string lists in the launching intent. Position 0 of the list view is always the title row, so
 * the first entry of each list is never shown. Tapping the title reopens the accounts screen.
 * Tapping a number either closes this screen and dials it, or, while calls are displayed, opens a
 * call/transfer context menu. The service is bound in onResume and unbound in onPause, and
 * mService stays null until the connection callback.
 */
package co.jalrizo.corelib;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class ContactListActivity extends AppBaseActivity
{
    /**
     * Static and shared by every instance; the contact id, name and last row label are all passed
     * to DialNumber.
     */
    public static int mContactId = -1;
    public static String mCalledParty;
    public static String mLabel;
    public static final String DIAL_ACCOUNT_CHANGED = "co.jalrizo.corelib.action.DIAL_ACC_CHANGED";

    private static final String CONTACTS_LIST_TAG = "Contacts List";
    private BackgroundEngine mService;
    boolean mBound = false;
    private ListView modeList;
    /**
     * Set from the "sipselector" extra; when true, the slide-in animation on resume is skipped.
     */
    private boolean sipselect = false;
    ArrayAdapter<String> mArrayAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contactslist);

        final Intent dialIntent = getIntent();

        final ArrayList<String> mTypes;
        final ArrayList<String> mNumbers;

        sipselect = dialIntent.getBooleanExtra("sipselector", false);

        // Parallel lists: entry i of "type" labels entry i of "number".
        mTypes = dialIntent.getStringArrayListExtra("type");
        mNumbers = dialIntent.getStringArrayListExtra("number");

        InitContactsList(mNumbers,mTypes);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        Log.v(CONTACTS_LIST_TAG, "ContactListActivity onResume");

        Intent intent = new Intent(this, BackgroundEngine.class);
        // Binds through the application context, which onPause must match when it unbinds.
        getApplicationContext().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);

        // The screen slides in from the bottom unless it was opened with sipselector set.
        if (!sipselect) overridePendingTransition(R.anim.slidefrombottom, R.anim.hold);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        Log.v(CONTACTS_LIST_TAG, " ContactListActivity onPause");
        try
        {
            // The exit slide is set only if the unbind does not throw.
            getApplicationContext().unbindService(mConnection);
            mBound = false;

            overridePendingTransition(R.anim.hold, R.anim.slideoutbottom);
        } catch (Exception e)
        {
            Log.v(CONTACTS_LIST_TAG, "Exception thrown unbinding service");
        }
    }

    /**
     * Unlike the detail screen, this list has no selector highlight and no divider. Taps on the
     * title, and taps on a number while no calls are displayed, close this activity before acting.
     */
    public void InitContactsList(final ArrayList<String> mNumbers, final ArrayList<String> mTypes)
    {
        ListView lv = (ListView) findViewById(R.id.contactlist);

        NumbersAdapter adapter = new NumbersAdapter(mNumbers, mTypes);

        modeList = lv;

        modeList.setAdapter(adapter);

        modeList.setSelector(android.R.color.transparent);

        modeList.setDivider(null);

        ListView contextview = lv;
        registerForContextMenu(contextview);

        modeList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id)
            {
                try {
                // Position 0 is the title row: it opens the accounts screen with drop false and
                // contactlaunch true.
                if (pos == 0)
                {
                    finish();

                    Intent TopLevelActivity = new Intent(ContactListActivity.this,
                            TopLevelAccounts.class);

                    TopLevelActivity.putExtra("drop", false);

                    TopLevelActivity.putExtra("contactlaunch", true);

                    startActivity(TopLevelActivity);
                } else if (mService.callLevelControl().CallDisplayList().size() > 0) {
                    openContextMenu(view);
                } else {
                    // finish() only schedules the close, so the row's views can still be read and
                    // the dial still runs.
                    finish();
                    TextView textView = (TextView) view.findViewById(R.id.phone_sip_number);
                    TextView label = (TextView) view.findViewById(R.id.phone_type);

                    String number = textView.getText().toString();
                    mLabel = label.getText().toString();

                    MakeCall callManager = new MakeCall();

                    // Rows whose number text is empty are closed without dialling.
                    if (textView.getText().length() != 0) {
                        callManager.DialNumber(mCalledParty, mLabel, mContactId, number, mService, ContactListActivity.this);
                    }
                }
                } catch (Exception e) {}
            }
        });
    }

    /**
     * The row count follows the numbers list. Position 0 draws the title layout and never reads
     * index 0 of either list; other positions read both lists at the same index. Each call
     * inflates a fresh view and ignores convertView.
     */
    class NumbersAdapter extends ArrayAdapter<String>
    {
        private ArrayList<String> mTypes;
        private ArrayList<String> mNumbers;

        NumbersAdapter(ArrayList<String> numbers, ArrayList<String> types)
        {
            super(ContactListActivity.this, R.layout.diallist_row, numbers);
            mNumbers = numbers;
            mTypes = types;

        }

        public View getView(int position, View convertView, ViewGroup parent)
        {
            LayoutInflater inflater = getLayoutInflater();

            View view;

            if (position == 0)
            {

                final LayoutInflater finflater = getLayoutInflater();
                view = finflater.inflate(R.layout.diallist_title, parent, false);

                TextView account_title = (TextView) view.findViewById(R.id.sip_profile_name);

                SharedSettings settings = SharedSettings.Instance();
                // Every active profile overwrites the title, so if more than one is active, the
                // last in list order wins. The registration state is looked up by profile id, and
                // all five state branches set the same signal drawable.
                for (Profile profile : settings.SipAccounts()) {
                    if (profile.active) {
                        account_title.setText(profile.AccountName);
                        AccountInfo accountInfo = settings.DisplayState().get(profile.ProfileId);
                        ImageView selector = (ImageView) view.findViewById(R.id.selector_image);
                        if (accountInfo.state == RegistrationDisplayState.NETWORK_UNAVAILABLE) {
                            selector.setImageResource(R.drawable.menu_signal);
                        } else if (accountInfo.state == RegistrationDisplayState.NOT_REGISTERED) {
                            selector.setImageResource(R.drawable.menu_signal);
                        } else if (accountInfo.state == RegistrationDisplayState.REGISTERING) {
                            selector.setImageResource(R.drawable.menu_signal);
                        } else if (accountInfo.state == RegistrationDisplayState.REGISTER_ERROR) {
                            selector.setImageResource(R.drawable.menu_signal);
                        } else if (accountInfo.state == RegistrationDisplayState.REGISTERED) {
                            selector.setImageResource(R.drawable.menu_signal);
                        }
                    }
                }

                // The account title is drawn in white whether or not an active profile was found.
                account_title.setTextColor(Color.WHITE);
            } else {
                view = inflater.inflate(R.layout.diallist_row, parent, false);

                TextView label = (TextView) view.findViewById(R.id.phone_type);

                TextView sipnumber = (TextView) view.findViewById(R.id.phone_sip_number);

                String number = mNumbers.get(position);
                String label_text = mTypes.get(position);

                Log.v("Contacts List", " type" + label_text + "number" + number);

                label.setText(label_text);
                sipnumber.setText(number);
            }
            return view;
        }
    }

    /**
     * Adds the call and transfer items whether or not calls are displayed, unlike the detail
     * screen. Ids 0 and 1 are matched in onContextItemSelected.
     */
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        String calltype = getResources().getString(R.string.calltype);
        String transfertype = getResources().getString(R.string.transfertype);
        menu.add(Menu.NONE, 0, Menu.NONE, calltype);
        menu.add(Menu.NONE, 1, Menu.NONE, transfertype);
    }

    /**
     * Same call/transfer split as the detail screen: the shared transferring flag is the only
     * difference between items 0 and 1. An exception is swallowed and the event is still reported
     * as handled.
     */
    public boolean onContextItemSelected(MenuItem item) {
        try {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            SharedSettings settings = SharedSettings.Instance();
            MakeCall dialer = new MakeCall();
            String number;
            switch (item.getItemId()) {
                case 0:
                    settings.transferring = false;
                    finish();
                    TextView view = (TextView) info.targetView.findViewById(R.id.phone_sip_number);
                    TextView type = (TextView) info.targetView.findViewById(R.id.phone_type);
                    number = view.getText().toString();
                    mLabel = type.getText().toString();
                    if (view.getText().length() != 0) {
                        dialer.DialNumber(mCalledParty, mLabel, mContactId, number, mService, ContactListActivity.this);
                    }

                    return true;
                case 1:
                    settings.transferring = true;
                    finish();

                    view = (TextView) info.targetView.findViewById(R.id.phone_sip_number);
                    type = (TextView) info.targetView.findViewById(R.id.phone_type);
                    number = view.getText().toString();
                    mLabel = type.getText().toString();
                    if (view.getText().length() != 0) {
                        dialer.DialNumber(mCalledParty, mLabel, mContactId, number, mService, ContactListActivity.this);
                    }
                    return true;
                default:
                    return super.onContextItemSelected(item);
            }
        } catch (Exception e) {

        }
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.v(CONTACTS_LIST_TAG, " TopLevelAccounts start Activity");
        // The activity is about to become visible.
    }
    @Override
    protected void onStop() {
        super.onStop();
        // The activity is no longer visible (it is now "stopped")
    }

    /**
     * Only records the engine and the bound flag; unlike the detail screen, it does not refresh
     * any menu.
     */
    private ServiceConnection mConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            Log.v(CONTACTS_LIST_TAG, "  onServiceConnected");

            BackgroundEngine.LocalBinder binder = (BackgroundEngine.LocalBinder) service;
            mService = binder.getService();
            mBound = true;
        }

        public void onServiceDisconnected(ComponentName className)
        {
            Log.v(CONTACTS_LIST_TAG, "  onServiceDisconnected");
            mBound = false;
        }
    };

}
