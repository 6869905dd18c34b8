/*
 * Fills the incoming calls preference screen and hands its ListPreferences to the SipAccountsList
 * that created it. onCreate clears the default SharedPreferences and writes back the user's saved
 * incoming_calls_mode. SetupPreferences then inflates the XML, picks the mode choices and default,
 * and fills the push region list. Without a cloud session, the choices depend on the free version;
 * with one, they depend on cfg.incomingCallMode. The region category survives only with no cloud
 * session, outside the free version, with Push stored as the mode and at least one push server.
 */
package co.jalrizo.corelib;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;

import java.util.ArrayList;

public class IncomingCallsPrefsFragment extends PreferenceFragmentCompat {
	SipAccountsList mActivity;
	UserPrefsSettings mUser;

	/**
	 * The activity receives the mIncomingCalls and mPushServers references that SetupPreferences
	 * assigns.
	 */
	public IncomingCallsPrefsFragment(SipAccountsList activity) {
		mActivity = activity;
	}

	/**
	 * With this constructor mActivity stays null, so onCreate skips SetupPreferences and no
	 * preferences are added.
	 */
	public IncomingCallsPrefsFragment () {

	}
	public void SetupPreferences() {
		addPreferencesFromResource(R.xml.incomingcallsprefs);
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(SessionTalkApp.getContext());
		Config cfg = SharedSettings.Instance().GetConfig();
        PreferenceScreen scr =  getPreferenceScreen();
		if (!cfg.sessioncloud) {
			// The free version offers only Off and Standard and always drops the region category.
			if (SharedSettings.Instance().freeVersion()) {
				mActivity.mIncomingCalls = (ListPreference) findPreference("incoming_calls_mode");
				mActivity.mIncomingCalls.setEntries(new String[] {"Off","Standard"});
				mActivity.mIncomingCalls.setEntryValues(new String[] {"Off","Standard"});

				// getString returns an empty string for a missing key, so an empty or unset mode
				// defaults to index 1, Standard.
				String mode = sp.getString("incoming_calls_mode","");
				if (mode.equals(""))
					mActivity.mIncomingCalls.setValueIndex(1); //default Standard
				// If the stored mode is not among the entries, getEntry returns null and the
				// summary is blank.
				mActivity.mIncomingCalls.setSummary(mActivity.mIncomingCalls.getEntry());
                scr.removePreference( (PreferenceCategory) findPreference("region"));
			} else {
				// Here the entries come from the XML; only the default and the region visibility
				// are set.
				mActivity.mIncomingCalls = (ListPreference) findPreference("incoming_calls_mode");
				mActivity.mPushServers = (ListPreference) findPreference("pushregion");

				String mode = sp.getString("incoming_calls_mode","");
				if (mode.equals(""))
					mActivity.mIncomingCalls.setValueIndex(1); //default Standard
				mActivity.mIncomingCalls.setSummary(mActivity.mIncomingCalls.getEntry());
				// The push region list is enabled only when the stored mode is exactly Push; any
				// other mode removes its category.
				if (mode.equals("Push"))
					mActivity.mPushServers.setEnabled(true);
				else
                    scr.removePreference( (PreferenceCategory) findPreference("region"));

			}
		} else {
			mActivity.mIncomingCalls = (ListPreference) findPreference("incoming_calls_mode");


			// cfg.incomingCallMode must match one of these three strings exactly; anything else
			// falls to Off and Standard, with Off as the default.
			if (cfg.incomingCallMode.equals("StandardOnly")) {
				mActivity.mIncomingCalls.setEntries(new String[] {"Off","Standard"});
				mActivity.mIncomingCalls.setEntryValues(new String[] {"Off","Standard"});

				String mode = sp.getString("incoming_calls_mode","");
				if (mode.equals(""))
					mActivity.mIncomingCalls.setValueIndex(1); //default Standard
                scr.removePreference( (PreferenceCategory) findPreference("region"));
			}
			else if (cfg.incomingCallMode.equals("PushOnly")) {
				mActivity.mIncomingCalls.setEntries(new String[] {"Off","Push"});
				mActivity.mIncomingCalls.setEntryValues(new String[] {"Off","Push"});

				String mode = sp.getString("incoming_calls_mode","");
				// Standard is not offered here, so a stored Standard is moved to index 1, Push,
				// just like an empty mode.
				if (mode.equals("")||mode.equals("Standard"))
					mActivity.mIncomingCalls.setValueIndex(1); //default Push
			}
			else if (cfg.incomingCallMode.equals("PushAndStandard")) {
				mActivity.mIncomingCalls.setEntries(new String[] {"Off","Standard","Push"});
				mActivity.mIncomingCalls.setEntryValues(new String[] {"Off","Standard","Push"});

				String mode = sp.getString("incoming_calls_mode","");
				// Index 2 is Push in this three-entry list.
				if (mode.equals(""))
					mActivity.mIncomingCalls.setValueIndex(2); //default Push
			} else {
				mActivity.mIncomingCalls.setEntries(new String[] {"Off","Standard"});
				mActivity.mIncomingCalls.setEntryValues(new String[] {"Off","Standard"});
				String mode = sp.getString("incoming_calls_mode","");
				if (mode.equals(""))
					mActivity.mIncomingCalls.setValueIndex(0); //default Off
				scr.removePreference( (PreferenceCategory) findPreference("region"));
			}
			mActivity.mIncomingCalls.setSummary(mActivity.mIncomingCalls.getEntry());
		}

		// Looked up again because a branch above may have removed its category; in that case the
		// lookup gives null and the rest is skipped.
		mActivity.mPushServers = (ListPreference) findPreference("pushregion");
		if (mActivity.mPushServers!=null) {

			ArrayList<PushServer> pushservers = 	SharedSettings.Instance().UserPrefs().pushservers;
			// A cloud session or an empty server list removes the region category, even if an
			// earlier branch kept it.
			if (cfg.sessioncloud || pushservers.size()==0) {
                scr.removePreference( (PreferenceCategory) findPreference("region"));
			} else {

				ArrayList<String> templist = new ArrayList<>();
				for (PushServer ps : pushservers)
					templist.add(ps.region);


				// Region names serve as both the labels and the stored values.
				String[] array = templist.toArray(new String[templist.size()]);

				mActivity.mPushServers.setEntries(array);

				mActivity.mPushServers.setEntryValues(array);
				String resolved=null;

				UserPrefsSettings usersettings = SharedSettings.Instance().UserPrefs();
				for (PushServer ps : usersettings.pushservers) {
					if (ps.domain.equals(usersettings.resolvedpush))
						resolved = ps.region;

				}
				// Example: with regions EU then US and resolvedpush equal to the US server's
				// domain, resolved is US and index 1 is chosen; with no domain match, index 0
				// picks the first region. If several servers match, the last one in the loop wins,
				// and indexOf takes the first position holding that region.
				if (resolved!=null) {
					int resvalueindex=templist.indexOf(resolved);
					mActivity.mPushServers.setValueIndex(resvalueindex);
				} else
					mActivity.mPushServers.setValueIndex(0);
				// The summary reads the stored pushregion value, not the list's entry.
				mActivity.mPushServers.setSummary(sp.getString("pushregion", ""));
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {

			SharedSettings sharedsettings=SharedSettings.Instance();

			sharedsettings.GetConfig();

			mUser = sharedsettings.UserPrefs();

			Context context = SessionTalkApp.getContext();
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor= sp.edit();
			// clear removes every key in the default SharedPreferences, not only this screen's,
			// before the mode is written back.
			editor.clear();
			//Seed the preferences with the user's incoming calls mode.

			editor.putString("incoming_calls_mode", mUser.incomingCallsMode);
			// commit writes synchronously, so SetupPreferences below already reads the seeded
			// mode.
			editor.commit();

			if (mActivity != null)
				SetupPreferences();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	@Override
	public void onResume() {
		try {
			super.onResume();
			
		} catch (Exception e) {

		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		
	}

	/**
	 * Left empty; the screen is built by SetupPreferences, called from onCreate, instead.
	 */
	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		
	}

}
