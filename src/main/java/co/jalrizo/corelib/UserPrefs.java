/*
 * Hosts a settings screen built from a preference fragment and keeps on-screen summaries, the
 * shared settings object and a bound background service in step as values change. onCreate sets up
 * the toolbar, installs UserPrefsFragment and listens for an app-wide stop broadcast. onStart
 * binds BackgroundEngine, whose connection callback stores mService, and onStop unbinds. While the
 * screen is resumed, onSharedPreferenceChanged handles each changed key: it rewrites summaries,
 * requests runtime permissions (switching the toggle back off until they are granted) and enables
 * or disables a manifest component. The save menu item copies the stored values into mUser through
 * SavePreferences and sends a save event to the service before finishing.
 */
package co.jalrizo.corelib;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NavUtils;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;

public class UserPrefs extends AppBaseActivity implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceChangeListener {

	/**
	 * Created in onCreate. When the picked image or the custom DNS switch changes, it is rebuilt
	 * by clearing its screen and calling SetupPreferences.
	 */
	UserPrefsFragment mPrefsFragment;
	
	/**
	 * Set true by the connection callback and cleared on disconnect or in onStop; onStop only
	 * unbinds when it is true.
	 */
	boolean mBound = false; 

	private static final String USER_TAG = "User Prefs screen";	

	/**
	 * Receiver for the app's stop action. It is registered in onCreate, then unregistered and
	 * nulled in onStop.
	 */
	private BroadcastReceiver mEndAppReceiver;
	
	Preference mRingtone;
	
	ListPreference mVideoQuality;
	
	EditTextPreference mNameServer1;
	EditTextPreference mNameServer2;
	
	// Service access
	private BackgroundEngine mService;

	/**
	 * Posts the delayed permission requests, overlay check and phone-account setup, so that they
	 * run after the current preference callback has returned.
	 */
	private final  Handler mHandler = new Handler();
	
	/**
	 * Settings object taken from SharedSettings in onCreate. The change handler and
	 * SavePreferences write into it, and savePreferencesToDb sends the service an event to save
	 * it.
	 */
	UserPrefsSettings  mUser;

	/**
	 * onSharedPreferenceChanged rewrites the summaries of these to match the stored value. For
	 * some of them it also resets the checked state.
	 */
	SwitchPreferenceCompat mPlayringtone;
	SwitchPreferenceCompat mVibrate;
	SwitchPreferenceCompat mContactimage;
	SwitchPreferenceCompat mEcho;
	ListPreference mAudioMode;
	SwitchPreferenceCompat mAutoStart;
	SwitchPreferenceCompat mVerifytls;
	SwitchPreferenceCompat mEnableForwarding;
	EditTextPreference mForward;   
	
	SwitchPreferenceCompat mEnableVideo;
	SwitchPreferenceCompat mCustomDns;
	SwitchPreferenceCompat mEnableSMS;
	SwitchPreferenceCompat mShowFullscreenNotif;
	SwitchPreferenceCompat mAllow3G;
	SwitchPreferenceCompat mWifiawake;
	SwitchPreferenceCompat mSiplog;
	SwitchPreferenceCompat mIntegrateDialer;
	
	ListPreference mInputsource;
	ListPreference mPlayback;		
	ListPreference mTelecomMode;

	/**
	 * Request code passed with the image chooser; onActivityResult ignores results that do not
	 * carry it.
	 */
	private static final int SELECT_PICTURE = 4531;
	
