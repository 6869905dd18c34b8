/*
 * A settings screen for editing one SIP account, built on the AndroidX preference library and tied
 * to a parent SIPAccount activity and its shared temporary Profile. onCreatePreferences inflates
 * the preference XML and stores each widget in a field of the parent activity. It then sets each
 * widget's summary from the default SharedPreferences and removes sections depending on the Config
 * (SessionCloud, branded type, free version, tunnel support). When a preference changes,
 * onSharedPreferenceChanged refreshes the matching summary. Turning on "accountenabled" checks the
 * required fields and locks them; turning it off unlocks them and sends unregister or delete
 * requests to the parent's service. The fragment and the parent share both the widget fields and
 * tmpProfile, so the parent must be set before any other method runs.
 */
package co.jalrizo.corelib;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;

/**
 * Both the preference callbacks and the change listener write widget references into the parent
 * activity rather than keeping their own, so the parent's save and load code and this fragment
 * always see the same widgets.
 */
public class SipPrefsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    Handler mHandler;
    /**
     * This is the same object as the static SIPAccount.tmpProfile at construction time. If the
     * static is later pointed at another Profile, this field still refers to the old one.
     */
    Profile tmpProfile;
    /**
     * Every method below dereferences this field, so it must be non-null. Only the one-argument
     * constructor assigns it.
     */
    SIPAccount mActivity;

    /**
     * This constructor leaves mHandler, tmpProfile and mActivity null, so no method that touches
     * the parent can run on an instance built this way.
     */
    public SipPrefsFragment() {
        // Empty Fragment

    }

    /**
     * This is the working constructor. It binds the fragment to its parent and to the temporary
     * profile the parent exposes through a static field.
     */
    public SipPrefsFragment(SIPAccount parent) {

        mHandler = new Handler();
        mActivity = parent;
        // The profile is read from the static here, not passed in, so the parent must set
        // SIPAccount.tmpProfile before it constructs the fragment.
        tmpProfile = SIPAccount.tmpProfile;
    }

    /**
     * This is the callback the DialRulePreference reaches through setExternalListener(this). It
     * opens the dial rules editor for the profile being edited.
     */
    public void onPreferenceClick() {

        // The parent saves the form first, so the profile handed to the next activity already
        // holds whatever the user has typed on this screen.
        mActivity.saveTmpPreferences();

        Intent intent = new Intent(mActivity, DialRulesList.class);
        // The rules screen reads its profile from a static field, so the field is assigned before
        // startActivity, not after.
        DialRulesList.prof = tmpProfile;
        startActivity(intent);
    }

    /**
     * This locks or unlocks the fields that define the account, together with the dial plan and
     * advanced sections. The account-enable toggle calls it with false so these fields cannot be
     * edited while the account is active. Each widget is looked up again and the result is written
     * back into the parent. A preference removed from the hierarchy earlier comes back as null,
     * which is why every use is guarded. For example, the subdomain preference is dropped in
     * non-SessionCloud setups, so mSubdomain becomes null here and is skipped.
     */
    public void SetPreferencesEnableState(boolean enable) {

        mActivity.mUsername = (EditTextPreference) findPreference("username");
        if (mActivity.mUsername != null)
            mActivity.mUsername.setEnabled(enable);

        mActivity.mPassword = (EditTextPreference) findPreference("password");
        if (mActivity.mPassword != null)
            mActivity.mPassword.setEnabled(enable);

        mActivity.mDisplayname = (EditTextPreference) findPreference("displayname");
        if (mActivity.mDisplayname != null)
            mActivity.mDisplayname.setEnabled(enable);

        mActivity.mAccountName = (EditTextPreference) findPreference("accountname");
        if (mActivity.mAccountName != null)
            mActivity.mAccountName.setEnabled(enable);

        mActivity.mDomain = (EditTextPreference) findPreference("domain");
        if (mActivity.mDomain != null)
            mActivity.mDomain.setEnabled(enable);

        mActivity.mSubdomain = (EditTextPreference) findPreference("subdomain");
        if (mActivity.mSubdomain != null)
            mActivity.mSubdomain.setEnabled(enable);

        mActivity.mProxy = (EditTextPreference) findPreference("proxy");
        if (mActivity.mProxy != null)
            mActivity.mProxy.setEnabled(enable);

        mActivity.mAuth = (EditTextPreference) findPreference("authusername");
        if (mActivity.mAuth != null)
            mActivity.mAuth.setEnabled(enable);

        // The whole dial plan category is toggled as a unit rather than one rule at a time. It may
        // already be gone in the free version, in which case the lookup returns null and nothing
        // happens.
        PreferenceCategory category = (PreferenceCategory) findPreference("dial_plan");
        if (category != null) {
            category.setEnabled(enable);
        }

        // The advanced settings subscreen is enabled or disabled as one node, and that state
        // applies to every preference nested under it.
        PreferenceScreen advanced = (PreferenceScreen) findPreference("account_advanced");
        if (advanced != null) {
            advanced.setEnabled(enable);
        }
    }

    /**
     * This builds the screen in a fixed order: restore the profile, inflate the XML, fill in the
     * account summaries, then tailor the rest by configuration. The branded BASIC, ADVANCED and
     * PREMIUM branches hang off the else of the sessioncloud == false test, so they run only for
     * SessionCloud configs. Any exception is caught and logged, so a failure partway through
     * leaves the remaining widgets without summaries instead of crashing the screen.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        try {

            SharedSettings settings = SharedSettings.Instance();
            settings.UserPrefs();

            // The parent activity is the Context here, so mActivity must be set before this method
            // runs, or the call fails and the catch block below takes over.
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mActivity);

            SharedPreferences.Editor edit = sharedPref.edit();
            edit.clear();
            //----------- Restore profile details ------
            mActivity.loadTMpPreferences();

            // The parent's profile restore runs before the XML is inflated and before the
            // summaries below read sharedPref. Both therefore see whatever that restore leaves in
            // place.
            addPreferencesFromResource(R.xml.sipaccount);
            Config config = settings.GetConfig();
            PreferenceCategory accountCategory = (PreferenceCategory) findPreference("account_details");

// ---------- setup account details section ---------
            mActivity.mUsername = (EditTextPreference) findPreference("username");
            // A summary shows the stored value with an empty-string default. An account with no
            // username therefore shows a blank summary rather than "null".
            mActivity.mUsername.setSummary(sharedPref.getString("username", ""));

            mActivity.mPassword = (EditTextPreference) findPreference("password");
            // The summary is one asterisk for each character of the password, so its length shows
            // but not its content. For "abc1" the summary is "****", for an empty password it is
            // "", and a null text leaves the summary unchanged.
            if (mActivity.mPassword.getText() != null) {
                String stars = "";
                for (int i = 0; i < mActivity.mPassword.getText().length(); i++) {
                    stars += "*";
                }
                mActivity.mPassword.setSummary(stars);
            }
            mActivity.mDisplayname = (EditTextPreference) findPreference("displayname");
            mActivity.mDisplayname.setSummary(sharedPref.getString("displayname", ""));

            mActivity.mAccountEnabled = (SwitchPreferenceCompat) findPreference("accountenabled");
            // The enable switch and the locked state of the account fields are kept in step from
            // the start. A stored true shows the enabled label and locks the fields, and false or
            // a missing key unlocks them.
            if (sharedPref.getBoolean("accountenabled", false)) {
                mActivity.mAccountEnabled.setSummary(getString(R.string.checkbox_enabled));
                // This runs before the tunnel or subdomain preferences may be removed further
                // down, so it acts on every field that the inflated XML contains at this point.
                SetPreferencesEnableState(false);
            } else {
                mActivity.mAccountEnabled.setSummary(getString(R.string.checkbox_disabled));
                SetPreferencesEnableState(true);
            }

            // SessionCloud configurations never show the tunnel section. Non-SessionCloud ones
            // decide about it further down from the use_tunnel string resource.
            if (config.sessioncloud == true) {
                PreferenceCategory tunnelPrefCategory = (PreferenceCategory) findPreference("tunnel_category");
                getPreferenceScreen().removePreference(tunnelPrefCategory);
            }

            // ---------------------------------------------------------------------
            // Non-SessionCloud configurations with server, dial plan,
            // registration and advanced options
            // ---------------------------------------------------------------------

            if (config.sessioncloud == false) {
                // ---------- Dial Plan ---------------
                DialRulePreference dialRulesPref = (DialRulePreference) findPreference("dialrulepref");
                // The dial rule preference calls back into onPreferenceClick through this
                // listener. Without it, tapping the rule entry would not open the rules editor.
                if (dialRulesPref != null)
                    dialRulesPref.setExternalListener(this);

                mActivity.mAccountName = (EditTextPreference) findPreference("accountname");
                mActivity.mAccountName.setSummary(sharedPref.getString("accountname", ""));

                PreferenceCategory serverDetailsCategory = (PreferenceCategory) findPreference("server_details");

                // Plain SIP accounts use domain and proxy rather than a subdomain, so the
                // subdomain field is taken out of the server section. mSubdomain still refers to
                // the detached widget afterwards.
                mActivity.mSubdomain = (EditTextPreference) findPreference("subdomain");
                if (mActivity.mSubdomain != null)
                    serverDetailsCategory.removePreference(mActivity.mSubdomain);

                mActivity.mDomain = (EditTextPreference) findPreference("domain");
                mActivity.mDomain.setSummary(sharedPref.getString("domain", ""));

                mActivity.mProxy = (EditTextPreference) findPreference("proxy");
                mActivity.mProxy.setSummary(sharedPref.getString("proxy", ""));

//----------------------------------------
//  Auth username and voicemail
//----------------------------------------

                mActivity.mAuth = (EditTextPreference) findPreference("authusername");
                mActivity.mAuth.setSummary(sharedPref.getString("authusername", ""));

// Voicemail setting
                mActivity.mVoicemail = (EditTextPreference) findPreference("voicemail");
                mActivity.mVoicemail.setSummary(sharedPref.getString("voicemail", ""));

// Balance check setting
                mActivity.mBalanceCheck = (EditTextPreference) findPreference("balancecheck");
                mActivity.mBalanceCheck.setSummary(sharedPref.getString("balancecheck", ""));

//----------------------------------------
// DTMF settings
//----------------------------------------

                mActivity.mDtmf = (ListPreference) findPreference("dtmfmode");
                mActivity.mDtmf.setSummary(sharedPref.getString("dtmfmode", ""));

// incoming caller setting
                mActivity.mIncomingCallerId = (ListPreference) findPreference("incomingcallerid");
                mActivity.mIncomingCallerId.setSummary(sharedPref.getString("incomingcallerid", ""));

//----------------------------------------
//Transport and to receive incoming calls
//----------------------------------------

                mActivity.mTransport = (ListPreference) findPreference("transport");

                // An empty stored transport means it has never been chosen. setValueIndex(0)
                // selects the first entry and, when the preference persists its value, writes it
                // back, so the summary read just after shows that entry's value rather than a
                // blank.
                if (sharedPref.getString("transport", "").equals("")) {
                    mActivity.mTransport.setValueIndex(0);
                }
                // This reads sharedPref a second time on purpose. The first read, above, may have
                // come before setValueIndex stored the default.
                mActivity.mTransport.setSummary(sharedPref.getString("transport", ""));

                mActivity.mIncoming = (SwitchPreferenceCompat) findPreference("incoming");
                // Each boolean switch follows the same pattern: the stored value (default false)
                // picks the "enabled" or "disabled" string resource as its summary.
                if (sharedPref.getBoolean("incoming", false)) {
                    mActivity.mIncoming.setSummary(getString(R.string.checkbox_enabled));
                } else {
                    mActivity.mIncoming.setSummary(getString(R.string.checkbox_disabled));
                }
//------------------------------------------------------
// registration expiry and subscribe and proxyrequire
//------------------------------------------------------

                mActivity.mRegexpiry = (EditTextPreference) findPreference("sipregister");
                mActivity.mRegexpiry.setSummary(sharedPref.getString("sipregister", ""));

                mActivity.mSubscribe = (SwitchPreferenceCompat) findPreference("subscribe");
                if (sharedPref.getBoolean("subscribe", false)) {
                    mActivity.mSubscribe.setSummary(getString(R.string.checkbox_enabled));
                } else {
                    mActivity.mSubscribe.setSummary(getString(R.string.checkbox_disabled));
                }

                mActivity.mProxyRequire = (SwitchPreferenceCompat) findPreference("proxyrequire");
                if (sharedPref.getBoolean("proxyrequire", false)) {
                    mActivity.mProxyRequire.setSummary(getString(R.string.checkbox_enabled));
                } else {
                    mActivity.mProxyRequire.setSummary(getString(R.string.checkbox_disabled));
                }

//----------------------------------------
// UDP keep alive and NAT settings
//----------------------------------------

                mActivity.mUdpenabled = (SwitchPreferenceCompat) findPreference("udp");
                if (sharedPref.getBoolean("udp", false)) {
                    mActivity.mUdpenabled.setSummary(getString(R.string.checkbox_enabled));
                } else {
                    mActivity.mUdpenabled.setSummary(getString(R.string.checkbox_disabled));
                }

                mActivity.mIgnoreDisplayName = (SwitchPreferenceCompat) findPreference("remoteusername");
                if (sharedPref.getBoolean("remoteusername", false)) {
                    mActivity.mIgnoreDisplayName.setSummary(getString(R.string.checkbox_enabled));
                } else {
                    mActivity.mIgnoreDisplayName.setSummary(getString(R.string.checkbox_disabled));
                }

				/*Use private ip setting */
                mActivity.mPrivateIP = (SwitchPreferenceCompat) findPreference("privateip");
                if (sharedPref.getBoolean("privateip", false)) {
                    mActivity.mPrivateIP.setSummary(getString(R.string.checkbox_enabled));
                } else {
                    mActivity.mPrivateIP.setSummary(getString(R.string.checkbox_disabled));
                }

                mActivity.mBlockregister = (SwitchPreferenceCompat) findPreference("blockregister");
                if (sharedPref.getBoolean("blockregister", false)) {
                    mActivity.mBlockregister.setSummary(getString(R.string.checkbox_enabled));
                } else {
                    mActivity.mBlockregister.setSummary(getString(R.string.checkbox_disabled));
                }

                // The keep-alive interval is kept as a string preference, so its summary is the
                // raw text the user entered, with no unit and no check that it is a number.
                mActivity.mUdpinterval = (EditTextPreference) findPreference("interval");
                mActivity.mUdpinterval.setSummary(sharedPref.getString("interval", ""));

                mActivity.mStun = (SwitchPreferenceCompat) findPreference("stun");
                if (sharedPref.getBoolean("stun", false)) {
                    mActivity.mStun.setSummary(getString(R.string.checkbox_enabled));
                } else {
                    mActivity.mStun.setSummary(getString(R.string.checkbox_disabled));
                }

                mActivity.mStun3G = (SwitchPreferenceCompat) findPreference("stun3G");
                if (sharedPref.getBoolean("stun3G", false)) {
                    mActivity.mStun3G.setSummary(getString(R.string.checkbox_enabled));
                } else {
                    mActivity.mStun3G.setSummary(getString(R.string.checkbox_disabled));
                }

                mActivity.mStunserver = (EditTextPreference) findPreference("stunserver");
                mActivity.mStunserver.setSummary(sharedPref.getString("stunserver", ""));

