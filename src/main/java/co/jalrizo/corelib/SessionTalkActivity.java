package co.jalrizo.corelib;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

/**
 * The main screen. Its tabs hold the keypad (Dialler), Favorites, the contacts (RemoteContacts or
 * LocalContacts), the conversations (Messages) and the call log (History). It handles the menu
 * items the fragments leave to it, shows the unlicensed dialog while the "license" flag is not set,
 * and dials the number of an ACTION_CALL intent (extra "phone") once the engine is bound.
 */
public class SessionTalkActivity extends AppBaseActivity implements SelectContactSource.OnContactsSourceDialogItemSelect,
        LicensingDialogFragment.LicenseDialogListener, LicensingDialogFragment.ExitLicenseDialogListener {

    private final static String MAIN_TAG = "SessionTalkActivity";
    public static final String DIAL_ACCOUNT_CHANGED = "co.jalrizo.corelib.action.DIAL_ACC_CHANGED";
    public static String kWhitelabel = "Whitelabel";
    /**
     * Cleared when provisioning must start again.
     */
    public static boolean initialised = false;

    // Keys of the logo files in the operator and white-label graphics objects
    static String LOGO_LDPI = "logo200_96";
    static String LOGO_MDPI = "logo280_134";
    static String LOGO_HDPI = "logo400_240";
    static String LOGO_XHDPI = "logo600_384";
    static String LOGO_XXHDPI = "logo900_576";

    private static boolean mRemotePhoneBook = true;

    boolean mBound = false;
    private BackgroundEngine mService;
    /**
     * Number of an ACTION_CALL intent, dialled once the service is bound.
     */
    private String mPhone = null;

    /**
     * Push server hosts, with no scheme; the callers add "https://".
     */
    public static String PushServer() {
        return SessionTalkApp.getContext().getString(R.string.push_server);
    }

    public static String GlobalPushServer() {
        return SessionTalkApp.getContext().getString(R.string.global_push_server);
    }

    public static String PushPortServer() {
        return SessionTalkApp.getContext().getString(R.string.push_port_server);
    }

    public static String DefaultPushServer() {
        return SessionTalkApp.getContext().getString(R.string.default_push_server);
    }

    public static boolean RemotePhoneBookSelected() {
        return mRemotePhoneBook;
    }

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            try {
                BackgroundEngine.LocalBinder binder = (BackgroundEngine.LocalBinder) service;
                mService = binder.getService();
                mBound = true;
                DialPending();
            } catch (Exception e) {
                Log.v(MAIN_TAG, "Exception onServiceConnected");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mService = null;
            mBound = false;
        }
    };

    /**
     * The dialling account changed (OutgoingSelectActivity, SipAccountsList), or the engine found
     * an untrusted TLS certificate.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (DIAL_ACCOUNT_CHANGED.equals(intent.getAction())) {
                    Fragment f = getSupportFragmentManager().findFragmentById(R.id.container);
                    if (f instanceof Dialler) {
                        ((Dialler) f).receivedAccountChanged(intent.getIntExtra("profile", -1));
                    }
                    invalidateOptionsMenu();
                } else {
                    new AlertDialog.Builder(SessionTalkActivity.this)
                            .setMessage(intent.getStringExtra("tls"))
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                }
            } catch (Exception e) {
                Log.v(MAIN_TAG, "Exception in receiver");
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.session_talk);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The home button opens the settings list
        getSupportActionBar().setHomeAsUpIndicator(android.R.drawable.ic_menu_preferences);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Provisioning (OperatorActivity.UpdateGraphics) draws the operator logo here
        OperatorActivity.fl = findViewById(R.id.logo_frame);
        OperatorActivity.img = findViewById(R.id.logo_image);

        TabLayout tabs = (TabLayout) findViewById(R.id.tabs);
        tabs.addTab(tabs.newTab().setText(R.string.tab_dialler).setId(R.id.tab_dialler));
        tabs.addTab(tabs.newTab().setText(R.string.tab_favorites).setId(R.id.tab_favorites));
        tabs.addTab(tabs.newTab().setText(R.string.tab_contacts).setId(R.id.tab_contacts));
        tabs.addTab(tabs.newTab().setText(R.string.tab_messages).setId(R.id.tab_messages));
        tabs.addTab(tabs.newTab().setText(R.string.tab_history).setId(R.id.tab_history));
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                ShowTab(tab.getId());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        IntentFilter filter = new IntentFilter(DIAL_ACCOUNT_CHANGED);
        filter.addAction(SessionTalkApp.TlsIntentName());
        registerReceiver(mReceiver, filter);

        LicensingDialogFragment.mContext = this;
        if (savedInstanceState == null) {
            // The company phone book of a config provisioned since the engine started (OperatorActivity opens this screen)
            SharedSettings.Instance().GetPhoneBook().CheckRemotePhoneBook();
            ShowTab(R.id.tab_dialler);
            CheckLicense();
            // A sessioncloud config not yet initialised: the operator screen, over this one (its logo frame), provisions it
            Config config = SharedSettings.Instance().GetConfig();
            if (config.sessioncloud && !config.Initialised()) {
                startActivity(new Intent(this, OperatorActivity.class));
            }
        }
        HandleCallIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        HandleCallIntent(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Intent intent = new Intent(this, BackgroundEngine.class);
        getApplicationContext().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            getApplicationContext().unbindService(mConnection);
            mBound = false;
        } catch (Exception e) {
            Log.v(MAIN_TAG, "Exception thrown unbinding service");
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    void ShowTab(int id) {
        Fragment f;
        if (id == R.id.tab_favorites) {
            f = new Favorites();
        } else if (id == R.id.tab_contacts) {
            // The company phone book when it is enabled and chosen, else the device's contacts
            Config config = SharedSettings.Instance().GetConfig();
            if (config.remotePhoneBookEnabled && (RemotePhoneBookSelected() || !config.showLocalPhoneBook)) {
                f = new RemoteContacts();
            } else {
                f = new LocalContacts();
            }
        } else if (id == R.id.tab_messages) {
            f = new Messages();
        } else if (id == R.id.tab_history) {
            f = new History();
        } else {
            f = new Dialler();
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.container, f).commitNow();
        // The favourites and the contacts need the contacts permission
        if (f instanceof Favorites) {
            ((Favorites) f).requestContactPermission();
        } else if (f instanceof RemoteContacts) {
            ((RemoteContacts) f).requestContactPermission();
        } else if (f instanceof LocalContacts) {
            ((LocalContacts) f).requestContactPermission();
        }
    }

    /**
     * 102 and 103: the contacts permission the shown Favorites, RemoteContacts or LocalContacts
     * asked for; the fragment redraws.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != 102 && requestCode != 103) {
            return;
        }
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.container);
        if (f instanceof Favorites) {
            ((Favorites) f).HandleContactsPermissions();
        } else if (f instanceof RemoteContacts) {
            ((RemoteContacts) f).getListView().invalidateViews();
        } else if (f instanceof LocalContacts) {
            ((LocalContacts) f).Load();
        }
    }

    void HandleCallIntent(Intent intent) {
        if (intent != null && Intent.ACTION_CALL.equals(intent.getAction()) && intent.getStringExtra("phone") != null) {
            mPhone = intent.getStringExtra("phone");
            DialPending();
        }
    }

    void DialPending() {
        if (mPhone != null && mService != null) {
            String phone = mPhone;
            mPhone = null;
            new MakeCall().DialNumber(null, null, -1, phone, mService, this);
        }
    }

    /**
     * Shows the unlicensed dialog when the "license" flag is not set. The flag is only read.
     */
    void CheckLicense() {
        SharedPreferences prefs = getSharedPreferences(getString(R.string.app_name), 0);
        if (!prefs.getBoolean("license", false)) {
            new LicensingDialogFragment().show(getSupportFragmentManager(), "license");
        }
    }

    /**
     * Exit: the engine unregisters and stops once the app goes to the background with an exit
     * pending (SessionTalkLifeCycleObserver.MovetoPushState), and every screen finishes.
     */
    void Exit() {
        SessionTalkLifeCycleObserver.SetPendingExit();
        closeAllActivities();
    }

    // Re-Check
    @Override
    public void onFinishLicenseDialog() {
        CheckLicense();
    }

    @Override
    public void onExitLicenseDialog() {
        Exit();
    }

    /**
     * Index 0 is the remote phone book when it is offered. The contacts tab shows the chosen source.
     */
    @Override
    public void onContactListItemSelected(int index) {
        mRemotePhoneBook = index == 0 && SharedSettings.Instance().GetConfig().remotePhoneBookEnabled;
        ShowTab(R.id.tab_contacts);
        invalidateOptionsMenu();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            startActivity(new Intent(this, SettingsFragment.class));
            return true;
        } else if (id == R.id.select_menu) {
            Intent intent = new Intent(this, TopLevelAccounts.class);
            intent.putExtra("drop", true);
            startActivity(intent);
            return true;
        } else if (id == R.id.help_menu) {
            startActivity(new Intent(this, Help.class));
            return true;
        } else if (id == R.id.exit_menu) {
            Exit();
            return true;
        } else if (id == R.id.back_to_call) {
            Intent intent = new Intent(this, CallScreen.class);
            intent.putExtra("dial", false);
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
