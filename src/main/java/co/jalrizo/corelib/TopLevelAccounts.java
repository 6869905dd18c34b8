/*
 * Lists every SIP profile held in SharedSettings and lets the user either choose one as the
 * default for dialling or open it for editing. On each resume the activity binds to
 * BackgroundEngine. Once the connection callback delivers the service, InitAccounts builds the
 * list and the activity hands itself to the service as its accounts handler, so later
 * UpdateAccountsPicker calls refresh the rows on the UI thread. onPause clears that handler and
 * unbinds. The intent extras read in onCreate decide whether tapping a row selects the profile or
 * opens SIPAccount, and a long press offers selection or deletion.
 */
package co.jalrizo.corelib;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/*
 * Allows user to choose which profile to make calls
 * given registration state of accounts
 * May also be used for dropdown menu of registration states
 */

public class TopLevelAccounts extends AppBaseActivity implements TopLevelAccountsInterface
{
	/**
	 * Static, so it outlives this instance; InitAccounts reassigns it to the current list, and the
	 * click and context handlers call invalidateViews on it.
	 */
	private static ListView modeList;
	private final static String ACCOUNTS_TAG = "Top Level Accounts";
	/**
	 * Stays null until InitAccounts runs after the service connects, which is why AccountsRunnable
	 * checks it before notifying.
	 */
	ArrayAdapter<String> mArrayAdapter;
	/** Indicates whether we are bound or not */
    boolean mBound = false;
    
    /**
     * Set from the "drop" extra; if it or any of the three launch flags below is true, tapping a
     * row picks that profile for dialling instead of opening the editor.
     */
    private boolean mDropDown = false;
    
    private boolean mContactLaunch = false;
    
    private boolean mHistoryLaunch = false;
    
    private boolean mFavoritesLaunch = false;
    
    /** The bound background service */
    private BackgroundEngine mService;
    
    /**
     * Posted by UpdateAccountsPicker so the adapter is notified on the UI thread; before the first
     * InitAccounts the adapter is null and nothing happens.
     */
    public class AccountsRunnable implements Runnable
	{
		public void run()
		{
			if (mArrayAdapter != null)
				mArrayAdapter.notifyDataSetChanged();
		}
	}
    /** Defines callbacks for service binding, passed to bindService() */
    private ServiceConnection mConnection = new ServiceConnection() 
    {

        // Runs on the main thread after the bindService call in onResume; the list and adapter are
        // built before the handler is registered, so refresh requests from the service arrive once
        // an adapter exists.
        @Override
        public void onServiceConnected(ComponentName className,
                IBinder binder) 
        {
        	Log.v(ACCOUNTS_TAG," TopLevelAccounts onServiceConnected");
            // We've bound to BackgroundEngine, cast the IBinder and get the service instance
            BackgroundEngine.LocalBinder localBinder = (BackgroundEngine.LocalBinder) binder;
            mService = localBinder.getService();
            mBound = true;
            ListView ll = (ListView) findViewById(R.id.accountslist);
            
            InitAccounts();
            
            // Hands the service this activity as its TopLevelAccountsInterface, the path by which
            // UpdateAccountsPicker reaches the list.
            mService.SetAccountsHandler(TopLevelAccounts.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) 
        {
        	Log.v(ACCOUNTS_TAG," TopLevelAccounts onServiceDisconnected");
        	// Android calls this only when the connection is lost, not on unbindService; the last
        	// service reference held in mService is used to clear the handler.
        	mService.SetAccountsHandler(null);
            mBound = false;
        }
    };
    
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);


		
		setContentView(R.layout.toplevelaccountslist);

		// Set the view, including the action bar at the top
		getSupportActionBar().setTitle(R.string.top_level_accounts_title);
		
		setHasOptionsMenu(true);
		
		modeList=(ListView) findViewById(R.id.accountslist);
		modeList.setCacheColorHint(getResources().getColor(android.R.color.transparent, null));
		
		// The extras are read once here, so how a tap behaves is fixed for the life of this
		// instance.
		Intent intent = getIntent(); 
		
