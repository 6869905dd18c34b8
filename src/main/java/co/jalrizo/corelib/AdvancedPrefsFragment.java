/*
 * Builds the advanced settings screen for a SIP account from an XML resource, removes categories
 * that the shared configuration rules out, and keeps each preference's summary text in step with
 * its stored value. The preference objects it looks up are written into fields of the owning
 * SIPAccount activity, and onSharedPreferenceChanged later reads those same fields to set
 * summaries. onCreatePreferences inflates the screen and prunes it by branding level and
 * free-version status, then HandleVideoPrefs and HandleMessagingPrefs set the first summaries for
 * non-free builds. Change callbacks only reach preferences whose fields an earlier lookup filled
 * in.
 */
package co.jalrizo.corelib;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;

public class AdvancedPrefsFragment extends PreferenceFragmentCompat implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Owning activity: it receives every preference reference looked up here and supplies the
     * context used for SharedPreferences.
     */
    SIPAccount mActivity;
    /**
     * Profile captured at construction and used only for its ProfileId when a test push is
     * requested.
     */
    Profile tmpProfile;


    /**
     * Leaves mActivity and tmpProfile null, so any method that dereferences them needs the
     * fragment built with the other constructor.
     */
    public AdvancedPrefsFragment() {
    }

    /**
     * Copies the reference held in SIPAccount.tmpProfile at this moment; assigning a new profile
     * to that static field later does not change this fragment's copy.
     */
    public AdvancedPrefsFragment(SIPAccount activity) {

        mActivity = activity;
        tmpProfile = SIPAccount.tmpProfile;
    }

    /**
     * Asks the activity's service control to send a test push for the profile captured at
     * construction.
     */
    public void onTestPushPreferenceClick() {
        mActivity.Service().Control().TestPushService(tmpProfile.ProfileId);
    }


    /**
     * Picks one of two key tables by config.sessioncloud. Boolean keys get the literal summary
     * "Enabled" or "Disabled", and string keys get the stored string, defaulting to "". Keys
     * matching neither table are ignored. Any exception, for example from an activity field that
     * was never looked up, is caught, and only an empty verbose log line is written.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {
        try {
            Log.v("AdvancedPrefs", "onSharedPreferenceChanged");

            // In session-cloud mode only SMS, tunnel, video, forward number and auto-speaker keys
            // are handled here; every other key falls through without a summary update.
            if (SharedSettings.Instance().GetConfig().sessioncloud) {
                if (key.equals("enable_sip_sms")) {

                    boolean chkbx = sharedPreferences.getBoolean("enable_sip_sms", false);

                    if (chkbx) {
                        mActivity.mEnableSipSMS.setSummary("Enabled");
                    } else {
                        mActivity.mEnableSipSMS.setSummary("Disabled");
                    }
                } else if (key.equals("enable_tunnel")) {
                    boolean chkbx = sharedPreferences.getBoolean("enable_tunnel", false);

                    if (chkbx) {
                        mActivity.mEnableTunnel.setSummary("Enabled");
                    } else {
                        mActivity.mEnableTunnel.setSummary("Disabled");
                    }
                } else if (key.equals("enable_sip_video")) {
                    boolean chkbx = sharedPreferences.getBoolean("enable_sip_video", false);

                    // Turning the video master switch on or off also enables or greys out the
                    // three dependent switches together; their stored values are left untouched.
                    if (chkbx) {
                        mActivity.mEnableSipVideo.setSummary("Enabled");
                        mActivity.mOfferSipVideo.setEnabled(true);
                        mActivity.mAutoSendVideo.setEnabled(true);
                        mActivity.mAutoSpeakerOn.setEnabled(true);
                    } else {
                        mActivity.mEnableSipVideo.setSummary("Disabled");
                        mActivity.mOfferSipVideo.setEnabled(false);
                        mActivity.mAutoSendVideo.setEnabled(false);
                        mActivity.mAutoSpeakerOn.setEnabled(false);
                    }
                } else if (key.equals("offer_sip_video")) {
                    boolean chkbx = sharedPreferences.getBoolean("offer_sip_video", false);

                    if (chkbx) {
                        mActivity.mOfferSipVideo.setSummary("Enabled");

                    } else {
                        mActivity.mOfferSipVideo.setSummary("Disabled");
                    }
                } else if (key.equals("auto_send_video")) {
                    boolean chkbx = sharedPreferences.getBoolean("auto_send_video", false);

                    if (chkbx) {
                        mActivity.mAutoSendVideo.setSummary("Enabled");
                    } else {
                        mActivity.mAutoSendVideo.setSummary("Disabled");
                    }
                } else if (key.equals("forwardnumber")) {
                    // The forward number is handled in both branches because its preference is
                    // looked up in every mode by onCreatePreferences.
                    mActivity.mForward.setSummary(sharedPreferences.getString("forwardnumber", ""));
                } else if (key.equals("auto_speaker_on")) {
                    boolean chkbx = sharedPreferences.getBoolean("auto_speaker_on", false);

                    if (chkbx) {
                        mActivity.mAutoSpeakerOn.setSummary("Enabled");
                    } else {
                        mActivity.mAutoSpeakerOn.setSummary("Disabled");
                    }
                }

            } else {
                // Non-cloud mode handles the full key set, including transport, STUN, keep-alive,
                // outbound proxy and registration keys.
                if (key.equals("enable_tunnel")) {
                    boolean checkbox = sharedPreferences.getBoolean("enable_tunnel", false);

                    if (checkbox) {
                        mActivity.mEnableTunnel.setSummary("Enabled");
                    } else {
                        mActivity.mEnableTunnel.setSummary("Disabled");
                    }

                } else if (key.equals("tunnelip")) {
                    mActivity.mTunnelIP.setSummary(sharedPreferences.getString("tunnelip", ""));
                } else if (key.equals("voicemail")) {
                    String voicemail = sharedPreferences.getString("voicemail", "");
                    mActivity.mVoicemail.setSummary(voicemail);
                } else if (key.equals("balancecheck")) {
                    String balance = sharedPreferences.getString("balancecheck", "");
                    mActivity.mBalanceCheck.setSummary(balance);
                } else if (key.equals("dtmfmode")) {
                    mActivity.mDtmf.setSummary(sharedPreferences.getString("dtmfmode", ""));
                } else if (key.equals("incomingcallerid")) {
                    mActivity.mIncomingCallerId.setSummary(sharedPreferences.getString("incomingcallerid", ""));
                } else if (key.equals("transport")) {
                    mActivity.mTransport.setSummary(sharedPreferences.getString("transport", ""));
                } else if (key.equals("incoming")) {
                    boolean chkbx = sharedPreferences.getBoolean("incoming", false);

                    if (chkbx) {
                        mActivity.mIncoming.setSummary("Enabled");
                    } else {
                        mActivity.mIncoming.setSummary("Disabled");
                    }
                } else if (key.equals("sipregister")) {
                    mActivity.mRegexpiry.setSummary(sharedPreferences.getString("sipregister", ""));
                } else if (key.equals("interval")) {
                    mActivity.mUdpinterval.setSummary(sharedPreferences.getString("interval", ""));
                } else if (key.equals("udp")) {
                    boolean chkbx = sharedPreferences.getBoolean("udp", false);

                    if (chkbx) {
                        mActivity.mUdpenabled.setSummary("Enabled");
                    } else {
                        mActivity.mUdpenabled.setSummary("Disabled");
                    }
                } else if (key.equals("subscribe")) {
                    boolean chkbx = sharedPreferences.getBoolean("subscribe", false);

                    if (chkbx) {
                        mActivity.mSubscribe.setSummary("Enabled");
                    } else {
                        mActivity.mSubscribe.setSummary("Disabled");
                    }
                } else if (key.equals("proxyrequire")) {
                    boolean chkbx = sharedPreferences.getBoolean("proxyrequire", false);

                    if (chkbx) {
                        mActivity.mProxyRequire.setSummary("Enabled");
                    } else {
                        mActivity.mProxyRequire.setSummary("Disabled");
                    }
                } else if (key.equals("globalip")) {
                    boolean chkbx = sharedPreferences.getBoolean("globalip", false);

                    if (chkbx) {
                        mActivity.mGlobalip.setSummary("Enabled");
                    } else {
                        mActivity.mGlobalip.setSummary("Disabled");
                    }
                } else if (key.equals("globalip3G")) {
                    boolean chkbx = sharedPreferences.getBoolean("globalip3G", false);

                    if (chkbx) {
                        mActivity.mGlobalip3G.setSummary("Enabled");
                    } else {
                        mActivity.mGlobalip3G.setSummary("Disabled");
                    }
                } else if (key.equals("stun")) {
                    boolean chkbx = sharedPreferences.getBoolean("stun", false);

                    if (chkbx) {
                        mActivity.mStun.setSummary("Enabled");
                    } else {
                        mActivity.mStun.setSummary("Disabled");
                    }
                } else if (key.equals("stun3G")) {
                    boolean chkbx = sharedPreferences.getBoolean("stun3G", false);

                    if (chkbx) {
                        mActivity.mStun3G.setSummary("Enabled");
                    } else {
                        mActivity.mStun3G.setSummary("Disabled");
                    }
                } else if (key.equals("stunserver")) {
                    mActivity.mStunserver.setSummary(sharedPreferences.getString("stunserver", ""));
                } else if (key.equals("forwardnumber")) {
                    mActivity.mForward.setSummary(sharedPreferences.getString("forwardnumber", ""));
                } else if (key.equals("outbound_proxy_enabled")) {
                    boolean chkbx = sharedPreferences.getBoolean("outbound_proxy_enabled", false);

                    if (chkbx) {
                        mActivity.mOutboundenabled.setSummary("Enabled");
                    } else {
                        mActivity.mOutboundenabled.setSummary("Disabled");
                    }
                } else if (key.equals("outbound_domain")) {
                    mActivity.mOutboundDomain.setSummary(sharedPreferences.getString("outbound_domain", ""));
                } else if (key.equals("outbound_transport")) {
                    mActivity.mOutboundTransport.setSummary(sharedPreferences.getString("outbound_transport", ""));
                } else if (key.equals("encrypt_audio")) {
                    // Shows the selected entry's human-readable label from the ListPreference
                    // rather than the raw stored value.
                    mActivity.mEncryptAudio.setSummary(mActivity.mEncryptAudio.getEntry());
                } else if (key.equals("enable_sip_sms")) {

                    boolean chkbx = sharedPreferences.getBoolean("enable_sip_sms", false);

                    if (chkbx) {
                        mActivity.mEnableSipSMS.setSummary("Enabled");
                    } else {
                        mActivity.mEnableSipSMS.setSummary("Disabled");
                    }
                } else if (key.equals("enable_sip_video")) {
                    boolean chkbx = sharedPreferences.getBoolean("enable_sip_video", false);

                    // Same cascade as the cloud branch: when enable_sip_video turns false, offer,
                    // auto-send and auto-speaker are disabled.
                    if (chkbx) {
                        mActivity.mEnableSipVideo.setSummary("Enabled");
                        mActivity.mOfferSipVideo.setEnabled(true);
                        mActivity.mAutoSendVideo.setEnabled(true);
                        mActivity.mAutoSpeakerOn.setEnabled(true);
                    } else {
                        mActivity.mEnableSipVideo.setSummary("Disabled");
                        mActivity.mOfferSipVideo.setEnabled(false);
                        mActivity.mAutoSendVideo.setEnabled(false);
                        mActivity.mAutoSpeakerOn.setEnabled(false);
                    }
                } else if (key.equals("offer_sip_video")) {
                    boolean chkbx = sharedPreferences.getBoolean("offer_sip_video", false);

                    if (chkbx) {
                        mActivity.mOfferSipVideo.setSummary("Enabled");

                    } else {
                        mActivity.mOfferSipVideo.setSummary("Disabled");
                    }
                } else if (key.equals("auto_send_video")) {
                    boolean chkbx = sharedPreferences.getBoolean("auto_send_video", false);

                    if (chkbx) {
                        mActivity.mAutoSendVideo.setSummary("Enabled");
                    } else {
                        mActivity.mAutoSendVideo.setSummary("Disabled");
                    }
                } else if (key.equals("auto_speaker_on")) {
                    boolean chkbx = sharedPreferences.getBoolean("auto_speaker_on", false);

                    if (chkbx) {
                        mActivity.mAutoSpeakerOn.setSummary("Enabled");
                    } else {
                        mActivity.mAutoSpeakerOn.setSummary("Disabled");
                    }
                } else if (key.equals("remoteusername")) {
                    boolean chkbx = sharedPreferences.getBoolean("remoteusername", false);

                    if (chkbx) {
                        mActivity.mIgnoreDisplayName.setSummary("Enabled");
                    } else {
                        mActivity.mIgnoreDisplayName.setSummary("Disabled");
                    }
                } else if (key.equals("privateip")) {
                    boolean checkbox = sharedPreferences.getBoolean("privateip", false);

                    if (checkbox) {
                        mActivity.mPrivateIP.setSummary("Enabled");
                    } else {
                        mActivity.mPrivateIP.setSummary("Disabled");
                    }
                } else if (key.equals("blockregister")) {
                    boolean checkbox = sharedPreferences.getBoolean("blockregister", false);

                    if (checkbox) {
                        mActivity.mBlockregister.setSummary("Enabled");
                    } else {
                        mActivity.mBlockregister.setSummary("Disabled");
                    }
                }
            }
        } catch (Exception e) {
            Log.v("", "");
        }
    }

    /**
     * Each of the four codec keys opens its own activity and returns true to mark the click
     * handled. Any other key returns false and is not handled by this method.
     */
    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        if (preference.getKey().equals("codecs")) {

            Intent CodecIntent = new Intent(getActivity(), CodecActivity.class);
            startActivity(CodecIntent);
            return true;
        } else if (preference.getKey().equals("codecs3G")) {
            Intent CodecIntent = new Intent(getActivity(), Codec3GActivity.class);
            startActivity(CodecIntent);
            return true;
        } else if (preference.getKey().equals("videocodecs")) {
            Intent VideoCodecIntent = new Intent(getActivity(), VideoCodecActivity.class);
            startActivity(VideoCodecIntent);
            return true;
        } else if (preference.getKey().equals("videocodecs3G")) {
            Intent VideoCodecIntent = new Intent(getActivity(), VideoCodec3GActivity.class);
            startActivity(VideoCodecIntent);
            return true;
        }

        return false;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Paints the list's root view with the light material background colour so the fragment
        // isn't transparent over the activity.
        view.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.background_material_light));
    }

    /**
     * Looks up the three dependent video switches, removes both video categories when the cloud
     * config disallows video, and then sets summaries or disabled states from the stored values.
     * Its results go into mActivity fields, which onSharedPreferenceChanged relies on for the
     * video keys.
     */
    public void HandleVideoPrefs() {
        SharedSettings sharedSettings = SharedSettings.Instance();
        UserPrefsSettings userPrefs = sharedSettings.UserPrefs();

        SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(mActivity);

        // These lookups run before the categories may be removed below, so the activity fields can
        // still hold preferences that are no longer shown.
        mActivity.mOfferSipVideo = (SwitchPreferenceCompat) findPreference("offer_sip_video");
        mActivity.mAutoSendVideo = (SwitchPreferenceCompat) findPreference("auto_send_video");
        mActivity.mAutoSpeakerOn = (SwitchPreferenceCompat) findPreference("auto_speaker_on");

        Config myConfig = sharedSettings.GetConfig();
        // Example: sessioncloud true and VideoAllowed() false removes both videocodeccategory and
        // video_category. With sessioncloud false, nothing is removed here whatever VideoAllowed
        // returns.
        if (myConfig.sessioncloud && !myConfig.VideoAllowed()) {
            PreferenceCategory videoCodecCategory = ((PreferenceCategory) findPreference("videocodeccategory"));
            getPreferenceScreen().removePreference(videoCodecCategory);

            PreferenceCategory videoCategory = ((PreferenceCategory) findPreference("video_category"));
            getPreferenceScreen().removePreference(videoCategory);

        }

        // Only when global video is allowed do the switches get summaries. Otherwise the master
        // switch is simply disabled.
        if (userPrefs.enableGlobalVideo) {

            mActivity.mEnableSipVideo = (SwitchPreferenceCompat) findPreference("enable_sip_video");

            boolean enableSipVideo = myPrefs.getBoolean("enable_sip_video", false);

            if (enableSipVideo) {
                mActivity.mEnableSipVideo.setSummary(getString(R.string.checkbox_enabled));
            } else {
                mActivity.mEnableSipVideo.setSummary(getString(R.string.checkbox_disabled));
            }

            // Dependent summaries are set only while the master switch is on. When it is off the
            // dependents are disabled here, and this method never re-enables them.
            if (enableSipVideo) {
                boolean offerSIPVideo = myPrefs.getBoolean("offer_sip_video", false);

                if (offerSIPVideo) {
                    mActivity.mOfferSipVideo.setSummary(getString(R.string.checkbox_enabled));

                } else {
                    mActivity.mOfferSipVideo.setSummary(getString(R.string.checkbox_disabled));
                }

                boolean autoSendVideo = myPrefs.getBoolean("auto_send_video", false);

                if (autoSendVideo) {
                    mActivity.mAutoSendVideo.setSummary(getString(R.string.checkbox_enabled));
                } else {
                    mActivity.mAutoSendVideo.setSummary(getString(R.string.checkbox_disabled));
                }

                boolean autoSpeakerOn = myPrefs.getBoolean("auto_speaker_on", false);

                if (autoSpeakerOn) {
                    mActivity.mAutoSpeakerOn.setSummary(getString(R.string.checkbox_enabled));
                } else {
                    mActivity.mAutoSpeakerOn.setSummary(getString(R.string.checkbox_disabled));
                }


            } else {
                mActivity.mOfferSipVideo.setEnabled(false);
                mActivity.mAutoSendVideo.setEnabled(false);
                mActivity.mAutoSpeakerOn.setEnabled(false);
            }
        } else {
            mActivity.mEnableSipVideo = (SwitchPreferenceCompat) findPreference("enable_sip_video");

            mActivity.mEnableSipVideo.setEnabled(false);
        }
    }

    /**
     * Chooses how the SIP SMS switch is shown. In cloud mode it is summarised only when UseSMS()
     * is true, and nothing else is done here otherwise. Outside cloud mode, enableGlobalSMS
     * decides between summarising the switch and disabling it and removing message_category from
     * the account_advanced screen.
     */
    public void HandleMessagingPrefs() {
        SharedSettings sharedSettings = SharedSettings.Instance();
        Config myConfig = sharedSettings.GetConfig();
        UserPrefsSettings userPrefs = sharedSettings.UserPrefs();

        SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(mActivity);

        if (myConfig.sessioncloud) {
            if (myConfig.UseSMS()) {
                mActivity.mEnableSipSMS = (SwitchPreferenceCompat) findPreference("enable_sip_sms");

                boolean enableSipSMS = myPrefs.getBoolean("enable_sip_sms", false);

                if (enableSipSMS) {
                    mActivity.mEnableSipSMS.setSummary(getString(R.string.checkbox_enabled));
                } else {
                    mActivity.mEnableSipSMS.setSummary(getString(R.string.checkbox_disabled));
                }
            }
        } else {
            if (userPrefs.enableGlobalSMS) {
                mActivity.mEnableSipSMS = (SwitchPreferenceCompat) findPreference("enable_sip_sms");

                boolean enableSipSMS = myPrefs.getBoolean("enable_sip_sms", false);

                if (enableSipSMS) {
                    mActivity.mEnableSipSMS.setSummary(getString(R.string.checkbox_enabled));
                } else {
                    mActivity.mEnableSipSMS.setSummary(getString(R.string.checkbox_disabled));
                }
            } else {
                PreferenceCategory category = ((PreferenceCategory) findPreference("message_category"));
                // The switch is still looked up and disabled before its category is removed, so
                // the activity field holds a disabled preference rather than null.
                mActivity.mEnableSipSMS = (SwitchPreferenceCompat) findPreference("enable_sip_sms");
                mActivity.mEnableSipSMS.setEnabled(false);
                PreferenceScreen advancedCategory = ((PreferenceScreen) findPreference("account_advanced"));
                advancedCategory.removePreference(category);
            }
        }
    }

    /**
     * The order matters: the XML must be inflated first, then branding removes categories, then
     * the remaining preferences are looked up. Any failure stops the rest of setup and is printed.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        try {
            // Load the preferences from an XML resource
            setPreferencesFromResource(R.xml.sipaccount, rootKey);

            // Reads stored values through the default SharedPreferences for the activity's
            // context; all summaries below come from this store.
            SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
            SharedSettings sharedSettings = SharedSettings.Instance();
            Config myConfig = sharedSettings.GetConfig();

            if (myConfig.sessioncloud) {
                // BASIC removes individual preferences plus the common categories. ADVANCED and
                // PREMIUM both take the advanced path. Any other branding value keeps the whole
                // inflated screen.
                if (myConfig.BrandedConfig() == Config.BASIC) {
                    RemoveBasicPreferences((PreferenceScreen) findPreference("account_advanced"));
                } else if (myConfig.BrandedConfig() == Config.ADVANCED) {
                    RemoveAdvancedPreferences((PreferenceScreen) findPreference("account_advanced"));
                } else if (myConfig.BrandedConfig() == Config.PREMIUM) {
                    RemoveAdvancedPreferences((PreferenceScreen) findPreference("account_advanced"));
                }
            }

            // Looked up in every mode, after any pruning, because both change-handler branches
            // update the forward number's summary.
            mActivity.mForward = (EditTextPreference) findPreference("forwardnumber");
            mActivity.mForward.setSummary(myPrefs.getString("forwardnumber", ""));

            // This lookup yields null when the test-push preference isn't in the hierarchy, hence
            // the check before attaching this fragment as its listener.
            mActivity.mTestPushPreference = (TestPushPreference) findPreference("testpush");

            if (mActivity.mTestPushPreference != null) {
                mActivity.mTestPushPreference.setExternalListener(this);
            }

            PreferenceCategory category = (PreferenceCategory) findPreference("pushcategory");
            PreferenceCategory pushtestcategory = (PreferenceCategory) findPreference("test");

            if (category != null) {
                // The comparison is exact and case-sensitive: only "Push" enables the category,
                // and a value such as "push" disables it.
                if (sharedSettings.UserPrefs().incomingCallsMode.equals("Push")) {
                    category.setEnabled(true);
                } else {
                    category.setEnabled(false);
                }
            }

            if (pushtestcategory != null) {
                if (sharedSettings.UserPrefs().incomingCallsMode.equals("Push")) {
                    pushtestcategory.setEnabled(true);
                } else {
                    pushtestcategory.setEnabled(false);
                }
            }

            // Free, non-cloud builds lose the video, messaging and video-codec categories. Free
            // cloud builds keep them but skip the summary setup below.
            if (SharedSettings.Instance().freeVersion() && !SharedSettings.Instance().GetConfig().sessioncloud) {
                PreferenceCategory videocategory = (PreferenceCategory) findPreference("video_category");
                PreferenceScreen advancedCategory = (PreferenceScreen) findPreference("account_advanced");
                advancedCategory.removePreference(videocategory);

                PreferenceCategory messagecategory = ((PreferenceCategory) findPreference("message_category"));
                advancedCategory.removePreference(messagecategory);

                PreferenceCategory videocodeccategory = ((PreferenceCategory) findPreference("videocodeccategory"));
                advancedCategory.removePreference(videocodeccategory);
            }

            // Video and messaging summaries are set only for non-free builds. Without this call
            // the related activity fields stay unset for free builds.
            if (!SharedSettings.Instance().freeVersion()) {
                HandleVideoPrefs();
                HandleMessagingPrefs();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes nine fixed categories from the account_advanced screen, plus message_category when
     * UseSMS() is false. Both branding paths call it last, after their own removals.
     */
    public void RemoveCommonPrefs() {
        PreferenceCategory pushcategory = (PreferenceCategory) findPreference("pushcategory");
        PreferenceCategory sipregistercategory = (PreferenceCategory) findPreference("sip_registration");
        PreferenceCategory udpcategory = (PreferenceCategory) findPreference("udp_keepalive");
        PreferenceCategory networktraversalcategory = (PreferenceCategory) findPreference("network_traversal");
        PreferenceCategory stuncategory = (PreferenceCategory) findPreference("stun_settings");
        PreferenceCategory outboundcategory = (PreferenceCategory) findPreference("outbound_proxy");
        PreferenceCategory nortelcategory = (PreferenceCategory) findPreference("nortel");
        PreferenceCategory webxmlcategory = (PreferenceCategory) findPreference("web_xml");
        PreferenceScreen advancedCategory = (PreferenceScreen) findPreference("account_advanced");

        PreferenceCategory remoteusername = (PreferenceCategory) findPreference("remoteusername_category");

        advancedCategory.removePreference(pushcategory);
        advancedCategory.removePreference(sipregistercategory);
        advancedCategory.removePreference(udpcategory);
        advancedCategory.removePreference(networktraversalcategory);
        advancedCategory.removePreference(outboundcategory);
        advancedCategory.removePreference(stuncategory);
        advancedCategory.removePreference(nortelcategory);
        advancedCategory.removePreference(webxmlcategory);
        advancedCategory.removePreference(remoteusername);

        if (!SharedSettings.Instance().GetConfig().UseSMS()) {
            PreferenceCategory messagecategory = ((PreferenceCategory) findPreference("message_category"));
            advancedCategory.removePreference(messagecategory);
        }
    }

    /**
     * Removes the IP-version category, and also the transport category when encryption is off,
     * then the common categories. Voicemail is only looked up into the activity here, not removed.
     * Exceptions are printed and caught here, so onCreatePreferences continues afterwards.
     */
    public void RemoveAdvancedPreferences(PreferenceScreen sipAccountAdvanced) {
        try {
            Config myConfig = SharedSettings.Instance().GetConfig();
            mActivity.mVoicemail = (EditTextPreference) findPreference("voicemail");

            PreferenceCategory ipversioncategory = ((PreferenceCategory) findPreference("ipversioncategory"));
            PreferenceScreen advancedCategory = (PreferenceScreen) findPreference("account_advanced");
            advancedCategory.removePreference(ipversioncategory);

            PreferenceCategory transportcategory = ((PreferenceCategory) findPreference("transportcategory"));

            // Example: UseEncryption() true keeps transportcategory visible. When it returns false
            // the category is removed.
            if (!myConfig.UseEncryption()) {
                advancedCategory.removePreference(transportcategory);
            }

            RemoveCommonPrefs();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Stores each of seven preferences in its activity field and then removes it from the given
     * screen, before removing the common categories. It has no catch of its own, so a failure here
     * ends onCreatePreferences's setup through that method's catch.
     */
    public void RemoveBasicPreferences(PreferenceScreen sipAccountAdvanced) {
        mActivity.mVoicemail = (EditTextPreference) findPreference("voicemail");
        sipAccountAdvanced.removePreference(mActivity.mVoicemail);

        mActivity.mBalanceCheck = (EditTextPreference) findPreference("balancecheck");
        sipAccountAdvanced.removePreference(mActivity.mBalanceCheck);

        mActivity.mDtmf = (ListPreference) findPreference("dtmfmode");
        sipAccountAdvanced.removePreference(mActivity.mDtmf);

        mActivity.mIncomingCallerId = (ListPreference) findPreference("incomingcallerid");
        sipAccountAdvanced.removePreference(mActivity.mIncomingCallerId);

        mActivity.mSubscribe = (SwitchPreferenceCompat) findPreference("subscribe");
        sipAccountAdvanced.removePreference(mActivity.mSubscribe);

        mActivity.mTransport = (ListPreference) findPreference("transport");
        sipAccountAdvanced.removePreference(mActivity.mTransport);

        mActivity.mEncryptAudio = (ListPreference) findPreference("encrypt_audio");
        sipAccountAdvanced.removePreference(mActivity.mEncryptAudio);

        PreferenceScreen advancedCategory = (PreferenceScreen) findPreference("account_advanced");
        RemoveCommonPrefs();
    }
}
