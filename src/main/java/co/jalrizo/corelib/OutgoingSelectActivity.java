/*
 * Handles an outgoing dial by reading the number from the intent data's scheme-specific part and
 * showing OutgoingCallDialogFragment. It implements both of the fragment's listener interfaces. A
 * mobile choice starts ACTION_CALL with a tel: URI, and a SIP choice goes through MakeCall with
 * the BackgroundEngine bound in onResume and unbound in onPause. A long press makes the account
 * the engine's default and broadcasts the change.
 */
package co.jalrizo.corelib;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.fragment.app.FragmentManager;

public class OutgoingSelectActivity extends AppBaseActivity implements OutgoingCallDialogFragment.OnListDialogItemSelect, OutgoingCallDialogFragment.OnContextItemSelect {

	private static final String OUTGOING_SELECT_TAG = "Outgoing Selector";
	private BackgroundEngine mService;
	boolean mBound = false;	
	/**
	 * Static values passed unchanged to MakeCall.DialNumber; nothing in this class assigns them.
	 */
	public static String mCalledParty;
	public static String mLabel;
	private String dialnum;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.outgoingselectview);
		
		Intent activityIntent = getIntent();
		
		// For data "tel:5551234" this yields "5551234".
		dialnum = activityIntent.getData().getSchemeSpecificPart();
		
		FragmentManager fm = getSupportFragmentManager();

        OutgoingCallDialogFragment dialogFragment = new OutgoingCallDialogFragment();
        
        // The fragment's listener fields are static, so they are assigned before show.
        dialogFragment.listener = this;
        
        dialogFragment.contextListener = this;
		
        dialogFragment.title = getString(R.string.calldialog);
        
        dialogFragment.show(fm, getString(R.string.calldialog));  		
		  
	}
	
    public void onListItemSelected(int profId, boolean mobile, boolean cancelled)
    {
		// The dialog reports a cancel on every dismissal, including right after a selection, so
		// this path also follows each choice.
		if (cancelled)
		{
			finish();
			return;
		}
			
		if ((mobile)) 
		{
        	// The number is trimmed for the URI, while ignoreNext gets the untrimmed number, set
        	// before the call starts.
        	String dialNumber = "tel:"+ dialnum.trim();
        	InterceptOutgoingCall.ignoreNext = dialnum;
		    Intent intent = new Intent(Intent.ACTION_CALL);
		    intent.setData(Uri.parse(dialNumber));
		    startActivity(intent);	
		}
		else {
			// The profId chosen in the dialog is not passed on; DialNumber always gets -1 here,
			// and mService is whatever the binding has delivered so far.
			MakeCall makeCall = new MakeCall();
			makeCall.DialNumber(mCalledParty, mLabel, -1, dialnum, mService, OutgoingSelectActivity.this);			
		}
			
		finish();
    }	
    
    public void onContextItem(Profile profile)
    {
       	Intent intent = new Intent("co.jalrizo.corelib.action.DIAL_ACC_CHANGED");
   		intent.putExtra("profile", profile.ProfileId);
   		// mService is null until the binding connects; the engine's default is then left as it is.
   		if (mService != null)
   			mService.Control().SetDefaultProfile(profile.ProfileId);
   		SessionTalkApp.getContext().getApplicationContext().sendBroadcast(intent);	    	
    }	
	
	/**
     * Bind to Background Engine Service
     */
    @Override
    protected void onResume() {
    	super.onResume();
    	
    	Log.v(OUTGOING_SELECT_TAG,"OutgoingSelect onResume");
    	
        Intent intent = new Intent(this, BackgroundEngine.class);

		// Bound on every resume and unbound in onPause through the same application context and
		// connection.
		getApplicationContext().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		

    }
    
    /**
     * Unbind service connection when activity pauses
     */
	@Override
    protected void onPause() {
    	super.onPause();
    	
    	Log.v(OUTGOING_SELECT_TAG,"OutgoingSelect onPause");
		
		try {
			getApplicationContext().unbindService(mConnection);
			mBound = false;
		} catch (Exception ex) {
			Log.v(OUTGOING_SELECT_TAG,"Exception thrown unbinding service");
		}
    }     	
	
	/** Defines callbacks for service binding, passed to bindService() */
	private ServiceConnection mConnection = new ServiceConnection() {

	    @Override
	    public void onServiceConnected(ComponentName className,
	            IBinder service) {
	    	
	    	Log.v(OUTGOING_SELECT_TAG,"  onServiceConnected");

	        BackgroundEngine.LocalBinder binder = (BackgroundEngine.LocalBinder) service;
	        mService = binder.getService();
	        mBound = true;
	    }

	    @Override
	    public void onServiceDisconnected(ComponentName arg0) {

	    	Log.v(OUTGOING_SELECT_TAG,"  onServiceDisconnected");
	        mBound = false;
	    }
	};
	
}