		mDropDown = intent.getBooleanExtra("drop", false);
		mContactLaunch = intent.getBooleanExtra("contactlaunch", false);
		mHistoryLaunch = intent.getBooleanExtra("historyLaunch", false);
		mFavoritesLaunch = intent.getBooleanExtra("favoriteLaunch", false);
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		Log.v(ACCOUNTS_TAG," TopLevelAccounts onResume");
		// Binding again on every resume pairs with the unbind in onPause; because the application
		// context is used, the binding is not tied to this activity and has to be released
		// explicitly.
		Intent intent = new Intent(this, BackgroundEngine.class);
		getApplicationContext().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    	
	}
	
    @Override
    protected void onPause() 
    {
        super.onPause();
        Log.v(ACCOUNTS_TAG," TopLevelAccounts onPause");
        try
        {
        	if (mBound)
        	{
        		// Unbinding does not call onServiceDisconnected, so the handler is cleared here instead
        		mService.SetAccountsHandler(null);
        	}
        	// Unbind from the service, also before the callback has run; with nothing bound it throws
        	getApplicationContext().unbindService(mConnection);
        	mBound = false;
        }
        catch (Exception e)
        {
        	// If unbindService throws, the reset of mBound above is skipped, so the flag keeps its
        	// earlier value.
        	Log.v(ACCOUNTS_TAG,"Exception thrown unbinding service");
        }
    }
	
	
	/**
	 * Rebuilds the adapter from scratch on every call, with one row per profile in SipAccounts
	 * order, so row N is the profile at index N; both the tap handler and the context menu depend
	 * on this to map a position back to a profile.
	 */
	public void InitAccounts()
	{
		ListView ll = (ListView) this.findViewById(R.id.accountslist);
		ArrayList<String> names = new ArrayList<String>();
		SharedSettings sharedsettings = SharedSettings.Instance();
		
        // Add accounts to the list
        for(Profile st : sharedsettings.SipAccounts())
        {
            Log.v(ACCOUNTS_TAG, "Added name to array" + st.AccountName);
            
            // BASIC branding labels each row with the account name, and any other branding uses
            // the username; the log line above prints the account name in both cases.
            if(sharedsettings.GetConfig().BrandedConfig() == Config.BASIC)
            	names.add(st.AccountName);
            else
            	names.add(st.Username);
        }

        
		mArrayAdapter = new RegIconAdapter(this, names);
		modeList = ll;

		// Assign adapter to ListView
		ll.setAdapter(mArrayAdapter);
		ll.setSelector(android.R.color.transparent);
		ll.setDivider(null);
		// Long-pressing a row now reaches onCreateContextMenu and onContextItemSelected.
		registerForContextMenu(ll);
    	ll.setOnItemClickListener(new AdapterView.OnItemClickListener()
    	{
            public void onItemClick(AdapterView<?> parent,
                    final View view, int position, long id) {
              
            	// If we arrive at this menu from the dialling interface
              	SharedSettings st = SharedSettings.Instance();
              	// A launch from any calling screen (drop-down, contacts, history or favourites)
              	// turns the tap into choosing the dialling profile; otherwise the profile editor
              	// opens.
              	if(mDropDown || mContactLaunch || mHistoryLaunch || mFavoritesLaunch)
              	{
                	// Make profile we have selected active
                  	Profile selected = st.SipAccounts().get(position);
                  	
                  	selected.active = true;

                  	int id_ = selected.ProfileId;

                    // Clears the active flag on every profile whose ID differs, leaving the chosen
                    // profile as the only active one.
                    for (Profile p: st.SipAccounts())
                        if (p.ProfileId != id_)
                            p.active = false;
                  	
					Profile p =  st.SipAccounts().get(position);
					p.active = true;
					
					TextView tv = (TextView)view.findViewById(R.id.sip_select_name);
					
                    // The control is told the new default first, then each non-null registration
                    // handler is notified of the new ProfileId.
                    mService.Control().SetDefaultProfile(p.ProfileId);
                    if(mService.RegStateHandlers() != null){
                        for(RegInterface r : mService.RegStateHandlers())
                        	if(r != null)
        						r.receivedAccountChanged(p.ProfileId);
                    }
              	}
            	else
            	{
	              	Profile selected = st.SipAccounts().get(position);
	              	Intent intent = new Intent(TopLevelAccounts.this, SIPAccount.class);
	              	intent.putExtra("profile", selected);
	              	// SIPAccount edits the profile it finds in its statics, not the extra.
	              	SIPAccount.tmpProfile = selected;
	              	SIPAccount.mNewaccount = false;
	              	startActivity(intent);
            	}
            	
            	// Makes the visible rows bind again from the adapter so they show the changed
            	// flags.
            	modeList.invalidateViews();

            }
        });

		mArrayAdapter.notifyDataSetChanged();
	}
	
	/**
	 * May be called from any thread; the refresh is posted to the UI thread because adapter
	 * notifications have to run there.
	 */
	@Override
	public void UpdateAccountsPicker()
	{
		runOnUiThread(new AccountsRunnable());
	}
	
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) 
    {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Item IDs 0 and 1 are the cases handled in onContextItemSelected; changing them here
        // means changing the switch too.
        menu.add(Menu.NONE, 0, Menu.NONE, getResources().getString(R.string.use_for_dialling));
        
        menu.add(Menu.NONE, 1, Menu.NONE, getResources().getString(R.string.delete));
    }
    
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
       
        // info.position is the row that was long-pressed, and it equals the SipAccounts index
        // because InitAccounts builds the rows in that order.
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        
        int menuItemIndex = item.getItemId();
        switch (menuItemIndex)
        {
        	// Performs the same selection steps as a tap from a calling screen, whatever the
        	// launch flags are.
        	case 0:
        	 	// Make profile we have selected active
              	SharedSettings st = SharedSettings.Instance();
              	Profile selected = st.SipAccounts().get(info.position);
              	
              	selected.active = true;

              	int id_ = selected.ProfileId;

                for (Profile p: st.SipAccounts())
                    if (p.ProfileId != id_)
                        p.active = false;
              	
				Profile p =  st.SipAccounts().get(info.position);
				p.active = true;
				
				TextView tv = (TextView)info.targetView.findViewById(R.id.sip_select_name);
				
                mService.Control().SetDefaultProfile(p.ProfileId);
                if(mService.RegStateHandlers() != null){
                    for(RegInterface r : mService.RegStateHandlers())
                        if(r != null)
                            r.receivedAccountChanged(p.ProfileId);
                }
            	modeList.invalidateViews();
                return true;
        	// The profile is read before it is removed so that its ID can still be unregistered
        	// and passed to RemoveProfileFromSMList after it leaves the list.
        	case 1:
        		Log.v(ACCOUNTS_TAG, " TopLevelAccounts Delete context menu selected");
        		SharedSettings sharedsettings = SharedSettings.Instance();
                // Get profile
                Profile profile = sharedsettings.SipAccounts().get(info.position);
                // Unregister the profile
                mService.Control().Unregister(profile.ProfileId);
                // Remove profile from list
                sharedsettings.SipAccounts().remove(info.position);
                mService.Control().RemoveProfileFromSMList(profile.ProfileId);
                // Save profiles
        		DBEvent event = new DBEvent(EventId.DB_EVENT_ID, DBEvent.Operation.SAVE_PROFILES);
        		mService.SendDBEvent(event);
                // If the deleted profile was active, the first remaining profile becomes active;
                // for example, deleting the active index 1 of three profiles activates the old
                // index 0. With no profiles left, nothing is flagged.
                if (profile.active && sharedsettings.SipAccounts().size() != 0) {
                    // Set next profile active for registration
                    sharedsettings.SipAccounts().get(0).active = true;
                }
                ListView lv = (ListView) findViewById(R.id.accountslist);
                // Rebuilds the rows so their positions match the shortened SipAccounts list.
                InitAccounts();
        		return true;
        	default:
        		 return super.onContextItemSelected(item);
        }
    }

	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.top_accounts_menu, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		if (item.getItemId() == R.id.dismiss_menu)
		{
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onStart() 
	{
	    super.onStart();
		Log.v(ACCOUNTS_TAG," TopLevelAccounts start Activity");
	}

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Empty; it only gives the call in onCreate something to resolve to.
     */
    private void setHasOptionsMenu(boolean hasMenu) {}
}