 	/**
 	 * Called by the stop broadcast receiver to close this screen.
 	 */
 	private void EndActivity()
	{
		finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		try
		{
			super.onCreate(savedInstanceState);
			
			// Result code 2 is set here, as a result set after finish (back, up or Save) is not
			// delivered.
			setResult(2);
			
			setContentView(R.layout.prefsview);
	
			// The config theme colour replaces the brandtext title colour once the toolbar is the
			// action bar. It also tints the back arrow.
			Config cfg = SharedSettings.Instance().GetConfig();
			Toolbar toolbar = findViewById(R.id.toolbar);
			toolbar.setTitle(R.string.preferences); 
			toolbar.setTitleTextColor(getResources().getColor(R.color.brandtext));
				
			setSupportActionBar(toolbar);
			
			toolbar.setTitleTextColor(cfg.ThemeColor());
			
			Drawable upArrow = getResources().getDrawable(R.drawable.ic_arrow_back_black_24dp);
			upArrow.setColorFilter(cfg.ThemeColor(), PorterDuff.Mode.SRC_IN);
			
			// getSupportActionBar only returns this toolbar after setSupportActionBar above, so
			// the two calls must stay in this order.
			ActionBar bar = getSupportActionBar();
		
			bar.setHomeAsUpIndicator(upArrow);
			bar.setDisplayHomeAsUpEnabled(true);
			
			mUser = SharedSettings.Instance().UserPrefs();
			
			// Display the fragment as the main content.
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fm.beginTransaction();
			mPrefsFragment = new UserPrefsFragment(this);
			
			fragmentTransaction.replace(R.id.prefsframe, mPrefsFragment);
			fragmentTransaction.commit();
		
			// Any broadcast with the stop action finishes this screen. Exceptions thrown while
			// finishing are swallowed.
			IntentFilter filt = new IntentFilter();
			filt.addAction(SessionTalkApp.StopAppIntentName());
			
			mEndAppReceiver = new BroadcastReceiver()
			{
				@Override
				public void onReceive(Context context, Intent intent)
				{
					try
					{
						EndActivity();
					}
					catch (Exception e) { }
				}
			};
			
			registerReceiver(mEndAppReceiver, filt);
		}
		catch (Exception e)
		{
			// Any failure during setup is only printed, so the activity may stay only partly
			// built.
			e.printStackTrace();
		}
	}

