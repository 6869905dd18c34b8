/*
 * Shows the stored SIP accounts as a list, with each row giving the account's registration state
 * and whether it is the dialling account, and lets the user add, open, pick for dialling or delete
 * accounts. The activity binds to BackgroundEngine in onStart. Once connected, it registers itself
 * as the registration-state handler and fills the list through InitAccounts; those handler
 * callbacks then redraw the rows on the UI thread. Account data lives in the SharedSettings
 * singleton, and list positions are used directly as indexes into SharedSettings.SipAccounts(), so
 * the two must stay in step. The incoming-calls mode is copied into the default SharedPreferences
 * on resume, watched while resumed, and written back and saved through the engine on pause.
 */
package co.jalrizo.corelib;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;

public class SipAccountsList extends AppBaseActivity implements RegInterface, SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String ACCOUNTS_TAG = "SipAccountsList";
    /**
     * Action broadcast when the user picks a dialling account; the "profile" extra carries the
     * chosen ProfileId.
     */
    public static final String DIAL_ACCOUNT_CHANGED = "co.jalrizo.corelib.action.DIAL_ACC_CHANGED";

    /**
     * Incoming-calls and push-region preferences; mPushServers is null-checked before use in
     * CheckSipAccountsEnabledState.
     */
    ListPreference mIncomingCalls;
    ListPreference mPushServers;
    IncomingCallsPrefsFragment mPrefsFragment;
    UserPrefsSettings mUser;

    ArrayAdapter<String> mArrayAdapter;
    private ListView modeList;

    /**
     * Set only in onServiceConnected and stays null until then; savePreferences checks for null,
     * but the context-menu actions call it directly.
     */
    private BackgroundEngine mService;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop, and used to decide
     * whether the handler still needs removing.
     */
    boolean mBound = false;
    /**
     * Read from boolean extras of the launching intent in onCreate, each defaulting to false.
     */
    private boolean mDropDown = false;
    private boolean mContactLaunch = false;
    private boolean mHistoryLaunch = false;
    private boolean mFavoritesLaunch = false;

    /**
     * The binding is made on the application context in onStart and released in onStop, also
     * before the connection callback has run. mBound guards removing the handler.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        // The cast to LocalBinder works because the engine hands back its local binder, so
        // mService is a direct reference to the running service object.
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {

            android.util.Log.v(ACCOUNTS_TAG," TopLevelAccounts onServiceConnected");

            BackgroundEngine.LocalBinder binder = (BackgroundEngine.LocalBinder) service;
            mService = binder.getService();
            // The handler is registered before the list is built so that state changes reported
            // from now on redraw the rows.
            mService.SetRegStateHandler(SipAccountsList.this);
            mBound = true;

            ListView lv = (ListView) findViewById(R.id.sipaccountslist);
            // The list is rebuilt on each connection, which follows each bind made in onStart.
            InitAccounts();

        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {

            android.util.Log.v(ACCOUNTS_TAG, " TopLevelAccounts onServiceDisconnected");
            mService.RemoveRegStateHandler(SipAccountsList.this);
            mBound = false;
        }

    };


    /**
     * Everything runs inside one try block, so an exception at any step is printed and the
     * remaining setup is skipped.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            setContentView(R.layout.siplist);

            Config myconfig = SharedSettings.Instance().GetConfig();

            Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(myToolbar);
            // The toolbar title, the overflow icon and the back arrow are all tinted with the same
            // Config theme color.
            myToolbar.setTitleTextColor(myconfig.ThemeColor());

            myToolbar.getOverflowIcon().setColorFilter(myconfig.ThemeColor(), PorterDuff.Mode.SRC_IN);

            Drawable backArrow = getResources().getDrawable(R.drawable.ic_arrow_back_black_24dp);
            backArrow.setColorFilter(myconfig.ThemeColor(), PorterDuff.Mode.SRC_IN);

            getSupportActionBar().setHomeAsUpIndicator(backArrow);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.sipaccounts);

            modeList = (ListView) findViewById(R.id.sipaccountslist);

            TextView mEmpty = (TextView) findViewById(android.R.id.empty);
            // The empty view is shown automatically by the ListView while the adapter has no rows.
            modeList.setEmptyView(mEmpty);

            modeList.setDividerHeight(1);

            Intent myintent = getIntent();
            mDropDown = myintent.getBooleanExtra("drop", false);
            mContactLaunch = myintent.getBooleanExtra("contactlaunch", false);
            mHistoryLaunch = myintent.getBooleanExtra("historyLaunch", false);
            mFavoritesLaunch = myintent.getBooleanExtra("favoriteLaunch", false);



            FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);

            // For WHITELABEL or BRAND builds, the external-provisioning flag comes from a boolean
            // resource; otherwise it comes from the runtime Config. The same rule is repeated in
            // onResume and in the delete path.
            String provisioning = getString(R.string.sessioncloud_type);
            boolean extprov;
            if (provisioning.equals(OperatorActivity.WHITELABEL) || provisioning.equals(OperatorActivity.BRAND)) {
                extprov = this.getResources().getBoolean(R.bool.external_provisioning);
            }
            else {
                extprov = myconfig.externalProvisioning;
            }

            if (extprov) {
                // INVISIBLE hides the add button but keeps its space in the layout.
                fab.setVisibility(View.INVISIBLE);
            }
            else {
                fab.setVisibility(View.VISIBLE);
            }

            fab.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    CreateSIPAccount();
                }
            });


            mUser = SharedSettings.Instance().UserPrefs();

            FragmentTransaction fragTransaction = getSupportFragmentManager().beginTransaction();
            // The fragment receives this activity and replaces whatever is in incomingcallsframe;
            // the commit is asynchronous, so the fragment's preferences may not exist yet when
            // onCreate returns.
            mPrefsFragment = new IncomingCallsPrefsFragment(this);
            fragTransaction.replace(R.id.incomingcallsframe, mPrefsFragment);
            fragTransaction.commit();
        }
        catch(Exception e){
            e.printStackTrace();
        }

    }


    /**
     * If accounts are externally provisioned and none remain, the setup flags and Config are reset
     * and OperatorActivity is opened; the rest of onResume still runs afterwards.
     */
    @Override
    protected void onResume(){

        try {
            super.onResume();
            android.util.Log.v(ACCOUNTS_TAG," TopLevelAccounts onResume");

            SharedSettings set = SharedSettings.Instance();

            Config myconfig = set.GetConfig();
            String provisioning = getString(R.string.sessioncloud_type);
            boolean extprov;
            if (provisioning.equals(OperatorActivity.WHITELABEL) || provisioning.equals(OperatorActivity.BRAND)) {
                extprov = this.getResources().getBoolean(R.bool.external_provisioning);
            }
            else {
                extprov = myconfig.externalProvisioning;
            }

            if (extprov) {

                if (set.SipAccounts().size() == 0) {
                /* There are no profiles at this point - return to setup screens and allow user to configure a profile */
                    SessionTalkActivity.initialised = false;
                    set.SetConfig(new Config());

                    Intent i = new Intent(SipAccountsList.this, OperatorActivity.class);
                    SipAccountsList.this.startActivity(i);
                }
            }

            // Runs before the listener is registered, so the enabled state reflects the accounts
            // as they stand on returning to the screen.
            CheckSipAccountsEnabledState();

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SessionTalkApp.getContext());

            mUser = set.UserPrefs();

            SharedPreferences.Editor ed = prefs.edit();
            // clear() removes every key in the default preferences file, so afterwards the file
            // holds only incoming_calls_mode, taken from the user settings.
            ed.clear();
            ed.putString("incoming_calls_mode", mUser.incomingCallsMode);
            // commit() writes synchronously before the listener is registered, so this reset does
            // not trigger onSharedPreferenceChanged.
            ed.commit();

            // Paired with the unregister in onPause, so changes are only handled while the screen
            // is in the foreground.
            prefs.registerOnSharedPreferenceChangeListener(this);

        }
        catch(Exception e){
            e.printStackTrace();
        }
    }



    /**
     * The incoming-calls and push-region preferences are editable only while no account has
     * AccountEnabled set. For example, with two accounts where one is enabled, disableControls
     * becomes false and both preferences are disabled. With an empty account list the loop never
     * runs and the preferences stay enabled.
     */
    public void CheckSipAccountsEnabledState(){
        boolean disableControls = true;
        SharedSettings set = SharedSettings.Instance();

        for (Profile profile : set.SipAccounts()) {
            if (profile.AccountEnabled) {
                disableControls = false;
            }
        }

        if (disableControls == true) {
            mIncomingCalls.setEnabled(true);

            if (mPushServers != null) {
            /* Only available if Push has been selected */
                mPushServers.setEnabled(true);
            }
        }
        else {
            mIncomingCalls.setEnabled(false);
            if (mPushServers != null) {
            /* Only available if Push has been selected */
                mPushServers.setEnabled(false);
            }
        }

    }

    /**
     * On "pushregion", the summary shows the chosen region and resolvedpush takes the domain of
     * the server with that region; if several match, the last one wins, and if none match,
     * resolvedpush is left unchanged. On "incoming_calls_mode", "Push" starts push resolution and
     * rebuilds the fragment, while any other mode removes the "region" category. Every exception,
     * including one from a null key, is silently ignored.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {
        try{
            if (key.equals("pushregion")) {
                String push= sharedPreferences.getString("pushregion", "");
                mPushServers.setSummary(push);
                push = sharedPreferences.getString("pushregion", "");
                UserPrefsSettings user = SharedSettings.Instance().UserPrefs();
                for (PushServer server:user.pushservers) {
                    if (server.region.equals(push)) {
                        user.resolvedpush = server.domain;
                    }
                }
            }
            else if (key.equals("incoming_calls_mode")) {
                String mode= sharedPreferences.getString("incoming_calls_mode", "");
                mIncomingCalls.setSummary(mIncomingCalls.getEntry());
                if (mode.equals("Push")) {
                /* Resolve Push Regions if necessary */
                    ResolvePush();
                    // Clearing the screen first means SetupPreferences starts from an empty
                    // preference screen.
                    mPrefsFragment.setPreferenceScreen(null);
                    mPrefsFragment.SetupPreferences();
                }
                else {
                    PreferenceCategory regionCategory = (PreferenceCategory) mPrefsFragment.findPreference("region");
                    PreferenceScreen screen = mPrefsFragment.getPreferenceScreen();
                    if (regionCategory != null) {
                        screen.removePreference(regionCategory);
                    }
                }
            }
        }catch(Exception e){
        }
    }

    public void ResolvePush() {

        SharedSettings sesset = SharedSettings.Instance();
        UserPrefsSettings user = sesset.UserPrefs();
        Config myconfig = sesset.GetConfig();
        try{
            if ((user.resolvedpush == null) || (user.resolvedpush.equals("auto")) || user.resolvedpush.equals("")) {
            /* Private Push Server? */
                String pushPath;
                if ((myconfig.privatePush) && (!myconfig.pushserverIP.equals(""))) {
                    pushPath = "https://" + myconfig.pushserverIP;
                }
                else {
                    pushPath = "https://" + SessionTalkActivity.GlobalPushServer();
                }

                android.util.Log.v("UserPrefs", "UserPrefsResolving Push " + pushPath);
                RegistrationControl.ResolvePushData pushurl = new RegistrationControl.ResolvePushData(pushPath);
                new ResolvePush().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pushurl);

            }

        }catch(Exception e){
        }

    }


    /**
     * Asks the engine to persist preferences through a DB event; nothing is saved while the
     * service is not yet bound.
     */
    public void savePreferences() {

        try{
            if(mService!=null) {

                DBEvent dbEvent = new DBEvent(EventId.DB_EVENT_ID, DBEvent.Operation.SAVE_PREFERENCES);
                mService.SendDBEvent(dbEvent);
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        Config myconfig = SharedSettings.Instance().GetConfig();

        Drawable addAccountIcon = getResources().getDrawable(R.drawable.new_account);
        addAccountIcon.setColorFilter(myconfig.ThemeColor(), PorterDuff.Mode.SRC_IN);

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.siplist_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        try{
            Config myconfig = SharedSettings.Instance().GetConfig();

            if (myconfig.sessioncloud) {
                try {
                    if (myconfig.themecolor=="") {
                        int color = getResources().getColor(R.color.brandtext);

                    }
                    else {
                        int color = Color.parseColor(myconfig.themecolor);
                    }
                }
                catch(Exception e) {
                    int color = getResources().getColor(R.color.brandtext);

                }

            }
        }catch(Exception e){

        }


        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        SharedSettings sessionSet = SharedSettings.Instance();
        Config config = sessionSet.GetConfig();

        switch (item.getItemId()) {

            // Up navigation returns to the parent activity declared for this one.
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                return true;


            default:
                return super.onOptionsItemSelected(item);
        }

    }

    /**
     * Outside sessioncloud, a free version may create only one account: NewSipAccounts opens when
     * the list is empty, and otherwise a toast is shown. With sessioncloud and a BASIC branded
     * config, a single account is built from brandProfile in the same way. Other branded configs
     * get a new, already-enabled copy of brandProfile each time.
     */
    public void CreateSIPAccount() {

        SharedSettings set = SharedSettings.Instance();

        Config config = SharedSettings.Instance().GetConfig();
        if (!config.sessioncloud) {
            if(SharedSettings.Instance().freeVersion()) {
                if (set.SipAccounts().size() == 0) {
                    Intent currIntent = new Intent(SipAccountsList.this, NewSipAccounts.class);
                    SipAccountsList.this.startActivity(currIntent);
                }
                else {
                    Toast msg = Toast.makeText(SipAccountsList.this, getString(R.string.account_created), Toast.LENGTH_SHORT);
                    msg.setGravity(Gravity.CENTER, 0, 0);
                    msg.show();
                }

            }
            else {
                Intent currIntent = new Intent(SipAccountsList.this, NewSipAccounts.class);
                SipAccountsList.this.startActivity(currIntent);
            }

        }
        else if (config.sessioncloud) {
            if (config.BrandedConfig()==Config.BASIC) {
                if (set.SipAccounts().size() == 0) {
                    Intent initiateIntent = new Intent(SipAccountsList.this, PreconfiguredActivity.class);
                    // The profile is handed to PreconfiguredActivity through its static tmpProfile
                    // field, which must be set before the activity starts; the result comes back
                    // with request code 2.
                    PreconfiguredActivity.tmpProfile = new Profile(config.brandProfile);
                    startActivityForResult(initiateIntent,2);
                } else {
                    Toast msg = Toast.makeText(SipAccountsList.this, getString(R.string.account_created), Toast.LENGTH_SHORT);
                    msg.setGravity(Gravity.CENTER, 0, 0);
                    msg.show();
                }
            }
            else {
                Intent initiateIntent = new Intent(SipAccountsList.this, PreconfiguredActivity.class);
                Profile tmpProfile = new Profile(config.brandProfile);
                tmpProfile.AccountEnabled=true;
                PreconfiguredActivity.tmpProfile = tmpProfile;
                startActivityForResult(initiateIntent,2);
            }
        } else {
            Intent initiateIntent = new Intent(SipAccountsList.this, PreconfiguredActivity.class);

            Profile tmpProfile = new Profile();

            tmpProfile.completeCodecs();

            tmpProfile.AccountName = getString(R.string.brand_account_name);
            tmpProfile.Domain = getString(R.string.brand_domain);
            tmpProfile.Password = getString(R.string.brand_password);

            tmpProfile.GlobalIP = false;
            tmpProfile.GlobalIP3g = false;
    /* If there is a stun server in the Brand information set it here */
            try {
                tmpProfile.StunServer = getString(R.string.brand_stun);
                if  (getString(R.string.brand_usestun).equals("Yes")) {
                    tmpProfile.StunEnabled = true;
                    tmpProfile.Stun3GEnabled = true;
                }
                // A non-numeric brand_regexpiry throws here, and the catch then also clears the
                // STUN settings assigned just above.
                tmpProfile.RegExpiry = Integer.parseInt(getString(R.string.brand_regexpiry));
            }
            catch (Exception e) {
                tmpProfile.StunServer = "";
                tmpProfile.StunEnabled = false;
                tmpProfile.Stun3GEnabled = false;
            }


            PreconfiguredActivity.tmpProfile = tmpProfile;

            startActivityForResult(initiateIntent,2);
        }
    }

    /**
     * Builds one label per stored profile, in SipAccounts() order: AccountName for a BASIC branded
     * config, otherwise Username. Row i therefore stands for SipAccounts().get(i), which the click
     * handler, the context menu and SipDetailAdapter all rely on. A new adapter and a new click
     * listener are installed on each call.
     */
    public void InitAccounts() {
    		/* Set the ListView in the current layout */
        ListView mySipAccountList = (ListView) findViewById(R.id.sipaccountslist);

    		/* Create the Array of Strings to act as items in the list */
        ArrayList <String> profileList = new ArrayList<String>();

    	    /* Add all stored profiles to the list */
        SharedSettings sessionSet = SharedSettings.Instance();

        for (Profile profile : sessionSet.SipAccounts()) {
            android.util.Log.v(ACCOUNTS_TAG, "Added name to array" + profile.AccountName);

        	    /* Basic version */
            if ( sessionSet.GetConfig().BrandedConfig()==Config.BASIC ) {
                profileList.add(profile.AccountName);
            }
            else {
                profileList.add(profile.Username);
            }
        }

        mArrayAdapter = new SipDetailAdapter(this, profileList);
        modeList  = mySipAccountList;
        mySipAccountList.setAdapter(mArrayAdapter);

    		/* Register the list of content menu */
        registerForContextMenu(mySipAccountList);

    		/* Open SIP Account Page when selected */
        mySipAccountList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long id) {

                // The row position is used as an index into the shared account list, valid only
                // while that list matches the adapter.
                Profile sip = SharedSettings.Instance().SipAccounts().get(position);

                Intent sipdetails = new Intent(SipAccountsList.this, SIPAccount.class);
                // The profile object itself is passed through SIPAccount's static fields, and
                // mNewaccount false opens it for editing rather than creation.
                SIPAccount.tmpProfile = sip;
                SIPAccount.mNewaccount = false;
                SipAccountsList.this.startActivity(sipdetails);
                // Redraws the rows so any change in state or active flag is shown.
                modeList.invalidateViews();
            }
        });

    		/* Flag to the Array adapter that the set of accounts may have changed */
        mArrayAdapter.notifyDataSetChanged();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // The item ids 0 and 1 are the values that onContextItemSelected switches on.
        menu.add(0, 0, 0, getResources().getString(R.string.use_for_dialling));
        menu.add(0, 1, 0, getResources().getString(R.string.delete));
    }



    @Override
    public boolean onContextItemSelected(MenuItem item) {

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        int menuItemId = item.getItemId();

        switch (menuItemId) {

            // "Use for dialling" marks the chosen profile as active and clears the flag on every
            // profile with a different ProfileId. It then tells the engine's control about the new
            // default profile and broadcasts DIAL_ACCOUNT_CHANGED through the application context.
            // This needs mService, so it only works once the service is bound.
            case 0:
                int activeId;
            /* Use For Dialling */
                SharedSettings sessionSet = SharedSettings.Instance();

                Profile profile = sessionSet.SipAccounts().get(info.position);
                profile.active = true;
                activeId = profile.ProfileId;
                for (Profile other : sessionSet.SipAccounts()) {
                    if (other.ProfileId != activeId) {
                        other.active=false;
                    }
                }

                Profile updatedProfile = sessionSet.SipAccounts().get(info.position);
                updatedProfile.active = true;

                Intent intent = new Intent(DIAL_ACCOUNT_CHANGED);
                intent.putExtra("profile", updatedProfile.ProfileId);

                mService.Control().SetDefaultProfile(updatedProfile.ProfileId);

                getApplicationContext().sendBroadcast(intent);

                modeList.invalidateViews();

                return true;

            // Delete removes the account from the engine first, then from the display-state table
            // and the shared list, then from the SMS list, and finally has the engine save the
            // profiles.
            case 1:

			            /*
				           Delete was selected
	    					   Remove the array Index at position info.position and re-initialise accounts
		    					*/
                android.util.Log.v(ACCOUNTS_TAG, " TopLevelAccounts Delete context menu selected");


                sessionSet = SharedSettings.Instance();
                profile = sessionSet.SipAccounts().get(info.position);
                /* Remove the Push Profile if necessary */

                if ((profile.EnableTunnel == true) || profile.PushRegistrationMode.equals("Continuous") || (profile.PushRegistrationMode.equals("Standard"))) {
                    mService.Control().DeletePushProfile(profile.ProfileId);
                    if (!profile.PushRegistrationMode.equals("Standard")) {
                        Events.TunnelRegReset tunnelReset = new Events.TunnelRegReset(profile.ProfileId);
                        mService.SendTunnelEvent(tunnelReset);
                    }
                }

                mService.Control().RemoveSIPProfile(profile.ProfileId);
                sessionSet.DisplayState().remove(Integer.valueOf(profile.ProfileId));
                // remove with an int removes by index, so the list shrinks and every later
                // position moves up by one.
                sessionSet.SipAccounts().remove(info.position);
                /* Remove from sms list as well if necessary */
                mService.Control().RemoveProfileFromSMList(profile.ProfileId);

                DBEvent dbEvent = new DBEvent(EventId.DB_EVENT_ID, DBEvent.Operation.SAVE_PROFILES);
                mService.SendDBEvent(dbEvent);

                /* If the active one went, set the first profile in the list to be the active one */
                if (sessionSet.SipAccounts().size() != 0) {
                    // profile still refers to the deleted entry, so its active flag tells whether
                    // the dialling account was removed; in that case the first remaining account
                    // takes over. For example, deleting the active account at position 1 of 3
                    // makes the account at position 0 active.
                    if (profile.active) {
                        profile = sessionSet.SipAccounts().get(0);
                        profile.active = true;
                    }
                }
                else {
				    /* No more accounts if external provisioning jump to setup */
                    String provisioning = getString(R.string.sessioncloud_type);
                    boolean extprov;
                    if (provisioning.equals(OperatorActivity.WHITELABEL) || provisioning.equals(OperatorActivity.BRAND)) {
                        extprov = SessionTalkApp.getContext().getResources().getBoolean(R.bool.external_provisioning);
                    }
                    else {
                        extprov = sessionSet.GetConfig().externalProvisioning;
                    }

                    // When the last account goes and accounts are externally provisioned, the
                    // setup state and Config are reset here; no screen change happens at this
                    // point.
                    if (extprov) {
                        SessionTalkActivity.initialised = false;
                        sessionSet.SetConfig(new Config());
                    }

                }

                ListView mySipAccountList = (ListView) findViewById(R.id.sipaccountslist);

                // Rebuilding keeps list positions aligned with the shortened account list; the
                // engine then refreshes its notification.
                InitAccounts();
                mService.UpdateNotification();

                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }


    @Override
    protected void onStart() {
        super.onStart();
        android.util.Log.v(ACCOUNTS_TAG, " TopLevelAccounts start Activity");

        Intent svcWake = new Intent(this, BackgroundEngine.class);
        // Binding through the application context matches the unbind in onStop; BIND_AUTO_CREATE
        // starts the engine if it is not already running.
        getApplicationContext().bindService(svcWake, mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onPause() {
        try {
            super.onPause();

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SessionTalkApp.getContext());
            // The mode chosen on screen is copied back into the user settings, or an empty string
            // if the key is missing, before the save is requested.
            mUser.incomingCallsMode = prefs.getString("incoming_calls_mode", "");
            savePreferences();

            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
        catch(Exception e){
            e.printStackTrace();
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        try{
            // Unbinding happens before the mBound check; if no bind is in place, the resulting
            // exception is caught and printed.
            getApplicationContext().unbindService(mConnection);
            if(mBound) {
                mService.RemoveRegStateHandler(this);
                mBound = false;
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Rows are redrawn only when the changed profile is the active one; an exception, for example
     * when there is no active profile, is ignored. runOnUiThread lets this be called from a
     * background thread.
     */
    @Override
    public void receivedAccountChanged(int profile) {
        Log.v("", " Dialler receivedAccountChanged");
        try {
            if ( SharedSettings.Instance().ActiveProfile().ProfileId == profile ) {
                SipAccountsList.this.runOnUiThread(new InvalidateRunnable());
            }
        }
        catch (Exception e) {

        }
    }

    /**
     * invalidateViews makes the list call getView again for each visible row, so state text and
     * tick marks refresh without building a new adapter.
     */
    public class InvalidateRunnable implements Runnable {

        public void run() {
            modeList.invalidateViews();
        }
    }


    /**
     * Both overloads ignore their arguments and redraw all rows, because the adapter reads the
     * current state from SharedSettings when each row is drawn.
     */
    @Override
    public void SyncUpdateRegState(RegistrationDisplayState rs, int profile) {
        try {
            SipAccountsList.this.runOnUiThread(new InvalidateRunnable());
        } catch (Exception e) {
            Log.v("","Exception SyncUpdateRegState");

        }
    }

    @Override
    public void SyncUpdateRegState(RegistrationDisplayState rs, int profile, int errCode) {
        try {
            SipAccountsList.this.runOnUiThread(new InvalidateRunnable());


        }
        catch (Exception e) {
            Log.v("","Exception SyncUpdateRegState");


        }
    }
}
