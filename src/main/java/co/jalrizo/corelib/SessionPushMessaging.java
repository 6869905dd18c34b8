/*
 * Receives Firebase Cloud Messaging pushes and turns each data payload into one local action,
 * chosen by which key is present and checked in a fixed order. A registration result may post a
 * failure notice and always broadcasts a tunnel registration state. A call, text message, missed
 * call or voicemail is forwarded as Intent extras to BackgroundEngine, started as a foreground
 * service from Android 8. An expiry posts a notice. Each data push resets
 * Events.PushExpiryEvent.Expired to false, and SessionTalkLifeCycleObserver sets it back to true
 * when the app goes to the background.
 */
package co.jalrizo.corelib;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class SessionPushMessaging extends FirebaseMessagingService {

    /**
     * Initialized when the class loads, from SessionTalkApp's static context, so the Application
     * object must already exist. The package name and suffix are joined with no separator, e.g.
     * "com.example.app" gives "com.example.appINCOMING_PUSHCALL_INTENT".
     */
    public static String INCOMING_PUSHCALL_INTENT = SessionTalkApp.getContext().getPackageName()+"INCOMING_PUSHCALL_INTENT";
    /**
     * Notification ids for the expiry and registration-failure notices. Posting again under the
     * same id replaces the notice already shown, so at most one of each kind is visible.
     */
    public static int pushExpiryId = 13941;
    public static int pushRegFailureId = 13945;
    /**
     * Action of the local broadcast that carries registration results to the tunnel state machine,
     * built the same way as INCOMING_PUSHCALL_INTENT.
     */
    public static String TUNNEL_STATE_MACHINE_INTENT = SessionTalkApp.getContext().getPackageName()+"TUNNEL_STATE_MACHINE_INTENT";

    /**
     * Rebuilt from scratch for each notice posted below.
     */
    private NotificationCompat.Builder mNotice = null;
    public SessionPushMessaging()
    {
        super();
    }

    @Override
    public void onNewToken(String s) {
        // Each refreshed FCM token overwrites deviceToken in the shared user preferences, so only
        // the newest one is held there.
        Log.d("SessionPushMessaging", "Refreshed token: " + s);
        SharedSettings settings = SharedSettings.Instance();
        settings.UserPrefs().deviceToken = s;

    }
    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // Every failure below, including a missing or non-numeric sipId, code or profileId, or an
        // unknown profile, drops the message; the catch only prints the exception.
        try {
            // One Intent for BackgroundEngine is built up front. Only the call, text, missed-call
            // and voicemail branches fill it and start it.
            Intent intent = new Intent(this, BackgroundEngine.class);

            Log.v("SessionPushMessaging", "Push onMessageReceived");
            // Check if message contains a data payload.
            if (remoteMessage.getData() != null)
            {

                Map<String, String> params = remoteMessage.getData();
                // Any data push clears the expiry flag, even one that matches no branch below.
                // MovetoPushState sets it to true again.
                Events.PushExpiryEvent.Expired = false;

                String sipId = params.get("sipId");
                String expiry = params.get("expiry");
                String register = params.get("registration");
                String voicemail = params.get("voicemail");
                String missed_call = params.get("missedcall");
                String newmessage = params.get("message");


                // Only the first branch whose key is present runs. A payload with both
                // "registration" and "sipId" is taken as a registration result, not a call, and
                // expiry is checked last.
                if(register != null)
                {
                    // sipId is per profile. code = 200 is reg success, code = anything else for reg fail.
                    String callId = params.get("callId");
                    int pushProfileId = Integer.parseInt(sipId);
                    int registrationcode = Integer.parseInt(params.get("code"));
                    Profile profile = SharedSettings.Instance().GetProfile(pushProfileId);

                    // Request code 0 together with FLAG_UPDATE_CURRENT means this notice and the
                    // expiry notice share one PendingIntent. Android 12 and later require FLAG_IMMUTABLE.
                    PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0,
                            new Intent(this, SplashActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                    // Formats the profile's AccountName and the result code into the message, e.g.
                    // code 403 appears next to the account name.
                    String name = getString(R.string.push_failure_msg, profile.AccountName, registrationcode);


                    Context context_ = getApplicationContext();
                    // The channel id is the package name, which is the default channel
                    // SessionTalkApp creates at start-up with sound and vibration off.
                    String channelId = context_.getPackageName();
                    mNotice = new NotificationCompat
                            .Builder(this, channelId)
                            .setContentTitle(getString(R.string.push_reg_failure))
                            .setAutoCancel(true)
                            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                            .setStyle(new NotificationCompat.BigTextStyle()
                                    .bigText(name))
                            .setSmallIcon(R.drawable.notiferror)
                            .setContentIntent(resultPendingIntent);

                    // This failure notice is posted only for a code other than 200; the broadcast
                    // below goes out for every registration result.
                    Notification n = mNotice.build();

                    final NotificationManagerCompat nm = NotificationManagerCompat.from(this);
                    if (registrationcode != 200)
                        nm.notify(pushRegFailureId, n);


                    Events.TunnelRegistration tunnelEvent;
                    // LocalBroadcastManager delivers only to receivers inside this process. The
                    // event travels under the "tunnelEvent" extra.
                    LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(SessionTalkApp.getContext());
                    Intent tunnelIntent = null;
                    // Code 200 maps to REGISTERED and every other code maps to NOT_REGISTERED. For
                    // example, 408 marks the profile not registered and also posts the failure
                    // notice above.
                    if (registrationcode == 200) {
                        tunnelEvent = new Events.TunnelRegistration(pushProfileId,
                                RegistrationDisplayState.REGISTERED);
                        tunnelIntent = new Intent(TUNNEL_STATE_MACHINE_INTENT);
                        tunnelIntent.putExtra("tunnelEvent", tunnelEvent);
                        broadcaster.sendBroadcast(tunnelIntent);

                    } else {
                        tunnelEvent = new Events.TunnelRegistration(pushProfileId,
                                RegistrationDisplayState.NOT_REGISTERED);
                        tunnelIntent = new Intent(TUNNEL_STATE_MACHINE_INTENT);
                        tunnelIntent.putExtra("tunnelEvent", tunnelEvent);
                        broadcaster.sendBroadcast(tunnelIntent);

                    }

                }
                else
                if (sipId != null) {
                    String callId = params.get("callId");
                    int pushProfileId = Integer.parseInt(sipId); // which SIP account the invite was sent to
                    // Marks this profile as having a pushed call. MovetoPushState clears the whole
                    // list when the app goes to the background.
                    SharedSettings.Instance().PushCallsList().put(pushProfileId,
                            true);

                    // Sets the push-start flag on BackgroundEngine before the service is started
                    // below.
                    BackgroundEngine.SetUsePushStart(true);
                    // The ids are passed on as the original strings, not as the parsed int.
                    intent.putExtra("sipId", sipId);
                    intent.putExtra("callId", callId);
                    Log.v("SessionPushMessaging", "sipId" + " =" + pushProfileId);

                    // From Android 8 (API 26), an app in the background must start a service as a
                    // foreground service. Older releases use startService.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        this.startForegroundService(intent);
                    }
                    else
                        this.startService(intent);

                } else if(newmessage != null) {
                    String profileId = params.get("profileId");
                    String text = params.get("text");
                    String remoteaor = params.get("remoteAor");
                    String remoteuser = params.get("remoteUser");
                    String remoteDisplayname = params.get("remoteDisplayName");
                    String localaor = params.get("localAor");
                    String localuser = params.get("localUser");
                    String localDisplayname = params.get("localDisplayName");

                    int pushProfileId = Integer.parseInt(profileId);
                    // Every sender and receiver field is copied as given, and is null when its key
                    // is absent from the payload.
                    TextMessageInfo msginfo = new TextMessageInfo();
                    msginfo.mText= text;
                    msginfo.mRemoteAor = remoteaor;
                    msginfo.mRemoteUser = remoteuser;
                    msginfo.mRemoteDisplayName = remoteDisplayname;
                    msginfo.mLocalAor = localaor;
                    msginfo.mLocalUser = localuser;
                    msginfo.mLocalDisplayName= localDisplayname;

                    BackgroundEngine.SetUsePushStart(true);
                    // The profile id goes under "msgprofileId" as its string, with the message
                    // details under "info".
                    intent.putExtra("msgprofileId", profileId);
                    intent.putExtra("info", msginfo);

                    Log.v("SessionPushMessaging", "profileId" + " =" + pushProfileId);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        this.startForegroundService(intent);
                    }
                    else
                        this.startService(intent);

                }
                else
                if(missed_call != null)
                {
                    // The key here is lowercase "remoteuser", unlike "remoteUser" in the
                    // text-message branch. The account's profile id comes as the missedcall
                    // value: a push with a sipId is handled earlier as a call.
                    String remoteuser = params.get("remoteuser");
                    // Unlike the call and text branches, the missed-call and voicemail branches
                    // leave the push-start flag unchanged.
                    intent.putExtra("missedSipId", missed_call);
                    intent.putExtra("remoteuser", remoteuser);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        this.startForegroundService(intent);
                    }
                    else
                        this.startService(intent);
                }else
                if(voicemail != null)
                {
                    String newmessages = params.get("newmessage");
                    String oldmessages = params.get("oldmessage");
                    String voicemailuri = params.get("voicemailuri");

                    SharedSettings settings = SharedSettings.Instance();

                    // profileId is passed on unparsed here, so a non-numeric value does not throw
                    // in this branch.
                    String pushProfileId = params.get("profileId");

                    intent.putExtra("voicemailsipId", pushProfileId);

                    {

                        // The message counts and voicemail URI are copied as strings and are null
                        // when absent.
                        NotifyInfo info = new NotifyInfo();
                        info.old_messages = oldmessages;
                        info.new_messages = newmessages;
                        info.voicemail_uri= voicemailuri;


                        intent.putExtra("voicemail", info);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            this.startForegroundService(intent);
                        }
                        else
                            this.startService(intent);

                    }


                }
                else
                if(expiry != null)
                {
                    // The "accounts" string is inserted into the expiry message as given. No
                    // service is started for an expiry.
                    String accounts = params.get("accounts");

                    PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0,
                            new Intent(this, SplashActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                    String name = getString(R.string.push_expiry_msg, accounts);


                    Context context_ = getApplicationContext();
                    String channelId = context_.getPackageName();
                    mNotice = new NotificationCompat
                            .Builder(this, channelId)
                            .setContentTitle(getString(R.string.push_expiry))
                            .setAutoCancel(true)
                            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                            .setStyle(new NotificationCompat.BigTextStyle()
                            .bigText(name))
                            .setSmallIcon(R.drawable.notiferror)
                            .setContentIntent(resultPendingIntent);

                    Notification n = mNotice.build();

                    final NotificationManagerCompat nm = NotificationManagerCompat.from(this);
                    // Posted under pushExpiryId, so a later expiry push replaces this notice
                    // rather than adding another.
                    nm.notify(pushExpiryId, n);


                }



            }




        } catch (Exception e) { e.printStackTrace(); }

    }



    private void sendPushMessage(String message)
    {
    }

}