    /**
     * Only handles a successful SELECT_PICTURE result. The image is decoded at two target sizes,
     * 640 and 64, and each is saved as PNG at quality 90 into app-private files. The preference
     * screen is then rebuilt.
     */
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK)
        {
            if (requestCode == SELECT_PICTURE)
            {
            	try
            	{
            		Uri selectedImageUri = data.getData();
                  
            		SharedSettings.Instance();
            		// Each call reopens and decodes the URI. The sizes are minimum-edge targets
            		// for power-of-two downsampling, not exact output sizes.
            		Bitmap originalbitmap = decodeUri(selectedImageUri, 640);
            		Bitmap smallerbitmap = decodeUri(selectedImageUri, 64); 
                	
            		FileOutputStream    fos = null;
                	
            		// MODE_PRIVATE replaces the previous contents of the small file.
            		fos = openFileOutput("smallbitmap.png", Context.MODE_PRIVATE);
                	
            		smallerbitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
            		fos.close();
                
            		// Save large image as well
            		File outFile = getFileStreamPath("largebitmap.png"); 
                
				    if (outFile.exists())
				    {
				    	outFile.delete();
				    }
				    	
				    fos = openFileOutput("largebitmap.png", Context.MODE_PRIVATE);
                	
				    originalbitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
				    fos.close();
                	
				    // Clearing the screen first means SetupPreferences builds on an empty fragment
				    // rather than on the current tree.
				    mPrefsFragment.setPreferenceScreen(null);
				    mPrefsFragment.SetupPreferences();
            	}
            	catch (FileNotFoundException e1)
            	{
					e1.printStackTrace();
				}
            	catch (Exception e)
            	{
            		e.printStackTrace();
            	}
            }
        }
    }   

    /**
     * Two-pass decode. The first pass reads only the bounds; the second decodes with the largest
     * power-of-two sample size that keeps both halved sides at least required_size. Example:
     * 3000x2000 with 640 halves once to 1500x1000 (scale 2) and stops, because 500 < 640. With 64
     * it reaches 187x125 (scale 16), because 62 < 64. Any exception, including an unopenable URI,
     * returns null.
     */
    public Bitmap decodeUri(Uri selectedimage, int required_size) throws FileNotFoundException
    {
    	try
    	{
    		// Decode image size
    		BitmapFactory.Options o = new BitmapFactory.Options();
    		o.inJustDecodeBounds = true;
    		InputStream input = getContentResolver().openInputStream(selectedimage);
    		// With inJustDecodeBounds set, this returns no bitmap but fills outWidth and
    		// outHeight.
    		BitmapFactory.decodeStream(input, null, o);
    		input.close();
    	 
    		// Find the correct scale value. It should be the power of 2.
    		int scale = 1;
    		int width = o.outWidth;
    		int height = o.outHeight;

    		while (true)
    		{
    			// An image whose halved width or height would fall below required_size keeps scale
    			// 1. Bounds of -1 from a failed first pass also end here immediately.
    			if (width / 2 < required_size || height / 2 < required_size)
    			{
    				break;
    			}
    		
    	        width /= 2;
    	        height /= 2;
    	        scale *= 2;
    		}
 
    		// Decode the bitmap with smaller size
    		BitmapFactory.Options o2 = new BitmapFactory.Options();
    		o2.inSampleSize = scale;
    		// The first stream was consumed and closed, so the URI is opened again for the real
    		// decode.
    		input = getContentResolver().openInputStream(selectedimage);
    		Bitmap bitmap = BitmapFactory.decodeStream(input, null, o2);
    		input.close();
    		return bitmap;
    	}
    	catch (Exception e)
    	{
    		return null;
    	}
    }
    
    /**
     * Returns the DATA column of the first row the query returns for uri. managedQuery ties the
     * cursor's lifecycle to this activity.
     */
    public String getMediaPath(Uri uri) 
    {
        String[] projection = {MediaStore.MediaColumns.DATA};
        Cursor cursor = managedQuery(uri, projection, null, null, null);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }
 

	/**
	 * Opens a system chooser for any image type; the choice returns through onActivityResult with
	 * SELECT_PICTURE.
	 */
	public void onPreferenceClick()
	{
		Intent intent = new Intent();  
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
 
		startActivityForResult(Intent.createChooser(intent, "Select Picture"), SELECT_PICTURE);
	}
 
	/**
	 * Treats newValue as a ringtone URI string and shows its title. Returning true lets the
	 * preference store the new value.
	 */
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue)
	{
		Uri uri = Uri.parse((String)newValue);

		updateRingtoneSummary(preference, uri);
		return true;
	}
	
    private void updateRingtoneSummary(Preference preference, Uri uri)
    {
        // getRingtone gives null when the URI resolves to nothing, and that case is shown as
        // "Silent".
        Ringtone ringtone = RingtoneManager.getRingtone(this, uri);
 
        if (ringtone != null)
        {
        	preference.setSummary(ringtone.getTitle(this));
        }
        else
        {
        	preference.setSummary("Silent");
        }
    }
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		// The inflated menu contains userprefs_item, which onOptionsItemSelected treats as the
		// save action.
		inflater.inflate(R.menu.userprefs_menu, menu);
		return true;
	}

	
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		
		try
		{
			Config cfg = SharedSettings.Instance().GetConfig();
			
	 		try
	 		{
	 			int themecolor;
	 			
	 			if (cfg.themecolor == "")
	 			{
	 				themecolor = getResources().getColor(R.color.brandtext);
	 			}
	 			else
	 			{
	 				themecolor = Color.parseColor(cfg.themecolor);
	 			}
	 			
	 			MenuItem item = menu.findItem(R.id.userprefs_item);
	 		}
	 		catch (Exception e)
	 		{
	 			int themecolor = getResources().getColor(R.color.brandtext);
	 		}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		// Returning true keeps the menu displayed whatever happened above.
		return true;
        
	}
	
	
	/**
	 * Up navigates to the parent activity without saving. userprefs_item saves and finishes. Any
	 * other item goes to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		try
		{
			// Handle item selection
			int itemId = item.getItemId();

			if (itemId == android.R.id.home)
			{
				// Leaves through the parent declared for this activity, skipping SavePreferences.
				NavUtils.navigateUpFromSameTask(this);															
				return true;
			}

			if (itemId != R.id.userprefs_item)
			{
				return super.onOptionsItemSelected(item);
			}
		
			// Values are copied into mUser and the save event is sent before finish, since the
			// activity and its service binding end afterwards.
			SavePreferences();
								
			finish();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}
	
	
	/**
	 * Dispatches on the changed key, compared with the literal names below. Most branches only
	 * mirror the new value in a summary. Some have side effects: TLS verification goes to the
	 * engine, autoStart is copied to a separate preferences file, several toggles need runtime
	 * permissions, DNS rebuilds or prunes the screen, and telecom mode sets up the phone account
	 * again. Any exception is logged without details.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, final String key)
	{
		try
		{
			String fullscreen = "fullscreen";
			String allow3g = "use3g";
			String playtone = "playringtone";
			String verify = "verifytls";
			String startAtBoot = "autoStart";
			String forwarding = "enable_forward";
			String forwardaddr = "call_forward";
			String globalvideo = "enable_video";
			String globalsms = "enable_sms";
			String usedns = "dnscheck";
			String nameserver1 = "nameserver1";
			String nameserver2 = "nameserver2";
			String videocodec = "video_quality";
			String audioinput = "inputsource";
			String audiooutput = "playbackstream";
			String audiomode = "audiomode";
			String siplog = "siplog";
			String telecomMode = "telecomMode";
			
			if (key.equals(fullscreen))
			{
				if (sharedPreferences.getBoolean(fullscreen, false) == true)
				{
					mShowFullscreenNotif.setSummary("Enabled");
										
					// Overlay permission exists from Android M. After 100 ms, FullScreenPermission
					// is started only if drawing over other apps is not yet allowed.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
					{
						// At this point we want to query whether we're allowed to draw over other apps or not if not, we're gonna start an activity 
						// if we have it, we're gonna ignore the call
						mHandler.postDelayed(new Runnable()
						{
							public void run()
							{
								if (!android.provider.Settings.canDrawOverlays(UserPrefs.this))
								{
								    Intent startintent = new Intent(UserPrefs.this, FullScreenPermission.class);    		    		    
								    startActivity(startintent);
	    		    		          
								}
							}
						}, 100);		        	    		    		
					}
				}
				else
				{
					mShowFullscreenNotif.setSummary("Disabled");
				}
			}
			else if (key.equals(allow3g))
			{
				if (sharedPreferences.getBoolean(allow3g, false) == true)
				{
					mAllow3G.setSummary("Enabled");					
				}
				else
				{
					mAllow3G.setSummary("Disabled");					
				}
			}
			else if (key.equals(verify))
			{
				if (sharedPreferences.getBoolean(verify, false) == true)
				{
					mVerifytls.setSummary("Enabled");
					// Unlike most keys, this is pushed to the engine at once rather than waiting
					// for SavePreferences.
					mService.Control().NativeSetVerifyTls(true);
				}
				else
				{
					mVerifytls.setSummary("Disabled");
					mService.Control().NativeSetVerifyTls(false);
				}		
			}
			else if (key.equals(playtone))
			{
				// Ringtone and vibrate summaries only change when the use_ring_pref string
				// resource reads "Yes".
				if (getString(R.string.use_ring_pref).equals("Yes"))
				{
					if (sharedPreferences.getBoolean(playtone, false) == true)
					{
						mPlayringtone.setSummary("Enabled");
					}
					else
					{
						mPlayringtone.setSummary("Disabled");
					}
				}
			}
			else if (key.equals(startAtBoot))
			{
				// Mirrors the boot-start flag into the preferences file named by app_name, opened
				// in private mode 0. commit writes it synchronously.
				SharedPreferences sbootstartprefs = this.getSharedPreferences(getString(R.string.app_name), 0);
				SharedPreferences.Editor editor;
				
				editor = sbootstartprefs.edit();
				
				if (sharedPreferences.getBoolean(startAtBoot, false) == true)
				{
					mAutoStart.setSummary("Enabled");
					editor.putBoolean(startAtBoot, true);
				}
				else
				{
					mAutoStart.setSummary("Disabled");
					editor.putBoolean(startAtBoot, false);
				}
				
				editor.commit();
			}
			else if (key.equals(globalvideo))
			{
				if (sharedPreferences.getBoolean(globalvideo, false) == true)
				{
	
					// Without camera permission, the switch is turned back off before the
					// permission is requested. setChecked(false) persists false, which re-enters
					// this listener on the off branch: the summary becomes Disabled,
					// mUser.enableGlobalVideo becomes false and a save event is sent. The return
					// then skips the rest of this call.
					if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
					{
						// When a rationale is due, a toast explains first and the request follows
						// 1 s later. Otherwise the request is made at once.
						if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.CAMERA))
						{
							Toast toast = Toast.makeText(UserPrefs.this, getString(R.string.camera_permission), Toast.LENGTH_LONG);
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.show();
							
							mEnableVideo.setChecked(false);
							mEnableVideo.setSummary("Disabled");
							
							mHandler.postDelayed(new Runnable()
							{
								public void run()
								{			
									try
									{
										ActivityCompat.requestPermissions(UserPrefs.this, new String[]{android.Manifest.permission.CAMERA}, 105);
									} 
									catch (Exception e)
									{
										e.printStackTrace();
									}
								}
							}, 1000);

							return;
						}
						else
						{
							mEnableVideo.setChecked(false);
							mEnableVideo.setSummary("Disabled");
									
							ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.CAMERA}, 105);
							
							return;
						}
					}
					else
					{
						mEnableVideo.setSummary("Enabled");
					}
				}
				else
				{
					mEnableVideo.setSummary("Disabled");
				}
				
				// Reached only when video is off or the camera is granted. The flag is stored in
				// mUser and saved straight away.
				mUser.enableGlobalVideo = sharedPreferences.getBoolean(globalvideo, false);
				savePreferencesToDb();
			}
			else if (key.equals(globalsms))
			{
				if (sharedPreferences.getBoolean(globalsms, false) == true)
				{
					mEnableSMS.setSummary("Enabled");
				}
				else
				{
					mEnableSMS.setSummary("Disabled");
				}
				
				// The SMS flag goes into mUser without a save event; SavePreferences sends one
				// later.
				mUser.enableGlobalSMS = sharedPreferences.getBoolean(globalsms, false);
			}
			else if (key.equals(usedns))
			{
				if (sharedPreferences.getBoolean(usedns, false) == true)
				{
					mCustomDns.setSummary("Enabled");

					// Discard any preference screen we currently have. 
					mPrefsFragment.setPreferenceScreen(null);
					mPrefsFragment.SetupPreferences();				
				}
				else
				{
					mCustomDns.setSummary("Disabled");
					
					@SuppressWarnings("deprecation")
					PreferenceCategory category = (PreferenceCategory)mPrefsFragment.findPreference("nameservers");
					@SuppressWarnings("deprecation")
					PreferenceScreen screen = mPrefsFragment.getPreferenceScreen();
					
					// The category is null when it is already gone, such as after a second
					// disable.
					if (category != null)
					{
						screen.removePreference(category);
					}
				}
				
				mUser.customdns = sharedPreferences.getBoolean(usedns, false);
			}
			else if (key.equals(forwarding))
			{
				
				if (sharedPreferences.getBoolean(forwarding, false) == true)
				{
					mEnableForwarding.setSummary("Enabled");
				}
				else
				{
					mEnableForwarding.setSummary("Disabled");
				}
			}
			else if (key.equals(forwardaddr))
			{
				// Text and list keys show the raw stored string, with an empty string as the
				// default.
				String value = sharedPreferences.getString(forwardaddr, "");
				mForward.setSummary(value);
			}				
			else if (key.equals(nameserver1))
			{
				String nameserver = sharedPreferences.getString(nameserver1, "");
				mNameServer1.setSummary(nameserver);
			}
			
			else if (key.equals(nameserver2))
			{
				String nameserver = sharedPreferences.getString(nameserver2, "");
				mNameServer2.setSummary(nameserver);
			}
			else if (key.equals(audioinput))
			{
				String value = sharedPreferences.getString(audioinput, "");
				mInputsource.setSummary(value);
			}
			else if (key.equals(audiooutput))
			{
				String value = sharedPreferences.getString(audiooutput, "");
				mPlayback.setSummary(value);
			}
			else if (key.equals(audiomode))
			{
				String value = sharedPreferences.getString(audiomode, "");
				mAudioMode.setSummary(value);
			}
			else if (key.equals("integrateDialer"))
			{
				try
				{
					 PackageManager p = getPackageManager();
					 
					if (sharedPreferences.getBoolean("integrateDialer", false) == true)
					{
						if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.PROCESS_OUTGOING_CALLS) != PackageManager.PERMISSION_GRANTED)
						{
							if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.PROCESS_OUTGOING_CALLS))
							{
								Toast toast = Toast.makeText(UserPrefs.this, getString(R.string.phone_permission), Toast.LENGTH_LONG);
								toast.setGravity(Gravity.CENTER, 0, 0);
								toast.show();
								
								// While permission is missing, the switch is unchecked and the
								// component is disabled before the request goes out.
								mIntegrateDialer.setChecked(false);
								mIntegrateDialer.setSummary("Disabled");
								p.setComponentEnabledSetting(new ComponentName(this, "co.jalrizo.corelib.InterceptOutgoingCall"), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
							
								mHandler.postDelayed(new Runnable()
								{
									public void run()
									{			
										try
										{
											ActivityCompat.requestPermissions(UserPrefs.this, new String[]{android.Manifest.permission.PROCESS_OUTGOING_CALLS, android.Manifest.permission.CALL_PHONE}, 104);
										} 
										catch (Exception e)
										{
											e.printStackTrace();
										}
									}
								}, 1000);
								
								return;
							}
							else
							{
								ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.PROCESS_OUTGOING_CALLS, android.Manifest.permission.CALL_PHONE}, 104);
								mIntegrateDialer.setChecked(false);
								mIntegrateDialer.setSummary("Disabled");
								p.setComponentEnabledSetting(new ComponentName(this, "co.jalrizo.corelib.InterceptOutgoingCall"), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

								return;
							}
						}
						
						mIntegrateDialer.setSummary("Enabled");
						p.setComponentEnabledSetting(new ComponentName(this, "co.jalrizo.corelib.InterceptOutgoingCall"), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
					}
					else
					{
						mIntegrateDialer.setSummary("Disabled");
						p.setComponentEnabledSetting(new ComponentName(this, "co.jalrizo.corelib.InterceptOutgoingCall"), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
					}
				}
				catch (IllegalArgumentException e)
				{
					
				}
			}	
			else if (key.equals("vibrate"))
			{
				if (getString(R.string.use_ring_pref).equals("Yes"))
				{
					if (sharedPreferences.getBoolean(key, false) == true)
					{
						mVibrate.setSummary("Enabled");
					}
					else
					{
						mVibrate.setSummary("Disabled");
					}
				}
			}
			else if (key.equals("siplog"))
			{
				if (sharedPreferences.getBoolean(key, false) == true)
				{
					// For Android 12L and under we need to request permission to write to storage
					if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2)
					{
						if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
						{
							if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
							{
								// Both missing-permission paths leave the switch off; its re-entry
								// through this listener sets the summary to Disabled again.
								mSiplog.setSummary("Disabled");
								mSiplog.setChecked(false);
								
								Toast toast = Toast.makeText(UserPrefs.this, getApplicationContext().getString(R.string.call_recording_permission), Toast.LENGTH_LONG);
								toast.setGravity(Gravity.CENTER, 0, 0);
								toast.show();
								mHandler.postDelayed(new Runnable()
								{
									public void run()
									{			
										try
										{
											ActivityCompat.requestPermissions(UserPrefs.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
										} 
										catch (Exception e)
										{
											e.printStackTrace();
										}
									}
								}, 1000);
								
								return;
							}
							else
							{
								mHandler.postDelayed(new Runnable()
								{
									public void run()
									{			
										try
										{
											if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2)
											ActivityCompat.requestPermissions(UserPrefs.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
										} 
										catch (Exception e)
										{
											e.printStackTrace();
										}
									}
								}, 1000);
								
								mSiplog.setSummary("Disabled");
								mSiplog.setChecked(false);
								return;
							}
							
						}
						else
						{
							mSiplog.setSummary("Enabled");
						}
					}
					else
					{
						mSiplog.setSummary("Enabled");
					}						
				}
				else
				{
					mSiplog.setSummary("Disabled");
				}
			}
			else if (key.equals("contactimage"))
			{
				if (sharedPreferences.getBoolean(key, false) == true)
				{
					mContactimage.setSummary("Enabled");
				}
				else
				{
					mContactimage.setSummary("Disabled");
				}

			}
			else if (key.equals("wifiawake"))
			{
				if (sharedPreferences.getBoolean(key, false) == true)
				{
					mWifiawake.setSummary("Enabled");
				}
				else
				{
					mWifiawake.setSummary("Disabled");
				}

			}
			else if (key.equals("echo"))
			{
				if (sharedPreferences.getBoolean(key, false) == true)
				{
					mEcho.setSummary("Enabled");
				}
				else
				{
					mEcho.setSummary("Disabled");
				}

			}
			else if (key.equals(telecomMode))
			{
			// Get the value
				String value = sharedPreferences.getString(telecomMode, "");
				// mUser.telecomMode is read back from the default preferences, then the phone
				// account is handled after the delay explained below.
				mTelecomMode.setSummary(value);
				
				SharedPreferences psharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
				mUser.telecomMode = psharedPrefs.getString(telecomMode, "");
				
				// The 100 ms delay lets the preference commit before the phone account is set up
				// again. Until the service is bound, only the permission check and the
				// CallIntegration screen below run.
				mHandler.postDelayed(new Runnable()
				{
					public void run()
					{			
						if (mService != null)
						{
							mService.GetCallManager().initPhoneAccount(mService);
						}

						// Runs after initPhoneAccount, so the CALL_PHONE request comes after the
						// account is set up again when the service is bound.
						CheckPhoneAccount(value);
						
						// "System UI" also opens the CallIntegration screen.
						if (value.equals("System UI"))
						{
							Intent startintent = new Intent(UserPrefs.this, CallIntegration.class);    		    		    
							startActivity(startintent);
						}
					}
				}, 100);
				
			}
			else if (key.equals(videocodec))
			{
				// getEntry gives the display label of the selected value rather than the stored
				// value.
				mVideoQuality.setSummary(mVideoQuality.getEntry());
			}
		}
		catch (Exception e)
		{
			// Only a fixed message is logged; the exception itself is dropped.
			Log.v("Prefs", "Exception in prefs");
		}
	}

	
	/**
	 * Acts only for "System UI". If CALL_PHONE is missing, it shows a rationale toast and requests
	 * the permission after 500 ms, or requests it at once when no rationale is due. It uses
	 * request code 105, the same code as the camera request.
	 */
	private void CheckPhoneAccount(String value)
	{
		if (value.equals("System UI"))
		{
			if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED)
			{
				if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.CALL_PHONE))
				{
					Toast toast = Toast.makeText(UserPrefs.this, getString(R.string.phone_permission), Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
					
					mHandler.postDelayed(new Runnable()
					{
						public void run()
						{			
							try
							{
								ActivityCompat.requestPermissions(UserPrefs.this, new String[]{android.Manifest.permission.CALL_PHONE}, 105);
							} 
							catch (Exception e)
							{
								e.printStackTrace();
							}
						}
					}, 500);

				}
				else
				{
					ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.CALL_PHONE}, 105);
					
					return;
				}
			}
		}
	}
	
	
	@Override
	protected void onStart()
	{
		try 
		{
			super.onStart();
		
			Log.v(USER_TAG, " SIP Detail start Activity");
		
			Intent intent = new Intent(this, BackgroundEngine.class);

			// Binds through the application context, and onStop unbinds through the same context.
			// BIND_AUTO_CREATE starts the service if needed. mService arrives asynchronously, so
			// the early preference callbacks and saves check it for null.
			getApplicationContext().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
			
		}
		catch (Exception e)
		{
			
		}
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

    @Override
	protected void onStop()
	{
    	Log.v(USER_TAG, " SIP Detail stop Activity");
		
    	try
    	{
	    	// Unbinds only after a successful connect. mBound is then cleared so that a later stop
	    	// does not unbind twice.
	    	if (mBound)
	    	{
	    		// Detach our existing connection.
	    		getApplicationContext().unbindService(mConnection);
    	     
    	     
	    		mBound = false;
	    	}
    	    
	  	     // Undoes the registration made in onCreate. Any exception is logged and the
	  	     // superclass onStop still runs.
	  	     unregisterReceiver(mEndAppReceiver);
	  	     
	  	     mEndAppReceiver = null;
    	}
    	catch (Exception e)
    	{
    		Log.v(USER_TAG, "Exception thrown unbinding service");
   	    		
    	}
    	
		super.onStop();
	}		
    
    
	
	/**
	 * The change listener is registered here and removed in onPause, so preference changes are
	 * handled only while this screen is in the foreground.
	 */
	public void onResume()
	{
		try
		{
			super.onResume();
			
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			prefs.registerOnSharedPreferenceChangeListener(this);
		}
		catch (Exception e) {}
	}
	
	@Override
	public void onPause() 
	{
		// Unregister ourselves from listening to changes in shared preferences.
		super.onPause();
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefs.unregisterOnSharedPreferenceChangeListener(this);
	}

	/**
	 * Copies each listed key from the default preferences into mUser, using the default shown for
	 * missing keys. playringtone and useIPV6 default to true; the rest default to false or empty.
	 * It then sends the save event and passes the global video flag to call-level control. Both
	 * steps are skipped while no service is bound.
	 */
	public void SavePreferences()
	{
		try
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(UserPrefs.this);
		
			mUser.playRingtone = prefs.getBoolean("playringtone", true);
			mUser.vibrate = prefs.getBoolean("vibrate", false);
			mUser.echoCancellation = prefs.getBoolean("echo", false);
			mUser.allow3G = prefs.getBoolean("use3g", false);
			mUser.showFullScreenNotif = prefs.getBoolean("fullscreen", false);
			mUser.enableIPV6 = prefs.getBoolean("useIPV6", true);
			
			mUser.licensed = prefs.getBoolean("licensed", false);
			mUser.lowbitrate = prefs.getBoolean("lowbitrate", false);
			mUser.proversion = prefs.getBoolean("proversion", false);
			mUser.siplog = prefs.getBoolean("siplog", false);
			mUser.awake = prefs.getBoolean("wifiawake", false);
			mUser.enableForwarding = prefs.getBoolean("enable_forward", false);
			mUser.singletouch = prefs.getBoolean("singletouch", false);
			mUser.inputsource = prefs.getString("inputsource", "");
			mUser.playback = prefs.getString("playbackstream", "");
			mUser.audiomode = prefs.getString("audiomode", "");
			mUser.telecomMode = prefs.getString("telecomMode", "");
			mUser.forwardNumber = prefs.getString("call_forward", "");
			mUser.contactImage = prefs.getBoolean("contactimage", false);
			mUser.integrateDialer = prefs.getBoolean("integrateDialer", false);
			mUser.autoStart = prefs.getBoolean("autoStart", false);
			mUser.verifytls = prefs.getBoolean("verifytls", false);
			mUser.enableGlobalVideo = prefs.getBoolean("enable_video", false);
			mUser.enableGlobalSMS = prefs.getBoolean("enable_sms", false);
			mUser.customdns = prefs.getBoolean("dnscheck", false);
			mUser.nameserver1 = prefs.getString("nameserver1", "");
			mUser.nameserver2 = prefs.getString("nameserver2", "");
			
			String videoQuality = prefs.getString("video_quality", "");
			mUser.videoQuality = prefs.getString("video_quality", "");
			
			savePreferencesToDb();
			
			if (mService != null)
			{
				mService.callLevelControl().SetVideoEnable(mUser.enableGlobalVideo);
			}	
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	public void onBackPressed() 
	{
		// Back only defers to the superclass, so it leaves without calling SavePreferences.
		super.onBackPressed();
	}
	
	/**
	 * Sends a SAVE_PREFERENCES database event to the bound service. Nothing happens while mService
	 * is still null.
	 */
	public void savePreferencesToDb() 
	{
		try
		{
			if (mService != null)
			{
			    // Write out the changes.
				DBEvent e = new DBEvent(EventId.DB_EVENT_ID, DBEvent.Operation.SAVE_PREFERENCES);
					
				mService.SendDBEvent(e);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	
	/**
	 * Casts the binder to BackgroundEngine.LocalBinder, so the service has to run in this process.
	 * A disconnect clears mBound but leaves mService set.
	 */
	private ServiceConnection mConnection = new ServiceConnection() 
	{

		public void onServiceConnected(ComponentName className, IBinder binderService)
		{
			// We've bound to LocalService, cast the IBinder and get LocalService instance
			Log.v(USER_TAG, " SIP Detail onServiceConnected");
			
			BackgroundEngine.LocalBinder binder = (BackgroundEngine.LocalBinder)binderService;
			
			mService = binder.getService(); 
			mBound = true;
		}

		public void onServiceDisconnected(ComponentName className)
		{
			Log.v(USER_TAG, " SIP Detail onServiceDisconnected");
			mBound = false;
		}
	};
	
}
