/*
 * Collects the credentials for a preconfigured SIP account profile and adds that profile to the
 * account list in SharedSettings. onCreate hosts a PrefsFragment, which seeds the default
 * SharedPreferences from the static tmpProfile and hands back the EditTextPreference references
 * this activity keeps. The Save button and the back key both read those preferences back into
 * tmpProfile and validate them for the configured type. A complete profile is appended and then
 * persisted through the BackgroundEngine bound in onStart. onCreate also loads a density-specific
 * logo from the Parse local datastore, and the activity finishes when the app's stop broadcast
 * arrives.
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
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceManager;

import com.parse.GetCallback;
import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;

public class PreconfiguredActivity extends AppBaseActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	private static final String PRECONFIGURED_TAG = "Preconfigured account screen";
	/**
	 * Dialog id that SaveMenuAction passes to showDialog and that onCreateDialog matches to build
	 * the discard prompt.
	 */
	private static final int DIALOG_YES_NO_MESSAGE = 99;
	private Handler mHandler;

	public EditTextPreference mUsername;
	public EditTextPreference mPassword;
	public EditTextPreference mAuthuser;
	public EditTextPreference mSubdomain;

    /**
     * Profile being edited, shared statically with PrefsFragment's constructor; it must be
     * assigned before this activity is created, since both save paths and the fragment dereference
     * it.
     */
    public static Profile tmpProfile;

	public static String OPERATOR_GRAPHICS = "OperatorAndroidGraphics";
	public  static String WHITELABEL_GRAPHICS = "WhitelabelAndroidGraphics";

	/**
	 * Parse column names holding the logo file for each screen density bucket; onCreate picks one
	 * from densityDpi.
	 */
	static String LOGO_LDPI = "logo200_96";
	static String LOGO_MDPI = "logo280_134";
	static String LOGO_HDPI = "logo400_240";
	static String LOGO_XHDPI = "logo600_384";
	static String LOGO_XXHDPI = "logo900_576";

	/**
	 * Set by mConnection when the service connects and cleared in onStop or when the service
	 * disconnects.
	 */
	boolean mBound = false;

	public PrefsFragment mPrefsFragment = null;

	private void EndActivity()
	{
		finish();
	}
	
	/**
	 * Registered in onCreate for the app's stop action and unregistered in onDestroy; any
	 * exception while finishing is swallowed.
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

	/**
	 * Copies the fields the configured type uses from the default preferences into tmpProfile:
	 * type 0 username and password, 1 adds the auth user, 2 adds auth user and subdomain, 3 uses
	 * username, password and subdomain. Fields a type does not read keep their earlier values, and
	 * a type outside 0..3 copies and checks nothing, so it always counts as complete.
	 */
	private void SaveMenuAction() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		boolean profileComplete = true;
		SharedSettings settings = SharedSettings.Instance();
		Config config = settings.GetConfig();

		if (config.PreconfiguredType() == 0) {
			tmpProfile.Username = prefs.getString("preconfiguredusername", "");
			tmpProfile.Password = prefs.getString("preconfiguredpassword", "");
		} else if (config.PreconfiguredType() == 1) {
			tmpProfile.Username = prefs.getString("preconfiguredusername", "");
			tmpProfile.Password = prefs.getString("preconfiguredpassword", "");
			tmpProfile.Authuser = prefs.getString("preconfiguredAuthusername", "");
		} else if (config.PreconfiguredType() == 2) {
			tmpProfile.Username = prefs.getString("preconfiguredusername", "");
			tmpProfile.Password = prefs.getString("preconfiguredpassword", "");
			tmpProfile.Authuser = prefs.getString("preconfiguredAuthusername", "");
			tmpProfile.Subdomain = prefs.getString("preconfiguredSubdomain", "");
		} else if (config.PreconfiguredType() == 3) {
			tmpProfile.Username = prefs.getString("preconfiguredusername", "");
			tmpProfile.Password = prefs.getString("preconfiguredpassword", "");
			tmpProfile.Subdomain = prefs.getString("preconfiguredSubdomain", "");
		}

		if (config.PreconfiguredType() == 0) {
			if (tmpProfile.Username.equals("")
					|| tmpProfile.Password.equals("")) {
				profileComplete = false;
			}
		} else if (config.PreconfiguredType() == 1) {
			if (tmpProfile.Username.equals("")
					|| tmpProfile.Password.equals("")
					|| tmpProfile.Authuser.equals("")) {
				profileComplete = false;
			}
		} else if (config.PreconfiguredType() == 2) {
			if (tmpProfile.Username.equals("")
					|| tmpProfile.Password.equals("")
					|| tmpProfile.Authuser.equals("")) {
				profileComplete = false;
			} else if (tmpProfile.Domain.equals("") && tmpProfile.Subdomain.equals("")) {
				profileComplete = false;
			}
		} else if (config.PreconfiguredType() == 3) {
			if (tmpProfile.Username.equals("")
					|| tmpProfile.Password.equals("")) {
				profileComplete = false;
			} else if (tmpProfile.Domain.equals("") && tmpProfile.Subdomain.equals("")) {
				profileComplete = false;
			}
		}

		// The SMS flag follows the config on every save attempt, including incomplete ones.
		if (config.UseSMS()) {
			tmpProfile.EnableSipSMS = true;
		} else {
			tmpProfile.EnableSipSMS = false;
		}

		// On incomplete input nothing is saved: the dialog's Yes discards by finishing, and No
		// closes the dialog so editing can continue.
		if (profileComplete == false) {
			showDialog(DIALOG_YES_NO_MESSAGE);
		} else  {
			tmpProfile.completeAor();
			settings.SipAccounts().add(tmpProfile);
			// Only the first account becomes active: adding to an empty list gives size 1, while
			// later additions leave active unchanged.
			if (settings.SipAccounts().size() == 1) {
				tmpProfile.active = true;
			}
			saveProfiles();
			// Result code 2 is also set in onBackPressed, onStop and onDestroy, so the caller
			// receives it however the screen closes.
			setResult(2);
			finish();
		}
	}
	
	protected void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			this.setContentView(R.layout.preconfiguredview);
			
			mHandler = new Handler();

			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();	
			// The fragment fills mUsername, mPassword, mAuthuser and mSubdomain on this activity
			// in its onCreatePreferences; until then they are null, and onSharedPreferenceChanged
			// dereferences them.
			mPrefsFragment = new PrefsFragment(this);
			fragmentTransaction.replace(R.id.preconfigured,  mPrefsFragment);
			fragmentTransaction.commit();
			
			IntentFilter filter = new IntentFilter();
			filter.addAction(SessionTalkApp.StopAppIntentName());
			this.registerReceiver(mEndAppReceiver, filter);
			
			Button saveButton = (Button)findViewById(R.id.save_btn);
			saveButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					SaveMenuAction();	
			    }
			});

			SharedSettings s = SharedSettings.Instance();
			String operatorcode = s.GetConfig().operatorcode;
			String accountname = s.GetConfig().accountName;

			// Operator graphics are queried for SESSIONCLOUD builds and white-label graphics
			// otherwise.
			boolean sessionCloudType = getString(R.string.sessioncloud_type).equals(OperatorActivity.SESSIONCLOUD);

			ParseQuery<ParseObject> query;
			if (sessionCloudType) {
				query = ParseQuery.getQuery(OPERATOR_GRAPHICS);
			} else {
				query = ParseQuery.getQuery(WHITELABEL_GRAPHICS);
			}

			// The query reads only the local datastore, filtered by the configured account name;
			// the object it finds is pinned again.
			query.fromLocalDatastore();
			query.whereEqualTo("accountName", accountname);

			query.getFirstInBackground(new GetCallback<ParseObject>() {
				public void done(ParseObject object, ParseException e) {
					if (object != null) {
						try {
							object.pinInBackground();

							Log.d("score", "Retrieved the object.");

							final ImageView img = (ImageView) findViewById(R.id.logo_view);
							int dpi;

							String logoname = null;
							// Maps densityDpi onto a logo column by bucket upper bounds. For
							// example, 320 falls in the range above HIGH up to XHIGH and gives
							// LOGO_XHDPI, while anything above XXHIGH reuses LOGO_XXHDPI.
							dpi = getResources().getDisplayMetrics().densityDpi;

							if (dpi == DisplayMetrics.DENSITY_LOW) {
								logoname = LOGO_LDPI;
							} else if (dpi > DisplayMetrics.DENSITY_LOW && dpi <= DisplayMetrics.DENSITY_MEDIUM ) {
								logoname = LOGO_MDPI;
							} else if (dpi > DisplayMetrics.DENSITY_MEDIUM && dpi <= DisplayMetrics.DENSITY_HIGH) {
								logoname = LOGO_HDPI;
							} else if (dpi > DisplayMetrics.DENSITY_HIGH && dpi <= DisplayMetrics.DENSITY_XHIGH) {
								logoname = LOGO_XHDPI;
							} else if (dpi > DisplayMetrics.DENSITY_XHIGH && dpi <= DisplayMetrics.DENSITY_XXHIGH) {
								logoname = LOGO_XXHDPI;
							} else if (dpi > DisplayMetrics.DENSITY_XXHIGH) {
								logoname = LOGO_XXHDPI;
							}

							ParseFile imageFile = (ParseFile) object.get(logoname);
							// The file is downloaded asynchronously and decoded into the logo
							// view; a download error is only logged, and any exception in this
							// block goes to the catch below.
							imageFile.getDataInBackground(new GetDataCallback() {
								public void done(byte[] data, ParseException e) {
									if (e == null) {
										Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
										img.setImageBitmap(bitmap);
									} else {
										Log.v("Preconfigured", "There was a problem downloading the data.");
									}
								}
							});
						}
						catch(Exception ex) {
							Log.v("", ex.getStackTrace()+"");
						}
					}
				}
			});
		}
		catch(Exception ex) {
			// Setup failures are only logged; the activity stays open in whatever state was
			// reached.
			Log.v("", ex.getStackTrace()+"");
		}
	}
	
	/**
	 * Only DIALOG_YES_NO_MESSAGE produces a dialog; any other id returns null. The dialog is not
	 * cancelable, so one of the two buttons must be chosen.
	 */
	protected Dialog onCreateDialog(int id) {
	    Dialog dialog;
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    switch(id) {
	    case DIALOG_YES_NO_MESSAGE:
	        builder.setMessage(R.string.dismissprofilemessage)
	               .setTitle(R.string.dismissprofiletitle)
	        	   .setCancelable(false)
	               .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int id) {
	                	   PreconfiguredActivity.this.finish();
					   }
	               })
	               .setNegativeButton("No", new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
	                   }
	               });
	        dialog = builder.create();
	        break;
	     default:
	         dialog = null;
	     }
	     return dialog;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent
	        imageReturnedIntent) {
	    super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

	}

	/**
	 * Shows the newly entered value as the summary for the four profile keys and ignores any other
	 * key. The listener is registered only between onResume and onPause.
	 */
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

		if (key.equals("preconfiguredusername")) {
			mUsername.setSummary(sharedPreferences.getString("preconfiguredusername", ""));
		} else if (key.equals("preconfiguredpassword")) {
			mPassword.setSummary(sharedPreferences.getString("preconfiguredpassword",""));
		} else if (key.equals("preconfiguredAuthusername")) {
			mAuthuser.setSummary(sharedPreferences.getString("preconfiguredAuthusername",""));
		} else if (key.equals("preconfiguredSubdomain")) {
			mSubdomain.setSummary(sharedPreferences.getString("preconfiguredSubdomain",""));
		}
	}

	public UserPrefsSettings mUser;
	@Override
	protected void onStart() {
		super.onStart();

		// Binds through the application context so that the unbind in onStop, which also uses it,
		// matches. mService is set asynchronously, so until the connection arrives saveProfiles
		// throws inside its try and sends nothing.
		Intent intent = new Intent(this, BackgroundEngine.class);
		getApplicationContext().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		setResult(2);

		// Pairs with the registration in onCreate.
		this.unregisterReceiver(mEndAppReceiver);
		mEndAppReceiver = null;

		super.onDestroy();
	}

	@Override
	protected void onStop() {

		try {
			// Unbinding throws if no binding exists; that exception is swallowed.
			this.getApplicationContext().unbindService(mConnection);
			mBound = false;
		} catch (Exception e) {
		}

		setResult(2);
		super.onStop();
	}

	private BackgroundEngine mService;
	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder iBinder) {
			// The binder is cast to BackgroundEngine's LocalBinder to reach the service object
			// directly.
			BackgroundEngine.LocalBinder binder = (BackgroundEngine.LocalBinder) iBinder;
			mService = binder.getService();
			mBound = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mBound = false;
		}
	};

	public void onResume() {
		super.onResume();
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		sharedPreferences.registerOnSharedPreferenceChangeListener(this);
	}

	public void onPause() {
		super.onPause();
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
	}

	/**
	 * Reads the preferences like SaveMenuAction and checks the same username, password and auth
	 * user fields, but not Domain or Subdomain, and it leaves the SMS flag untouched. A complete
	 * profile is saved; an incomplete one is dropped without the prompt.
	 */
	public void onBackPressed() {
		try {
			// Stays true unless a branch below finds a required field empty.
			Boolean profileComplete = true;
			
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			SharedSettings settings = SharedSettings.Instance();
			Config config = settings.GetConfig();

			if (config.PreconfiguredType() == 0) {
				tmpProfile.Username = prefs.getString("preconfiguredusername", "");
				tmpProfile.Password = prefs.getString("preconfiguredpassword", "");
			} else if (config.PreconfiguredType() == 1) {
				tmpProfile.Username = prefs.getString("preconfiguredusername", "");
				tmpProfile.Password = prefs.getString("preconfiguredpassword", "");
				tmpProfile.Authuser = prefs.getString("preconfiguredAuthusername", "");
			} else if (config.PreconfiguredType() == 2) {
				tmpProfile.Username = prefs.getString("preconfiguredusername", "");
				tmpProfile.Password = prefs.getString("preconfiguredpassword", "");
				tmpProfile.Authuser = prefs.getString("preconfiguredAuthusername", "");
				tmpProfile.Subdomain = prefs.getString("preconfiguredSubdomain", "");
			} else if (config.PreconfiguredType() == 3) {
				tmpProfile.Username = prefs.getString("preconfiguredusername", "");
				tmpProfile.Password = prefs.getString("preconfiguredpassword", "");
				tmpProfile.Subdomain = prefs.getString("preconfiguredSubdomain", "");
			}

			if (config.PreconfiguredType() == 0) {
				if (tmpProfile.Username.equals("") || tmpProfile.Password.equals(""))
				{
					profileComplete = false;
				}
			} else if (config.PreconfiguredType() == 1) {
				if (tmpProfile.Username.equals("") || tmpProfile.Password.equals("") || tmpProfile.Authuser.equals("")) {
					profileComplete = false;
				}
			} else if (config.PreconfiguredType() == 2) {
				if (tmpProfile.Username.equals("") || tmpProfile.Password.equals("") || tmpProfile.Authuser.equals("")) {
					profileComplete = false;
				}
			} else if (config.PreconfiguredType() == 3) {
				if (tmpProfile.Username.equals("") || tmpProfile.Password.equals("") ) {
					profileComplete = false;
				}
			}

			if (profileComplete == true)
			{
				tmpProfile.completeAor();
				settings.SipAccounts().add(tmpProfile);
				if (settings.SipAccounts().size() == 1) {
					tmpProfile.active = true;
				}
				saveProfiles();
				setResult(2);
			}

			// Runs whether or not the profile was saved, so the screen closes in both cases; any
			// exception skips it and leaves the activity open.
			super.onBackPressed();
		} catch(Exception ex){
		}
	}

    /**
     * Tells the service about the new profile id, then asks it to persist all profiles; every
     * failure, including an unbound service, is swallowed.
     */
    public void saveProfiles() {
	    try {
			mService.NewAccountAdded(tmpProfile.ProfileId);
			DBEvent pe1 = new DBEvent(EventId.DB_EVENT_ID, DBEvent.Operation.SAVE_PROFILES);
			mService.SendDBEvent(pe1);
		}
		catch (Exception ex) {
		}
    }

    /**
     * Sends a SAVE_PREFERENCES event; unlike saveProfiles it is not wrapped in a try, so it needs
     * mService to be connected.
     */
    public void savePreferences() {
	    DBEvent pe2 = new DBEvent(EventId.DB_EVENT_ID, DBEvent.Operation.SAVE_PREFERENCES);
	    mService.SendDBEvent(pe2);
    }
}
