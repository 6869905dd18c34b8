/*
 * Builds the preference screen for PreconfiguredActivity. It clears the default SharedPreferences,
 * seeds them from tmpProfile with the keys the configured type uses, and inflates
 * R.xml.preconfigured. It then stores the resulting EditTextPreference references on the activity
 * and removes the ones that type does not use. Any exception during setup is swallowed, leaving a
 * partly built screen.
 */
package co.jalrizo.corelib;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

public class  PrefsFragment extends PreferenceFragmentCompat {

	Profile tmpProfile;
	PreconfiguredActivity mActivity;
	
	public PrefsFragment() {
		super();
	}

	/**
	 * Captures the activity and the current static tmpProfile; only this constructor sets them,
	 * and onCreatePreferences needs both.
	 */
	public PrefsFragment(PreconfiguredActivity mActivity) {
		super();
		this.mActivity = mActivity;
		this.tmpProfile = PreconfiguredActivity.tmpProfile;
	}

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		try {
			SharedSettings settings = SharedSettings.Instance();
			mActivity.mUser = settings.UserPrefs();	
			
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mActivity).edit();
			// On commit, clear is applied before the puts, so keys left from an earlier profile
			// are removed and only the seeded ones remain.
			editor.clear();		

			Config config = settings.GetConfig();

			if (config.PreconfiguredType() == 0) {
				editor.putString("preconfiguredusername", tmpProfile.Username);
				editor.putString("preconfiguredpassword", tmpProfile.Password);
			} else if (config.PreconfiguredType() == 1) {
				editor.putString("preconfiguredusername", tmpProfile.Username);
				editor.putString("preconfiguredpassword", tmpProfile.Password);
				editor.putString("preconfiguredAuthusername", tmpProfile.Authuser);
			} else if (config.PreconfiguredType() == 2) {
				editor.putString("preconfiguredusername", tmpProfile.Username);
				editor.putString("preconfiguredpassword", tmpProfile.Password);
				editor.putString("preconfiguredAuthusername", tmpProfile.Authuser);
				// The subdomain always starts empty rather than being taken from tmpProfile.
				editor.putString("preconfiguredSubdomain", "");
			} else if (config.PreconfiguredType() == 3) {
				editor.putString("preconfiguredusername", tmpProfile.Username);
				editor.putString("preconfiguredpassword", tmpProfile.Password);
				editor.putString("preconfiguredSubdomain", "");
			}

			// Committed synchronously before the preferences are inflated, so the fields open with
			// the seeded values.
			editor.commit();

			addPreferencesFromResource(R.xml.preconfigured);

			// Summaries start as prompts; the activity's change listener replaces them with
			// entered values after each edit.
			mActivity.mUsername = (EditTextPreference) findPreference("preconfiguredusername");
			mActivity.mUsername.setSummary(getString(R.string.enter_username));

			mActivity.mPassword= (EditTextPreference) findPreference("preconfiguredpassword");
			mActivity.mPassword.setSummary(getString(R.string.enter_password));
			mActivity.mAuthuser = (EditTextPreference) findPreference("preconfiguredAuthusername");
			mActivity.mSubdomain = (EditTextPreference) findPreference("preconfiguredSubdomain");

			PreferenceCategory preconfiguredCategory = (PreferenceCategory) findPreference("preconfigured_settings");

			// Type 0 keeps username and password, 1 adds the auth user, 2 shows all four, and 3
			// drops only the auth user.
			if (config.PreconfiguredType() == 0) {
				preconfiguredCategory.removePreference(mActivity.mAuthuser);
				preconfiguredCategory.removePreference(mActivity.mSubdomain);
			} else if (config.PreconfiguredType() == 1) {
				preconfiguredCategory.removePreference(mActivity.mSubdomain);
				mActivity.mAuthuser.setSummary(getString(R.string.enter_auth));
			} else if (config.PreconfiguredType() == 2) {
				mActivity.mAuthuser.setSummary(getString(R.string.enter_auth));
				mActivity.mSubdomain = (EditTextPreference) findPreference("preconfiguredSubdomain");
				mActivity.mSubdomain.setSummary(getString(R.string.enter_subdomain));
			} else if (config.PreconfiguredType() == 3) {
				preconfiguredCategory.removePreference(mActivity.mAuthuser);
				mActivity.mSubdomain = (EditTextPreference) findPreference("preconfiguredSubdomain");
				mActivity.mSubdomain.setSummary(getString(R.string.enter_subdomain));
			}
		} catch(Exception ex){
		}
	}
}