//----------------------------------------
// Outbound Proxy settings
//----------------------------------------

                mActivity.mOutboundenabled = (SwitchPreferenceCompat) findPreference("outbound_proxy_enabled");
                if (sharedPref.getBoolean("outbound_proxy_enabled", false)) {
                    mActivity.mOutboundenabled.setSummary(getString(R.string.checkbox_enabled));
                } else {
                    mActivity.mOutboundenabled.setSummary(getString(R.string.checkbox_disabled));
                }

                mActivity.mOutboundDomain = (EditTextPreference) findPreference("outbound_domain");
                mActivity.mOutboundDomain.setSummary(sharedPref.getString("outbound_domain", ""));

                mActivity.mOutboundTransport = (ListPreference) findPreference("outbound_transport");

                if (sharedPref.getString("outbound_transport", "").equals("")) {
                    mActivity.mOutboundTransport.setValueIndex(0);
                }
                mActivity.mOutboundTransport.setSummary(sharedPref.getString("outbound_transport", ""));

                mActivity.mEncryptAudio = (ListPreference) findPreference("encrypt_audio");
                if (sharedPref.getString("encrypt_audio", "").equals("")) {
                    mActivity.mEncryptAudio.setValueIndex(0);
                }
                // Unlike transport, the encryption summary uses getEntry(), the human-readable
                // label of the chosen item, rather than the stored value.
                mActivity.mEncryptAudio.setSummary(mActivity.mEncryptAudio.getEntry());

