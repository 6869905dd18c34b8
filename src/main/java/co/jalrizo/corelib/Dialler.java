/*
 * Shows a dial pad, keeps the typed number in an edit field and places calls through MakeCall
 * using a BackgroundEngine service bound in onResume and unbound in onPause. When the service
 * connects, its instance is kept in mService and the fragment registers itself to receive
 * registration updates. Those updates are posted to the UI thread and shown as the action bar
 * title and an error line for the active profile. If there is no active profile, the user is sent
 * to an account or provisioning screen. The options menu is tinted and its items shown or hidden
 * from config, the active profile's state and the service's call list. A static callprogress flag
 * blocks a second dial for 3 seconds.
 */
package co.jalrizo.corelib;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.Iterator;

/**
 * Implementing RegInterface lets the bound service push registration changes through the two
 * SyncUpdateRegState overloads once onServiceConnected has registered this fragment.
 */
public class Dialler extends Fragment implements View.OnClickListener, View.OnLongClickListener, RegInterface {
	private final static String DIALLER_TAG = "Dialler";
    ListView modeList;
	EditText mEdit = null;
	MakeCall makeCall;
	
	/**
	 * Created with no looper argument, so it posts to the looper of the thread that builds the
	 * fragment; it runs the delayed permission requests and the touch follow-up.
	 */
	private final Handler mHandler = new Handler();
	/**
	 * These four address strings are written only by isNetworkConnected, from the Wi-Fi DHCP info.
	 */
	private String localAddr;
	private String serverAddr;
	private String dnsipAddress1;
	private String dnsipAddress2;
	/**
	 * Marker code passed when state is refreshed on service connect; for REGISTER_ERROR,
	 * UpdateRegState leaves the error text alone when it gets this code, so an earlier server
	 * message stays visible.
	 */
	private static int UPDATE_CODE = 8999;
	
	Dialog alert;
	
	private RotateAnimation mRotation;

	static AssetManager assetManager;
	
	/**
	 * Static, so it is shared by every Dialler instance. It is set true when a dial starts and
	 * cleared by a runnable 3000 ms later, so a second tap within 3 s does not dial again.
	 */
	public static boolean callprogress = false;
	
	boolean mBound = false;
	/**
	 * Stays null until onServiceConnected runs; code that reads the call list checks it or relies
	 * on a surrounding catch.
	 */
	private BackgroundEngine mService;
	
