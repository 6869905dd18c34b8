/*
 * Shows one contact's name, photo and numbers with their type labels, and dials a tapped number
 * through a bound BackgroundEngine service. The numbers and labels arrive as two parallel string
 * lists in the launching intent. The name and contact id come from static fields. The service
 * reference is set only when the connection callback fires after onResume binds, and every
 * call-related action reads it. While the service lists any displayed calls, a tap opens a
 * call-or-transfer context menu instead of dialling at once. The options menu tints its icons from
 * the theme and registration state, and lets the user switch the default SIP account or edit the
 * contact.
 */
package co.jalrizo.corelib;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;

public class ContactDetailActivity extends AppBaseActivity implements SelectSIPDialogFragment.OnListDialogItemSelect
{

    /**
     * Static, so shared by every instance, and starts at -1. It keys the photo lookup and is
     * appended to the contacts URI for editing; for example, 42 gives the contacts content URI
     * ending in /42.
     */
    public static int mContactId = -1;
    /**
     * Static display name, shown in the name view and passed to every DialNumber call as the
     * called party.
     */
    public static String mCalledParty;
    /**
     * Static; overwritten with the type label of whichever row was last dialled, then passed to
     * DialNumber.
     */
    public static String mLabel;
    public static final String DIAL_ACCOUNT_CHANGED = "co.jalrizo.corelib.action.DIAL_ACC_CHANGED";

    private static final String CONTACTS_LIST_TAG = "Contacts List";
    /**
     * Null until onServiceConnected runs. Every handler that uses it sits in a try block, so
     * before binding completes those actions only print a stack trace.
     */
    private BackgroundEngine mService;
    /**
     * Set true on connect, and false on pause and on disconnect.
     */
    boolean mBound = false;
    private ListView modeList;
    /**
     * Copied from the "sipselector" intent extra in onCreate.
     */
    private boolean sipselect = false;
    LayoutInflater inflater;
    ArrayAdapter<String> mArrayAdapter;

    /**
     * Request code passed with the edit-contact intent to startActivityForResult.
     */
    static final int EDIT_CONTACT = 3988;

