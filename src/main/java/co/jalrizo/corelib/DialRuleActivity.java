/*
 * Edits one dial rule held in the static mRule and stores it in the static prof.Rules; the caller
 * sets both before launch, along with the "newrule" intent extra. loadTMpPreferences copies the
 * rule into the default SharedPreferences, DialRulePrefsFragment edits it there, and
 * saveTmpPreferences copies it back when the user presses back. Between onStart and onStop the
 * activity stays bound to BackgroundEngine, so the fragment can persist rules through saveRules.
 * It finishes itself on the app's stop broadcast.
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
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreferenceCompat;

public class DialRuleActivity extends AppBaseActivity {
	
	EditTextPreference mName;
	EditTextPreference mMatch;
	EditTextPreference mPrefixRemove;
	EditTextPreference mPrefixAdd;
    SwitchPreferenceCompat mUseGSM;
	
	public static DialRule mRule;
	DialRulePrefsFragment mPrefsFragment;
	public static Profile prof;
	boolean mNewRule = false;


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.rules_menu, menu);

	    return true;   
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    int itemId = item.getItemId();
	    if (itemId == R.id.rule_help_menu) {
	        startActivity(new Intent(this, HelpRuleActivity.class));           
	        return true;
	    }
	    if (itemId == android.R.id.home) {
	         NavUtils.navigateUpFromSameTask(this);
	         
	         return true;
	    }
	    return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialplanview);
		Config config = SharedSettings.Instance().GetConfig();
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		Drawable drawable = toolbar.getOverflowIcon();
		drawable.setColorFilter(config.ThemeColor(), PorterDuff.Mode.SRC_IN);
		setSupportActionBar(toolbar);
		Drawable d = getResources().getDrawable(R.drawable.ic_arrow_back_black_24dp);
		d.setColorFilter(config.ThemeColor(), PorterDuff.Mode.SRC_IN);
		getSupportActionBar().setTitle(R.string.dial_r);
		getSupportActionBar().setHomeAsUpIndicator(d);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		Intent i = getIntent();
		// Display the fragment as the main content.
	    FragmentManager mFragmentManager = getSupportFragmentManager();
	    FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();
	    // The fragment is given this activity directly; it fills the preference fields above and
	    // calls back into the load, save and saveRules methods.
	    mPrefsFragment = new DialRulePrefsFragment(this);
	    mFragmentTransaction.replace(R.id.dialplanframe, mPrefsFragment);
	    mFragmentTransaction.commit();
	    
	    IntentFilter filter  = new IntentFilter();
	    filter.addAction(SessionTalkApp.StopAppIntentName());
	    // Unregistered in onDestroy; the receiver closes this screen when the app-wide stop intent
	    // is sent.
	    registerReceiver(mEndAppReceiver, filter);
	}

	private BackgroundEngine mService;
	boolean		mBound = false;
	
	private BroadcastReceiver mEndAppReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            try{
                EndActivity();
            } catch (Exception ex){};
        }
    };
	
	private void EndActivity() {
		this.finish();
	}
	
	private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                IBinder service) {
            // Bound to BackgroundEngine, cast the IBinder and get the service instance
            BackgroundEngine.LocalBinder binder = (BackgroundEngine.LocalBinder) service;
            mService = binder.getService();
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mBound = false;
        }

    };
    
	@Override
	protected void onStart() {
		super.onStart();
		Intent i = new Intent(this, BackgroundEngine.class);

        // Bound through the application context, so the unbind in onStop must use the same
        // context.
        getApplicationContext().bindService(i, mConnection, Context.BIND_AUTO_CREATE);
	}
	
	@Override
	protected void onDestroy() {
		    setResult(2);

		    unregisterReceiver(mEndAppReceiver);
		    mEndAppReceiver = null;
		    super.onDestroy();
	}
	
	@Override
	protected void onStop() {
		try {
            // Unbinds also before the connection came; with nothing bound it throws, caught below.
            getApplicationContext().unbindService(mConnection);
			mBound = false;
		}
		catch	(Exception ex) {
			Log.v("Rule tag", "Exception thrown unbinding service");
			
		}
        setResult(2);
		super.onStop();
	}
	
	@Override
	public void onResume()
	{
	    super.onResume();
	    // Set up a listener whenever a key changes            
	    PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(mPrefsFragment);
	    
	}

	@Override
	public void onPause()
	{
	    super.onPause();
	    // Unregister the listener whenever a key changes            
	    PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(mPrefsFragment);    
	
	}
	
	private static final int DIALOG_YES_NO_MESSAGE = 1;
	
	@Override
	protected Dialog onCreateDialog(int dialogId) {
	    Dialog dialog = null;
	    AlertDialog.Builder builder = null;
	    switch(dialogId) {
	        // Only this id builds a dialog; any other id returns null. The dialog can't be
	        // cancelled, so the user must pick Yes or No, and Yes finishes without adding the rule
	        // to prof.Rules.
	        case DIALOG_YES_NO_MESSAGE:
	            builder = new AlertDialog.Builder(this);
	            builder.setMessage(R.string.dismissprofilemessage)
	            .setTitle(R.string.dismissprofiletitle).setCancelable(false)
	            .setPositiveButton("Yes",
	            new DialogInterface.OnClickListener() {
	                public void onClick( DialogInterface dialog, int whichButton) {
	                	DialRuleActivity.this.finish();
	                }
	            }).setNegativeButton("No",
	            new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton) {
	                    dialog.cancel();
	                }
	            });

	            dialog = builder.create();
	            return dialog;
	    }
	    return dialog;
	}
	
	@Override
	public void onBackPressed() {
		// Any exception here, such as a null mRule or prof, is only logged, and the activity stays
		// open.
		try {
	    saveTmpPreferences();
	    SharedSettings settings = SharedSettings.Instance();
	    
	    // A rule is incomplete when its name or pattern is empty, or when it would change nothing:
	    // no prefix to add, none to remove and GSM off. For example, name "Intl", pattern "00",
	    // both prefixes "" and GSM off asks for confirmation instead of saving.
	    if (mRule.name .equals("") || mRule.matchPattern.equals("") ||
	    		(mRule.prefixAdd.equals("") && mRule.prefixRemove.equals("") && !mRule.useGSM))
	    {
	    	showDialog(DIALOG_YES_NO_MESSAGE);
	    }
	    else
	    {
	    	if (mNewRule)
	    		prof.Rules.add(mRule);
	    	else
	    	{
	    		// Editing in place needs mRule to be the very object held in prof.Rules. DialRule
	    		// has no equals of its own, so indexOf compares references, and -1 would make set
	    		// throw, which the catch below logs.
	    		int index = prof.Rules.indexOf(mRule);
	    		prof.Rules.set(index, mRule);
	    	}
	    	if (mNewRule)
	    	  setResult(2);
	    	super.onBackPressed();
	    }
		}
		catch	(Exception ex) {
			Log.v("Rule tag", "onBackPressed");
		}
	}
	
	public void loadTMpPreferences()
	{
		android.content.SharedPreferences.Editor prefEditor;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefEditor = prefs.edit();
	    // Clearing wipes every key in the default preferences, not only the rule keys. The clear
	    // takes effect only through the commit below, so with a null mRule the stored values are
	    // left as they were.
	    prefEditor.clear();
	    mNewRule = getIntent().getBooleanExtra("newrule", false);
	    if (mRule != null)
	    {
	    	prefEditor.putString("rule_name", mRule.name);
	    	prefEditor.putString("rule_match", mRule.matchPattern);
	    	prefEditor.putString("rule_removeprefix", mRule.prefixRemove);
	    	prefEditor.putString("rule_addprefix", mRule.prefixAdd);
	    	prefEditor.putBoolean("rule_usegsm", mRule.useGSM);
	    	// commit writes synchronously, so the fragment reading these keys right after sees the
	    	// rule's values.
	    	prefEditor.commit();
	    }
	}
	
	public void saveTmpPreferences()
	{
		try {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Empty string and false are the defaults for keys never written; a null mRule ends in the
		// silent catch.
		mRule.name = prefs.getString("rule_name", "");
		mRule.matchPattern = prefs.getString("rule_match", "");
		mRule.prefixRemove = prefs.getString("rule_removeprefix", "");
		mRule.prefixAdd = prefs.getString("rule_addprefix", "");
		mRule.useGSM = prefs.getBoolean("rule_usegsm", false);
		}
		catch (Exception ex) {
			
		}
	}
	
	public void saveRules() {
		// Needs the service bound; mService is null until onServiceConnected runs.
		mService.SaveRules();
	}
	
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		return true;
	}
	
}
