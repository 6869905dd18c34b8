/*
 * Shows the rule's fields as a preference screen and keeps each summary equal to its stored value.
 * On creation it has the activity copy the rule into the default SharedPreferences, inflates the
 * screen, and hands each preference back to the activity's fields. Later, each change refreshes
 * the matching summary and asks the activity to save rules through its service.
 */
package co.jalrizo.corelib;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreferenceCompat;

public class DialRulePrefsFragment extends PreferenceFragmentCompat   
	implements SharedPreferences.OnSharedPreferenceChangeListener{
	
	Handler mHandler;
	DialRuleActivity mActivity;
	Profile tmpProfile;
	
	/**
	 * Only the other constructor sets mActivity, which every method here dereferences.
	 */
	public DialRulePrefsFragment() {};
	
	public DialRulePrefsFragment(DialRuleActivity activity) {
		super();
		mHandler = new Handler();
		mActivity = activity;
		// tmpProfile is read once, at construction, from the static SIPAccount.tmpProfile.
		tmpProfile = SIPAccount.tmpProfile;
	}

	
	public void onPreferenceClick() {
		// Copies the edited values into the rule before opening the list, which receives the
		// profile through its static field.
		mActivity.saveTmpPreferences();
		Intent i = new Intent(mActivity, DialRulesList.class);
		DialRulesList.prof = tmpProfile;
		startActivity(i);
	}

	
	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		try {
		SharedSettings prefs = SharedSettings.Instance();
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
		sharedPreferences.edit().clear();
		
		// Must run before the XML is inflated, so the preferences pick up the rule's stored values
		// when they attach.
		mActivity.loadTMpPreferences();
					
		addPreferencesFromResource(R.xml.dialplanrule);
			
			
		mActivity.mName = (EditTextPreference) findPreference("rule_name");
		String body = sharedPreferences.getString("rule_name", "");
		mActivity.mName.setSummary(body);

			
		mActivity.mMatch = (EditTextPreference) findPreference("rule_match");
		body =  sharedPreferences.getString("rule_match", "");
		mActivity.mMatch.setSummary(body);
		
		mActivity.mPrefixRemove = (EditTextPreference) findPreference("rule_removeprefix");
		body = sharedPreferences.getString("rule_removeprefix", "");
		mActivity.mPrefixRemove.setSummary(body);
		
		mActivity.mPrefixAdd = (EditTextPreference) findPreference("rule_addprefix");
		body = sharedPreferences.getString("rule_addprefix", "");
		mActivity.mPrefixAdd.setSummary(body);
		
		mActivity.mUseGSM = (SwitchPreferenceCompat) findPreference("rule_usegsm");
		// The switch summary shows enabled or disabled text rather than the raw boolean.
		if (sharedPreferences.getBoolean("rule_usegsm", false))
			mActivity.mUseGSM.setSummary(getString(R.string.checkbox_enabled));
		else
			mActivity.mUseGSM.setSummary(getString(R.string.checkbox_disabled));	
		}
		catch(Exception e) {
			Log.e("SessionCloud", e.toString());
		}
	}

	
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
	try {
		SharedSettings prefs = SharedSettings.Instance();
		Config config = prefs.GetConfig();

	if(key.equals("rule_name")){
		String tmp = sharedPreferences.getString("rule_name", "");
		mActivity.mName.setSummary(tmp);
	}
	else if(key.equals("rule_match")){
		String input = sharedPreferences.getString("rule_match", "");
		mActivity.mMatch.setSummary(input);
	}
	else if(key.equals("rule_removeprefix")){
		String removePrefix = sharedPreferences.getString("rule_removeprefix", "");
		mActivity.mPrefixRemove.setSummary(removePrefix);
	}
	else if(key.equals("rule_addprefix")){
		String addPrefix = sharedPreferences.getString("rule_addprefix", "");
		mActivity.mPrefixAdd.setSummary(addPrefix);
	}
	else if(key.equals("rule_usegsm")){
		if (sharedPreferences.getBoolean("rule_usegsm", false))
			mActivity.mUseGSM.setSummary(getString(R.string.checkbox_enabled));
		else
			mActivity.mUseGSM.setSummary(getString(R.string.checkbox_disabled));	
	}
	// Runs after every change, whatever the key. If the service is not bound yet, the call throws
	// and the catch logs an empty message.
	mActivity.saveRules();
		}
		catch (Exception ex) {	Log.v("",""); }
	}

}