//----------------------------------------
// Push registration mode
//----------------------------------------
                mActivity.mPushRegistrationMode = (ListPreference) findPreference("registration_mode");

                // The push registration mode defaults to the second entry (index 1) when unset,
                // not the first as the transport lists do.
                if (sharedPref.getString("registration_mode", "").equals("")) {
                    mActivity.mPushRegistrationMode.setValueIndex(1);
                }

                mActivity.mPushRegistrationMode.setSummary(mActivity.mPushRegistrationMode.getEntry());


                // --------- re-moving features of free version from GUI ---------------
                if (SharedSettings.Instance().freeVersion()) {
                    // Free builds lose the whole dial plan category. SetPreferencesEnableState
                    // later finds it as null and skips it.
                    PreferenceCategory dialPlanCategory = (PreferenceCategory) findPreference("dial_plan");
                    getPreferenceScreen().removePreference(dialPlanCategory);
                }

                // Tunnel support is decided by comparing a string resource with the literal "Yes",
                // so only that exact text, including case, keeps the tunnel settings.
                if (getString(R.string.use_tunnel).equals("Yes")) {

                    mActivity.mEnableTunnel = (SwitchPreferenceCompat) findPreference("enable_tunnel");
                    if (sharedPref.getBoolean("enable_tunnel", false)) {
                        mActivity.mEnableTunnel.setSummary(getString(R.string.checkbox_enabled));
                    } else {
                        mActivity.mEnableTunnel.setSummary(getString(R.string.checkbox_disabled));
                    }

                    mActivity.mTunnelIP = (EditTextPreference) findPreference("tunnelip");
                    mActivity.mTunnelIP.setSummary(sharedPref.getString("tunnelip", ""));
                } else {
                    // The switch is looked up and disabled before its category is removed. After
                    // the removal, findPreference would no longer find it, and the parent's field
                    // would be null.
                    PreferenceCategory cat = (PreferenceCategory) findPreference("tunnel_category");
                    mActivity.mEnableTunnel = (SwitchPreferenceCompat) findPreference("enable_tunnel");
                    mActivity.mEnableTunnel.setEnabled(false);
                    getPreferenceScreen().removePreference(cat);
                }
                //------------------ changes for basic user interface ----------------
            } else if (config.BrandedConfig() == Config.BASIC) {
                // BASIC and ADVANCED branded configs are handled the same way, by the
                // preconfigured-type pruning below.
                PreferenceScreen advanced = (PreferenceScreen) findPreference("account_advanced");
                HandlePreconfiguredType(config);
            } else if (config.BrandedConfig() == Config.ADVANCED) {
                PreferenceScreen advanced = (PreferenceScreen) findPreference("account_advanced");
                HandlePreconfiguredType(config);

            } else if (config.BrandedConfig() == Config.PREMIUM) {
                HandlePreconfiguredType(config);
            }

        } catch (Exception e) {
            // Any failure in setup ends up here. The screen still opens, but the steps after the
            // failing call are skipped.
            Log.e("SessionCloud", e.toString());
        }
    }

    /**
     * This hides the inputs that a preconfigured account type supplies itself, and drops the
     * tunnel section when the config does not use a tunnel. Type 0 hides the whole server section
     * and the auth username. Type 1 hides only the server section. Types 2 and 3 hide proxy and
     * domain, leave the subdomain and give it the subdomain title. Type 3 also hides the auth
     * username. Any other type value hides nothing. It also links the dial rule preference to this
     * fragment, as the non-SessionCloud path does.
     */
    public void HandlePreconfiguredType(Config config) {
        PreferenceScreen screen = this.getPreferenceScreen();
        PreferenceCategory accountCategory = (PreferenceCategory) findPreference("account_details");
        PreferenceCategory serverDetailsCategory = (PreferenceCategory) findPreference("server_details");
        PreferenceCategory dialPlanCategory = (PreferenceCategory) findPreference("dial_plan");
        PreferenceCategory cat = (PreferenceCategory) findPreference("tunnel_category");

        DialRulePreference dialRulesPref = (DialRulePreference) findPreference("dialrulepref");
        if (dialRulesPref != null)
            dialRulesPref.setExternalListener(this);

        // The null check lets the call run after onCreatePreferences has already removed the
        // tunnel category for SessionCloud.
        if (config.useTunnel == false && cat != null)
            screen.removePreference(cat);
        // Hide the fields that the preconfigured account type supplies itself
        if (config.PreconfiguredType() == 0) {
            // Removing the category detaches domain, proxy and subdomain together, so later
            // lookups for any of them return null.
            screen.removePreference(serverDetailsCategory);
            mActivity.mAuth = (EditTextPreference) findPreference("authusername");
            accountCategory.removePreference(mActivity.mAuth);
        } else if (config.PreconfiguredType() == 1) {
            screen.removePreference(serverDetailsCategory);
        } else if (config.PreconfiguredType() == 3) {

            // The proxy is fetched into the parent's field before being detached, so the parent
            // keeps a reference to the widget even though it is no longer shown.
            mActivity.mProxy = (EditTextPreference) findPreference("proxy");
            serverDetailsCategory.removePreference(mActivity.mProxy);

            mActivity.mDomain = (EditTextPreference) findPreference("domain");
            serverDetailsCategory.removePreference(mActivity.mDomain);

            mActivity.mSubdomain = (EditTextPreference) findPreference("subdomain");

            mActivity.mSubdomain.setTitle(getString(R.string.subdomain_preference));
            mActivity.mSubdomain.setDialogTitle(getString(R.string.subdomain_preference));

            mActivity.mAuth = (EditTextPreference) findPreference("authusername");
            accountCategory.removePreference(mActivity.mAuth);
        } else if (config.PreconfiguredType() == 2) {

            // Type 2 matches type 3 except that the auth username field stays visible.
            mActivity.mProxy = (EditTextPreference) findPreference("proxy");
            serverDetailsCategory.removePreference(mActivity.mProxy);

            mActivity.mDomain = (EditTextPreference) findPreference("domain");
            serverDetailsCategory.removePreference(mActivity.mDomain);

            mActivity.mSubdomain = (EditTextPreference) findPreference("subdomain");
            mActivity.mSubdomain.setTitle(getString(R.string.subdomain_preference));
            mActivity.mSubdomain.setDialogTitle(getString(R.string.subdomain_preference));
        }

    }

    /**
     * This sets the two push flags on tmpProfile from its registration mode string. ContinuousPush
     * is true only for "Continuous" and false for the other three known modes. A mode outside
     * those four leaves ContinuousPush as it was. PushSingleRegister is always reassigned: true
     * only for "SingleRegister", otherwise false. For example, "Synchronous" gives false and
     * false, and an unknown "X" gives an unchanged ContinuousPush and false. The mode must not be
     * null, because a switch on a null String throws NullPointerException.
     */
    public void ResetPushState() {
        switch (tmpProfile.PushRegistrationMode) {
            case "Standard":
                tmpProfile.ContinuousPush = false;
                break;
            case "Continuous":
                tmpProfile.ContinuousPush = true;
                break;

            case "SingleRegister":
                tmpProfile.ContinuousPush = false;
                break;
            case "Synchronous":
                tmpProfile.ContinuousPush = false;
                break;
            // An unrecognised mode string is not treated as any of the known modes, so the
            // previous ContinuousPush value stays.
            default:
                break;
        }

        // This is kept apart from the switch so that it also runs for unknown modes and resets the
        // flag to false.
        if (tmpProfile.PushRegistrationMode.equals("SingleRegister")) {
            tmpProfile.PushSingleRegister = true;

        } else {
            tmpProfile.PushSingleRegister = false;
        }

    }

    /**
     * This is called with the key of each changed preference. The account-enable toggle is handled
     * first, on its own. A separate if/else chain then updates the summary for the changed key,
     * with one key set for non-SessionCloud configs and a smaller set for SessionCloud. Keys that
     * match no branch are ignored. Any exception is logged and swallowed, so it never reaches the
     * caller.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPref, String mKey) {
        try {
            SharedSettings settings = SharedSettings.Instance();

            // Push mode comes from the app-wide user preferences, not from this account, and it
            // decides which unregister path is taken below.
            boolean isPush = settings.UserPrefs().incomingCallsMode.equals("Push");
            Config config = settings.GetConfig();


            if (mKey.equals("accountenabled")) {
                // The form is saved into the profile before its fields are checked, so the
                // mandatory-field test sees the values just typed.
                mActivity.saveTmpPreferences();

                if (sharedPref.getBoolean("accountenabled", false)) {
                    // If tmpProfile is not with mandatory info do not enable
                    if (tmpProfile.Username.equals("") || tmpProfile.Password.equals("") || tmpProfile.AccountName.equals("") || (tmpProfile.Domain.equals("") && tmpProfile.Subdomain.equals(""))) {
                        // Notify user that mandatory fields
                        // are missing from the form.
                        mActivity.showDialog(SIPAccount.DIALOG_YES_NO_MESSAGE);
                    } else {
                        // The required fields are username, password, account name, and at least
                        // one of domain or subdomain. For example, Domain "" with Subdomain "acme"
                        // passes, while both empty brings up the yes/no dialog instead.
                        mActivity.mAccountEnabled.setSummary("Enabled");
                        // Lock down the account fields while the account is enabled
                        SetPreferencesEnableState(false);
                        // The flag is set on the profile after the first save, so the profile is
                        // saved a second time to include it.
                        tmpProfile.AccountEnabled = true;
                        mActivity.saveTmpPreferences();
                        // Push flags are recalculated only in push mode, so with other incoming
                        // modes they keep whatever values they already had.
                        if (isPush) {
                            ResetPushState();
                        }
                    }
                } else {
                    //-----------------------------------
                    //
                    // Unlock the account fields and unregister the profile
                    mActivity.mAccountEnabled.setSummary("Disabled");
                    // The flag is cleared on tmpProfile before the service calls, which identify
                    // the account only by its ProfileId.
                    tmpProfile.AccountEnabled = false;
                    SetPreferencesEnableState(true);

                    // A tunnel account, or a push account in continuous mode, needs both the push
                    // profile deleted and a tunnel reset, which unregisters it from the tunnel.
                    if (tmpProfile.EnableTunnel || (isPush && tmpProfile.PushRegistrationMode.equals("Continuous"))) {
                        //Delete Push profile in service
                        mActivity.Service().Control().DeletePushProfile(tmpProfile.ProfileId);
                        //Reset Tunnel - this will unregister from tunnel
                        Events.TunnelRegReset event = new Events.TunnelRegReset(tmpProfile.ProfileId);
                        mActivity.Service().SendTunnelEvent(event);

                    } else if (isPush && tmpProfile.PushRegistrationMode.equals("Standard")) {
                        // A standard push account has its push profile deleted and is unregistered
                        // by a background unregister event, but gets no tunnel reset.
                        mActivity.Service().Control().DeletePushProfile(tmpProfile.ProfileId);
                        //Send event to unregister background push service
                        Events.BackgroundUnregisterEvent event = new Events.BackgroundUnregisterEvent(tmpProfile.ProfileId);
                        mActivity.Service().SendRegistrationEvent(event);
                    } else {
                        //Send event to unregister background push service
                        Events.BackgroundUnregisterEvent event = new Events.BackgroundUnregisterEvent(tmpProfile.ProfileId);
                        // Any other account, including push modes such as SingleRegister or
                        // Synchronous, only sends the background unregister event. No push profile
                        // is deleted.
                        mActivity.Service().SendRegistrationEvent(event);
                    }
                }
            }

            // Only one branch of this chain runs, even though the account-enable block above may
            // already have handled the same key. "accountenabled" matches nothing here, so it gets
            // no further handling.
            if (!config.sessioncloud) {
                if (mKey.equals("username")) {
                    mActivity.mUsername.setSummary(sharedPref.getString("username", ""));

                } else if (mKey.equals("password")) {
                    mActivity.mPassword = (EditTextPreference) findPreference("password");
                    // The password summary is rebuilt the same way as during setup: one asterisk
                    // per character of the new text.
                    if (mActivity.mPassword.getText() != null) {
                        String stars = "";
                        for (int i = 0; i < mActivity.mPassword.getText().length(); i++) {
                            stars += "*";
                        }
                        mActivity.mPassword.setSummary(stars);
                    }
                } else if (mKey.equals("displayname")) {

                    mActivity.mDisplayname.setSummary(sharedPref.getString("displayname", ""));

                } else if (mKey.equals("accountname")) {
                    mActivity.mAccountName.setSummary(sharedPref.getString("accountname", ""));

                } else if (mKey.equals("domain")) {
                    mActivity.mDomain.setSummary(sharedPref.getString("domain", ""));
                } else if (mKey.equals("proxy")) {
                    mActivity.mProxy.setSummary(sharedPref.getString("proxy", ""));
                } else if (mKey.equals("enable_tunnel")) {
                    if (sharedPref.getBoolean("enable_tunnel", false))
                        mActivity.mEnableTunnel.setSummary("Enabled");
                    else
                        mActivity.mEnableTunnel.setSummary("Disabled");

                } else if (mKey.equals("tunnelip")) {

                    mActivity.mTunnelIP.setSummary(sharedPref.getString("tunnelip", ""));
                }

                // Auth username and voicemail
                else if (mKey.equals("authusername")) {
                    mActivity.mAuth.setSummary(sharedPref.getString("authusername", ""));
                } else if (mKey.equals("voicemail")) {

                    String vm = sharedPref.getString("voicemail", "");

                    mActivity.mVoicemail.setSummary(vm);
                } else if (mKey.equals("balancecheck")) {
                    mActivity.mBalanceCheck.setSummary(sharedPref.getString("balancecheck", ""));
                } else if (mKey.equals("dtmfmode")) {
                    mActivity.mDtmf.setSummary(sharedPref.getString("dtmfmode", ""));

                } else if (mKey.equals("incomingcallerid")) {
                    mActivity.mIncomingCallerId.setSummary(sharedPref.getString("incomingcallerid", ""));

                } else if (mKey.equals("transport")) {
                    mActivity.mTransport.setSummary(sharedPref.getString("transport", ""));
                } else if (mKey.equals("incoming")) {
                    if (sharedPref.getBoolean("incoming", false))
                        mActivity.mIncoming.setSummary("Enabled");
                    else
                        mActivity.mIncoming.setSummary("Disabled");

                } else if (mKey.equals("sipregister")) {

                    mActivity.mRegexpiry.setSummary(sharedPref.getString("sipregister", ""));
                } else if (mKey.equals("interval")) {

                    mActivity.mUdpinterval.setSummary(sharedPref.getString("interval", ""));
                } else if (mKey.equals("udp")) {
                    if (sharedPref.getBoolean("udp", false))
                        mActivity.mUdpenabled.setSummary("Enabled");
                    else
                        mActivity.mUdpenabled.setSummary("Disabled");

                } else if (mKey.equals("subscribe")) {
                    if (sharedPref.getBoolean("subscribe", false))
                        mActivity.mSubscribe.setSummary("Enabled");
                    else
                        mActivity.mSubscribe.setSummary("Disabled");

                } else if (mKey.equals("proxyrequire")) {
                    if (sharedPref.getBoolean("proxyrequire", false))
                        mActivity.mProxyRequire.setSummary("Enabled");
                    else
                        mActivity.mProxyRequire.setSummary("Disabled");

                } else if (mKey.equals("globalip")) {
                    if (sharedPref.getBoolean("globalip", false))
                        mActivity.mGlobalip.setSummary("Enabled");
                    else
                        mActivity.mGlobalip.setSummary("Disabled");

                } else if (mKey.equals("globalip3G")) {
                    if (sharedPref.getBoolean("globalip3G", false))
                        mActivity.mGlobalip3G.setSummary("Enabled");
                    else
                        mActivity.mGlobalip3G.setSummary("Disabled");

                } else if (mKey.equals("stun")) {
                    if (sharedPref.getBoolean("stun", false))
                        mActivity.mStun.setSummary("Enabled");
                    else
                        mActivity.mStun.setSummary("Disabled");
                } else if (mKey.equals("stun3G")) {
                    if (sharedPref.getBoolean("stun3G", false))
                        mActivity.mStun3G.setSummary("Enabled");
                    else
                        mActivity.mStun3G.setSummary("Disabled");
                } else if (mKey.equals("stunserver")) {
                    mActivity.mStunserver.setSummary(sharedPref.getString("stunserver", ""));
                } else if (mKey.equals("outbound_proxy_enabled")) {
                    if (sharedPref.getBoolean("outbound_proxy_enabled", false))
                        mActivity.mOutboundenabled.setSummary("Enabled");
                    else
                        mActivity.mOutboundenabled.setSummary("Disabled");
                } else if (mKey.equals("outbound_domain")) {
                    mActivity.mOutboundDomain.setSummary(sharedPref.getString("outbound_domain", ""));
                } else if (mKey.equals("outbound_transport")) {
                    mActivity.mOutboundTransport.setSummary(sharedPref.getString("outbound_transport", ""));
                } else if (mKey.equals("encrypt_audio")) {
                    mActivity.mEncryptAudio.setSummary(mActivity.mEncryptAudio.getEntry());
                } else if (mKey.equals("registration_mode")) {
                    // A new registration mode is copied straight into tmpProfile and the push
                    // flags are recalculated at once, whatever the incoming calls mode is.
                    String mode = sharedPref.getString(mKey, "");
                    tmpProfile.PushRegistrationMode = mode;
                    ResetPushState();
                } else if (mKey.equals("enable_sip_sms")) {
                    if (sharedPref.getBoolean("enable_sip_sms", false))
                        mActivity.mEnableSipSMS.setSummary("Enabled");
                    else
                        mActivity.mEnableSipSMS.setSummary("Disabled");
                } else if (mKey.equals("enable_sip_video")) {
                    // Turning video on or off also enables or disables the three video options
                    // that depend on it, so they cannot be changed while video is off.
                    if (sharedPref.getBoolean("enable_sip_video", false)) {
                        mActivity.mEnableSipVideo.setSummary("Enabled");
                        mActivity.mOfferSipVideo.setEnabled(true);
                        mActivity.mAutoSendVideo.setEnabled(true);
                        mActivity.mAutoSpeakerOn.setEnabled(true);
                    } else {
                        mActivity.mEnableSipVideo.setSummary("Disabled");
                        mActivity.mOfferSipVideo.setEnabled(false);
                        mActivity.mAutoSendVideo.setEnabled(false);
                        mActivity.mAutoSpeakerOn.setEnabled(false);
                    }
                } else if (mKey.equals("offer_sip_video")) {
                    if (sharedPref.getBoolean("offer_sip_video", false))
                        mActivity.mOfferSipVideo.setSummary("Enabled");
                    else
                        mActivity.mOfferSipVideo.setSummary("Disabled");
                } else if (mKey.equals("auto_send_video")) {
                    if (sharedPref.getBoolean("auto_send_video", false))
                        mActivity.mAutoSendVideo.setSummary("Enabled");
                    else
                        mActivity.mAutoSendVideo.setSummary("Disabled");
                } else if (mKey.equals("auto_speaker_on")) {
                    if (sharedPref.getBoolean("auto_speaker_on", false))
                        mActivity.mAutoSpeakerOn.setSummary("Enabled");
                    else
                        mActivity.mAutoSpeakerOn.setSummary("Disabled");
                } else if (mKey.equals("privateip")) {
                    if (sharedPref.getBoolean("privateip", false))
                        mActivity.mPrivateIP.setSummary("Enabled");
                    else
                        mActivity.mPrivateIP.setSummary("Disabled");
                } else if (mKey.equals("blockregister")) {
                    if (sharedPref.getBoolean("blockregister", false))
                        mActivity.mBlockregister.setSummary("Enabled");
                    else
                        mActivity.mBlockregister.setSummary("Disabled");
                } else if (mKey.equals("remoteusername")) {
                    if (sharedPref.getBoolean("remoteusername", false))
                        mActivity.mIgnoreDisplayName.setSummary("Enabled");
                    else
                        mActivity.mIgnoreDisplayName.setSummary("Disabled");
                }

            } else {
                // SessionCloud accounts handle a smaller set of keys. This includes subdomain,
                // which the non-SessionCloud chain does not handle.
                if (mKey.equals("username")) {
                    mActivity.mUsername.setSummary(sharedPref.getString("username", ""));
                } else if (mKey.equals("password")) {
                    mActivity.mPassword = (EditTextPreference) findPreference("password");
                    if (mActivity.mPassword.getText() != null) {
                        String stars = "";
                        for (int i = 0; i < mActivity.mPassword.getText().length(); i++) {
                            stars += "*";
                        }
                        mActivity.mPassword.setSummary(stars);
                    }
                } else if (mKey.equals("displayname")) {
                    mActivity.mDisplayname.setSummary(sharedPref.getString("displayname", ""));
                } else if (mKey.equals("domain")) {
                    mActivity.mDomain.setSummary(sharedPref.getString("domain", ""));
                }

                // Auth username
                else if (mKey.equals("authusername")) {
                    mActivity.mAuth.setSummary(sharedPref.getString("authusername", ""));
                }
                // Subdomain
                else if (mKey.equals("subdomain")) {
                    // The subdomain summary is refreshed only here, since non-SessionCloud setups
                    // remove the subdomain field during setup.
                    mActivity.mSubdomain.setSummary(sharedPref.getString("subdomain", ""));
                } else if (mKey.equals("enable_sip_sms")) {
                    if (sharedPref.getBoolean("enable_sip_sms", false))
                        mActivity.mEnableSipSMS.setSummary("Enabled");
                    else
                        mActivity.mEnableSipSMS.setSummary("Disabled");
                } else if (mKey.equals("enable_tunnel")) {
                    if (sharedPref.getBoolean("enable_tunnel", false))
                        mActivity.mEnableTunnel.setSummary("Enabled");
                    else
                        mActivity.mEnableTunnel.setSummary("Disabled");
                } else if (mKey.equals("enable_sip_video")) {
                    if (sharedPref.getBoolean("enable_sip_video", false)) {
                        mActivity.mEnableSipVideo.setSummary("Enabled");
                        mActivity.mOfferSipVideo.setEnabled(true);
                        mActivity.mAutoSendVideo.setEnabled(true);
                        mActivity.mAutoSpeakerOn.setEnabled(true);
                    } else {
                        mActivity.mEnableSipVideo.setSummary("Disabled");
                        mActivity.mOfferSipVideo.setEnabled(false);
                        mActivity.mAutoSendVideo.setEnabled(false);
                        mActivity.mAutoSpeakerOn.setEnabled(false);
                    }
                } else if (mKey.equals("offer_sip_video")) {
                    if (sharedPref.getBoolean("offer_sip_video", false))
                        mActivity.mOfferSipVideo.setSummary("Enabled");
                    else
                        mActivity.mOfferSipVideo.setSummary("Disabled");
                } else if (mKey.equals("auto_send_video")) {
                    if (sharedPref.getBoolean("auto_send_video", false))
                        mActivity.mAutoSendVideo.setSummary("Enabled");
                    else
                        mActivity.mAutoSendVideo.setSummary("Disabled");
                } else if (mKey.equals("auto_speaker_on")) {
                    if (sharedPref.getBoolean("auto_speaker_on", false))
                        mActivity.mAutoSpeakerOn.setSummary("Enabled");
                    else
                        mActivity.mAutoSpeakerOn.setSummary("Disabled");
                }
            }
        } catch (Exception e) {
            // Exceptions are logged with an empty tag at verbose level, and the listener returns
            // normally.
            Log.v("", e.toString());
        }
    }
}
