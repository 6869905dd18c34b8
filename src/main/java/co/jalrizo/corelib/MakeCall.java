/*
 * Prepares and launches an outgoing call from an activity. DialNumber runs a chain of gates
 * (CALL_PHONE when the telecom mode is "System UI", the phone account being enabled, RECORD_AUDIO,
 * licensing, account registration), and any failing gate shows a toast or a permission request and
 * returns without dialing. After the gates it rewrites the number with the first matching dial
 * rule and either hands a pending transfer to CallScreen or builds a CallDisplayInfo under a
 * random call id. That call is then started through the call service, CallScreen, or both,
 * depending on the telecom mode. Permission requests that follow a rationale toast go through one
 * shared static Handler, posted one second later.
 */
package co.jalrizo.corelib;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.telephony.PhoneNumberUtils;
import android.view.Gravity;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;

public class MakeCall
{
	/**
	 * Built with the no-argument Handler constructor, so it posts to the looper of the thread that
	 * first loads this class; all delayed permission requests share it.
	 */
	private static final Handler mHandler = new Handler();
	
    /**
     * True only when every character passes PhoneNumberUtils.isReallyDialable (digits, '+', '*',
     * '#'); null or empty gives false. For example "+1#5" is true and "12-3" is false.
     */
    public boolean isNumeric(String str) {
        if (str == null || str.length() == 0) {
            return false;
        }
        final int len = str.length();
        for (int i = 0; i < len; i++) {
            char ch = str.charAt(i);
            if (!PhoneNumberUtils.isReallyDialable(ch)) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * True when at least one ASCII letter appears anywhere; letters outside a-z and A-Z do not
     * count.
     */
    public boolean containsAlpha(String str) {
        if (str.matches("^.*[a-zA-Z].*$")) {
            return true;
        }
        return false;
    }

	/**
	 * Does not block or report its outcome. The result reaches the activity's permission callback
	 * with request code 101, the same code used for CALL_PHONE and RECORD_AUDIO.
	 */
	public void CheckPhoneNumbersPermission(final Activity activity)
	{
        // The application context is used for the permission check and the toast, while the
        // rationale check and the request itself need the activity.
        final Context mainContext = SessionTalkApp.getContext().getApplicationContext();
		if (ContextCompat.checkSelfPermission(mainContext, Manifest.permission.READ_PHONE_NUMBERS) != PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_PHONE_NUMBERS))
			{
				Toast toast = Toast.makeText(mainContext, mainContext.getString(R.string.phone_numbers_permission), Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();

				// We need to delay this request, because if we don't, it gets lost in the
				// toast and the activity won't get the permission callback.
				mHandler.postDelayed(new Runnable()
				{
					public void run()
					{
						try
						{
							// This runs a second after the toast, so the activity may already be
							// gone; any exception is printed and the request is dropped.
							ActivityCompat.requestPermissions(activity,
									new String[]{ Manifest.permission.READ_PHONE_NUMBERS}, 
									101);
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
					}
				}, 1000);
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(activity,
						new String[]{ Manifest.permission.READ_PHONE_NUMBERS}, 
						101);
			}
		}
	}
	
	/**
	 * Returns nothing, and each early return leaves the call undialed; after granting a permission
	 * the user must dial again. A non-null calledPartyString or phonelabel sets the display
	 * values, and contactId -1 triggers a contact lookup further down.
	 */
	public void DialNumber(String calledPartyString, String phonelabel, int contactId, String dialNumber, BackgroundEngine appState, final Activity activity)
	{
        final Context mainContext = SessionTalkApp.getContext().getApplicationContext();
		// Preference file named after the app; its "license" flag is the second licensing gate
		// below.
		SharedPreferences settings = mainContext.getSharedPreferences(mainContext.getString(R.string.app_name), 0);
		SharedSettings sharedSettings = SharedSettings.Instance();

		// Using the system telecom needs the CALL_PHONE permission; request it and stop here
		if(sharedSettings.UserPrefs().telecomMode.equals("System UI") && 
				ContextCompat.checkSelfPermission(mainContext, Manifest.permission.CALL_PHONE) !=
				PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CALL_PHONE))
			{
				Toast toast = Toast.makeText(mainContext,
						mainContext.getString(R.string.phone_permission), Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				
				// We need to delay this request, because if we don't, it gets lost in the
				// toast and the activity won't get the permission callback.
				mHandler.postDelayed(new Runnable()
				{
					public void run() 
					{
						try
						{
							ActivityCompat.requestPermissions(activity, 
									new String[]{ Manifest.permission.CALL_PHONE}, 101);
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
					}
				}, 1000);
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(activity, new String[]
				{
					Manifest.permission.CALL_PHONE
				}, 
				101);
			}
			// Stops here whichever branch ran; nothing in this method resumes the call once the
			// permission is granted.
			return;
		}

		// Only the account check is guarded, so if querying the call manager throws, the exception
		// is printed and dialing continues as if the account were enabled.
		try
		{
			// Check whether we are using the Android system UI
			if(sharedSettings.UserPrefs().telecomMode.equals("System UI"))
			{
				// Fire-and-forget: dialing continues whether or not READ_PHONE_NUMBERS ends up
				// granted.
				CheckPhoneNumbersPermission(activity);
				
				// check if the connectionService is currently enabled, by querying Android system for a service
				if(!appState.callLevelControl().Service().GetCallManager().CheckAccountEnabled())
				{
					Toast toast = Toast.makeText(mainContext, mainContext.getString(R.string.enable_phone_account), Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();

					// Opens the telecom settings screen where phone accounts are enabled,
					// addressed by explicit component name, then abandons this dial attempt.
					Intent intent = new Intent();
					intent.setComponent(new ComponentName("com.android.server.telecom", 
							"com.android.server.telecom.settings.EnableAccountPreferenceActivity"));
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					activity.startActivity(intent);

					return;
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		if (ContextCompat.checkSelfPermission(mainContext, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.RECORD_AUDIO)) 
			{
				Toast toast = Toast.makeText(mainContext, mainContext.getString(R.string.audio_permission), Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();

				// We need to delay this request, because if we don't, it gets lost in the
				// toast and the activity won't get the permission callback.
				mHandler.postDelayed(new Runnable() 
				{
					public void run() 
					{
						try
						{
							ActivityCompat.requestPermissions(activity, 
									new String[]{Manifest.permission.RECORD_AUDIO}, 101);
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
					}
				}, 1000);

			} 
			else 
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(activity,
						new String[]{Manifest.permission.RECORD_AUDIO},
						101);
			}
			return;
		}
		
		// Two licence gates: sessioncloud configs need UserPrefs().licensed and explain with a
		// toast, then a missing "license" preference (default false) returns silently.
		Config config = sharedSettings.GetConfig();
		if(config.sessioncloud && !sharedSettings.UserPrefs().licensed)
		{
			Toast toast = Toast.makeText(mainContext, mainContext.getString(R.string.unlicensed_whitelabel), Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();

			return;
		}

		if(!settings.getBoolean("license", false))
			return;

		// strip any separators
		try
		{
			// Separators are stripped only when there are no ASCII letters, so a SIP-style
			// "alice@host" is left untouched while "(555) 123-4567" becomes "5551234567". Any
			// exception leaves the number as it was.
			if(containsAlpha(dialNumber) == false)
			{
				dialNumber = PhoneNumberUtils.stripSeparators(dialNumber);
			}
		}
		catch(Exception e)
		{

		}

		Profile profile = sharedSettings.ActiveProfile();

		// A profile with no display-state entry is let through; only an entry that is present and
		// not REGISTERED blocks the call.
		AccountInfo accountInfo = sharedSettings.DisplayState().get(profile.ProfileId);
		if(accountInfo != null)
		{
			if(accountInfo.state != RegistrationDisplayState.REGISTERED)
			{
				Toast toast = Toast.makeText(activity, "Account " + profile.AccountName + " not active", Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
				return;
			}
		}

		// Cloud rules come before the profile's own rules, and the loop stops at the first match,
		// so a matching cloud rule overrides any local one.
		ArrayList<DialRule> rules = null;
		if((profile.CloudRules != null) && (profile.CloudRules.size() != 0 ))
		{
			rules = new ArrayList<DialRule>(profile.CloudRules);
			rules.addAll(profile.Rules);
		}
		else rules = new ArrayList<DialRule>(profile.Rules);
		boolean matched = false;
		for (DialRule rule: rules)
		{
			if(matched == false)
			{
				// '+' and '*' are escaped, then each 'x' becomes one character from [0-9+#*].
				// Example: "+44x" gives "^\+44[0-9+#*]$", which matches "+445" but not "+4456".
				String matchPattern = rule.matchPattern.replace("+", "\\+");
				matchPattern = matchPattern.replace("*", "\\*");
				matchPattern = matchPattern.replace("x", "[0-9+#*]");

				// A '?' turns the rule into a prefix match: it becomes ".*", which takes the rest of
				// the number, so any longer number with the leading part still matches.
				// Without '?', the whole number must match the pattern exactly.
				if(matchPattern.contains("?"))
				{
					// Example: "9x?" gives "^9[0-9+#*].*", which matches "912345" and every longer
					// number starting with 9 and one dialable character.
					matchPattern = matchPattern.replace("?", ".*");
					matchPattern = "^" + matchPattern;
				}
				else
					matchPattern = "^" + matchPattern + "$";

				if (dialNumber.matches(matchPattern))
				{
					String Number = dialNumber;

					// The prefix is removed only if the number actually starts with it, but
					// prefixAdd is applied either way. Example: remove "9", add "+1" turns
					// "95551234" into "+15551234".
					if(!rule.prefixRemove.equals(""))
					{
						String match = rule.prefixRemove;
						if(Number.startsWith(match))
						{
							Number = Number.substring(match.length());
						}
						if(!rule.prefixAdd.equals(""))
						{
							String add = rule.prefixAdd;
							if(add != null)
								Number = add + Number;
						}
					}
					else if(!rule.prefixAdd.equals(""))
					{
						String add = rule.prefixAdd;
						if(add != null)
							Number = add + Number;
					}

					// ACTION_DIAL only opens the system dialer prefilled with the rewritten
					// number; no call id or CallDisplayInfo is created for it.
					if(rule.useGSM)
					{
						Intent intent = new Intent(Intent.ACTION_DIAL);
						intent.setData(Uri.fromParts("tel", Number, null));
						activity.startActivity(intent);
						return;
					}

					matched = true;
					dialNumber = Number;
					break;
				}
			}
		}

		// The transferring flag is cleared even when there is no call. With calls present, the
		// current call is marked REFERRING and CallScreen opens with dial=false and transfer=true
		// instead of a new call starting.
		if(sharedSettings.transferring)
		{
			Intent intent = new Intent(activity, CallScreen.class);
			sharedSettings.transferring = false;
			if(appState.callLevelControl().CallDisplayList().size() > 0)
			{	
				intent.putExtra("number", dialNumber);
				intent.putExtra("dial", false);
				intent.putExtra("transfer", true);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
				int currentCallId = appState.callLevelControl().GetCurrentCallId();
				CallDisplayInfo callInfo = appState.callLevelControl().CallDisplayList().get(currentCallId);
				callInfo.state = CallDisplayState.REFERRING;

				activity.startActivity(intent);
			}

			return;
		}

		// Dial the number
		final SecureRandom generator = new SecureRandom();
		// The id is drawn from 0 to 999,999,998 and made the current call before its call resource
		// is registered further down.
		final int callId = generator.nextInt(999999999);
		appState.callLevelControl().SetCurrentCall(callId);

		UserPrefsSettings prefs = sharedSettings.UserPrefs();
		CallDisplayInfo callInfo = new CallDisplayInfo();
		callInfo.dialledNumber = dialNumber;
		callInfo.callDirection = CallType.OUTGOING;
		callInfo.profileId = profile.ProfileId;
		callInfo.accountName = profile.AccountName;
		callInfo.useThisProfile = false;
		callInfo.username = profile.Username;
		callInfo.state = CallDisplayState.CALLING;
		callInfo.stateString = activity.getString(R.string.calling);
		callInfo.endCallState = activity.getString(R.string.cancelled);
		callInfo.startDate = new Date();
		callInfo.videoActive = false;
		callInfo.callId = callId;

		// Video needs both the global and the profile switch. Without camera permission every
		// video flag is off and permission is requested with code 105, but the call still goes
		// ahead audio-only.
		if(prefs.enableGlobalVideo && profile.EnableSipVideo)
		{
			if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != 
					PackageManager.PERMISSION_GRANTED)
			{
				callInfo.videoEnabled = false;
				callInfo.offerVideo = false;
				callInfo.sendingVideo = false;
				callInfo.autoSpeaker = false;

				// Should we show an explanation?
				if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA))
				{
					Toast toast = Toast.makeText(activity, activity.getString(R.string.camera_permission), Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();

					// We need to delay this request, because if we don't, it gets lost in the
					// toast and the activity won't get the permission callback.
					mHandler.postDelayed(new Runnable() 
					{
						public void run() 
						{
							try
							{	    
								ActivityCompat.requestPermissions(activity,
										new String[]{Manifest.permission.CAMERA},
										105);
							}
							catch(Exception e)
							{
								e.printStackTrace();
							}
						}
					}, 1000);
				} 
				else 
				{
					ActivityCompat.requestPermissions(activity,
							new String[]{Manifest.permission.CAMERA},
							105);
				}
			}
			else
			{
				callInfo.videoEnabled = true;
				if(profile.OfferSipVideo)
					callInfo.offerVideo = true;
				else
					callInfo.offerVideo = false;
				if(profile.AutoSendVideo)
					callInfo.sendingVideo = true;
				else
					callInfo.sendingVideo = false;
				if(profile.AutoSpeakerOn)
					callInfo.autoSpeaker = true;
				else
					callInfo.autoSpeaker = false;
			}
		}
		else
		{
			callInfo.videoEnabled = false;
			callInfo.offerVideo = false;
			callInfo.sendingVideo = false;
			callInfo.autoSpeaker = false;
		}

		if(calledPartyString != null)
			callInfo.calledPartyString = calledPartyString;
		if(phonelabel != null)
			callInfo.phonelabel = phonelabel;

		// SIP-style address used for contact matching: a number that already has '@' is kept,
		// otherwise "1234" with profile Domain "d" gives "1234@d".
		String registerName = null;

		if(dialNumber.contains("@"))
			registerName = new String(dialNumber);
		else
			registerName = new String(String.format("%s@%s", dialNumber, profile.Domain));

		callInfo.contactId = contactId;

		// -1 means the caller supplied no contact. Sessioncloud with a remote phonebook tries only
		// the remote match when the local book is hidden, or remote then local when it is shown;
		// every other config uses the local match. Any name found overwrites the calledPartyString
		// passed in.
		if(contactId == -1)
		{
			if(config.sessioncloud && config.remotePhoneBookEnabled && !config.showLocalPhoneBook)
			{
				String name = LookupContact.MatchRemotePhoneNumber(dialNumber, registerName);
				if(name != null)
				{
					callInfo.calledPartyString = name;
				}
			}
			else if(config.sessioncloud && config.remotePhoneBookEnabled && config.showLocalPhoneBook)
			{
				String name = LookupContact.MatchRemotePhoneNumber(dialNumber, registerName);
				if(name != null)
				{
					callInfo.calledPartyString = name;
				}
				else
				{
					ContactData data = LookupContact.MatchPhoneNumber(dialNumber, registerName);
					if(data != null)
					{
						if(data.name != null)
							callInfo.calledPartyString = data.name;
						if(data.contactId != null)
							callInfo.contactId = Integer.parseInt(data.contactId);
						if(data.contactLabel != null)
							callInfo.phonelabel = data.contactLabel;
					}
				}
			}
			else
			{
				ContactData data = LookupContact.MatchPhoneNumber(dialNumber, registerName);
				if(data != null)
				{
					if(data.name != null)
						callInfo.calledPartyString = data.name;
					if(data.contactId != null)
						callInfo.contactId = Integer.parseInt(data.contactId);
					if(data.contactLabel != null)
						callInfo.phonelabel = data.contactLabel;
				}
			}
		}
		
		// Falls back to the number as rewritten by the dial rule.
		if(callInfo.calledPartyString == null)
			callInfo.calledPartyString = callInfo.dialledNumber;
		
		// "System UI" starts the call through the service and shows no CallScreen here; "Default"
		// starts it and opens CallScreen; any other mode only registers the call resource and
		// opens CallScreen with dial=true. second_call is set when more than one call is listed
		// after this one is added.
		if(prefs.telecomMode.equals("System UI"))
		{
			appState.callLevelControl().NewCallResource(callId, callInfo);
			appState.callLevelControl().Service().StartOutgoingCall(callId, callInfo);
		}
		else if(prefs.telecomMode.equals("Default"))
		{
			appState.callLevelControl().NewCallResource(callId, callInfo);
			appState.callLevelControl().Service().StartOutgoingCall(callId, callInfo);

			Intent intent = new Intent(activity, CallScreen.class);
			intent.putExtra("dial", true);
			intent.putExtra("number", dialNumber);
			intent.putExtra("callId", callId);
			if(appState.callLevelControl().CallDisplayList().size() > 1)
				intent.putExtra("second_call", true);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);

			activity.startActivity(intent);
		}
		else
		{
			appState.callLevelControl().NewCallResource(callId, callInfo);
			Intent intent = new Intent(activity, CallScreen.class);
			intent.putExtra("dial", true);
			intent.putExtra("number", dialNumber);
			intent.putExtra("callId", callId);
			if(appState.callLevelControl().CallDisplayList().size() > 1)
				intent.putExtra("second_call", true);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);

			activity.startActivity(intent);
		}
	}
}
