/*
 * Lets the user edit one SIP account held in the static tmpProfile, using the app's default
 * SharedPreferences as scratch storage that the preference fragments edit. onResume clears those
 * preferences and fills them from tmpProfile, and onPause (and SaveSIPSettings) copies the values
 * back into tmpProfile. Saving checks the required fields and then writes tmpProfile into the
 * SharedSettings account list. It then applies the registration changes that match the
 * incoming-calls mode through the bound BackgroundEngine, and sends a DB event so the profiles are
 * stored. The engine is bound in onStart and unbound in onStop, and every save path calls
 * mService, so saving relies on that binding having completed; tmpProfile and mNewaccount are
 * never assigned here and must already be set when the screen opens.
 */
package co.jalrizo.corelib;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;

import java.util.ArrayList;

/**
 * Implements OnPreferenceStartScreenCallback so that a tap on a nested PreferenceScreen opens an
 * AdvancedPrefsFragment in the same frame instead of a new activity.
 */
public class SIPAccount extends AppBaseActivity implements PreferenceFragmentCompat.OnPreferenceStartScreenCallback {
    private static final String SIP_TAG = "SIP Detail screen";

    /**
     * Root preference fragment. onResume also registers it as the SharedPreferences change
     * listener, and onPause removes it.
     */
    SipPrefsFragment mPrefsFragment;

    /**
     * The profile being edited. Because SaveProfileState adds or sets this same object in the
     * account list, any later change to it (such as the active flag) is seen through the stored
     * entry.
     */
    public static Profile tmpProfile;
    /**
     * Chooses between appending and replacing in SaveProfileState, and between NewAccountAdded and
     * ProfileChanged in HandleNonPush.
     */
    public static boolean mNewaccount;
    /**
     * Id passed to showDialog in SaveSIPSettings and matched in onCreateDialog.
     */
    public static final int DIALOG_YES_NO_MESSAGE = 1;
    /** Service binding **/
    boolean mBound = false;


    /**
     * Set only in onServiceConnected, so it stays null until the asynchronous bind from onStart
     * completes; onServiceDisconnected clears mBound but leaves this reference in place.
     */
    private BackgroundEngine mService;

    /**
     * Replaced by a new instance each time a nested preference screen is opened.
     */
    AdvancedPrefsFragment mAdvancedFragment;

    private ArrayList<Profile> test;

    SwitchPreferenceCompat mIncoming;
    SwitchPreferenceCompat mBlockregister;
    SwitchPreferenceCompat mEnableSipVideo;
    SwitchPreferenceCompat mOfferSipVideo;
    SwitchPreferenceCompat mAutoSendVideo;
    SwitchPreferenceCompat mAutoSpeakerOn;
    SwitchPreferenceCompat mUdpenabled;
    SwitchPreferenceCompat mSubscribe;
    SwitchPreferenceCompat mStun;
    SwitchPreferenceCompat mGlobalip;
    SwitchPreferenceCompat mStun3G;
    SwitchPreferenceCompat mGlobalip3G;
    SwitchPreferenceCompat mEnableSipSMS;
    SwitchPreferenceCompat mPrivateIP;
    SwitchPreferenceCompat mOutboundenabled;
    SwitchPreferenceCompat mProxyRequire;
    SwitchPreferenceCompat mAccountEnabled;
    SwitchPreferenceCompat mPushSingleRegister;
    SwitchPreferenceCompat mIgnoreDisplayName;
    SwitchPreferenceCompat mEnableTunnel;
    EditTextPreference mAccountName;
    ListPreference mTransport;
    EditTextPreference mDomain;
    EditTextPreference mOutboundDomain;
    ListPreference mOutboundTransport;
    EditTextPreference mDisplayname;
    EditTextPreference mAuth;
    EditTextPreference mUsername;
    EditTextPreference mPassword;
    EditTextPreference mSubdomain;
    EditTextPreference mProxy;
    ListPreference mDtmf;
    EditTextPreference mForward;
    ListPreference mEncryptAudio;
    EditTextPreference mVoicemail;
    EditTextPreference mBalanceCheck;
    ListPreference mSipTraversal;
    EditTextPreference mRegexpiry;
    EditTextPreference mStaticIP;
    EditTextPreference mStunserver;
    EditTextPreference mUdpinterval;
    ListPreference mPushRegistrationMode;
    TestPushPreference mTestPushPreference;
    EditTextPreference mTunnelIP;
    ListPreference mIncomingCallerId;
    ListPreference mIPVersionPreference;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Builds the toolbar and up arrow from theme colours, puts the root preference
            // fragment into the frame, and registers the stop-app receiver that onDestroy later
            // unregisters.
            setContentView(R.layout.sipaccountview);

