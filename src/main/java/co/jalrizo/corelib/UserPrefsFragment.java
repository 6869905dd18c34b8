/*
 * Settings screen that copies the user's stored options into the default SharedPreferences and
 * then shapes the preference tree around them. onCreate clears the default preferences, refills
 * them from the UserPrefsSettings object held by SharedSettings, and then calls SetupPreferences
 * only when an activity was passed to the constructor. SetupPreferences inflates the XML, removes
 * categories that the Config, SDK level or free build rule out, and writes summaries into
 * preference fields held on the UserPrefs activity. A ringtone pick goes out through
 * onPreferenceTreeClick to the system picker and comes back in onActivityResult, which updates
 * mUser and the ringtone summary.
 */
package co.jalrizo.corelib;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Settings;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;

import java.io.File;

public class UserPrefsFragment extends PreferenceFragmentCompat {
	/**
	 * Settings object fetched from SharedSettings in onCreate; onActivityResult writes the picked
	 * ringtone URI into it, so it stays null until onCreate has run.
	 */
	UserPrefsSettings mUser;
	/**
	 * Ties the ringtone picker started in onPreferenceTreeClick to its result in onActivityResult.
	 */
	private static int REQUEST_CODE_ALERT_RINGTONE = 4833;
	/**
	 * Activity that receives the preference references found here and supplies the Context for
	 * preferences and ringtones; only the one-argument constructor sets it.
	 */
	UserPrefs mActivity;

	public UserPrefsFragment(UserPrefs activity) {
		mActivity = activity;
	}

	/**
	 * With mActivity left null, onCreate never runs SetupPreferences, so the screen is not
	 * inflated.
	 */
	public UserPrefsFragment() {
	}