	public Dialler() {
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	    // Clearing first makes the keypad menu replace what is already there instead of being
	    // added after it.
	    menu.clear();
	    inflater.inflate(R.menu.keypad, menu);
	}    
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		try{
			SharedSettings settings = SharedSettings.Instance();
			Config config = SharedSettings.Instance().GetConfig();
			
			// Tinting only applies in session-cloud mode; the exit, voicemail and back-to-call
			// rules below apply in both modes.
			if(config.sessioncloud==true)
			{
		         int color;
				 // Color.parseColor throws IllegalArgumentException on a malformed string, and the
				 // catch then uses brandtext, so a bad theme colour never stops the menu from
				 // being built.
				 try {
		              if(config.themecolor=="")
		              {
		          		  color = this.getResources().getColor(R.color.brandtext);
		              }
		              else{
		                  color = Color.parseColor(config.themecolor);
		              }
	            } catch (Exception e) {
	                color = this.getResources().getColor(R.color.brandtext);
	            }
				MenuItem item = menu.findItem(R.id.vm_menu);
				Drawable icon = item.getIcon();
			    icon.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
			    item.setIcon(icon);
			    
				item = menu.findItem(R.id.select_menu);
				icon = item.getIcon();
				
				Profile active = settings.ActiveProfile();
				
				// If there is no active profile or no display-state entry, the exception goes to
				// the outer catch and every later menu change in this method is skipped.
				AccountInfo ai = settings.DisplayState().get(active.ProfileId);
				// Select icon color: darkblue when registered with forwarding on, darkgreen when
				// registered without it, red when not registered. mutate() keeps the
				// tint off other users of the same drawable.
				if(ai.state == RegistrationDisplayState.REGISTERED)
				{
					if(settings.UserPrefs().enableForwarding==true)
					{
						icon.mutate().setColorFilter(this.getResources().getColor(R.color.darkblue), PorterDuff.Mode.SRC_IN);
						item.setIcon(icon);
					}
					else{
						icon.mutate().setColorFilter(this.getResources().getColor(R.color.darkgreen), PorterDuff.Mode.SRC_IN);
						item.setIcon(icon);
					}
				}
				else{
					icon.mutate().setColorFilter(Color.RED, PorterDuff.Mode.SRC_IN);
					item.setIcon(icon);
				}
				
				// Config is read again before the help title check.
				config = settings.GetConfig();
				item = menu.findItem(R.id.help_menu);
				// The help title is replaced only by a non-empty configured title in session-cloud
				// mode; otherwise the inflated title stays.
				if(config.helptitle!=null && !config.helptitle.equals("") && config.sessioncloud==true)
				{
					item.setTitle(config.helptitle);
				}
				
				icon = item.getIcon();
			    icon.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
			    item.setIcon(icon);
			    
			    item = menu.findItem(R.id.exit_menu);
				icon = item.getIcon();
			    icon.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
			    item.setIcon(icon);
			}
			
			MenuItem item = menu.findItem(R.id.exit_menu);
			boolean exitallowed = false;
			
			// In Standard or Off mode, exit is always allowed. In any other mode, exit is allowed
			// only when no SIP account is enabled. Example: another mode with two accounts, one
			// enabled, leaves exitallowed false.
			if(settings.UserPrefs().incomingCallsMode.equals("Standard") || settings.UserPrefs().incomingCallsMode.equals("Off"))
			{
				exitallowed = true;
			}
			else
			{
				exitallowed = true;
				
				Iterator<Profile> iter = settings.SipAccounts().iterator();
				
			    while(iter.hasNext()) 
			    {
			    	Profile next = iter.next();
			    	if(next.AccountEnabled==true){
			    		exitallowed =false;
			    	}
			    }
			}
			
			// The item is only hidden here; this method never makes it visible again.
			if(exitallowed==false){
				item.setVisible(false);
			}

			
			// The voicemail item is driven by the brand profile's number alone, even outside
			// session-cloud mode; an empty number hides and disables it.
			if(!config.brandProfile.VoicemailNo.equals(""))
			{
				menu.findItem(R.id.vm_menu).setEnabled(true).setVisible(true);
			}
			else
			{
				menu.findItem(R.id.vm_menu).setEnabled(false).setVisible(false);				
			}

			// Before the service binds, back_to_call keeps whatever visibility it had. Afterwards
			// it shows only while the call display list has at least one entry.
			if(mService!=null)
			{
				if(mService.callLevelControl().CallDisplayList().size()>0)
				{
					menu.findItem(R.id.back_to_call).setEnabled(true).setVisible(true);
				}
				else
				{
					menu.findItem(R.id.back_to_call).setEnabled(false).setVisible(false);
				}
			}
		} catch (Exception e) {
			Log.v("",e.getLocalizedMessage());
		}
	}
	
	public void CheckMicrophonePermissions()
	{
		try{
		    // The check runs against the host activity, so this must be called while the fragment
		    // is attached.
		    if (ContextCompat.checkSelfPermission(this.getActivity(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) 
		    {
		        	// With no rationale due, the request is sent at once with code 101, and the
		        	// result goes to the activity's permission callback. When a rationale is due,
		        	// a toast explains first.
		        	if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
		                    Manifest.permission.RECORD_AUDIO))
		            {
		                // No explanation needed; request the permission
		        		ActivityCompat.requestPermissions(getActivity(),
		                        new String[]{Manifest.permission.RECORD_AUDIO},
		                        101);
		            }
		            else 
		            {
					    Toast toast =Toast.makeText(getActivity(), getActivity().getString(R.string.audio_permission), Toast.LENGTH_LONG);
					    toast.setGravity(Gravity.CENTER,0,0);
					    toast.show();
				        // The 1000 ms delay lets the toast appear before the system dialog covers
				        // it. The runnable's own catch absorbs a detached fragment, where
				        // getActivity is null.
				        mHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								try 
								{
    				    			ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.RECORD_AUDIO}, 101);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}, 1000);
		            }
		    }
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        // Returning false leaves the item unconsumed, so other menu handlers can act on select,
        // help and exit.
        if (id == R.id.select_menu)
        {
            return false;
        }
        else if (id == R.id.vm_menu)
        {
			SharedSettings settings = SharedSettings.Instance();
	        boolean licensed = false;
	        // The licence flag comes from a preferences file named by the app_name string. A
	        // missing key defaults to false, so the app is treated as unlicensed until the flag is
	        // written.
	        SharedPreferences niceprefs = getActivity().getSharedPreferences(getString(R.string.app_name), 0);
	        licensed = Boolean.valueOf(niceprefs.getBoolean("license", false)).booleanValue();

        	if(licensed == false)
        	{
				Toast toast =Toast.makeText(getActivity(), getActivity().getString(R.string.unlicensed_dialog_title), Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER,0,0);
				toast.show();
				return true;
        	}

        	Config config = settings.GetConfig();
            Profile active = settings.ActiveProfile();
            
            if(active!=null){
            // Worked example: in session-cloud mode, with the brand profile number set, that
            // number wins over the active profile's own VoicemailNo; otherwise the profile's
            // number is dialled.
            String number = active.VoicemailNo;
            
            if(config.sessioncloud==true && !config.brandProfile.VoicemailNo.equals(""))
            {
            	number = config.brandProfile.VoicemailNo;
            }
            
            // An empty number only shows a toast asking for one; nothing is dialled.
            if(number.length()==0)
			{
				Toast toast =Toast.makeText(getActivity(), this.getString(R.string.enter_vm), Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER,0,0);
				toast.show();
			}
			else if(callprogress==false)
			{
				callprogress=true;
				final Handler handler = new Handler(); 
				handler.postDelayed(new Runnable() { 
				@Override 
				public void run() { 
					callprogress=false;
				} 
				}, 3000);
			    try {
			    	// Any exception from DialNumber is dropped here, and callprogress still clears
			    	// after 3 s.
			    	makeCall.DialNumber(null, null, -1, number, mService, getActivity());
			    } catch (Exception e) {
			    } 
			}
            }
            
            return true;
        }
        else if (id == R.id.back_to_call)
        {
    		// Reopens the call screen with dial=false, to return to the existing call rather than
    		// starting a new one.
    		Intent intent = new Intent(getActivity(), CallScreen.class);
    		intent.putExtra("dial", false);
    	    getActivity().startActivity(intent);
            return true;
        }
        else if (id == R.id.help_menu)
        {	
            return false;
        }
        else if (id == R.id.exit_menu)
        {
            return false;
        }

        return false;
    }
	
	/**
	 * Returns true only when global video is on but the camera is not granted; a request for both
	 * camera and microphone is then sent with code 105. Returns false when video is off or the
	 * camera is already granted, and the caller then checks the microphone alone.
	 */
	public boolean CheckVideoPermissions()
	{
        UserPrefsSettings userPrefs = SharedSettings.Instance().UserPrefs();

        if(userPrefs.enableGlobalVideo==true&&ContextCompat.checkSelfPermission(this.getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) 
		{
			// Video is switched off in the in-memory preferences at once, so calls made before the
			// user answers do not try to use the camera.
			userPrefs.enableGlobalVideo=false;
			
        	if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    Manifest.permission.CAMERA))
            {
        		ActivityCompat.requestPermissions(getActivity(),
                        new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                        105);
            }
            else {
        	    // Same rationale pattern as the microphone check: a toast, then the request after
        	    // 1000 ms.
        	    Toast toast =Toast.makeText(getActivity(), getActivity().getString(R.string.camera_permission), Toast.LENGTH_LONG);
        	    toast.setGravity(Gravity.CENTER,0,0);
        	    toast.show();
                mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						try 
						{
							ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, 105);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}, 1000);
            }
            return true;
		}
		return false;
	}
	
	//Bluetooth
	public void CheckBluetoothPermissions()
	{
        //Android 12 Runtime permissions
		try{
	        // The caller only reaches this on API 31 and later, where BLUETOOTH_CONNECT is a
	        // runtime permission; scan is asked for in the same request, with code 101.
	        if (ContextCompat.checkSelfPermission(this.getActivity(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) 
	        {
	        	if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
	                    Manifest.permission.BLUETOOTH_CONNECT))
	            {
	                // No explanation needed; request the permission
	        		ActivityCompat.requestPermissions(getActivity(),
	                        new String[]{Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN},
	                        101);
				    // StartBluetoothManager is called right after the request is sent, without
				    // waiting for the user's answer. It is skipped when the service is not yet
				    // bound.
				    if(mService!=null)
				    {
				    	try
				    	{
				    		mService.GetAudioManager().StartBluetoothManager();
				    	} catch (Exception e) {
				    		e.printStackTrace();
				    	}
				    }
	            }
	            else 
	            {
				    // With a rationale due, the toast is shown, and after 1000 ms both the request
				    // and the Bluetooth manager start run in the delayed runnable.
				    Toast toast =Toast.makeText(getActivity(), getActivity().getString(R.string.bluetooth_permission), Toast.LENGTH_LONG);
				    toast.setGravity(Gravity.CENTER,0,0);
				    toast.show();
			        mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							try 
							{
	    				    	ActivityCompat.requestPermissions(getActivity(),new String[]{Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN},101);
							    if(mService!=null)
							    {
							    	try
							    	{
							    		mService.GetAudioManager().StartBluetoothManager();
							    	} catch (Exception e) {
							    		e.printStackTrace();
							    	}
							    }								    
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}, 1000);
	            }
	        }
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		
		try {
		Config config = SharedSettings.Instance().GetConfig();
	
		Intent intent = new Intent(getActivity(), BackgroundEngine.class);
		// Binding through the application context keeps the binding apart from the activity
		// instance. BIND_AUTO_CREATE starts the service if needed, and mService is set only later,
		// in mConnection.
		getActivity().getApplicationContext().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);	

		// A fresh MakeCall is made on every resume and dropped in onPause, so dialling relies on
		// the fragment being resumed.
		makeCall = new MakeCall();
		
	    SharedSettings settings = SharedSettings.Instance();
		ImageButton btn = (ImageButton) getView().findViewById(R.id.call1);

        // While a transfer is in progress, the call button shows the transfer icon instead of the
        // call icon.
        if(settings.transferring==true)
        {
      	   btn.setImageResource(R.drawable.xfer);
        }
        else
        {
      	   btn.setImageResource(R.drawable.ic_dial_action_call);
        }

        Profile active = settings.ActiveProfile();
        
        if(active!=null)
        {
        	  AppCompatActivity activity = ((AppCompatActivity) getActivity());
        	  ActionBar actionbar = activity.getSupportActionBar();
        	  if(actionbar!=null)
        	  {
        		  actionbar.setTitle(active.AccountName);
        	  }
        }
        
        // Styling is reapplied on resume so keypad colours follow any config change made while
        // paused.
        InitKeyPad();
		
		} catch (Exception e) {
			Log.v("",e.getLocalizedMessage());
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		try {
			makeCall = null;
			
			// The binding made in onResume is undone even before it connected; unbinding with no
			// binding throws IllegalArgumentException, which the catch takes.
			Activity thisActivity = this.getActivity();
			Context context = thisActivity.getApplicationContext();
			context.unbindService(mConnection);
			// mBound is cleared even if unbinding threw.
			mBound = false;
		} catch (Exception e) {
			Log.v("",e.getLocalizedMessage());
		}
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	
	public void receivedAccountChanged(final int profileId)
	{
		Log.v(DIALLER_TAG, " Dialler receivedAccountChanged");
		
		try {
		   SharedSettings settings = SharedSettings.Instance();
			Profile active = settings.ActiveProfile();
			
			// Account changes for other profiles are ignored; only the active profile refreshes
			// the UI, through a posted RegStateRunnable with code -1.
			if(active.ProfileId == profileId)
			{
				AccountInfo ai = settings.DisplayState().get(active.ProfileId);
				// If the fragment is detached, getActivity returns null and the resulting
				// exception is logged instead of propagating.
				getActivity().runOnUiThread(new RegStateRunnable(ai.state, profileId, -1));
			}
			
		} catch (Exception e) {
			Log.v("",e.getLocalizedMessage());
		}
	}
	
	/**
	 * This may be called off the UI thread, so the update is posted with runOnUiThread. A detached
	 * fragment, where the activity is null, drops the update.
	 */
	@Override
	public void SyncUpdateRegState(RegistrationDisplayState state, int profileId) 
	{
		try
		{
			final RegistrationDisplayState mstate = state;
	    	final int mprofile = profileId;

	    	AppCompatActivity activity = ((AppCompatActivity) getActivity());
		    if(activity!=null)
		    {
	        	getActivity().runOnUiThread(new RegStateRunnable(mstate, mprofile, -1));
	       	}
	    } catch (Exception e) {
			Log.v(DIALLER_TAG,"Exception SyncUpdateRegState");
		}
	}
	
	/**
	 * Same as the two-argument form, but it carries the server code through, so REGISTER_ERROR can
	 * show its text.
	 */
	@Override
	public void SyncUpdateRegState(RegistrationDisplayState state, int profileId, int code) 
	{
		try
		{
			final RegistrationDisplayState mstate = state;
	    	final int mprofile = profileId;
	    	final int mcode = code;

	    	AppCompatActivity activity = ((AppCompatActivity) getActivity());
		    if(activity!=null)
		    {
	        	getActivity().runOnUiThread(new RegStateRunnable(mstate, mprofile, mcode));
	       	}
	    } catch (Exception e) {
			Log.v(DIALLER_TAG,"Exception SyncUpdateRegState");
		}
	}
	
	/**
	 * Holds one state, profile and code so the update can run later on the UI thread; -1 means no
	 * code was supplied.
	 */
	public class RegStateRunnable implements Runnable
	{
        RegistrationDisplayState mState;
        int mProfileId;
        int mErr;

        public RegStateRunnable(RegistrationDisplayState state, int profileId, int err) 
        {
            this.mState = state;
            this.mProfileId = profileId;
            this.mErr = err;
        }

        @Override
        public void run() {
        	UpdateRegState(this.mState, this.mProfileId, this.mErr);
        }
	}
	
	/**
	 * Only the active profile's updates change the screen. The title is reset each time, and the
	 * error line is cleared on REGISTERED, written on REGISTER_ERROR and left unchanged for all
	 * other states.
	 */
	public void UpdateRegState(RegistrationDisplayState state, int profileId, int code)
	{
		try {
		Log.v(DIALLER_TAG , "UpdateRegState!!!! State =  " + state + "Profile = " + profileId + "Code = " + code);

	    SharedSettings settings = SharedSettings.Instance();
		
		Profile active = settings.ActiveProfile();
					
	    AppCompatActivity activity = ((AppCompatActivity) getActivity());
	    // The action bar may be null; the NullPointerException is then caught at the end and the
	    // rest of the update is skipped.
	    ActionBar actionbar = activity.getSupportActionBar();
	    
		if(active.ProfileId == profileId)
		{
		    actionbar.setTitle(active.AccountName);
			TextView siperror = (TextView)  getView().findViewById(R.id.siperror);
			
			if(state == RegistrationDisplayState.NETWORK_UNAVAILABLE)
			{
				Log.v(DIALLER_TAG , "Dialler received NETWORK_UNAVAIL for profile " + profileId);

				stopIndicator();
		    }
			else if(state == RegistrationDisplayState.REGISTERED)
			{
				Log.v(DIALLER_TAG , "Dialler received REGISTERED for profile " + profileId);
				
				siperror.setText("");

				stopIndicator();
			}
	    	else if(state == RegistrationDisplayState.REGISTERING || state == RegistrationDisplayState.REREGISTER || state == RegistrationDisplayState.UNREGISTERING)
			{
				Log.v(DIALLER_TAG , "Dialler received REGISTERING for profile " + profileId);
				
				startIndicator();
			}
			else if(state == RegistrationDisplayState.REGISTER_ERROR)
			{
				Log.v(DIALLER_TAG , "Writing to text!!!! REGISTER_ERROR for profile " + profileId + "Code " + code);
				// Example: REGISTER_ERROR with code c shows CallControl.CodeToText(c). With
				// UPDATE_CODE, from the refresh on connect, the text already on screen is kept.
				if(code!=UPDATE_CODE)
				{
					String err = CallControl.CodeToText(code);
					siperror.setText(err);
				}

				stopIndicator();
			}
			else if(state == RegistrationDisplayState.NOT_REGISTERED)
			{
				Log.v(DIALLER_TAG , "Dialler received NOT_REGISTERED for profile " + profileId);
				
				stopIndicator();
			}
					
			Log.v(DIALLER_TAG, "setting account name "+ active.AccountName);
		}
		
		} catch (Exception e) {
			Log.v("",e.getLocalizedMessage());
		}

	}

	
	/**
	 * The indicator calls only log; no view is shown or hidden.
	 */
	public void stopIndicator()
	{
		Log.v(DIALLER_TAG, "set indicator GONE");
	}
	
	public void startIndicator()
	{
		Log.v(DIALLER_TAG, "set indicator VISIBLE");
	}
	
	private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                IBinder service) {
        	try {
        		Log.v(DIALLER_TAG," Dialler onServiceConnected");
        		
        		// Bound to BackgroundEngine, cast the IBinder and get the service instance
        		BackgroundEngine.LocalBinder binder = (BackgroundEngine.LocalBinder) service;
        		// mBound is set only here.
        		mService = binder.getService();
        		// From here on the service can call SyncUpdateRegState; onStop and
        		// onServiceDisconnected remove the handler again.
        		mService.SetRegStateHandler(Dialler.this);
        		mBound = true;
        		
        		SharedSettings settings = SharedSettings.Instance();
        		
        		final Profile active = settings.ActiveProfile();
        		if(active!=null)
        		{
        			// With an active profile, the screen is brought up to date with its current
        			// state at once, using UPDATE_CODE so any error text already shown stays.
        			RegistrationDisplayState state = settings.DisplayState().get(active.ProfileId).state;
        			UpdateRegState(state, active.ProfileId, UPDATE_CODE);
        		}
        		else
        		{
        			final Handler handler = new Handler(); 
    				// With no active profile, routing to setup waits 2000 ms in standard mode and
    				// runs at once in session-cloud mode.
    				int dodelay=2000;
    		        if(settings.GetConfig().sessioncloud==true)
    		        {
    		        	dodelay=0;
    				}
    				
    				handler.postDelayed(new Runnable() { 
    				@Override 
    				public void run() { 
    					try
    					{
    						// The fragment may have been detached during the delay; isAdded
    						// prevents starting activities from a detached fragment.
    						if(isAdded())
    						{
    					    	SharedSettings settings = SharedSettings.Instance();
    					    	Config config = SharedSettings.Instance().GetConfig();
    	        				
    	        				// Outside session-cloud mode, the accounts list opens with
    	        				// noaccount=true.
    	        				if(!config.sessioncloud)
    							{
				            		Intent intent = new Intent(getActivity(), SipAccountsList.class);
				            		intent.putExtra("noaccount", true);
				            		startActivity(intent);
    							}
				            	else if(config.initialised)
				            	{
				            		String type = Dialler.this.getString(R.string.sessioncloud_type);
				            		boolean upload = false;
				            		boolean qrcode = false;
				            		
						            // For WHITELABEL or BRAND builds, both the upload and QR-code
						            // flags come from app resources. For other types, only upload
						            // comes from config, and qrcode stays false.
						            if(type.equals(OperatorActivity.WHITELABEL) || type.equals(OperatorActivity.BRAND) )
						            {
						            	upload = SessionTalkApp.getContext().getResources().getBoolean(R.bool.external_provisioning);
							            qrcode = SessionTalkApp.getContext().getResources().getBoolean(R.bool.use_qrcode);
						            }
						            else
						            {
						            	upload = config.externalProvisioning;
						            }
	
			            			// With neither external provisioning nor QR code, a copy of
			            			// the brand profile, marked enabled, is passed through a
			            			// static field, and PreconfiguredActivity opens with request
			            			// code 2.
			            			if(upload==false && qrcode == false)
				            		{
					            		Intent intent = new Intent(getActivity(), PreconfiguredActivity.class);
					            		
					            		Profile tmpProfile = new Profile(config.brandProfile);
					            		tmpProfile.AccountEnabled=true;
					            		PreconfiguredActivity.tmpProfile=tmpProfile;
					            		startActivityForResult(intent, 2);
				            		}
			            			else
				            		{
				            			// With provisioning configured and no SIP accounts, the
				            			// config is reset to a new Config and the operator screen
				            			// opens.
				            			if(settings.SipAccounts().size()==0)
				            			{
							            	SessionTalkActivity.initialised = false;
						            		Config new_config = new Config();
						            		settings.SetConfig(new_config);
						            		Intent intent = new Intent(getActivity(), OperatorActivity.class);
						            		startActivity(intent);
				            			}
					            	}
				            	}
								else
								{
	    	            			// When session-cloud config is not initialised and there are
	    	            			// no accounts, the config is reset. The operator screen opens
	    	            			// only for the kWhitelabel type and only if it is not already
	    	            			// active.
	    	            			if(settings.SipAccounts().size()==0)
	    	            			{
								    	SessionTalkActivity.initialised = false;
			    	            		Config new_config = new Config();
			    	            		settings.SetConfig(new_config);
							            
							            String type = Dialler.this.getString(R.string.sessioncloud_type);
							            
							            if(OperatorActivity.active==false && type.equals(OperatorActivity.kWhitelabel))
							            {
				    	            		Intent intent = new Intent(getActivity(), OperatorActivity.class);
				    	            		startActivity(intent);
								        }
				            		}
				            	}
    						} 
    					} catch (Exception e) {
    						e.printStackTrace();
    					}
    				} 
    				}, dodelay);
        		}
    			
        		ImageButton btn = (ImageButton) getView().findViewById(R.id.call1);
        		// The call button icon is set again here because the transfer flag may have
        		// changed since onResume.
        		if(settings.transferring==true)
        		{
        	   	   btn.setImageResource(R.drawable.xfer);
        		}
        		else
        		{
        	   	   btn.setImageResource(R.drawable.ic_dial_action_call);
        		}

        		// The menu is refreshed now that mService exists, so back_to_call can reflect the
        		// call list; the number field is cleared for a new call.
        		ActivityCompat.invalidateOptionsMenu(getActivity());
				EditText editText = (EditText) getView().findViewById(R.id.dialledNumber);
				editText.setText("");
				
				UserPrefsSettings userPrefsSettings = settings.UserPrefs();
				final boolean video = userPrefsSettings.enableGlobalVideo;
				// The saved global video preference is passed to the call layer on each connect.
				mService.callLevelControl().SetVideoEnable(video);
				getActivity().invalidateOptionsMenu();
			} catch (Exception e) {
                Log.v("",e.getLocalizedMessage());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
        	// This runs when the service connection is lost, not on a normal unbind. mService
        	// keeps its last value afterwards.
        	Log.v(DIALLER_TAG," Dialler onServiceDisconnected");
        	
        	mService.RemoveRegStateHandler(Dialler.this);
			mBound = false;
        }
    };
    
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View v = inflater.inflate(R.layout.dialler, container, false);
        // Without this, the fragment's onCreateOptionsMenu and onPrepareOptionsMenu would not be
        // called.
        setHasOptionsMenu(true);    
        Config config = SharedSettings.Instance().GetConfig();
        
        ((ImageButton)v.findViewById(R.id.diallerbackspace)).setColorFilter(config.ThemeColor(), PorterDuff.Mode.SRC_IN);
        
        if(config.sessioncloud==true)
        {
        	try{
        	final ImageButton button = (ImageButton)v.findViewById(R.id.call1);
        	
        	// The default green is used when no call button colour is configured. A malformed
        	// configured colour throws, and the catch leaves the button unchanged.
        	int color = Color.parseColor("#27aa1f");
            if(config.callbtncolor!=null){
            	color = Color.parseColor(config.callbtncolor);
            }
            
            Log.v(DIALLER_TAG,"callbtn color " + config.callbtncolor);
        	
        	// The call button background must be a StateListDrawable whose first two children are
        	// GradientDrawables; any other shape fails a cast and is only logged.
        	StateListDrawable drawable = (StateListDrawable) button.getBackground();
	
	        DrawableContainer.DrawableContainerState daddy = (DrawableContainer.DrawableContainerState) drawable.getConstantState();
	        Drawable[] children = daddy.getChildren();
	
	        GradientDrawable firstChild = (GradientDrawable) children[0];
	        GradientDrawable secondChild = (GradientDrawable) children[1];
	
	        // Three equal stops give a flat fill in the chosen colour for both state drawables.
	        int[] intarray = {color, color, color};
	        
	        firstChild.setColors(intarray);
	        secondChild.setColors(intarray);
        	}catch(Exception e) {
        		e.printStackTrace();
        	}
       }
       return v;
	}
	
	public void InitKeyPad()
	{
		try{
			mEdit = (EditText) getView().findViewById(R.id.dialledNumber);
			getActivity().invalidateOptionsMenu();
			
			// Both typefaces are loaded from assets on every call; a missing font file throws, and
			// the catch skips all keypad styling.
			Typeface thinFont = Typeface.createFromAsset(getActivity().getApplicationContext().getAssets(), "fonts/Roboto-Thin.ttf");
			Typeface lightFont = Typeface.createFromAsset(getActivity().getApplicationContext().getAssets(), "fonts/Roboto-Light.ttf");
			
	        Config config = SharedSettings.Instance().GetConfig();
	        
	         int color;
			 // Outside session-cloud mode the keys always use brandtext; in session-cloud mode the
			 // same fallback as the menu applies.
			 if(config.sessioncloud==true)
			 {
	            try {
	                 if(config.themecolor=="")
	                 {
	             		  color = this.getResources().getColor(R.color.brandtext);
	                 }
	                 else{
	                     color = Color.parseColor(config.themecolor);
	                 }
	               } catch (Exception e) {
	                   color = this.getResources().getColor(R.color.brandtext);
	               }
			} else {
	               color = this.getResources().getColor(R.color.brandtext);
			}

	        ((ImageButton)getView().findViewById(R.id.diallerbackspace)).setColorFilter(config.ThemeColor(), PorterDuff.Mode.SRC_IN);

			// Each key has a digit label and a letter label. The 1 key gets three spaces, star and
			// hash get one space each, and 0 shows "+", which a long press on 0 types.
			SpannableString str1 = new SpannableString("1");
			SpannableString str2 = new SpannableString("   ");
			SpannableString str3 = new SpannableString("2");
			SpannableString str4 = new SpannableString("ABC");
			SpannableString str5 = new SpannableString("3");
			SpannableString str6 = new SpannableString("DEF");
			SpannableString str7 = new SpannableString("4");
			SpannableString str8 = new SpannableString("GHI");
			SpannableString str9 = new SpannableString("5");
			SpannableString str10 = new SpannableString("JKL");
			SpannableString str11 = new SpannableString("6");
			SpannableString str12 = new SpannableString("MNO");
			SpannableString str13 = new SpannableString("7");
			SpannableString str14 = new SpannableString("PQRS");
			SpannableString str15 = new SpannableString("8");
			SpannableString str16 = new SpannableString("TUV");
			SpannableString str17 = new SpannableString("9");
			SpannableString str18 = new SpannableString("WXYZ");
			SpannableString str19 = new SpannableString("*");
			SpannableString str20 = new SpannableString(" ");
			SpannableString str21 = new SpannableString("0");
			SpannableString str22 = new SpannableString("+");
			SpannableString str23 = new SpannableString("#");
			SpannableString str24 = new SpannableString(" ");
			
			// Each span ends at its string's length, for example 4 for "PQRS". An end past the
			// length throws IndexOutOfBoundsException and stops styling for the remaining keys.
			// RelativeSizeSpan(1f) leaves the size unchanged.
			str1.setSpan(new RelativeSizeSpan(1f), 0, 1, 0);
			str1.setSpan(new ForegroundColorSpan(color), 0, 1, 0);
			TextView view = (TextView)  getView().findViewById(R.id.text1);
			view.setText(str1);
			view.setTypeface(thinFont);
			
			// The number field gets the light font and the same colour as the keys.
			mEdit.setTypeface(lightFont);
			mEdit.setTextColor(color);
			
			str2.setSpan(new RelativeSizeSpan(1f), 0, 3, 0);
			str2.setSpan(new ForegroundColorSpan(color), 0, 3, 0);
			view = (TextView)  getView().findViewById(R.id.text1_letter);
			view.setText(str2);
			view.setTypeface(thinFont);

			str3.setSpan(new RelativeSizeSpan(1f), 0, 1, 0);
			str3.setSpan(new ForegroundColorSpan(color), 0, 1, 0);			
			view = (TextView)  getView().findViewById(R.id.text2);
			view.setText(str3);
			view.setTypeface(thinFont);

			str4.setSpan(new RelativeSizeSpan(1f), 0, 3, 0);
			str4.setSpan(new ForegroundColorSpan(color), 0, 3, 0);
			view = (TextView)  getView().findViewById(R.id.text2_letter);
			view.setText(str4);
			view.setTypeface(thinFont);

			str5.setSpan(new RelativeSizeSpan(1f), 0, 1, 0);
			str5.setSpan(new ForegroundColorSpan(color), 0, 1, 0);
			view = (TextView)  getView().findViewById(R.id.text3);
			view.setText(str5);
			view.setTypeface(thinFont);

			str6.setSpan(new RelativeSizeSpan(1f), 0, 3, 0);
			str6.setSpan(new ForegroundColorSpan(color), 0, 3, 0);
			view = (TextView)  getView().findViewById(R.id.text3_letter);
			view.setText(str6);
			view.setTypeface(thinFont);

			str7.setSpan(new RelativeSizeSpan(1f), 0, 1, 0);
			str7.setSpan(new ForegroundColorSpan(color), 0, 1, 0);
			view = (TextView)  getView().findViewById(R.id.text4);
			view.setText(str7);
			view.setTypeface(thinFont);

			str8.setSpan(new RelativeSizeSpan(1f), 0, 3, 0);
			str8.setSpan(new ForegroundColorSpan(color), 0, 3, 0);
			view = (TextView)  getView().findViewById(R.id.text4_letter);
			view.setText(str8);
			view.setTypeface(thinFont);

			str9.setSpan(new RelativeSizeSpan(1f), 0, 1, 0);
			str9.setSpan(new ForegroundColorSpan(color), 0, 1, 0);
			view = (TextView)  getView().findViewById(R.id.text5);
			view.setText(str9);
			view.setTypeface(thinFont);

			str10.setSpan(new RelativeSizeSpan(1f), 0, 3, 0);
			str10.setSpan(new ForegroundColorSpan(color), 0, 3, 0);
			view = (TextView)  getView().findViewById(R.id.text5_letter);
			view.setText(str10);
			view.setTypeface(thinFont);

			str11.setSpan(new RelativeSizeSpan(1f), 0, 1, 0);
			str11.setSpan(new ForegroundColorSpan(color), 0, 1, 0);
			view = (TextView)  getView().findViewById(R.id.text6);
			view.setText(str11);
			view.setTypeface(thinFont);

			str12.setSpan(new RelativeSizeSpan(1f), 0, 3, 0);
			str12.setSpan(new ForegroundColorSpan(color), 0, 3, 0);
			view = (TextView)  getView().findViewById(R.id.text6_letter);
			view.setText(str12);
			view.setTypeface(thinFont);

			str13.setSpan(new RelativeSizeSpan(1f), 0, 1, 0);
			str13.setSpan(new ForegroundColorSpan(color), 0, 1, 0);
			view = (TextView)  getView().findViewById(R.id.text7);
			view.setText(str13);
			view.setTypeface(thinFont);

			str14.setSpan(new RelativeSizeSpan(1f), 0, 4, 0);
			str14.setSpan(new ForegroundColorSpan(color), 0, 4, 0);
			view = (TextView)  getView().findViewById(R.id.text7_letter);
			view.setText(str14);
			view.setTypeface(thinFont);

			str15.setSpan(new RelativeSizeSpan(1f), 0, 1, 0);
			str15.setSpan(new ForegroundColorSpan(color), 0, 1, 0);
			view = (TextView)  getView().findViewById(R.id.text8);
			view.setText(str15);
			view.setTypeface(thinFont);

			str16.setSpan(new RelativeSizeSpan(1f), 0, 3, 0);
			str16.setSpan(new ForegroundColorSpan(color), 0, 3, 0);
			view = (TextView)  getView().findViewById(R.id.text8_letter);
			view.setText(str16);
			view.setTypeface(thinFont);

			str17.setSpan(new RelativeSizeSpan(1f), 0, 1, 0);
			str17.setSpan(new ForegroundColorSpan(color), 0, 1, 0);
			view = (TextView)  getView().findViewById(R.id.text9);
			view.setText(str17);
			view.setTypeface(thinFont);

			str18.setSpan(new RelativeSizeSpan(1f), 0, 4, 0);
			str18.setSpan(new ForegroundColorSpan(color), 0, 4, 0);
			view = (TextView)  getView().findViewById(R.id.text9_letter);
			view.setText(str18);
			view.setTypeface(thinFont);

			str19.setSpan(new RelativeSizeSpan(1f), 0, 1, 0);
			str19.setSpan(new ForegroundColorSpan(color), 0, 1, 0);
			view = (TextView)  getView().findViewById(R.id.textstar);
			view.setText(str19);
			view.setTypeface(thinFont);

			str20.setSpan(new RelativeSizeSpan(1f), 0, 1, 0);
			str20.setSpan(new ForegroundColorSpan(color), 0, 1, 0);
			view = (TextView)  getView().findViewById(R.id.textstar_letter);
			view.setText(str20);
			view.setTypeface(thinFont);

			str21.setSpan(new RelativeSizeSpan(1f), 0, 1, 0);
			str21.setSpan(new ForegroundColorSpan(color), 0, 1, 0);
			view = (TextView)  getView().findViewById(R.id.text0);
			view.setText(str21);
			view.setTypeface(thinFont);

			str22.setSpan(new RelativeSizeSpan(1f), 0, 1, 0);
			str22.setSpan(new ForegroundColorSpan(color), 0, 1, 0);
			view = (TextView)  getView().findViewById(R.id.text0_letter);
			view.setText(str22);
			view.setTypeface(thinFont);

			str23.setSpan(new RelativeSizeSpan(1f), 0, 1, 0);
			str23.setSpan(new ForegroundColorSpan(color), 0, 1, 0);
			view = (TextView)  getView().findViewById(R.id.texthash);
			view.setText(str23);
			view.setTypeface(thinFont);

			str24.setSpan(new RelativeSizeSpan(1f), 0, 1, 0);
			str24.setSpan(new ForegroundColorSpan(color), 0, 1, 0);
			view = (TextView)  getView().findViewById(R.id.texthash_letter);
			view.setText(str24);
			view.setTypeface(thinFont);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);

		View d1 = getView().findViewById(R.id.dialler1);
		View d2 = getView().findViewById(R.id.dialler2);
		View d3 = getView().findViewById(R.id.dialler3);
		View d4 = getView().findViewById(R.id.dialler4);
		View d5 = getView().findViewById(R.id.dialler5);
		View d6 = getView().findViewById(R.id.dialler6);
		View d7 = getView().findViewById(R.id.dialler7);
		View d8 = getView().findViewById(R.id.dialler8);
		View d9 = getView().findViewById(R.id.dialler9);
		View ds = getView().findViewById(R.id.diallerstar);
		View d0 = getView().findViewById(R.id.dialler0);
		View dh = getView().findViewById(R.id.diallerhash);
		View db = getView().findViewById(R.id.diallerbackspace);
		View cb = getView().findViewById(R.id.call1);
		
		// Styling runs before the listeners are attached, and again on each resume.
		InitKeyPad();
		
		// The twelve number keys each get the touch listener and the click listener. 0 and
		// backspace also get long-click handlers, and the call button gets only a click listener.
		d1.setOnTouchListener(dialTouch);
		d1.setOnClickListener(this);
		d2.setOnTouchListener(dialTouch);
		d2.setOnClickListener(this);
		d3.setOnTouchListener(dialTouch);
		d3.setOnClickListener(this);
		d4.setOnTouchListener(dialTouch);
		d4.setOnClickListener(this);
		d5.setOnTouchListener(dialTouch);
		d5.setOnClickListener(this);
		d6.setOnTouchListener(dialTouch);
		d6.setOnClickListener(this);
		d7.setOnTouchListener(dialTouch);
		d7.setOnClickListener(this);
		d8.setOnTouchListener(dialTouch);
		d8.setOnClickListener(this);
		d9.setOnTouchListener(dialTouch);
		d9.setOnClickListener(this);
		ds.setOnTouchListener(dialTouch);
		ds.setOnClickListener(this);
		d0.setOnTouchListener(dialTouch);
		d0.setOnClickListener(this);
		dh.setOnTouchListener(dialTouch);
		dh.setOnClickListener(this);
		d0.setOnLongClickListener(this);
		db.setOnLongClickListener(this);
		db.setOnClickListener(this);
		cb.setOnClickListener(this);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		try {
			Log.v(DIALLER_TAG," Dialler start Activity");
			
			Log.v(DIALLER_TAG , "Register broadcast receiver ");
			
			Config config = SharedSettings.Instance().GetConfig();
			
   		    int currentapiVersion = android.os.Build.VERSION.SDK_INT;
       	    // Permission prompts are held back in session-cloud mode until its config is
       	    // initialised, so they do not interrupt first-time provisioning.
       	    if(config.sessioncloud==false || (config.sessioncloud==true && config.initialised==true))
       	    {
   		     // Only one set of permissions can be pending: a camera request also asks for the
   		     // microphone.
   		     if(!CheckVideoPermissions())
   		     {
   		      CheckMicrophonePermissions();
   		     }
   		    }
	         
	        //register receiver for end of call, to refresh the options menu
	        IntentFilter filter = new IntentFilter();
	        // The action is the package name with END_CALL appended directly, with no separator,
	        // so senders must build the same string.
	        filter.addAction(getContext().getPackageName() + "END_CALL");
			// The receiver is registered here and unregistered in onStop; this pairing keeps them
			// balanced across start/stop cycles.
			getActivity().registerReceiver(mEndCallReceiver, filter);
			
			ImageButton db = (ImageButton)  getView().findViewById(R.id.diallerbackspace);
			Config config2 = SharedSettings.Instance().GetConfig();
			db.setColorFilter(config2.ThemeColor(), PorterDuff.Mode.SRC_IN);

            // API 31 is the level at which Bluetooth connect and scan became runtime permissions.
            if (Build.VERSION.SDK_INT >= 31) {
           	    if(config2.sessioncloud==false || (config2.sessioncloud==true && config2.initialised==true))
           	    {
			     CheckBluetoothPermissions();
           	    }	
            }
		} catch (Exception e) {
			Log.v("",e.getLocalizedMessage());
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		Log.v(DIALLER_TAG," Dialler stop Activity");
		Log.v(DIALLER_TAG , "Unregister broadcast receiver ");
		
		try {
		// Unregistering a receiver that was never registered throws IllegalArgumentException; the
		// catch then also skips removing the handler.
		getActivity().unregisterReceiver(mEndCallReceiver);
		
		if(mService!=null)
		{
			mService.RemoveRegStateHandler(this);
		}
		}catch(Exception e)
		{
			Log.v(DIALLER_TAG,"Exception thrown unbinding service");
		}
	}
	
	@Override
	public boolean onLongClick(View arg0) 
	{
		int i = arg0.getId();
		// A long press on backspace empties the whole number.
		if (i == R.id.diallerbackspace) {
			mEdit.setText("");

			// mService is null until the service binds; the call list is then not read.
			if (mService != null && mService.callLevelControl().CallDisplayList().size() > 0) {
				mEdit.getText().length();
			}
			return true;
		} else if (i == R.id.dialler0) {
			mEdit.append("+");
			return true;
		} else {
			return false;
		}
	}
	
    
    @Override
    public void onClick(View v){
    	try {
    		// The local copy shadows the field; the field is set in InitKeyPad, so a click before
    		// that throws and is caught below.
    		EditText mEdit = this.mEdit; 
		    SharedSettings settings = SharedSettings.Instance();
	        
		int i = v.getId();
		if (i == R.id.dialler1) {
			mEdit.append("1");
		} else if (i == R.id.dialler2) {
			mEdit.append("2");
		} else if (i == R.id.dialler3) {
			mEdit.append("3");
		} else if (i == R.id.dialler4) {
			mEdit.append("4");
		} else if (i == R.id.dialler5) {
			mEdit.append("5");
		} else if (i == R.id.dialler6) {
			mEdit.append("6");
		} else if (i == R.id.dialler7) {
			mEdit.append("7");
		} else if (i == R.id.dialler8) {
			mEdit.append("8");
		} else if (i == R.id.dialler9) {
			mEdit.append("9");
		} else if (i == R.id.diallerstar) {
			mEdit.append("*");
		} else if (i == R.id.dialler0) {
			mEdit.append("0");
		} else if (i == R.id.diallerhash) {
			mEdit.append("#");
		} else if (i == R.id.diallerbackspace) 
		{
			// Example: "123" with the cursor at 3 deletes index 2, giving "12". With the cursor at
			// 0, or an empty field, nothing is deleted.
			int cur = mEdit.getSelectionEnd();
			if (mEdit.getText().length() > 0 && cur > 0) {
				mEdit.getText().delete((cur - 1), cur);
			}

			// If the service is not bound, this throws after the deletion, so the deleted digit
			// stays deleted and the error is only logged.
			if (mService.callLevelControl().CallDisplayList().size() > 0) {
				mEdit.getText().length();
			}
		} else if (i == R.id.call1) {
			boolean licensed = false;
	        SharedPreferences niceprefs = getActivity().getSharedPreferences(getString(R.string.app_name), 0);
	        licensed = Boolean.valueOf(niceprefs.getBoolean("license", false)).booleanValue();
			
		if(licensed == false)
		{
			Toast toast =Toast.makeText(getActivity(), getActivity().getString(R.string.unlicensed_dialog_title), Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER,0,0);
			toast.show();
			return;
		}
				
        Profile active = settings.ActiveProfile();

        if(active!=null)
        {
			if(mEdit.getText().length() == 0)
			{
				// Empty number: fill in from the outgoing calls in the call history
				for(CallSummary csu : settings.CallSummaryList())
				{
					// The loop does not stop at a match, so the number left is from the last
					// summary, in list order, whose first detail is outgoing. The call is not
					// placed; a second press dials it.
					CallDetail cd = csu.callDetailList.get(0);
					
					if(cd.callType == CallType.OUTGOING)
					{
						String phnumber = cd.number;
						mEdit.setText(phnumber);
						mEdit.setSelection(mEdit.getText().length());
					}
				}
			}
			else if(callprogress==false)
			{
				// Same 3-second guard as voicemail; the flag clears through its own handler even
				// if dialling throws.
				callprogress=true;
				Handler handler = new Handler(); 
				handler.postDelayed(new Runnable() { 
				public void run() { 
					callprogress=false;
				} 
				}, 3000);
				
			    try {
					    makeCall.DialNumber(null, null, -1, mEdit.getText().toString(), mService, getActivity());
					    // After 1000 ms the menu is refreshed so back_to_call can appear once the
					    // new call is in the list.
					    handler.postDelayed(new Runnable() { 
					        public void run() { 
					    	    try {
					    	    	getActivity().invalidateOptionsMenu();
					    	    } catch (Exception e) {
			                        e.printStackTrace();
			                    }
					        } 
				     	}, 1000);
			        
			    } catch (Exception e) {
			    	e.printStackTrace();
		        }
			}
        }
        else
        {
			// With no active profile, only a toast is shown.
			Toast toast =Toast.makeText(getActivity(), getActivity().getString(R.string.sipinactive), Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER,0,0);
			toast.show();
        }
		}
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Returns true if any connected network is typed WIFI or MOBILE. A Wi-Fi match also stores the
     * DHCP DNS, local and server addresses, and a failure while reading them leaves isWifiConn
     * false for that entry.
     */
    private boolean isNetworkConnected() {
    	ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
    	
    	boolean isWifiConn = false;
    	boolean isMobileConn = false;
    	NetworkInfo[] networkInfo = cm.getAllNetworkInfo();
    	
    	for (NetworkInfo networkInfo2 : networkInfo) {
    		
    		if (networkInfo2.getTypeName().equalsIgnoreCase("WIFI") && networkInfo2.isConnected())
    		{
    			try {
    			 WifiManager manager = (WifiManager)getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    			
    			 DhcpInfo dhcp = manager.getDhcpInfo();
    			 
    			 dnsipAddress1 = intToIp(dhcp.dns1);
    			 dnsipAddress2 = intToIp(dhcp.dns2);
    			 localAddr = intToIp(dhcp.ipAddress);
    			 serverAddr = intToIp(dhcp.serverAddress);
    			 isWifiConn = true;
    			} catch (Exception e) {
    				
    			}
    			
    		}
    		if (networkInfo2.getTypeName().equalsIgnoreCase("MOBILE") && networkInfo2.isConnected()) 
    		{
    			isMobileConn = true;
    		}
    	}
    	
    	if (isMobileConn)
    		return true;
    	
    	if (isWifiConn)
    		return true;
    	
		return false;
	}

    private View.OnTouchListener dialTouch = new View.OnTouchListener() {  
    @Override  
    public boolean onTouch(View v, MotionEvent e) {  
    try{  
    if(e.getAction()==MotionEvent.ACTION_DOWN){  
    }  
    else if(e.getAction()==MotionEvent.ACTION_UP) {  
    	// On finger-up during a call, the runnable runs after 100 ms; with mService unbound the
    	// exception is swallowed.
    	if (mService.callLevelControl().CallDisplayList().size() > 0) {
    		mHandler.postDelayed(new Runnable() { 
    		public void run() { 
    			try {
    				mEdit.getText().length();
    			} catch (Exception e) {
    				e.printStackTrace();
    			}
    		} 
    		}, 100);
    	}
    }  
    }catch(Exception ex){  
    	
    }  
    // Returning false leaves the event unconsumed, so the key's click listener still runs and
    // appends the digit.
    return false;  
    }  
    };  
    
    /**
     * DhcpInfo stores the address with the lowest byte first. Each >>>= shifts addr further before
     * the next byte is read. Example: 0x0101A8C0 gives 192.168.1.1.
     */
    private String intToIp(int addr) {
        return ( addr & 0xFF) + "." +
               ((addr >>>= 8) &  0xFF) + "." +
               ((addr >>>= 8) &  0xFF) + "." +
               ( addr >>> 8 & 0xFF);
 }
    
    private BroadcastReceiver mEndCallReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) 
        {
                try {
                    // The menu is refreshed only when no calls remain, so back_to_call hides after
                    // the last call ends; an unbound service or detached fragment is ignored.
                    if (mService.callLevelControl().CallDisplayList().size() == 0) 
                    {
						ActivityCompat.invalidateOptionsMenu(getActivity());
                    }
                } catch (Exception e){}
        }
    };
}
