/*
 * Shows the list for starting a new SIP account. Row 0 opens manual setup with a blank profile,
 * and every later row is a provider from the Parse "Providers" class, newest first. onCreate fills
 * two parallel lists: mlist of ParseObjects for the adapter, and mPreconfiguredProfiles of Profile
 * objects built from them. Both lists hold a placeholder at index 0, so one list position indexes
 * both. The chosen Profile reaches the next screen through a static field of that activity, set
 * before it starts, and this activity then finishes; a stop broadcast also finishes it.
 */
package co.jalrizo.corelib;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.List;

public class NewSipAccounts extends AppCompatActivity {
	
	private static final String NEWSIP_TAG = "NewSipAccounts";
	private BackgroundEngine mService;
	boolean mBound = false;
	/**
	 * Rows handed to PreconfiguredAdapter: index 0 is a placeholder for the manual entry, and once
	 * the query returns, index i holds result i-1.
	 */
	ArrayList<ParseObject> mlist = null;
	private List<ParseObject> mProfiles;
	private ListView modeList;
	/**
	 * Kept aligned with mlist by position: index 0 is the blank manual profile, index i is built
	 * from mlist's entry i.
	 */
	private ArrayList<Profile> mPreconfiguredProfiles;
	

	
	/**
	 * Receive StopApp message and pass to handler
	 */
	private BroadcastReceiver mEndAppReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			try {
				
				EndActivity();
			} catch (Exception e) {

			}
		}
	};
	
	/**
	 * End Activity when StopApp message is received
	 */
	private void EndActivity() {
		
		finish();
	}
	
	/**
	 * Show the list of preconfigured providers loaded from Parse, with the
	 * manual account setup entry first
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
			
		try {
			
			setContentView(R.layout.newsipaccountslist);
			
			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			setSupportActionBar(toolbar);
			
	        getSupportActionBar().setTitle(R.string.newsipaccounts);
	        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			
			modeList = (ListView)  findViewById(R.id.preconfiguredlist);
			
			modeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

					try {
						
						// Row 0 opens SIPAccount and also sets its mNewaccount flag; every other
						// row opens PreconfiguredActivity with the matching provider profile.
						if (position == 0)
						{
							Intent preconfiguredIntent = new Intent(NewSipAccounts.this, SIPAccount.class);
							// The profile travels through a static field, so it must be assigned
							// before startActivityForResult for the new screen to read it.
							SIPAccount.tmpProfile = mPreconfiguredProfiles.get(position);
							SIPAccount.mNewaccount = true;
							startActivityForResult(preconfiguredIntent, 2);
							finish();
						}
						else
						{			
							Intent preconfiguredIntent = new Intent(NewSipAccounts.this, PreconfiguredActivity.class);
							PreconfiguredActivity.tmpProfile = mPreconfiguredProfiles.get(position);
							startActivityForResult(preconfiguredIntent, 2);
							finish();
						}
					
					modeList.invalidateViews();
					}
					catch (Exception ex){ex.printStackTrace();}

				}
			});

			 mlist = new ArrayList<ParseObject>();
			 
			 Profile tmpProfile = new Profile();
			 // Index 0 of mPreconfiguredProfiles is an empty Profile with completeCodecs applied,
			 // the same starting point each provider profile gets below.
			 tmpProfile.completeCodecs();
			 
			 mPreconfiguredProfiles = new ArrayList<Profile>();
			 mPreconfiguredProfiles.add(tmpProfile);
			 
			 // Until the query answers, the list shows two placeholder rows through an adapter
			 // built with the true flag.
			 ParseObject dummy = ParseObject.create("dummy");
			 mlist.add(dummy);

			 mlist.add(dummy);
			 
		     PreconfiguredAdapter adapter = new PreconfiguredAdapter(this, mlist, true);
			     	
		     modeList.setAdapter(adapter);
			 
		     ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("Providers");
		     query.orderByDescending("createdAt");
		     // The callback runs later. On success it rebuilds the list from the results and swaps
		     // in a new adapter with the false flag; on error it only logs, leaving the
		     // placeholder rows.
		     query.findInBackground(new FindCallback<ParseObject>() {
		         public void done(List<ParseObject> profileList, ParseException e) {
		             if (e == null) {
		                 Log.d("DEBUG", "size of list " + profileList.size());
		                 mProfiles = profileList;
		                 
		                 // Rebuilt instead of appended, so the two initial placeholders become one
		                 // and mlist lines up with mPreconfiguredProfiles, which already holds its
		                 // single entry at index 0.
		                 mlist = new ArrayList<ParseObject>();
		                 
					     ParseObject dummy = ParseObject.create("dummy");
					     mlist.add(dummy);
					     
					     for (ParseObject tmpParseProfile : mProfiles) 
					     {
					    	 mlist.add(tmpParseProfile);
					    	 Profile tmpProfile = new Profile();					    	 
					    	 tmpProfile.completeCodecs();
					    	 tmpProfile.AccountName = tmpParseProfile.getString("Name");
					    	 tmpProfile.Domain = tmpParseProfile.getString("Domain");
					    	 tmpProfile.Proxy = tmpParseProfile.getString("Proxy");
					    	 tmpProfile.GlobalIP = tmpParseProfile.getBoolean("globalip");
					    	 tmpProfile.GlobalIP3g = tmpParseProfile.getBoolean("globalip3g");
					    	 tmpProfile.RegExpiry = tmpParseProfile.getInt("expiryperiod");
					    	 tmpProfile.ignoreDisplayName = tmpParseProfile.getBoolean("ignoredisplayname");
					    	 tmpProfile.blockregpushcall = tmpParseProfile.getBoolean("blockregister");
					    	 tmpProfile.PushSingleRegister = tmpParseProfile.getBoolean("pushsingle");
					    	 tmpProfile.privateip = tmpParseProfile.getBoolean("pushprivateip");
					    	 
					    	 // An srtp of 0 gives "Disabled"; any other value, such as 1 or 2,
					    	 // gives "Always".
					    	 if (tmpParseProfile.getInt("srtp") == 0) tmpProfile.EncryptAudio = "Disabled";
					    	 else tmpProfile.EncryptAudio = "Always";
					    	 
					    	 // A dtmfmode of 0 gives "Inband", 1 gives "rfc2833" and 2 gives "SIP
					    	 // INFO"; any other value leaves the new Profile's DTMFMode as it was.
					    	 if (tmpParseProfile.getInt("dtmfmode") == 0) tmpProfile.DTMFMode = "Inband";
					    	 else if (tmpParseProfile.getInt("dtmfmode") == 1) tmpProfile.DTMFMode = "rfc2833";
					    	 
					    	 if (tmpParseProfile.getInt("dtmfmode") == 2) tmpProfile.DTMFMode = "SIP INFO";
					    	 
							 // Appended in the same order as mlist, so the first result sits at
							 // index 1 in both lists and the row the user taps maps to its own
							 // profile.
							 mPreconfiguredProfiles.add(tmpProfile);					    	 
					     }
		                 
		                 PreconfiguredAdapter adapter = new PreconfiguredAdapter(NewSipAccounts.this, mlist, false);
		     		     	
		     		     modeList.setAdapter(adapter);
		     		    modeList.setTextFilterEnabled(true);
		             } else {
		                 Log.d("DEBUG", "Error: " + e.getMessage());
		             }
		         }
		     });
							
			IntentFilter intf1 = new IntentFilter();
			intf1.addAction(SessionTalkApp.StopAppIntentName());
			

			// The receiver is registered here and unregistered in onDestroy, so a stop broadcast
			// finishes this screen while it exists.
			registerReceiver(mEndAppReceiver, intf1);	
		} catch (Exception ex) {
			
		}
		
	}	
	
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		int id = item.getItemId();
		
		if (id == android.R.id.home) {
			// Goes to the parent activity declared for this one instead of simply finishing.
			NavUtils.navigateUpFromSameTask(NewSipAccounts.this);
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Unregister broadcast receiver
	 */
	public void onDestroy() {
		
		super.onDestroy();
		
		unregisterReceiver(mEndAppReceiver);
		
		mEndAppReceiver = null;
		
	}	
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A result code of 2 from a launched screen ends this activity as well.
		if (resultCode == 2){
			finish();
		}
	}	
	
	/**
     * Bind to Background Engine Service
     */
    @Override
    protected void onStart() {
    	super.onStart();
    	
    	Log.v(NEWSIP_TAG," NewSipAccounts start Activity");
    	
        Intent intent = new Intent(this, BackgroundEngine.class);

		// Bound through the application context; onStop must unbind with the same context and the
		// same mConnection.
		getApplicationContext().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		

    }
    
    /**
     * Unbind service connection when activity stops
     */
	@Override
    protected void onStop() {
    	super.onStop();
    	
    	Log.v(NEWSIP_TAG," NewSipAccounts stop Activity");
		
		try {
			// Unbinds also when stopped before onServiceConnected; with nothing bound the unbind
			// throws and is caught below.
			getApplicationContext().unbindService(mConnection);
			mBound = false;
		} catch (Exception ex) {
			Log.v(NEWSIP_TAG,"Exception thrown unbinding service");
		}
    }      
	
	
	/** Defines callbacks for service binding, passed to bindService() */
	private ServiceConnection mConnection = new ServiceConnection() {

	    @Override
	    public void onServiceConnected(ComponentName className,
	            IBinder service) {
	    	
	    	Log.v(NEWSIP_TAG," NewSipAccounts onServiceConnected");

	        // The cast works only because BackgroundEngine returns its LocalBinder in the same
	        // process.
	        BackgroundEngine.LocalBinder binder = (BackgroundEngine.LocalBinder) service;
	        mService = binder.getService();
	        mBound = true;

	    }

	    @Override
	    public void onServiceDisconnected(ComponentName arg0) {

	    	Log.v(NEWSIP_TAG," NewSipAccounts onServiceDisconnected");
	        mBound = false;
	    }
	};	
}