    /**
     * Callback of the account-selection dialog interface this activity implements. Unless the
     * choice came from a scan, it leaves the chosen profile as the only active one, tells the
     * service control it is the default, and notifies each non-null registration handler. Any
     * failure, including an unbound service, is caught and only printed.
     */
    @Override
    public void onListItemSelected(int profileId, boolean fromScan, boolean fromIVR)
    {
        if (!fromScan)
        {
            try
            {
                SharedSettings settings = SharedSettings.Instance();

                for (Profile profile : settings.SipAccounts())
                {
                    // Clears every other profile first, so at most the chosen one is left active.
                    if (profile.ProfileId != profileId)
                        profile.active = false;
                }

                // If no profile matches the id, the next line throws and the catch below
                // swallows it, so the earlier deactivations are left in place.
                Profile newDefaultProfile = settings.GetProfile(profileId);
                newDefaultProfile.active = true;

                // Runs after the in-memory flags change, so a null mService leaves the flags
                // updated but sends no default and notifies no handlers.
                mService.Control().SetDefaultProfile(newDefaultProfile.ProfileId);

                // The handler list itself may be null; entries inside it may also be null and are
                // skipped.
                if (mService.RegStateHandlers() != null)
                {
                    for (RegInterface reg : mService.RegStateHandlers())
                    {
                        if (reg != null)
                            reg.receivedAccountChanged(newDefaultProfile.ProfileId);
                    }
                }
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * All setup runs in one try block. If any step throws, everything after it is skipped and the
     * screen stays partly built.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contactdetailview);
        Toolbar simpleToolbar = (Toolbar) findViewById(R.id.toolbar);
        try {
        setSupportActionBar(simpleToolbar);
        Config config = SharedSettings.Instance().GetConfig();
        simpleToolbar.setTitleTextColor(config.ThemeColor());
        // SRC_IN keeps each icon's shape and replaces its colour with the theme colour; the up
        // arrow gets the same tint below.
        simpleToolbar.getOverflowIcon().setColorFilter(config.ThemeColor(), PorterDuff.Mode.SRC_IN);
        Drawable upArrow = getResources().getDrawable(R.drawable.ic_arrow_back_black_24dp);
        upArrow.setColorFilter(config.ThemeColor(), PorterDuff.Mode.SRC_IN);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The title stays empty because the contact name is shown in its own view below.
        getSupportActionBar().setTitle("");

        final Intent dialIntent = getIntent();

        final ArrayList<String> mTypes;
        final ArrayList<String> mNumbers;

        sipselect = dialIntent.getBooleanExtra("sipselector", false);

        // Parallel lists: entry i of "type" labels entry i of "number".
        mTypes = dialIntent.getStringArrayListExtra("type");
        mNumbers = dialIntent.getStringArrayListExtra("number");

        InitContactsList(mNumbers,mTypes);

        TextView mNameView = (TextView) findViewById(R.id.detail_name);
        mNameView.setText(mCalledParty);
        mNameView.setTextColor(config.ThemeColor());
        // Falls back to a placeholder drawable when no photo bitmap comes back for the id.
        Bitmap bm = Favorites.loadContactPhoto(getContentResolver(), mContactId);
            ImageView mPhoto = (ImageView) findViewById(R.id.contactdetailphoto);

        if (bm != null)
        {
                mPhoto.setImageBitmap(bm);
        } else
        {
                mPhoto.setImageResource(R.drawable.favorite_add1);
        }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Binds the parallel number and type lists to the list view, registers the view for the
     * call/transfer context menu, and installs the tap handler. A tap while calls are displayed
     * opens that menu. Otherwise the tap greys the number, tints the label, stores the label in
     * mLabel and dials the number. Failures are printed and leave the list partly set up.
     */
    public void InitContactsList(final ArrayList<String> mNumbers, final ArrayList<String> mTypes)
    {
        try {
            final Config cfg = SharedSettings.Instance().GetConfig();

            ListView lv = (ListView) findViewById(R.id.contactdetaillist);

            NumbersAdapter adapter = new NumbersAdapter(mNumbers, mTypes);

            modeList = lv;

            modeList.setAdapter(adapter);
            modeList.setCacheColorHint(cfg.ThemeColor());
            modeList.setDivider(getResources().getDrawable(R.drawable.detail_divider));
            modeList.setDividerHeight(1);
            // Needed so that both long presses and openContextMenu in the tap handler reach
            // onCreateContextMenu.
            registerForContextMenu(lv);

            modeList.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                public void onItemClick(AdapterView<?> parent, View view, int pos, long id)
                {
                    try
                    {
                        // While the service's call display list has entries, the tap defers to the
                        // context menu's call/transfer choice instead of dialling.
                        if (mService.callLevelControl().CallDisplayList().size() > 0) {
                            openContextMenu(view);
                        } else {
                            TextView textView = (TextView) view.findViewById(R.id.phone_sip_number);
                            textView.setTextColor(Color.GRAY);

                            TextView label = (TextView) view.findViewById(R.id.phone_type);
                            final int CONTACTS_MARK_COLOR = cfg.ThemeColor();
                            label.setTextColor(CONTACTS_MARK_COLOR);

                            String number = textView.getText().toString();
                            mLabel = label.getText().toString();

                            MakeCall callManager = new MakeCall();

                            // Rows whose number text is empty are not dialled.
                            if (textView.getText().length() != 0) {
                                callManager.DialNumber(mCalledParty, mLabel, mContactId, number, mService, ContactDetailActivity.this);
                            }
                        }
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the numbers list backs the ArrayAdapter, so the row count equals its size. The types
     * list is read at the same position and must be at least as long. getView ignores convertView
     * and inflates a fresh row each time, so every row gets its colours reset.
     */
    class NumbersAdapter extends ArrayAdapter<String>
    {
        private ArrayList<String> mTypes;
        private ArrayList<String> mNumbers;

        NumbersAdapter(ArrayList<String> numbers, ArrayList<String> types)
        {
            super(ContactDetailActivity.this, R.layout.diallist_row, numbers);
            mNumbers = numbers;
            mTypes = types;

        }

        public View getView(int position, View convertView, ViewGroup parent)
        {
            LayoutInflater inflater = getLayoutInflater();
            Config cfg = SharedSettings.Instance().GetConfig();

            View view = inflater.inflate(R.layout.diallist_row, parent, false);

            TextView label = (TextView) view.findViewById(R.id.phone_type);
            final int CONTACTS_MARK_COLOR = cfg.ThemeColor();
            label.setTextColor(CONTACTS_MARK_COLOR);

            TextView sipnumber = (TextView) view.findViewById(R.id.phone_sip_number);
            sipnumber.setTextColor(Color.GRAY);

            String number = mNumbers.get(position);
            String label_text = mTypes.get(position);

            android.util.Log.v("", " type" + label_text + "number" + number);

            label.setText(label_text);
            sipnumber.setText(number);

            return view;
        }
    }

    /**
     * Builds the menu only while calls are displayed; otherwise it stays empty and no menu
     * appears. Item ids 0 and 1 must match the cases in onContextItemSelected.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        try {
        if (mService.callLevelControl().CallDisplayList().size() > 0) {
            Config cfg = SharedSettings.Instance().GetConfig();

            // v is the list; the pressed row is the menu info's target view.
            TextView textView = (TextView) ((AdapterView.AdapterContextMenuInfo) menuInfo).targetView.findViewById(R.id.phone_sip_number);
            textView.setTextColor(cfg.ThemeColor());
            String number = textView.getText().toString();
            // Each title is the resource string, four spaces, then the row's number.
            String calltype = getResources().getString(R.string.calltype) + "    " + number;
            String transfertype = getResources().getString(R.string.transfertype) + "    " + number;

            menu.add(Menu.NONE, 0, Menu.NONE, calltype);
            menu.add(Menu.NONE, 1, Menu.NONE, transfertype);
        }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both items dial the pressed row's number with the same DialNumber call. They differ only in
     * the shared transferring flag, false for item 0 and true for item 1, which is set before
     * dialling. finish() only schedules the close, so the row views can still be read after it.
     */
    public boolean onContextItemSelected(MenuItem item)
    {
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
                        dialer.DialNumber(mCalledParty, mLabel, mContactId, number, mService, this);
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
                        dialer.DialNumber(mCalledParty, mLabel, mContactId, number, mService, this);
                    }
                    return true;
                default:
                    return super.onContextItemSelected(item);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // On any failure the event is handed to the superclass handler.
            return super.onContextItemSelected(item);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.detailmenu, menu);
        return true;
    }

    /**
     * Tints the edit icon with the theme colour. It tints the account selector by registration
     * state: dark blue when the active profile is registered with forwarding on, dark green when
     * registered without it, and red otherwise. A failure skips the rest of the tinting, but the
     * method still returns true, so the menu is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        try {
            Config cfg = SharedSettings.Instance().GetConfig();

            int menucolor;

        try {
            // A string such as "#3366CC" parses directly; an unparsable one falls back to the
            // brand text colour.
            menucolor = Color.parseColor(cfg.themecolor);
        } catch (Exception e) {
            menucolor = getResources().getColor(R.color.brandtext);
        }

        if (cfg.themecolor == "") {
            menucolor = getResources().getColor(R.color.brandtext);
        }

        MenuItem item0 = menu.findItem(R.id.editcontact);
        Drawable icon0 = item0.getIcon();
        // mutate() gives this item its own drawable state, so the tint does not spread to other
        // users of the same icon resource.
        icon0.mutate().setColorFilter(menucolor, PorterDuff.Mode.SRC_IN);
        item0.setIcon(icon0);

        MenuItem item1 = menu.findItem(R.id.select_menu);

        Drawable icon = item1.getIcon();

        SharedSettings settings = SharedSettings.Instance();
        Profile activeProfile = settings.ActiveProfile();

        // The registration state is looked up by the active profile's id.
        if (settings.DisplayState().get(activeProfile.ProfileId).state == RegistrationDisplayState.REGISTERED) {
            if (settings.UserPrefs().enableForwarding) {
                icon.mutate().setColorFilter(getResources().getColor(R.color.darkblue), PorterDuff.Mode.SRC_IN);
                item1.setIcon(icon);
            } else {
                icon.mutate().setColorFilter(getResources().getColor(R.color.darkgreen), PorterDuff.Mode.SRC_IN);
                item1.setIcon(icon);
            }
        } else {
            icon.mutate().setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN);
            item1.setIcon(icon);
        }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Returns true for the items it handles. back_to_call returns false, so the event goes on to
     * other handlers. Any exception is still reported as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        try {
            SharedSettings.Instance().GetConfig();
            int itemId = item.getItemId();
            if (itemId == android.R.id.home) {
                NavUtils.navigateUpFromSameTask(this);
                return true;
            }

            if (itemId == R.id.back_to_call) {
                return false;
            }

            if (itemId == R.id.select_menu) {
                FragmentManager fm = getSupportFragmentManager();
                // Opens the account chooser dialog; this activity implements its item-select
                // interface, whose callback is onListItemSelected.
                SelectSIPDialogFragment fragment = SelectSIPDialogFragment.newInstance(getString(R.string.choose_sip));
                fragment.show(fm, getString(R.string.choose_sip));
                return true;
            }

            if (itemId == R.id.editcontact) {
                // Edit contact
                final Intent intent = new Intent(Intent.ACTION_EDIT, ContactsContract.Contacts.CONTENT_URI);
                Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI,
                        String.valueOf(mContactId));
                intent.setData(uri);

                startActivityForResult(intent, EDIT_CONTACT);

                return true;
            }

            return false;
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Redraws the rows, which resets their colours through getView, then binds the service through
     * the application context. The binding lasts until onPause unbinds it with the same context,
     * and a failed bind is ignored.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        try {
            if (modeList != null) {
                modeList.invalidateViews();
            }
            Intent intent = new Intent(this, co.jalrizo.corelib.BackgroundEngine.class);
            getApplicationContext().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Unbinding uses the same application context as the bind; an unbind with no live
            // binding throws and is ignored.
            getApplicationContext().unbindService(mConnection);
            mBound = false;
        } catch (Exception e) {
        }
    }

    /**
     * Stores the binder's engine in mService on connect. If any calls are displayed, it
     * invalidates the options menu so onPrepareOptionsMenu tints it again with the current state.
     */
    private ServiceConnection mConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            Log.v("", " Contact activity onServiceConnected");
            BackgroundEngine.LocalBinder binder = (BackgroundEngine.LocalBinder) service;
            mService = binder.getService();
            mBound = true;
            if (mService.callLevelControl().CallDisplayList().size() > 0)
                invalidateOptionsMenu();
        }

        // Only clears mBound; mService keeps its last reference.
        public void onServiceDisconnected(ComponentName className)
        {
            Log.v("", " Contact activity onServiceDisconnected");
            mBound = false;
        }
    };
}