	/**
	 * Must run after onCreate has written the mirrored values into the default preferences,
	 * because the inflated preferences and the summaries below read those values. Every step sits
	 * in one try block, so an exception anywhere stops the rest of the setup and is only printed.
	 */
	public void SetupPreferences() {
		try {
			addPreferencesFromResource(R.xml.userpreferences);


			PreferenceCategory preferenceCategory;


			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
			Config config = SharedSettings.Instance().GetConfig();


			// Call-integration options are dropped below Android 6.0 (API 23); UserPrefsSettings
			// matches this by defaulting telecomMode to Disabled there.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
				preferenceCategory = (PreferenceCategory) findPreference("callintegration");
				getPreferenceScreen().removePreference(preferenceCategory);

			}


			// Cloud configs show the log section only when the config enables logging; other
			// configs always keep it and wire the delete button.
			if (config.sessioncloud) {
				if (!config.UseLog()) {
					preferenceCategory = (PreferenceCategory) findPreference("sip_log");
					getPreferenceScreen().removePreference(preferenceCategory);
				} else {
					Preference deletebtn = findPreference("deletelog");
					deletebtn.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
						@Override
						public boolean onPreferenceClick(Preference preference) {
							try {
								// The path is <external files dir>/appdata/<package name>.log, and
								// getLogStorageDir creates appdata if needed. A failed delete is
								// only logged and any exception is swallowed, so the click is
								// always reported as handled.
								String logpath = getLogStorageDir("appdata").getAbsolutePath();
								logpath += "/" + SessionTalkApp.getContext().getPackageName() + ".log";
								File log = new File(logpath);
								boolean deleted = log.delete();
								Log.v("Prefs", "Delete result " + deleted);


							} catch (Exception e) {

							}

							return true;
						}

					});
				}
			} else {
				// Same deletion as the cloud branch, without logging the result.
				Preference deletebtn = findPreference("deletelog");
				deletebtn.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						try {
							String logpath = getLogStorageDir("appdata").getAbsolutePath();
							logpath += "/" + SessionTalkApp.getContext().getPackageName() + ".log";
							File log = new File(logpath);
							log.delete();

						} catch (Exception e) {

						}
						return true;
					}

				});
			}


			// The summary shows the title of the stored ringtone; a missing or empty value falls
			// back to the system default ringtone URI, and no summary is set if the URI does not
			// resolve to a Ringtone.
			mActivity.mRingtone = findPreference("ringtone_pref");
			Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
			String oldtone = prefs.getString("ringtone_pref", alert.toString());
			if (oldtone == null || oldtone.equals("")) {
				oldtone = alert.toString();
			}

			Ringtone ringtone = RingtoneManager.getRingtone(mActivity, Uri.parse(oldtone));
			if (ringtone != null) {
				mActivity.mRingtone.setSummary(ringtone.getTitle(mActivity));
			}

			// The activity is passed to the image preference as its external listener.
			CallImagePreference imagePref = (CallImagePreference) findPreference("callimgpref");
			imagePref.setExternalListener(mActivity);


			// This and each switch below get the enabled or disabled string as their summary from
			// the stored boolean, which reads as false when the key is absent.
			mActivity.mAllow3G = (SwitchPreferenceCompat) findPreference("use3g");
			if (prefs.getBoolean("use3g", false)) {
				mActivity.mAllow3G.setSummary(getString(R.string.checkbox_enabled));
			} else {
				mActivity.mAllow3G.setSummary(getString(R.string.checkbox_disabled));
			}

			mActivity.mShowFullscreenNotif = (SwitchPreferenceCompat) findPreference("fullscreen");
			if (prefs.getBoolean("fullscreen", false)) {
				mActivity.mShowFullscreenNotif.setSummary(getString(R.string.checkbox_enabled));
			} else {
				mActivity.mShowFullscreenNotif.setSummary(getString(R.string.checkbox_disabled));
			}
			// Cloud configs hide the custom DNS and nameserver categories and show TLS
			// verification only when encryption is on; other configs keep TLS verification and
			// show the nameserver fields only while custom DNS is checked.
			if (config.sessioncloud) {
				PreferenceScreen screen = getPreferenceScreen();

				if (config.UseEncryption()) {
					mActivity.mVerifytls = (SwitchPreferenceCompat) findPreference("verifytls");
					if (prefs.getBoolean("verifytls", false)) {
						mActivity.mVerifytls.setSummary(getString(R.string.checkbox_enabled));
					} else {
						mActivity.mVerifytls.setSummary(getString(R.string.checkbox_disabled));
					}
				} else {
					PreferenceCategory category = (PreferenceCategory) findPreference("verify");
					screen.removePreference(category);
				}
				PreferenceCategory preferences_nameserver = (PreferenceCategory) findPreference("custom_dns");
				PreferenceCategory preferences_list = (PreferenceCategory) findPreference("nameservers");
				screen.removePreference(preferences_nameserver);
				screen.removePreference(preferences_list);

			} else {

				mActivity.mVerifytls = (SwitchPreferenceCompat) findPreference("verifytls");
				if (prefs.getBoolean("verifytls", false)) {
					mActivity.mVerifytls.setSummary(getString(R.string.checkbox_enabled));
				} else {
					mActivity.mVerifytls.setSummary(getString(R.string.checkbox_disabled));
				}


				mActivity.mCustomDns = (SwitchPreferenceCompat) findPreference("dnscheck");
				if (prefs.getBoolean("dnscheck", false)) {
					mActivity.mCustomDns.setSummary(getString(R.string.checkbox_enabled));
					// Nameserver summaries show the raw stored addresses, empty when unset.
					mActivity.mNameServer1 = (EditTextPreference) findPreference("nameserver1");
					mActivity.mNameServer1.setSummary(prefs.getString("nameserver1", ""));
					mActivity.mNameServer2 = (EditTextPreference) findPreference("nameserver2");
					mActivity.mNameServer2.setSummary(prefs.getString("nameserver2", ""));

				} else {

					mActivity.mCustomDns.setSummary(getString(R.string.checkbox_disabled));

					PreferenceCategory preferences_list = (PreferenceCategory) findPreference("nameservers");
					PreferenceScreen screen = getPreferenceScreen();
					if (preferences_list != null) {
						screen.removePreference(preferences_list);
					}

				}

			}
			// enablevideo is reused further down to decide whether the video quality list stays.
			mActivity.mEnableVideo = (SwitchPreferenceCompat) findPreference("enable_video");
			boolean enablevideo = prefs.getBoolean("enable_video", false);
			if (enablevideo) {
				mActivity.mEnableVideo.setSummary(getString(R.string.checkbox_enabled));
			} else {
				mActivity.mEnableVideo.setSummary(getString(R.string.checkbox_disabled));
			}

			mActivity.mEnableSMS = (SwitchPreferenceCompat) findPreference("enable_sms");
			// Cloud configs drop the video category when video is not allowed and the SMS category
			// when the config has no SMS; other configs drop SMS only in the free build.
			if (config.sessioncloud) {
				if (!config.VideoAllowed()) {
					PreferenceCategory preferenceCat = (PreferenceCategory) findPreference("prefs_video");
					getPreferenceScreen().removePreference(preferenceCat);

				}
				if (config.UseSMS()) {
					if (prefs.getBoolean("enable_sms", false)) {
						mActivity.mEnableSMS.setSummary(getString(R.string.checkbox_enabled));
					} else {
						mActivity.mEnableSMS.setSummary(getString(R.string.checkbox_disabled));
					}
				} else {
					mActivity.mEnableSMS.setEnabled(false);
					PreferenceCategory preferenceCat = (PreferenceCategory) findPreference("prefs_sms");
					getPreferenceScreen().removePreference(preferenceCat);
				}

			} else {
				if (SharedSettings.Instance().freeVersion()) {
					mActivity.mEnableSMS.setEnabled(false);
					PreferenceCategory preferenceCat = (PreferenceCategory) findPreference("prefs_sms");
					getPreferenceScreen().removePreference(preferenceCat);
				}
			}
			// Free builds lose the video category, even in the sessioncloud branch that kept it
			// above; it is already gone when that branch removed it.
			if (SharedSettings.Instance().freeVersion()) {
				PreferenceCategory preferenceCat = (PreferenceCategory) findPreference("prefs_video");
				if (preferenceCat != null) {
					getPreferenceScreen().removePreference(preferenceCat);
				}
			} else {

				// When video is off, the quality list is removed from its category. When it is on
				// and nothing is stored, the second entry is selected: an empty video_quality
				// leads to setValueIndex(1), and the summary then shows that entry's label.
				PreferenceCategory preferenceCat = (PreferenceCategory) findPreference("prefs_video");
				mActivity.mVideoQuality = (ListPreference) findPreference("video_quality");
				if (preferenceCat != null && mActivity.mVideoQuality != null) {
					if (!enablevideo) {
						mActivity.mVideoQuality.setEnabled(false);
						preferenceCat.removePreference(mActivity.mVideoQuality);
					} else {
						String val = prefs.getString("video_quality", "");
						if (val.equals("")) {
							mActivity.mVideoQuality.setValueIndex(1);
						}
						mActivity.mVideoQuality.setSummary(mActivity.mVideoQuality.getEntry());
					}
				}

			}

			// The switches for playing the ringtone and for vibration get summaries only when this
			// string resource equals Yes; with any other value their activity fields are left
			// untouched here.
			String playRingTone = getString(R.string.use_ring_pref);
			if (playRingTone.equals("Yes")) {
				mActivity.mPlayringtone = (SwitchPreferenceCompat) findPreference("playringtone");
				if (prefs.getBoolean("playringtone", false)) {
					mActivity.mPlayringtone.setSummary(getString(R.string.checkbox_enabled));
				} else {
					mActivity.mPlayringtone.setSummary(getString(R.string.checkbox_disabled));
				}
			}
			// The native category is removed in every configuration.
			preferenceCategory = (PreferenceCategory) findPreference("native");
			getPreferenceScreen().removePreference(preferenceCategory);

			mActivity.mAutoStart = (SwitchPreferenceCompat) findPreference("autoStart");
			if (prefs.getBoolean("autoStart", false)) {
				mActivity.mAutoStart.setSummary(getString(R.string.checkbox_enabled));
			} else {
				mActivity.mAutoStart.setSummary(getString(R.string.checkbox_disabled));
			}
			// The siplog switch gets a summary unless a cloud config has logging off, which is the
			// same case in which the sip_log category was removed above.
			if (config.sessioncloud) {
				if (config.UseLog()) {
					mActivity.mSiplog = (SwitchPreferenceCompat) findPreference("siplog");
					if (prefs.getBoolean("siplog", false)) {
						mActivity.mSiplog.setSummary(getString(R.string.checkbox_enabled));
					} else {
						mActivity.mSiplog.setSummary(getString(R.string.checkbox_disabled));
					}
				}
			} else {
				mActivity.mSiplog = (SwitchPreferenceCompat) findPreference("siplog");
				if (prefs.getBoolean("siplog", false)) {
					mActivity.mSiplog.setSummary(getString(R.string.checkbox_enabled));
				} else {
					mActivity.mSiplog.setSummary(getString(R.string.checkbox_disabled));
				}

			}
			if (playRingTone.equals("Yes")) {
				mActivity.mVibrate = (SwitchPreferenceCompat) findPreference("vibrate");
				if (prefs.getBoolean("vibrate", false)) {
					mActivity.mVibrate.setSummary(getString(R.string.checkbox_enabled));
				} else {
					mActivity.mVibrate.setSummary(getString(R.string.checkbox_disabled));
				}
			}
			mActivity.mContactimage = (SwitchPreferenceCompat) findPreference("contactimage");
			if (prefs.getBoolean("contactimage", false)) {
				mActivity.mContactimage.setSummary(getString(R.string.checkbox_enabled));
			} else {
				mActivity.mContactimage.setSummary(getString(R.string.checkbox_disabled));
			}
			mActivity.mIntegrateDialer = (SwitchPreferenceCompat) findPreference("integrateDialer");
			mActivity.mTelecomMode = (ListPreference) findPreference("telecomMode");
			// An empty stored telecom mode selects the first entry, and the summary then shows the
			// entry label rather than the stored value.
			String val = prefs.getString("telecomMode", "");
			if (val.equals("")) {
				mActivity.mTelecomMode.setValueIndex(0);
			}
			String key = (String) mActivity.mTelecomMode.getEntry();
			mActivity.mTelecomMode.setSummary(mActivity.mTelecomMode.getEntry());
			mActivity.mWifiawake = (SwitchPreferenceCompat) findPreference("wifiawake");
			if (prefs.getBoolean("wifiawake", false)) {
				mActivity.mWifiawake.setSummary(getString(R.string.checkbox_enabled));
			} else {
				mActivity.mWifiawake.setSummary(getString(R.string.checkbox_disabled));
			}

			mActivity.mEcho = (SwitchPreferenceCompat) findPreference("echo");

			if (prefs.getBoolean("echo", false)) {
				mActivity.mEcho.setSummary(getString(R.string.checkbox_enabled));
			} else {
				mActivity.mEcho.setSummary(getString(R.string.checkbox_disabled));
			}

			mActivity.mEnableForwarding = (SwitchPreferenceCompat) findPreference("enable_forward");
			if (prefs.getBoolean("enable_forward", false)) {
				mActivity.mEnableForwarding.setSummary(getString(R.string.checkbox_enabled));
			} else {
				mActivity.mEnableForwarding.setSummary(getString(R.string.checkbox_disabled));
			}

			// The forward number summary shows the stored number, empty when unset.
			mActivity.mForward = (EditTextPreference) findPreference("call_forward");
			mActivity.mForward.setSummary(prefs.getString("call_forward", ""));


		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	@Override
	public boolean onPreferenceTreeClick(Preference preference) {
		// Only the ringtone preference is intercepted. It opens the system ringtone picker, which
		// offers default and silent entries and preselects the stored tone or the default
		// ringtone, then returns true so the click goes no further. Other keys go to the
		// superclass.
		if (preference.getKey().equals("ringtone_pref")) {

			final Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, Settings.System.DEFAULT_NOTIFICATION_URI);
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
			Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
			String oldtone = prefs.getString("ringtone_pref", alert.toString());
			if (oldtone == null || oldtone.equals("")) {
				oldtone = alert.toString();
			}

			if (oldtone != null) {
				if (oldtone.length() == 0) {
					intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Parcelable) null);
				} else {
					intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(oldtone));
				}
			} else {
				intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Settings.System.DEFAULT_NOTIFICATION_URI);
			}


			startActivityForResult(intent, REQUEST_CODE_ALERT_RINGTONE);
			return true;
		} else {
			return super.onPreferenceTreeClick(preference);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// resultCode is not checked, so any result for this request that carries data is applied.
		// A picked URI is saved in mUser.ringtone and its title shown; a null URI means the silent
		// entry was chosen, so only the summary changes to Silent and mUser keeps the old tone.
		if (requestCode == REQUEST_CODE_ALERT_RINGTONE && data != null) {
			Uri uri = (Uri) data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
			if (uri != null) {
				this.mUser.ringtone = uri.toString();
				final Ringtone ringtone = RingtoneManager.getRingtone(mActivity, uri);
				mActivity.mRingtone.setSummary(ringtone.getTitle(mActivity));

			} else {
				this.mActivity.mRingtone.setSummary("Silent");

			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {


		// Clears the default preferences and refills them from mUser, so each time the fragment is
		// created the values stored there are replaced by those of the shared settings object.
		super.onCreate(savedInstanceState);

		try {
			SharedSettings shared = SharedSettings.Instance();
			shared.GetConfig();
			mUser = shared.UserPrefs();
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
			final SharedPreferences.Editor editor = prefs.edit();
			editor.clear();
			// An empty or missing ringtone is replaced by the system default ringtone URI, which
			// also updates mUser itself.
			if (mUser.ringtone == null || mUser.ringtone.equals("")) {
				final String alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE).toString();
				if (alert != null) {
					mUser.ringtone = alert;
				}
			}
			editor.putString("ringtone_pref", mUser.ringtone);
			editor.putBoolean("playringtone", mUser.playRingtone);
			editor.putBoolean("licensed", mUser.licensed);
			editor.putBoolean("lowbitrate", mUser.lowbitrate);
			editor.putBoolean("proversion", mUser.proversion);
			editor.putBoolean("vibrate", mUser.vibrate);

			editor.putBoolean("echo", mUser.echoCancellation);
			editor.putBoolean("use3g", mUser.allow3G);
			editor.putBoolean("fullscreen", mUser.showFullScreenNotif);
			editor.putBoolean("useIPV6", mUser.enableIPV6);
			editor.putBoolean("siplog", mUser.siplog);
			editor.putBoolean("wifiawake", mUser.awake);
			editor.putBoolean("enable_forward", mUser.enableForwarding);
			editor.putBoolean("singletouch", mUser.singletouch);
			editor.putBoolean("contactimage", mUser.contactImage);
			editor.putString("inputsource", mUser.inputsource);
			editor.putString("call_forward", mUser.forwardNumber);
			editor.putString("playbackstream", mUser.playback);
			editor.putString("audiomode", mUser.audiomode);
			editor.putString("telecomMode", mUser.telecomMode);
			editor.putBoolean("integrateDialer", mUser.integrateDialer);
			editor.putBoolean("dnscheck", mUser.customdns);
			editor.putString("nameserver1", mUser.nameserver1);
			editor.putString("nameserver2", mUser.nameserver2);

			// autoStart is also written to a private preferences file named after the app,
			// committed on its own before the main editor.
			SharedPreferences sharedPref = mActivity.getSharedPreferences(getString(R.string.app_name),
					Context.MODE_PRIVATE);


			SharedPreferences.Editor mysettings =
					sharedPref.edit();
			mysettings.putBoolean("autoStart", mUser.autoStart);
			editor.putBoolean("autoStart", mUser.autoStart);

			mysettings.commit();


			editor.putBoolean("verifytls", mUser.verifytls);
			editor.putBoolean("enable_video", mUser.enableGlobalVideo);
			editor.putBoolean("enable_sms", mUser.enableGlobalSMS);
			editor.putString("video_quality", mUser.videoQuality);
			editor.putString("incoming_calls_mode", mUser.incomingCallsMode);

			// commit writes synchronously, so the values are in place before SetupPreferences
			// inflates the screen.
			editor.commit();

			if (mActivity != null) {
				SetupPreferences();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Left empty because the XML is inflated in SetupPreferences, after the preferences have been
	 * filled.
	 */
	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

	}

	/**
	 * Returns <external files dir>/<dirName>, creating it if needed. mkdirs also returns false
	 * when the directory already exists, so the error line alone does not mean the directory is
	 * missing; the File is returned either way.
	 */
	public File getLogStorageDir(String dirName) {
		// Subdirectory of the app's external files directory
		File file = new File(getActivity().getExternalFilesDir(""), dirName);
		if (!file.mkdirs()) {
			Log.e("", "Directory not created");
		}
		return file;
	}

	@Override
	public void onResume() {
		// Exceptions from the superclass onResume are swallowed.
		try {

			super.onResume();

		} catch (Exception e) {

		}

	}
}
