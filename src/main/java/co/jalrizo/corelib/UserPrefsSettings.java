/*
 * Default user settings, built from the Config and from string and boolean resources, and
 * Serializable so that the object can be stored and read back. The constructor fills the options
 * that UserPrefsFragment copies into the preference screen, plus push-server fields that start
 * empty.
 */
package co.jalrizo.corelib;

import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import java.io.Serializable;
import java.util.ArrayList;

public class UserPrefsSettings implements Serializable {
	/**
	 * A fixed serial version keeps stored instances readable as long as the fields stay
	 * compatible.
	 */
	static final long serialVersionUID = 6876712547587443495L;
	public boolean proversion;
	public boolean echoCancellation;

	public boolean allow3G = true;
	public boolean showFullScreenNotif = false;

	public boolean awake;
	public boolean vibrate;
	public boolean contactImage;
	public String ringtone;
	public String inputsource;
	public String audiomode;
	public String playback;
	public String videoQuality;
	public String incomingCallsMode;
	public String telecomMode;
	public boolean integrateDialer;
	public boolean playRingtone;
	public boolean enableForwarding;
	public String forwardNumber;
	public boolean enableIPV6;
	public boolean singletouch;
	public boolean licensed;
	public boolean lowbitrate;
	public boolean enableGlobalVideo;
	public boolean enableGlobalSMS;
	public String deviceToken;
	public String resolvedpush;
	public String defaultpush;
	public boolean customdns;
	public String nameserver1;
	public String nameserver2;
	public boolean autoStart;
	public boolean verifytls = true;

	public ArrayList<PushServer> pushservers;
	public boolean siplog = false;

	UserPrefsSettings(Config config) {
		// Keep-awake and single-touch are on only when their string resource equals the literal
		// Yes.
		if (SessionTalkApp.getContext().getString(R.string.use_keepwifiawake_pref).equals("Yes")) {
			awake = true;
		} else {
			awake = false;
		}
		vibrate = false;
		contactImage = false;

		final Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
		playRingtone = true;

		echoCancellation = true;
		ringtone = new String(alert.toString());
		inputsource = new String("VOICE_COMMUNICATION");

		playback = new String("VOICE_COMMUNICATION");
		audiomode = new String("AUTO_DETECT");

		videoQuality = new String("Normal(CIF)");
		incomingCallsMode = new String("Standard");

		// Below API 23 the default is Disabled, where the fragment also hides call integration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			telecomMode = new String("Default");
		} else {
			telecomMode = new String("Disabled");
		}

		integrateDialer = false;
		deviceToken = new String("");
		resolvedpush = new String("");
		defaultpush = SessionTalkActivity.DefaultPushServer();
		pushservers = new ArrayList<PushServer>();
		customdns = false;
		nameserver1 = new String("");
		nameserver2 = new String("");
		autoStart = true;


		if (SessionTalkApp.getContext().getString(R.string.singletouch_enable).equals("Yes")) {
			singletouch = true;
		} else {
			singletouch = false;
		}
		// lowbitrate needs both a cloud config and G729; proversion is set by a cloud config or by
		// the pro boolean resource.
		if (config.sessioncloud && config.UseG729()) {
			lowbitrate = true;
		} else {
			lowbitrate = false;
		}
		boolean proflavor = SessionTalkApp.getContext().getResources().getBoolean(R.bool.proversion);
		if (config.sessioncloud) {
			proversion = true;
		} else if (proflavor) {
			proversion = true;
		} else {
			proversion = false;
		}
		enableGlobalVideo = false;

		if (config.UseSMS()) {
			enableGlobalSMS = true;
		} else {
			enableGlobalSMS = false;
		}
		licensed = true;
		enableIPV6 = false;


		// verifytls follows config.tlsverify and overrides the field's true initializer; allow3G
		// keeps its initializer because the constructor never sets it.
		if (config.tlsverify) {
			verifytls = true;
		} else {
			verifytls = false;
		}
	}
}