            Config config = SharedSettings.Instance().GetConfig();

            Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
            myToolbar.setTitle(R.string.edit_account);
            myToolbar.setTitleTextColor(getResources().getColor(R.color.brandtext));
            setSupportActionBar(myToolbar);
            // Overrides the brandtext colour set three lines above, so the config theme colour is
            // the one shown.
            myToolbar.setTitleTextColor(config.ThemeColor());
            Drawable colordrawable = getResources().getDrawable(R.drawable.ic_arrow_back_black_24dp);
            // SRC_IN keeps the arrow's shape and replaces its pixel colour with the theme colour.
            colordrawable.setColorFilter(config.ThemeColor(), PorterDuff.Mode.SRC_IN);
            getSupportActionBar().setHomeAsUpIndicator(colordrawable);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            Intent intent = getIntent();


            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();

            mPrefsFragment = new SipPrefsFragment(this);
            // replace is used and the transaction is not added to the back stack, so Back from
            // this root list leaves the activity.
            ft.replace(R.id.sipaccountframe, mPrefsFragment);
            ft.commit();

            IntentFilter filter = new IntentFilter();
            // Any broadcast of the app-wide stop action finishes this screen through
            // mEndAppReceiver.
            filter.addAction(SessionTalkApp.StopAppIntentName());
            registerReceiver(mEndAppReceiver, filter);
        } catch (Exception ex) {
        }
    }

    /**
     * Closes the screen when the stop-app broadcast arrives; any exception from finishing is
     * swallowed in onReceive.
     */
    private BroadcastReceiver mEndAppReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                EndActivity();
            } catch (Exception ex) {
            }
        }
    };

    private void EndActivity() {
        finish();
    }

    /**
     * Returns the bound engine, or null if onServiceConnected has not yet run.
     */
    public BackgroundEngine Service() {
        return mService;
    }

    @Override
    public boolean onPreferenceStartScreen(PreferenceFragmentCompat preferenceFragmentCompat, PreferenceScreen preferenceScreen) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();

        mAdvancedFragment = new AdvancedPrefsFragment(this);
        Bundle args = new Bundle();
        args.putString(PreferenceFragmentCompat.ARG_PREFERENCE_ROOT, preferenceScreen.getKey());
        mAdvancedFragment.setArguments(args);
        ft.replace(R.id.sipaccountframe, mAdvancedFragment, preferenceScreen.getKey());
        ft.addToBackStack(null);
        ft.commit();
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loading before registering the listener keeps the fragment from getting a change
        // callback for every key that the clear-and-refill writes.
        loadTMpPreferences();
        PreferenceManager.getDefaultSharedPreferences(SessionTalkApp.getContext()).registerOnSharedPreferenceChangeListener(mPrefsFragment);

    }

    @Override
    public void onPause() {
        super.onPause();
        // Copies the edited values into tmpProfile each time the screen leaves the foreground.
        // This round trip keeps edits, because the next onResume clears the preferences and
        // rebuilds them from tmpProfile.
        saveTmpPreferences();
        PreferenceManager.getDefaultSharedPreferences(SessionTalkApp.getContext()).unregisterOnSharedPreferenceChangeListener(mPrefsFragment);

    }

    /**
     * Tells the engine about the profile by id, as a new account when mNewaccount is set and as a
     * changed one otherwise. Called from SaveProfileState when the incoming-calls mode is not
     * Push.
     */
    public void HandleNonPush() {
        if (mNewaccount) {
            mService.NewAccountAdded(tmpProfile.ProfileId);
        } else {
            mService.ProfileChanged(tmpProfile.ProfileId);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_YES_NO_MESSAGE:
                AlertDialog.Builder builder;

                builder = new AlertDialog.Builder(this);

                builder.setMessage(R.string.dismissprofilemessage)
                        .setTitle(R.string.dismissprofiletitle)
                        .setCancelable(false)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                finish();
                            }
                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alert = builder.create();
                return alert;
        }
        return null;
    }

    /** Handle Activity Lifecycle **/

    @Override
    protected void onStart() {
        super.onStart();
        // Binds through the application context with BIND_AUTO_CREATE, so the engine is created if
        // it is not running. onStop must unbind through the same context.
        Log.v(SIP_TAG, " SIP Detail start Activity");
        Intent intent = new Intent(this, BackgroundEngine.class);
        getApplicationContext().bindService(
                intent, mConnection, Context.BIND_AUTO_CREATE
        );

    }

    @Override
    protected void onDestroy() {
        // Unregisters the receiver that onCreate registered, then drops the reference. The result
        // code 2 is the same one set in onStop and SaveProfileState.
        super.onDestroy();
        setResult(2);
        unregisterReceiver(mEndAppReceiver);
        mEndAppReceiver = null;
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.v(SIP_TAG, " SIP Detail stop Activity");

        // Unbind
        try {
            // Unbinds also when stopped before the connection is made; with nothing bound the
            // unbind throws and is caught below.
            getApplicationContext().unbindService(mConnection);
            mBound = false;
        } catch (Exception e) {
            Log.v(SIP_TAG, "Exception thrown unbinding service");
        }
        // Sets result code 2 on every stop, whether or not a profile was saved.
        setResult(2);
    }

    /** Defines callbacks for service binding*/

    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // The cast to LocalBinder works only when the engine runs in this process and returns
            // that binder type.
            Log.v(SIP_TAG, " SIP Detail onServiceConnected");
            // Cast the IBinder and get the BackgroundEngine instance
            BackgroundEngine.LocalBinder binder = (BackgroundEngine.LocalBinder) service;
            mService = binder.getService();
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Clears only the bound flag; mService still points at the last engine instance.
            Log.v(SIP_TAG, " SIP Detail onServiceDisconnected");
            mBound = false;
        }
    };

    private Handler mHandler = new Handler();

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the menu holding sipaccount_item, the save action handled in
        // onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.sipaccount_menu, menu);


        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Works out the theme colour: brandtext when themecolor matches the comparison with the
        // empty literal, otherwise the parsed string. If Color.parseColor throws on text it cannot
        // read, the inner catch falls back to brandtext. Returns true so the menu is shown.
        try {
            Config config = SharedSettings.Instance().GetConfig();

            int color = 0;
            try {
                if (config.themecolor == "") {
                    color = getResources().getColor(R.color.brandtext);
                } else {
                    color = Color.parseColor(config.themecolor);
                }
                MenuItem shareItem = menu.findItem(R.id.sipaccount_item);
            } catch (Exception ex) {
                color = getResources().getColor(R.color.brandtext);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            // Respond to the action bar's Up/Home button
            int itemId = item.getItemId();
            if (itemId == android.R.id.home) {
                NavUtils.navigateUpFromSameTask(this);
                return true;
            }  else if (itemId == R.id.sipaccount_item) {
                // Validates and stores the profile; SaveSIPSettings closes the screen once stored.
                SaveSIPSettings();
            } else {
                return super.onOptionsItemSelected(item);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return false;
    }

    public void SaveSIPSettings() {
        // Reads the preferences into tmpProfile first, so the check below sees the latest edits.
        try {
            saveTmpPreferences();
            // Requires a username, password and account name, plus a domain or a subdomain. For
            // example, Domain "" with Subdomain "x" passes, but both empty shows the yes/no
            // dialog. A null field throws and is logged by the catch. When config.sessioncloud and
            // external provisioning are both on, the username and password keys were read into the
            // Provision fields, so this check uses the Username and Password that tmpProfile
            // already held.
            if (tmpProfile.Username.equals("") || tmpProfile.Password.equals("") || tmpProfile.AccountName.equals("") || (tmpProfile.Domain.equals("") && tmpProfile.Subdomain.equals(""))) {
                showDialog(DIALOG_YES_NO_MESSAGE);
            } else {
                // Passes regafterpush false, so a new tunnel account sends no tunnel event, and in
                // Push mode each named registration mode takes its DisableRegistration branch.
                SaveProfileState(false);
                finish();
            }
        } catch (Exception ex) {
            Log.v(SIP_TAG, "Exception thrown SaveSIPSettings");
        }
    }

    /**
     * Stores tmpProfile in the shared account list, then updates the engine and asks for the
     * profiles to be saved. regafterpush chooses whether registration is enabled or disabled after
     * the push mode is applied.
     */
    public void SaveProfileState(boolean regafterpush) {
        SharedSettings settings = SharedSettings.Instance();
        if (mNewaccount) {
            // Appends the tmpProfile object itself, not a copy.
            settings.SipAccounts().add(tmpProfile);
            setResult(2);

            // The tunnel registration event is sent only for new accounts, and only when the
            // caller requests registration.
            if ((tmpProfile.EnableTunnel) && regafterpush) {
                Events.StartTunnelRegEvent event = new Events.StartTunnelRegEvent(tmpProfile.ProfileId);
                mService.SendTunnelEvent(event);
            }
        } else {
            // Replaces every entry whose ProfileId equals tmpProfile's. set changes no list size,
            // so the loop keeps going. If no id matches, the list is left unchanged and the edit
            // is not stored.
            for (Profile profile : settings.SipAccounts()) {
                if (profile.ProfileId == tmpProfile.ProfileId) {
                    int i = settings.SipAccounts().indexOf(profile);
                    settings.SipAccounts().set(i, tmpProfile);
                }
            }
        }

        // if it's the first account added, make it default
        if (settings.SipAccounts().size() == 1) {
            // Works after the insert because the stored entry is this same object.
            tmpProfile.active = true;
        }

        // In Push mode the engine gets NewAccountAdded even for an edited profile, followed by the
        // push-mode handling. Any other mode goes through HandleNonPush.
        if (settings.UserPrefs().incomingCallsMode.equals("Push")) {
            mService.NewAccountAdded(tmpProfile.ProfileId);
            HandlePushModes(tmpProfile.ProfileId, regafterpush);
        } else {
            HandleNonPush();
        }

        // Sent last, after the list and the engine have been updated, so the save request covers
        // the final profile state.
        DBEvent event = new DBEvent(EventId.DB_EVENT_ID, DBEvent.Operation.SAVE_PROFILES);
        mService.SendDBEvent(event);
    }

    public void HandlePushModes(int profileid, boolean regafterpush) {
        // Switches on the mode string, so a null PushRegistrationMode would throw here. Any other
        // string, including "", does nothing.
        switch (tmpProfile.PushRegistrationMode) {
            // With regafterpush, Standard enables main registration and standard push; without it,
            // registration is disabled.
            case "Standard":
                if (regafterpush) {
                    Service().Control().EnableMainRegistration(profileid);
                    Service().Control().SetStandardPushMode(profileid);
                } else {
                    Service().Control().DisableRegistration(profileid);
                }
                break;
            // Both names share one path: with regafterpush, main registration is enabled and a
            // RegInitEvent starts registering.
            case "Synchronous":
            case "SingleRegister":
                if (regafterpush) {
                    Service().Control().EnableMainRegistration(profileid);
                    Events.RegInitEvent event = new Events.RegInitEvent(profileid);
                    mService.SendRegistrationEvent(event);
                } else {
                    Service().Control().DisableRegistration(profileid);
                }
                break;
            // Continuous enables tunnel registration instead of main registration before setting
            // continuous push mode.
            case "Continuous":
                if (regafterpush) {
                    Service().Control().EnableTunnelRegistration(profileid);
                    Service().Control().SetContinuousPushMode(profileid);
                } else {
                    Service().Control().DisableRegistration(profileid);
                }
                break;
            default:
                break;
        }
    }


    /**
     * Fills the default preferences from tmpProfile so the fragments show its values. clear() runs
     * first, so any key not written for the current configuration is absent and later reads back
     * as its default in saveTmpPreferences.
     */
    public void loadTMpPreferences() {
        try {
            SharedSettings settings = SharedSettings.Instance();
            Config config = settings.GetConfig();

            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SessionTalkApp.getContext()).edit();
            editor.clear();
            String sct = getString(R.string.sessioncloud_type);
            boolean externalprov;
            // Whitelabel and brand builds take external provisioning from a resource flag; every
            // other build takes it from the config. saveTmpPreferences uses the same rule, so both
            // directions use the same keys.
            if (sct.equals(OperatorActivity.WHITELABEL) || sct.equals(OperatorActivity.BRAND)) {
                externalprov = getResources().getBoolean(R.bool.external_provisioning);
            } else {
                externalprov = settings.GetConfig().externalProvisioning;
            }

            // With external provisioning the username and password fields show the provisioning
            // credentials rather than the SIP ones.
            if (config.sessioncloud && externalprov) {
                editor.putString("username", tmpProfile.ProvisionUsername);
                editor.putString("password", tmpProfile.ProvisionPassword);
            } else {
                editor.putString("username", tmpProfile.Username);
                editor.putString("password", tmpProfile.Password);
            }
            editor.putString("displayname", tmpProfile.Displayname);
            editor.putString("forwardnumber", tmpProfile.ForwardTo);
            editor.putBoolean("accountenabled", tmpProfile.AccountEnabled);
            editor.putBoolean("enable_sip_sms", tmpProfile.EnableSipSMS);
            editor.putBoolean("enable_sip_video", tmpProfile.EnableSipVideo);
            editor.putBoolean("offer_sip_video", tmpProfile.OfferSipVideo);
            editor.putBoolean("auto_send_video", tmpProfile.AutoSendVideo);
            editor.putBoolean("auto_speaker_on", tmpProfile.AutoSpeakerOn);

            // When config.sessioncloud is off, every account field is written. Integers are
            // written as text for the text preferences, so RegExpiry 600 becomes "600", which
            // saveTmpPreferences parses back.
            if (!config.sessioncloud) {
                editor.putString("accountname", tmpProfile.AccountName);
                editor.putString("domain", tmpProfile.Domain);
                editor.putString("proxy", tmpProfile.Proxy);
                editor.putString("authusername", tmpProfile.Authuser);
                editor.putString("voicemail", tmpProfile.VoicemailNo);
                editor.putString("balancecheck", tmpProfile.balanceCheck);
                editor.putString("dtmfmode", tmpProfile.DTMFMode);
                editor.putString("transport", tmpProfile.Transport);
                editor.putString("ipversion", tmpProfile.IPVersion);
                editor.putString("siptraversal", tmpProfile.SipTraversal);
                editor.putString("staticip", tmpProfile.StaticIP);
                editor.putBoolean("incoming", tmpProfile.IncomingCalls);
                editor.putString("sipregister", Integer.toString(tmpProfile.RegExpiry));
                editor.putBoolean("udp", tmpProfile.EnableUdpKeepalives);
                editor.putBoolean("subscribe", tmpProfile.SubscribeMWI);
                editor.putBoolean("proxyrequire", tmpProfile.ProxyRequireNortel);
                editor.putString("interval", Integer.toString(tmpProfile.UdpInterval));
                editor.putBoolean("globalip", tmpProfile.GlobalIP);
                editor.putBoolean("globalip3G", tmpProfile.GlobalIP3g);
                editor.putBoolean("stun", tmpProfile.StunEnabled);
                editor.putBoolean("stun3G", tmpProfile.Stun3GEnabled);
                editor.putString("stunserver", tmpProfile.StunServer);

                editor.putBoolean("outbound_proxy_enabled", tmpProfile.OutboundEnabled);
                editor.putString("outbound_domain", tmpProfile.OutboundDomain);
                editor.putString("outbound_transport", tmpProfile.OutboundTransport);
                editor.putString("encrypt_audio", tmpProfile.EncryptAudio);
                editor.putString("registration_mode", tmpProfile.PushRegistrationMode);
                editor.putString("tunnelip", tmpProfile.TunnelIP);
                editor.putBoolean("enable_tunnel", tmpProfile.EnableTunnel);

                editor.putBoolean("privateip", tmpProfile.privateip);
                editor.putBoolean("pushsingle", tmpProfile.PushSingleRegister);
                editor.putBoolean("blockregister", tmpProfile.blockregpushcall);
                editor.putBoolean("remoteusername", tmpProfile.ignoreDisplayName);
                editor.putString("incomingcallerid", tmpProfile.IncomingCallerId);
            } else {
                // When config.sessioncloud is on, only tunnel, outbound and, if encryption is
                // enabled, transport and audio encryption are editable. The other keys stay
                // cleared.
                if (config.useEncryption) {
                    editor.putString("transport", tmpProfile.Transport);
                    editor.putString("encrypt_audio", tmpProfile.EncryptAudio);
                }
                editor.putString("tunnelip", tmpProfile.TunnelIP);
                editor.putBoolean("enable_tunnel", tmpProfile.EnableTunnel);
                editor.putBoolean("outbound_proxy_enabled", tmpProfile.OutboundEnabled);
                editor.putString("outbound_domain", tmpProfile.OutboundDomain);
                editor.putString("outbound_transport", tmpProfile.OutboundTransport);
                // preconfiguredType 1 or 2 writes the auth username, and 3 or 2 writes the
                // subdomain. Type 2 therefore writes both, while type 1 writes only the auth
                // username.
                if (config.preconfiguredType == 1 || config.preconfiguredType == 2) {
                    editor.putString("authusername", tmpProfile.Authuser);
                }
                if (config.preconfiguredType == 3 || config.preconfiguredType == 2) {
                    editor.putString("subdomain", tmpProfile.Subdomain);
                }
            }
            // commit writes synchronously, so every value is in place before onResume registers
            // the listener.
            editor.commit();
        } catch (Exception ex) {
        }
    }

    public void saveTmpPreferences()
    {
        try
        {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SessionTalkApp.getContext());

            SharedSettings settings = SharedSettings.Instance();
            Config config = settings.GetConfig();
            String sct = getString(R.string.sessioncloud_type);
            boolean externalprov;
            if (sct.equals(OperatorActivity.WHITELABEL) || sct.equals(OperatorActivity.BRAND)) {
                externalprov = getResources().getBoolean(R.bool.external_provisioning);
            } else {
                externalprov = settings.GetConfig().externalProvisioning;
            }
            if (config.sessioncloud && externalprov) {
                SIPAccount.tmpProfile.ProvisionUsername = prefs.getString("username", "");
                SIPAccount.tmpProfile.ProvisionPassword = prefs.getString("password", "");
            } else {
                SIPAccount.tmpProfile.Username = prefs.getString("username", "");
                SIPAccount.tmpProfile.Password = prefs.getString("password", "");
            }
            SIPAccount.tmpProfile.Displayname = prefs.getString("displayname", "");
            // Default codec lists are built only when the profile has none, so codec lists the
            // profile already holds are kept.
            if (SIPAccount.tmpProfile.CodecsWifiArray == null) {
                SIPAccount.tmpProfile.CodecsWifiArray = new ArrayList<SerializablePair>();

                SIPAccount.tmpProfile.CodecsWifiArray.add(new SerializablePair("g722", true));
                SIPAccount.tmpProfile.CodecsWifiArray.add(new SerializablePair("g711u", true));
                SIPAccount.tmpProfile.CodecsWifiArray.add(new SerializablePair("g711a", true));
                SIPAccount.tmpProfile.CodecsWifiArray.add(new SerializablePair("gsm", true));
                SIPAccount.tmpProfile.CodecsWifiArray.add(new SerializablePair("ilbc", true));
                // The Wi-Fi list ends with g729 only when config.sessioncloud is off, enabled when
                // lowbitrate is set and disabled otherwise.
                if (!config.sessioncloud) {
                    if (settings.UserPrefs().lowbitrate) {
                        SIPAccount.tmpProfile.CodecsWifiArray.add(new SerializablePair("g729", true));
                    } else {
                        SIPAccount.tmpProfile.CodecsWifiArray.add(new SerializablePair("g729", false));
                    }
                }
            }

            if (SIPAccount.tmpProfile.Codecs3GArray == null) {
                SIPAccount.tmpProfile.Codecs3GArray = new ArrayList<SerializablePair>();

                // When lowbitrate is set, g729 leads the 3G list enabled: g729, gsm, ilbc, g711u,
                // g711a, g722.
                if (!config.sessioncloud) {
                    if (settings.UserPrefs().lowbitrate) {
                        SIPAccount.tmpProfile.Codecs3GArray.add(new SerializablePair("g729", true));
                    }
                }
                SIPAccount.tmpProfile.Codecs3GArray.add(new SerializablePair("gsm", true));
                SIPAccount.tmpProfile.Codecs3GArray.add(new SerializablePair("ilbc", true));
                SIPAccount.tmpProfile.Codecs3GArray.add(new SerializablePair("g711u", true));
                SIPAccount.tmpProfile.Codecs3GArray.add(new SerializablePair("g711a", true));
                SIPAccount.tmpProfile.Codecs3GArray.add(new SerializablePair("g722", true));

                // Without lowbitrate, g729 is instead appended last and disabled. In sessioncloud
                // mode it is never added.
                if (!config.sessioncloud) {
                    if (!settings.UserPrefs().lowbitrate) {
                        SIPAccount.tmpProfile.Codecs3GArray.add(new SerializablePair("g729", false));
                    }
                }
            }

            // Missing keys fall back to false here, so a key that clear() removed and the load did
            // not rewrite reads as off.
            SIPAccount.tmpProfile.AccountEnabled = prefs.getBoolean("accountenabled", false);
            SIPAccount.tmpProfile.EnableSipSMS = prefs.getBoolean("enable_sip_sms", false);
            SIPAccount.tmpProfile.EnableSipVideo = prefs.getBoolean("enable_sip_video", false);
            SIPAccount.tmpProfile.OfferSipVideo = prefs.getBoolean("offer_sip_video", false);
            SIPAccount.tmpProfile.AutoSendVideo = prefs.getBoolean("auto_send_video", false);
            SIPAccount.tmpProfile.AutoSpeakerOn = prefs.getBoolean("auto_speaker_on", false);

            SIPAccount.tmpProfile.ForwardTo = prefs.getString("forwardnumber", "");
            if (!config.sessioncloud) {
                SIPAccount.tmpProfile.AccountName = prefs.getString("accountname", "");
                SIPAccount.tmpProfile.Domain = prefs.getString("domain", "");
                SIPAccount.tmpProfile.Proxy = prefs.getString("proxy", "");
                SIPAccount.tmpProfile.Authuser = prefs.getString("authusername", "");
                SIPAccount.tmpProfile.VoicemailNo = prefs.getString("voicemail", "");
                SIPAccount.tmpProfile.balanceCheck = prefs.getString("balancecheck", "");
                SIPAccount.tmpProfile.DTMFMode = prefs.getString("dtmfmode", "");
                SIPAccount.tmpProfile.Transport = prefs.getString("transport", "");
                SIPAccount.tmpProfile.IPVersion = prefs.getString("ipversion", "");
                SIPAccount.tmpProfile.SipTraversal = prefs.getString("siptraversal", "");
                SIPAccount.tmpProfile.StaticIP = prefs.getString("staticip", "");
                SIPAccount.tmpProfile.IncomingCalls = prefs.getBoolean("incoming", true);
                // Text preferences are parsed back to integers, with "600" and "15" as the
                // defaults for a missing key. Text that is not a number throws
                // NumberFormatException, which ends the copy in the outer catch.
                SIPAccount.tmpProfile.RegExpiry = Integer.parseInt(prefs.getString("sipregister", "600"));
                SIPAccount.tmpProfile.EnableUdpKeepalives = prefs.getBoolean("udp", true);
                SIPAccount.tmpProfile.UdpInterval = Integer.parseInt(prefs.getString("interval", "15"));
                SIPAccount.tmpProfile.SubscribeMWI = prefs.getBoolean("subscribe", false);
                SIPAccount.tmpProfile.ProxyRequireNortel = prefs.getBoolean("proxyrequire", false);
                SIPAccount.tmpProfile.GlobalIP = prefs.getBoolean("globalip", true);
                SIPAccount.tmpProfile.GlobalIP3g = prefs.getBoolean("globalip3G", false);
                SIPAccount.tmpProfile.StunEnabled = prefs.getBoolean("stun", false);
                SIPAccount.tmpProfile.Stun3GEnabled = prefs.getBoolean("stun3G", false);
                SIPAccount.tmpProfile.StunServer = prefs.getString("stunserver", "");
                SIPAccount.tmpProfile.OutboundEnabled = prefs.getBoolean("outbound_proxy_enabled", false);
                SIPAccount.tmpProfile.OutboundDomain = prefs.getString("outbound_domain", "");
                SIPAccount.tmpProfile.OutboundTransport = prefs.getString("outbound_transport", "");
                SIPAccount.tmpProfile.EncryptAudio = prefs.getString("encrypt_audio", "");
                SIPAccount.tmpProfile.PushRegistrationMode = prefs.getString("registration_mode", "");
                SIPAccount.tmpProfile.TunnelIP = prefs.getString("tunnelip", "");
                SIPAccount.tmpProfile.EnableTunnel = prefs.getBoolean("enable_tunnel", false);
                SIPAccount.tmpProfile.privateip = prefs.getBoolean("privateip", false);
                SIPAccount.tmpProfile.PushSingleRegister = prefs.getBoolean("pushsingle", false);
                SIPAccount.tmpProfile.blockregpushcall = prefs.getBoolean("blockregister", false);
                SIPAccount.tmpProfile.ignoreDisplayName = prefs.getBoolean("remoteusername", false);
                SIPAccount.tmpProfile.IncomingCallerId = prefs.getString("incomingcallerid", "");
                // An enabled tunnel overrides the outbound values just read: outbound is forced on
                // with transport "TUNNEL", and its domain is copied from the tunnel IP. With the
                // tunnel off, the outbound keys are read again unchanged.
                if (SIPAccount.tmpProfile.EnableTunnel) {
                    SIPAccount.tmpProfile.OutboundEnabled = true;
                    SIPAccount.tmpProfile.OutboundTransport = "TUNNEL";
                    SIPAccount.tmpProfile.OutboundDomain = SIPAccount.tmpProfile.TunnelIP;
                } else {
                    SIPAccount.tmpProfile.OutboundEnabled = prefs.getBoolean("outbound_proxy_enabled", false);
                    SIPAccount.tmpProfile.OutboundDomain = prefs.getString("outbound_domain", "");
                    SIPAccount.tmpProfile.OutboundTransport = prefs.getString("outbound_transport", "");
                }
            } else {
                // Reads back only the keys that loadTMpPreferences wrote in this mode, so fields
                // for uneditable settings keep their earlier values.
                if (config.useEncryption) {
                    SIPAccount.tmpProfile.Transport = prefs.getString("transport", "");
                    SIPAccount.tmpProfile.EncryptAudio = prefs.getString("encrypt_audio", "");
                }
                SIPAccount.tmpProfile.TunnelIP = prefs.getString("tunnelip", "");
                SIPAccount.tmpProfile.EnableTunnel = prefs.getBoolean("enable_tunnel", false);
                // The same tunnel override as in the non-sessioncloud branch.
                if (SIPAccount.tmpProfile.EnableTunnel) {
                    SIPAccount.tmpProfile.OutboundEnabled = true;
                    SIPAccount.tmpProfile.OutboundTransport = "TUNNEL";
                    SIPAccount.tmpProfile.OutboundDomain = SIPAccount.tmpProfile.TunnelIP;
                } else {
                    SIPAccount.tmpProfile.OutboundEnabled = prefs.getBoolean("outbound_proxy_enabled", false);
                    SIPAccount.tmpProfile.OutboundDomain = prefs.getString("outbound_domain", "");
                    SIPAccount.tmpProfile.OutboundTransport = prefs.getString("outbound_transport", "");
                }
                // Uses the same preconfiguredType rule as the load, so type 2 reads both the auth
                // username and the subdomain.
                if (config.preconfiguredType == 1 || config.preconfiguredType == 2) {
                    SIPAccount.tmpProfile.Authuser = prefs.getString("authusername", "");
                }
                if (config.preconfiguredType == 3 || config.preconfiguredType == 2) {
                    SIPAccount.tmpProfile.Subdomain = prefs.getString("subdomain", "");
                }
            }
            // Runs after every field has been assigned, so it sees the final username, domain and
            // outbound values.
            SIPAccount.tmpProfile.completeAor();
        }
        catch (Exception ex)
        {
        }
    }
}
