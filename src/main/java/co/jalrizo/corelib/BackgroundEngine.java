/*
 * Runs as a foreground Android service that holds the app's calling engine: it loads accounts,
 * preferences, config and history from StoreDB into SharedSettings, builds the status, call, text
 * and voicemail notifications, and owns the audio manager, ringtone player and wake locks. Events
 * from local broadcasts, notification buttons, onStartCommand extras and other components are
 * wrapped in Messages. ServiceHandler handles them one at a time on a dedicated audio-priority
 * HandlerThread, passing each to RegistrationControl or CallControl by its what code. Every Send
 * method needs onCreate to have created mServiceHandler; Cleanup undoes onCreate and onDestroy
 * stops the thread.
 */
package co.jalrizo.corelib;

import static android.app.PendingIntent.FLAG_IMMUTABLE;
import static android.app.PendingIntent.FLAG_UPDATE_CURRENT;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.Process;
import android.os.Vibrator;
import android.view.Gravity;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.lang.ref.WeakReference;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.webrtc.ContextUtils;
import org.webrtc.EglBase;

/**
 * Most instance fields are filled in onCreate and released in Cleanup; the static message codes
 * and notification ids below are shared by every instance and by the static CancelNotification.
 */
public class BackgroundEngine extends Service {
    /**
     * Created in onCreate with the no-argument constructor, so it is tied to the main thread's
     * looper; runOnUiThread, the delayed history loads, the delayed tunnel start and the delayed
     * dial all post through it.
     */
    private Handler mHandler = null;
    private final IBinder mBinder = new LocalBinder();
    /**
     * Read and written only under syncObj through the two accessors below; onStartCommand clears
     * it after it has queued a push call start.
     */
    private static boolean usePushStart = false;
    private static final String SERVICE_TAG = "Service";
    private HandlerThread mHandlerThread;
    private Looper mServiceLooper;
    private StoreDB mDatasource;
    private ServiceHandler mServiceHandler;
    /**
     * Message.what codes for mServiceHandler. They must stay distinct from each other and from 0,
     * because SendCallEvent leaves what at 0 and ServiceHandler sends every code it does not list
     * to CallControl.
     */
    private static int mRegEventId=198;
    private static int mSipTimerId = 199;
    private static int mDatabaseId = 208;
    private static int mTunnelEventId = 1927;
    private static int mConnectionEventId = 1911;
    private static int mDestroyUAId = 1919;
    /**
     * Notification ids. Each kind of notification is posted under its own id, so a new post
     * replaces the previous one of that kind; registerId is also the id of the foreground-service
     * notification.
     */
    private static int voicemailId = 1235;
    private static int smsId = 1236;
    private static int missedcallId = 1234;
    private static int callprogressId = 1238;
    private static int trialId = 1237;
    private static int registerId = 1241;

    public static boolean UsePushStart() { synchronized(syncObj) { return usePushStart; } }
    public static void SetUsePushStart(boolean value) { synchronized(syncObj) { usePushStart=value; } }
    private NetworkConnectivityListener mListener;
    private TelephonyListener mTelephonyListener;
    /**
     * Registration listeners, created in onCreate; SetRegStateHandler keeps the list free of
     * duplicates, and a call before onCreate throws because the list does not exist yet.
     */
    private ArrayList<RegInterface> mRegHandlers;
    /**
     * Both controls are built with this service when the object is constructed, before onCreate
     * runs; ServiceHandler keeps only weak references, so these fields are what keep the controls
     * alive.
     */
    private CallControl mCallControl = new CallControl(this);
    private RegistrationControl mControl = new RegistrationControl(this);
    private  CallManager mCallManager=null;
    private Handler mIncallHandler=null;
    private Handler mRecordHandler=null;
    private Handler mFullScreenHandler=null;
    private CallScreen mCallStatehandler=null;
    private Messages mMessageListHandler = null;
    private MessageDetailActivity mMessageHandler=null;
    private TopLevelAccountsInterface mAccountsHandler=null;
    private AppRTCAudioManager mAudioManager=null;
    private Vibrator mVibrate=null;
    private Ringtone mRingtone=null;
    private MediaPlayer mp=null;
    /**
     * Builder for the foreground status notification. ServiceForeground rebuilds it, and
     * UpdateNotification and SetPushNotification change its text and icon and repost it under
     * registerId.
     */
    private NotificationCompat.Builder mNotice=null;
    private NotificationManager mManager;
    private NotificationCompat.Builder missedNotif;
    private NotificationCompat.Builder mCallProgressNotif;
    private NotificationCompat.Builder mIncomingCallNotif;
    private NotificationCompat.Builder trialNotif;
    private NotificationCompat.Builder mSMSTextNotif;
    private NotificationCompat.Builder mVoicemailNotif;
    /**
     * Ordinary full Wi-Fi lock held while the awake preference is set; AcquireFullPowerWake swaps
     * it for a high-performance lock and ReleaseFullPowerWake swaps back.
     */
    private WifiManager.WifiLock wifiLock = null;
    /**
     * Partial wake lock acquired in onCreate with no timeout and released only in Cleanup.
     */
    private PowerManager.WakeLock wl=null;
    private PowerManager pm=null;
    SharedPreferences mPrefs;
    final String profileExistsPref = "profileExists";
    final String welcomeScreenShownPref = "welcomeScreenShown";
    private EglBase rootEglBase = null;
    private static Object syncObj = new Object();
    /**
     * Call id that onStartCommand treats as a push test: it shows the test-success toast and
     * starts no call.
     */
    public static final String testCallId = "b112e2a9-3dae-173a-c98a-0209da3d09bb";
    /**
     * Actions for the Accept and Decline buttons of the incoming-call notification, prefixed with
     * the package name. They are built when the class is initialised, so SessionTalkApp must
     * already hold its context by then.
     */
    public static String INCOMING_CALL_ACCEPT_INTENT = SessionTalkApp.getContext().getPackageName() + "INCOMING_CALL_ACCEPT_INTENT";
    public static String INCOMING_CALL_REJECT_INTENT = SessionTalkApp.getContext().getPackageName() + "INCOMING_CALL_REJECT_INTENT";
    /**
     * Id of the heads-up incoming-call notification, used by UpdateIncomingCallNotif to post it
     * and by CancelIncomingCallNotif to remove it.
     */
    private static int INCOMING_CALL_NOTIFICATION_ID = 7613;

    /**
     * Handles push-delivered calls sent by local broadcast. It queues a PushExpiryEvent and then a
     * PushAppStartEvent for the profile and call, both on the connection-state code, so the
     * handler thread processes them in that order. Unlike the push path in onStartCommand, it
     * checks neither the incoming-call mode nor the registration state.
     */
    private BroadcastReceiver mPushCallReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                    Log.v("","mPushCallReceiver processing");
                    String sipid = intent.getStringExtra("sipId");
                    String callid = intent.getStringExtra("callId");
                    // A missing or non-numeric sipId throws here, and the catch drops the
                    // broadcast before anything is queued.
                    int sipId = Integer.parseInt(sipid);
                    Events.PushExpiryEvent push = new Events.PushExpiryEvent();
                    SendConnectionStateEvent(push);
                    Events.PushAppStartEvent obj = new Events.PushAppStartEvent(sipId,callid);
                    SendConnectionStateEvent(obj);
                } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Forwards a serialized unregister event to the registration queue; an extra of any other type
     * fails the cast and is dropped in the catch.
     */
    private BroadcastReceiver mRegEventReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                Events.BackgroundUnregisterEvent obj = (Events.BackgroundUnregisterEvent) intent.getSerializableExtra("regEvent");
                SendRegistrationEvent(obj);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Forwards tunnel registration events from local broadcasts to the tunnel queue, where
     * ServiceHandler hands them to ProcessTunnelEventQueueControl.
     */
    private BroadcastReceiver mTunnelEventReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                Events.TunnelRegistration obj = (Events.TunnelRegistration) intent.getSerializableExtra("tunnelEvent");
                SendTunnelEvent(obj);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };


    /**
     * Forwards connection-state events from local broadcasts onto the connection-state code of the
     * handler thread.
     */
    private BroadcastReceiver mConnectionEventReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                Log.v("BackgroundEngine", "BroadcastReceiver mConnectionEventReceiver ");
                ConnectionStateEvent obj = (ConnectionStateEvent)intent.getSerializableExtra("connectionEvent");
                SendConnectionStateEvent(obj);
            } catch (Exception e) {
                Log.v("BackgroundEngine", "Exception BroadcastReceiver mConnectionEventReceiver");
                e.printStackTrace();
            }
        }
    };

    /**
     * Runs when the Accept button of the incoming-call notification fires; the receiver is
     * registered as not exported and the PendingIntent from AcceptCallBroadcast names this
     * package.
     */
    private BroadcastReceiver mIncomingCallAcceptEventReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            try {
                Log.v(SERVICE_TAG, "IncomingCall AcceptEvent Receiver");
                CancelIncomingCallNotif();
                // The call id is read now, before the activity starts, and captured for the
                // delayed accept, so the call that was current when the button was pressed is the
                // one accepted.
                final int callId = callLevelControl().GetCurrentCallId();
                Intent receivingCallIntent = new Intent(SessionTalkApp.getContext().getApplicationContext(), CallScreen.class);
                receivingCallIntent.putExtra("dial", false);
                receivingCallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                receivingCallIntent.putExtra("incoming_call_via_notif", true);// Sending notification state through intent
                receivingCallIntent.putExtra("incoming_call", true);
                SessionTalkApp.getContext().getApplicationContext().startActivity(receivingCallIntent);
                // The accept event is queued 500 ms after the activity launch, from the main
                // looper, so CallScreen is started before CallControl processes the accept.
                Handler handler = new Handler(getMainLooper());
                handler.postDelayed(new Runnable() {
                    public void run() {
                        try {
                            Log.v(SERVICE_TAG, "sending accept event");
                            Events.AcceptCallEvent event = new Events.AcceptCallEvent(callId);
                            SendCallEvent(event);
                        } catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }, 500);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Decline button handler. All work is posted to the main looper, and unlike accept the current
     * call id is read when the runnable runs, not when the broadcast arrives.
     */
    private BroadcastReceiver mIncomingCallRejectEventReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            Handler mainHandler = new Handler(getMainLooper());

            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        CancelIncomingCallNotif();
                        final int callId = callLevelControl().GetCurrentCallId();
                        Events.DeclineCallEvent event = new Events.DeclineCallEvent(callId);
                        SendCallEvent(event);
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
            };
            mainHandler.post(myRunnable);
        }
    };

    /**
     * Turns a save-preferences broadcast into a DB event, so the write is carried out on the
     * handler thread through RegistrationControl.DatabaseOperation and ordered with the other
     * engine events.
     */
    private BroadcastReceiver mPrefsEventReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                Log.v(SERVICE_TAG, "Save DB Prefs");
                DBEvent obj = new DBEvent(EventId.DB_EVENT_ID,DBEvent.Operation.SAVE_PREFERENCES);
                SendDBEvent(obj);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Runs on the looper of mHandlerThread and so serialises all engine work: messages are handled
     * one at a time, in the order they were sent.
     */
    private static final class ServiceHandler extends Handler {
        /**
         * Weak references mean the handler does not keep the controls alive by itself; if one were
         * gone, get() returns null and the call throws into the catch below.
         */
        private final WeakReference<RegistrationControl> mControl;
        private final WeakReference<CallControl> mCallControl;
        public ServiceHandler(Looper looper, RegistrationControl control, CallControl callcontrol) {
            super(looper);
            mControl = new WeakReference<RegistrationControl>(control);
            mCallControl = new WeakReference<CallControl>(callcontrol);
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                // Dispatch is by what code. Any code not listed here, including the default 0 left
                // by SendCallEvent, is treated as a call event, so msg.obj must then be a
                // CallMachineEvent or the cast throws.
                if (msg.what == mSipTimerId) {
                    mControl.get().ProcessSIP();
                } else if (msg.what == mRegEventId) {
                    mControl.get().ProcessEventQueueControl((RegMachineEvent) msg.obj);
                } else if (msg.what == mTunnelEventId) {
                    mControl.get().ProcessTunnelEventQueueControl((TunnelStateEvent) msg.obj);
                } else if (msg.what == mConnectionEventId) {
                    mControl.get().ProcessConnectionEventQueueControl((ConnectionStateEvent) msg.obj);
                } else if (msg.what == mDestroyUAId) {
                    mControl.get().SyncDestroyUserAgent();
                } else if (msg.what == mDatabaseId) {
                    mControl.get().DatabaseOperation((DBEvent) msg.obj);
                } else {
                    mCallControl.get().ProcessEvent((CallMachineEvent) msg.obj);
                }
            } catch (Exception e) {
                // The exception is logged without its stack trace and the message is dropped; the
                // looper goes on to the next message.
                Log.v(SERVICE_TAG, " Exception caught in Service handleMessage "  );
            }
        }
    }

    public native void InitAndroidObjects();

    @Override
    public void onTaskRemoved (Intent rootIntent){
        Log.v(SERVICE_TAG, " onTaskRemoved");
        UserPrefsSettings prefs = SharedSettings.Instance().UserPrefs();

        if (prefs.incomingCallsMode.equals("Standard")) {
            SessionTalkLifeCycleObserver.SetPendingExit();
        }
    }

    /**
     * Releases resources while the service is still running, then asks Android to stop it, which
     * leads to onDestroy.
     */
    public void ExitBackgroundEngine() {
        Cleanup();
        stopSelf();

    }
     public int getSMNotificationId() {
        return smsId;

     }

    private void endService() {
        System.exit(0);
        }


    /**
     * Plays the user's ringtone, or the system default when the preference is null or empty,
     * looping until StopRingtone stops it.
     */
    public void PlayRingtone() {
        try {
            SharedSettings settings = SharedSettings.Instance();
            //Play default ringtone if no user selected ringtone
            String ringtone = settings.UserPrefs().ringtone;
            Uri notification = null;

            if(ringtone == null || ringtone.equals("")) {
                // An empty or unset preference falls back to the system default ringtone.
                notification =  Uri.parse(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE).toString());
            } else {
                notification = Uri.parse(ringtone);
            }

            // Releases any player already held, including the one created in onCreate, before
            // replacing it.
            if (mp != null) {
                mp.release();
            }
            mp = new MediaPlayer();
            // CallDisplayList holds the calls on display. Example: the call now ringing alone
            // gives one entry and the ring stream; an active call plus a new incoming one gives
            // two entries and the voice-call stream.
            if (mCallControl.CallDisplayList().size()<2) {
                mp.setAudioStreamType(AudioManager.STREAM_RING);
            } else {
                // Second incoming call uses the voice call stream
                mp.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
            }
            // prepare is synchronous, so the caller waits while the source is opened; any failure
            // here lands in the empty catch and no ringtone plays.
            mp.setDataSource(getApplicationContext(), notification);
            mp.setLooping(true);
            mp.prepare();
            mp.start();
        } catch(Exception e) {

        }
    }

    public void StopRingtone () {
        // Only a playing player is stopped and released; one that never started stays in mp until
        // the next PlayRingtone releases it.
        if (mp != null && mp.isPlaying())
        {
            mp.stop();
            mp.release();
            mp = null;
        }

    }

    /**
     * Delegates to RegistrationControl and returns its result unchanged.
     */
    public long SendSimpleMessage(String remoteUser, int viaProxy, String body) {
        return mControl.SendSimpleMessage(remoteUser, viaProxy, body);
    }

    /**
     * These setters let screens register themselves with the engine. Each keeps a single
     * reference, replaced by the next call; nothing here clears it except passing null.
     */
    public void SetFullScreenHandler(Handler mHandler) {
        mFullScreenHandler=mHandler;
    }

    public void SetRecordCallHandler(Handler mHandler) {
        mRecordHandler=mHandler;
    }

    public Handler FullScreenHandler() { return mFullScreenHandler; }

    public Handler RecordCallHandler() {
        return mRecordHandler;
    }

    public void SetMessageHandler(MessageDetailActivity mHandler) {
        mMessageHandler=mHandler;
    }

    public MessageDetailActivity MessageHandler() { return mMessageHandler; }

    public void SetMessageListHandler(Messages mHandler) {
        mMessageListHandler=mHandler;
    }

    public Messages MessageListHandler() { return mMessageListHandler; }



    public void SetIncallHandler(Handler mHandler) {
        mIncallHandler=mHandler;
    }

    public Handler IncallHandler() {
        return mIncallHandler;
    }

    public void SetCallStateHandler(CallScreen mHandler) {
        mCallStatehandler=mHandler;
    }

    /**
     * Membership uses equals, so registering the same handler twice keeps one entry, and removing
     * one that is absent does nothing.
     */
    public void SetRegStateHandler(RegInterface h) {
        if(!mRegHandlers.contains(h)) {
            mRegHandlers.add(h);
        }
    }

    public void RemoveRegStateHandler(RegInterface h) {
        if(mRegHandlers.contains(h)) {
            mRegHandlers.remove(h);
        }
    }

    /**
     * Returns the live list rather than a copy, so callers see and share later additions and
     * removals.
     */
    public ArrayList<RegInterface> RegStateHandlers() {
        return mRegHandlers;
    }

    public void SetAccountsHandler(TopLevelAccountsInterface mHandler) {
        mAccountsHandler=mHandler;
    }

    public TopLevelAccountsInterface AccountsHandler() {
        return mAccountsHandler;
    }

    public CallScreen CallStateHandler() {
        return mCallStatehandler;
    }
    public NetworkConnectivityListener NetworkMonitor() {
        return mListener;
    }
    public TelephonyListener TelephonyMonitor() { return mTelephonyListener; }
    public RegistrationControl Control() {
        return mControl;
    }
    public CallControl callLevelControl() {
        return mCallControl;
    }
    /**
     * Bound clients get the LocalBinder, which hands back this instance directly.
     */
    @Override
    public IBinder onBind(Intent arg0) {
        return mBinder;
    }

    EglBase GetRootEglBase() { return rootEglBase; }
    /**
     * Creates the manager lazily when Cleanup or a failed onCreate left it null; a manager created
     * here is not started, which StartAudioManager does.
     */
    public AppRTCAudioManager GetAudioManager() {
        if(mAudioManager==null) {
            mAudioManager = AppRTCAudioManager.create(getApplicationContext());
        }
        return mAudioManager;
    }

    public Vibrator GetVibrator() {
        return mVibrate;
    }

    /**
     * Uses mAudioManager directly, so it must not run after Cleanup has set it to null. INCALL and
     * COMMUNICATION both select MODE_IN_COMMUNICATION, NORMAL selects MODE_NORMAL and RINGING
     * selects MODE_RINGTONE; a value not listed leaves the mode unchanged.
     */
    public void SetAudioModeInCall(IncallMode mode) {

        int audiomode = mAudioManager.GetAudioMode();
        if(mode == IncallMode.INCALL) {
            mAudioManager.SetAudioMode(AudioManager.MODE_IN_COMMUNICATION);
        } else if(mode == IncallMode.COMMUNICATION) {
            mAudioManager.SetAudioMode(AudioManager.MODE_IN_COMMUNICATION);
        } else if(mode == IncallMode.NORMAL) {

            mAudioManager.SetAudioMode(AudioManager.MODE_NORMAL);
        } else if(mode == IncallMode.RINGING) {
            mAudioManager.SetAudioMode(AudioManager.MODE_RINGTONE);
        }

    }

    /**
     * Maps a preference string to an IncallMode: AUTO_DETECT and MODE_NORMAL both give NORMAL,
     * MODE_IN_CALL gives INCALL and MODE_IN_COMMUNICATION gives COMMUNICATION. Any other string
     * changes nothing, and a null string throws into the catch.
     */
    public void SetAudioMode(String mode) {
        try {
            SharedSettings settings = SharedSettings.Instance();
            UserPrefsSettings prefs = settings.UserPrefs();
            Log.v("", "Checking mode");
            if (mode.equals("AUTO_DETECT")) {
                Log.v("", "Set mode to  IncallMode.COMMUNICATION");
                SetAudioModeInCall(IncallMode.NORMAL);
            } else if (mode.equals("MODE_NORMAL")) {
                SetAudioModeInCall(IncallMode.NORMAL);
            }  else if (mode.equals("MODE_IN_CALL")) {
                SetAudioModeInCall(IncallMode.INCALL);

            } else if (mode.equals("MODE_IN_COMMUNICATION")) {
                SetAudioModeInCall(IncallMode.COMMUNICATION);

            }
        } catch (Exception e) {
            Log.v("", "Exception caught in SetAudioMode");
        }

    }

    /**
     * Fetches the Firebase messaging token asynchronously. The listener runs later and only sets
     * the in-memory preferences, so the token reaches the database only when SaveUserPreferences
     * runs after it.
     */
    public void getDeviceToken() {

        try {
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(Task<String> task) {
                            if (!task.isSuccessful()) {
                                Log.w("", "Fetching FCM registration token failed");
                                return;
                            }

                            String token = task.getResult();
                            SharedSettings settings = SharedSettings.Instance();
                            UserPrefsSettings prefs = settings.UserPrefs();
                            prefs.deviceToken = token;
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Sets up the engine in a fixed order inside one try; an exception anywhere skips all
     * remaining steps, leaves later fields null and is only logged.
     */
    public void onCreate() {
        try {
            Log.v(SERVICE_TAG, " Service onCreate");

            // Goes first so the service is in the foreground before the slower database and
            // network setup below.
            ServiceForeground();

            // Registers this instance globally early, so components created below can already
            // reach the engine.
            SessionTalkApp.SetEngine(this);


            Context ctx = getApplicationContext();
            ContextUtils.initialize(ctx);
            mPrefs = ctx.getSharedPreferences(getString(R.string.app_name), 0);
            // Engine events run on this audio-priority thread, apart from the main thread that
            // runs the receivers and UI callbacks.
            mHandlerThread = new HandlerThread("BackgroundEngine", Process.THREAD_PRIORITY_AUDIO);
            mHandlerThread.start();
            mHandler = new Handler();
            mDatasource = new StoreDB(this);
            // Must exist before any screen calls SetRegStateHandler.
            mRegHandlers = new ArrayList<RegInterface>();

            if (rootEglBase == null) {
                rootEglBase = EglBase.create();
                mCallControl.SetRootEglBase(rootEglBase);
            }

            // Builders are made once here and reused; the Update methods change their text and
            // repost them. CreateHeadsUpNotification reads ThemeColor from whatever config
            // SharedSettings holds at this point, which is before loadConfig runs.
            CreateMissedCallNotification();
            CreateCallNotification();
            CreateHeadsUpNotification();
            CreateVoicemailNotification();
            CreateIncomingTextNotification();

            SharedSettings settings = SharedSettings.Instance();

            // A dummy row is written and the database closed again before any of the loads below
            // open it.
            mDatasource.openWrite();
            mDatasource.insertDummyRow();
            mDatasource.close();

            // Accounts must load before the profile maps below, which are built from SipAccounts;
            // a failed load installs an empty list rather than leaving the old one.
            loadAccounts();
            loadConfig();
            // The remote phone book of the loaded accounts, when the config enables it (RemoteContacts shows it)
            settings.GetPhoneBook().CheckRemotePhoneBook();

            // The state machines are initialised while no handler exists yet, so no queued event
            // can reach them half-built.
            mControl.initConnectionStateMachine();
            mControl.initProfileMaps(settings.SipAccounts());
            mControl.initTunnelProfileMaps(settings.SipAccounts());
            mServiceLooper = mHandlerThread.getLooper();
            // Events are processed on the separate handler thread
            mServiceHandler = new ServiceHandler(mServiceLooper, mControl, mCallControl);


            mListener = new NetworkConnectivityListener(this);
            mListener.startListening(getApplicationContext());
            // Listeners and receivers are registered only once mServiceHandler exists, because
            // every path they trigger posts to it.
            mListener.registerHandler(mServiceHandler, 1);

            mTelephonyListener = new TelephonyListener(this);
            mTelephonyListener.registerHandler(mServiceHandler,1);

            // Register local broadcast receiver for received calls through push
            LocalBroadcastManager.getInstance(this).registerReceiver(mPushCallReceiver,
                    new IntentFilter(SessionPushMessaging.INCOMING_PUSHCALL_INTENT));

            LocalBroadcastManager.getInstance(this).registerReceiver(mTunnelEventReceiver,
                    new IntentFilter(SessionPushMessaging.TUNNEL_STATE_MACHINE_INTENT));

            LocalBroadcastManager.getInstance(this).registerReceiver(mRegEventReceiver,
                    new IntentFilter(SessionTalkLifeCycleObserver.REG_STATE_MACHINE_INTENT));

            LocalBroadcastManager.getInstance(this).registerReceiver(mConnectionEventReceiver,
                    new IntentFilter(SessionTalkLifeCycleObserver.CONNECTION_STATE_MACHINE_INTENT));

            LocalBroadcastManager.getInstance(this).registerReceiver(mPrefsEventReceiver,
                    new IntentFilter(SplashActivity.SAVE_PREFS_INTENT));


            // The notification-button receivers are registered as not exported, so only broadcasts
            // from this app reach them; AcceptCallBroadcast and RejectCallBroadcast target this
            // package to match.
            ContextCompat.registerReceiver(this, mIncomingCallAcceptEventReceiver,
                    new IntentFilter(INCOMING_CALL_ACCEPT_INTENT), ContextCompat.RECEIVER_NOT_EXPORTED);

            ContextCompat.registerReceiver(this, mIncomingCallRejectEventReceiver,
                    new IntentFilter(INCOMING_CALL_REJECT_INTENT), ContextCompat.RECEIVER_NOT_EXPORTED);

            // Builds and starts the audio manager once; Cleanup stops it and sets it back to null.
            if (mAudioManager== null) {
                mAudioManager = AppRTCAudioManager.create(getApplicationContext());
            }
            StartAudioManager();

            mVibrate = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            // An idle player; PlayRingtone releases whatever mp holds before creating its own.
            mp = new MediaPlayer();

            // History loads are posted to the main thread and so run at least 100 ms later, after
            // onCreate has returned.
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    LoadFavorites();
                    LoadCallLog();
                    LoadMessages();
                }
            }, 100);

            Log.v(SERVICE_TAG, " Loading user prefs");
            // A failure loading preferences is swallowed so the rest of onCreate still runs; the
            // awake check below reads the preferences loaded here.
            try {loadUserPreferences();} catch (Exception e) {}
            // CallManager exists only on API 23 and above; StartIncomingCall and StartOutgoingCall
            // use it without a check.
            if (Build.VERSION.SDK_INT >= 23) {
                mCallManager = new CallManager(this);
            }
            getDeviceToken();
            pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // Held without a timeout until Cleanup, keeping the CPU running while the service is
            // alive.
            wl=pm.newWakeLock( PowerManager.PARTIAL_WAKE_LOCK, getPackageName()+":pwakelock");
            wl.acquire();

            // The ordinary Wi-Fi lock follows the awake preference just loaded;
            // ReleaseFullPowerWake applies the same rule later.
            if (settings.UserPrefs().awake) {
                WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                wifiLock = wm.createWifiLock(android.net.wifi.WifiManager.WIFI_MODE_FULL, "mylock");
                wifiLock.acquire();
            }
            // The started flag is set and SplashActivity is notified only when every step above
            // has succeeded.
            SharedSettings.mServiceStarted = true;

            LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(
                    new Intent(SplashActivity.SERVICE_START_INTENT));
        } catch (Exception e) {
            Log.v(SERVICE_TAG, " Exception caught service onCreate");
            e.printStackTrace();
        }
    }

    public void StartAudioManager() {
        // The callback forwards each change in available audio devices to the call screen when one
        // is registered; with none registered the change is ignored.
        mAudioManager.start(new AppRTCAudioManager.AudioManagerEvents() {
            // This method will be called each time the number of available audio
            // devices has changed.
            @Override
            public void onAudioDeviceChanged(
                    AppRTCAudioManager.AudioDevice audioDevice, Set<AppRTCAudioManager.AudioDevice> availableAudioDevices) {

                if (CallStateHandler() != null) {
                    CallStateHandler().UpdateAudioDeviceChanged(audioDevice,availableAudioDevices);
                }
            }
        });


    }
    /**
     * Posts to mHandler, which is tied to the main looper because onCreate created it on the main
     * thread.
     */
    private void runOnUiThread(Runnable runnable) {
        mHandler.post(runnable);
    }

    /**
     * Bluetooth wins whenever a headset is available, connecting or connected, whatever device is
     * asked for; otherwise SPEAKER_PHONE picks the speaker and any other value the earpiece. The
     * route is stored as 2, 1 or 0. Example: asking for the speaker while SCO is connected stores
     * 2 and selects Bluetooth.
     */
    public void SwitchAudioRoute(AppRTCAudioManager.AudioDevice currentdevice) {

        runOnUiThread(new Runnable() {
            public void run() {

                // Public API for controlling which audio device (e.g. wired headset,
                // BT headset or phone speaker) to use for the call.
                SharedSettings settings = SharedSettings.Instance();

                if (GetAudioManager().BluetoothManager().getState() == AppRTCBluetoothManager.State.HEADSET_AVAILABLE ||
                        GetAudioManager().BluetoothManager().getState() == AppRTCBluetoothManager.State.SCO_CONNECTING ||
                        GetAudioManager().BluetoothManager().getState() == AppRTCBluetoothManager.State.SCO_CONNECTED)
                {
                    settings.setCurrentAudioRoute(2);
                    GetAudioManager().selectAudioDevice(AppRTCAudioManager.AudioDevice.BLUETOOTH);
                } else {
                    if (currentdevice == AppRTCAudioManager.AudioDevice.SPEAKER_PHONE) {
                        settings.setCurrentAudioRoute(1);
                        GetAudioManager().selectAudioDevice(AppRTCAudioManager.AudioDevice.SPEAKER_PHONE);
                    } else {
                        settings.setCurrentAudioRoute(0);
                        GetAudioManager().selectAudioDevice(AppRTCAudioManager.AudioDevice.EARPIECE);
                    }

                }

            }
        });



    }

    /**
     * Replaces any held lock with a high-performance one; a lock that exists but is not held is
     * kept as it is and acquired.
     */
    public void AcquireFullPowerWake() {
        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
            wifiLock=null;
        }

        if (wifiLock == null) {
            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiLock = wm.createWifiLock(android.net.wifi.WifiManager.WIFI_MODE_FULL_HIGH_PERF, "mylock1");
        }

        if (!wifiLock.isHeld()) {
            wifiLock.acquire();
        }

    }

    /**
     * Drops whichever lock is held and, when the awake preference is set, goes back to the
     * ordinary full lock used in onCreate; otherwise no Wi-Fi lock is left.
     */
    public void ReleaseFullPowerWake() {
        if (wifiLock!= null && wifiLock.isHeld()) {
            wifiLock.release();
            wifiLock=null;
        }
        UserPrefsSettings prefs = SharedSettings.Instance().UserPrefs();
        if (prefs.awake) {
            if (wifiLock == null) {
                WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                wifiLock = wm.createWifiLock(android.net.wifi.WifiManager.WIFI_MODE_FULL, "mylock");
            }

            if (!wifiLock.isHeld()) {
                wifiLock.acquire();
            }
        }
    }

    /**
     * Builds trialNotif, which UpdateTrialNotif needs; onCreate does not call this method, so it
     * must run before the first UpdateTrialNotif.
     */
    public void CreateEndTrialNotification() {
        mManager=(NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        //Configure the notification's details

        String title = getString(R.string.app_name);
        String body = getString(R.string.trial_message);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=co.jalrizo.sessiontalk"));

        PendingIntent pendingIntent = PendingIntent
                .getActivity(this, 0,intent,  FLAG_IMMUTABLE | FLAG_UPDATE_CURRENT);

        // The status, trial, missed-call, call-progress and voicemail builders share the
        // package-name channel, while the incoming-call and text builders add a suffix to it. On
        // API 26 and above each channel id must already exist for the notification to show.
        String NOTIFICATION_CHANNEL_ID = getApplicationContext().getPackageName();

        trialNotif = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.missed_notif);
    }

    /**
     * Missed-call builder with no content intent yet; UpdateMissedNotif sets one each time it
     * posts.
     */
    public void CreateMissedCallNotification() {
        mManager=(NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        //Configure the notification's details

        String title = getString(R.string.app_name);
        String body = getString(R.string.missed_call);

        Intent intent = new Intent(this, SplashActivity.class);

        PendingIntent pendingIntent = PendingIntent
                .getActivity(this, 0, intent, FLAG_IMMUTABLE|FLAG_UPDATE_CURRENT);
        String NOTIFICATION_CHANNEL_ID = getApplicationContext().getPackageName();

        missedNotif = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(body)
                .setSmallIcon(R.drawable.missed_notif);
    }

    /**
     * Silent call-progress builder; UpdateCallNotif adds the content intent and posts it under
     * callprogressId.
     */
    public void CreateCallNotification() {
        mManager=(NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        //Configure the notification's details

        String title = getString(R.string.app_name);
        String body = getString(R.string.call_progress);

        Intent intent = new Intent(this, SplashActivity.class);

        PendingIntent pendingIntent = PendingIntent
                .getActivity(this, 0, intent, FLAG_IMMUTABLE|FLAG_UPDATE_CURRENT);
        String NOTIFICATION_CHANNEL_ID = getApplicationContext().getPackageName();

        mCallProgressNotif = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setContentTitle(title)
                .setSound(null)
                .setContentText(body)
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.incoming_notif);
    }

    /**
     * Accept and reject share request code 0 but have different actions, so Android keeps them as
     * two PendingIntents; FLAG_UPDATE_CURRENT refreshes the extras of an existing one instead of
     * making another.
     */
    public PendingIntent AcceptCallBroadcast() {
        Intent acceptActionIntent = new Intent(INCOMING_CALL_ACCEPT_INTENT);
        // setPackage makes the broadcast explicit to this app, matching the not-exported receivers
        // registered in onCreate.
        acceptActionIntent.setPackage(getPackageName());
        acceptActionIntent.putExtra("incomingcall", "accept");
        return PendingIntent.getBroadcast(this, 0, acceptActionIntent, FLAG_IMMUTABLE | FLAG_UPDATE_CURRENT);
    }

    public PendingIntent RejectCallBroadcast() {
        Intent rejectActionIntent = new Intent(INCOMING_CALL_REJECT_INTENT);
        rejectActionIntent.setPackage(getPackageName());
        rejectActionIntent.putExtra("incomingcall", "reject");
        return PendingIntent.getBroadcast(this, 0, rejectActionIntent, FLAG_IMMUTABLE | FLAG_UPDATE_CURRENT);
    }

    /**
     * The heads-up call notification opens CallScreen as its full-screen intent, rings with the
     * default ringtone on the ring stream and carries Decline then Accept buttons wired to the two
     * receivers registered in onCreate.
     */
    public void CreateHeadsUpNotification() {

        mManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Create an intent that will be fired when the user clicks the notification.
        Intent intent = new Intent(this, CallScreen.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Opens CallScreen in a new task, clearing activities above an existing instance.
        PendingIntent fullScreenPendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        String NOTIFICATION_CHANNEL_ID = getApplicationContext().getPackageName();
        SharedSettings settings = SharedSettings.Instance();
        Config savedConfig = settings.GetConfig();
        mIncomingCallNotif = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID+ "_incomingcall")
                .setOngoing(false)
                .setAutoCancel(false)
                .setSmallIcon(R.drawable.callnotification)
                .setFullScreenIntent(fullScreenPendingIntent, true)
                .setColor(savedConfig.ThemeColor())
                .setContentTitle("Incoming Call")
                .setCategory(Notification.CATEGORY_CALL)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE), AudioManager.STREAM_RING)
                .setPriority(Notification.PRIORITY_MAX)
                .addAction(0, getString(R.string.decline), RejectCallBroadcast())
                .addAction(0, getString(R.string.accept), AcceptCallBroadcast());


    }

    /**
     * Cancelling first means the post below creates a new notification under
     * INCOMING_CALL_NOTIFICATION_ID rather than updating one still on screen. Failures, such as a
     * builder or manager that was never set, are swallowed.
     */
    public void UpdateIncomingCallNotif(String text) {
        try {
            CancelIncomingCallNotif();
            mIncomingCallNotif.setWhen(System.currentTimeMillis());
            mIncomingCallNotif.setContentText(text);
            Intent intent = new Intent(this, CallScreen.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            PendingIntent fullScreenPendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            Notification notif = mIncomingCallNotif.build();
            mIncomingCallNotif.setFullScreenIntent(fullScreenPendingIntent, true);

            mManager.notify(INCOMING_CALL_NOTIFICATION_ID, notif);
        } catch (Exception e) { }

    }

    /**
     * Both call methods need mCallManager, which exists only on API 23 and above.
     */
    public void StartIncomingCall(CallDisplayInfo ac) {
        mCallManager.startIncomingCall(ac,ac.calledPartyString);
    }

    public void StartOutgoingCall(int callId, CallDisplayInfo ac) {

        mCallManager.startOutgoingCall(callId,ac.dialledNumber);
    }

    public CallManager GetCallManager() { return mCallManager; }

    /**
     * Voicemail builder; UpdateVoicemailNotif fills in the account, the counts and the content
     * intent before each post.
     */
    public void CreateVoicemailNotification() {
        mManager=(NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        String title = getString(R.string.app_name);
        String body = getString(R.string.new_voicemail);

        Intent intent = new Intent(this, SplashActivity.class);

        PendingIntent pendingIntent = PendingIntent
                .getActivity(this, 0, intent, FLAG_IMMUTABLE|FLAG_UPDATE_CURRENT);
        Bitmap icon = BitmapFactory.decodeResource(getResources(),R.drawable.mail40);
        String NOTIFICATION_CHANNEL_ID = getApplicationContext().getPackageName();

        mVoicemailNotif = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setContentTitle(title)
                .setAutoCancel(true)
                .setContentText(body)
                .setSmallIcon(R.drawable.mail40);

    }

    /**
     * Text-message builder on the _text channel, ongoing and not auto-cancelled, so it stays until
     * smsId is cancelled.
     */
    public void CreateIncomingTextNotification() {
        mManager=(NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        String title = getString(R.string.app_name);
        String body = getString(R.string.incomingtext);
        Intent intent = new Intent(this, SplashActivity.class);
        PendingIntent pendingIntent = PendingIntent
                .getActivity(this, 0, intent, FLAG_IMMUTABLE|FLAG_UPDATE_CURRENT);
        String NOTIFICATION_CHANNEL_ID = getApplicationContext().getPackageName();
        mSMSTextNotif = new NotificationCompat.Builder(this,NOTIFICATION_CHANNEL_ID + "_text")
                .setContentTitle(title)
                .setContentText(body)
                .setOngoing(true)
                .setAutoCancel(false)
                .setPriority(Notification.PRIORITY_MAX)
                .setSmallIcon(R.drawable.ic_message);
    }

    /**
     * Posts the trial notification and shows a centred long toast; trialNotif and mManager must
     * already be set by CreateEndTrialNotification.
     */
    public void UpdateTrialNotif() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=co.jalrizo.sessiontalk"));
        PendingIntent pendingIntent = PendingIntent
                .getActivity(this, 0,intent,  FLAG_IMMUTABLE | FLAG_UPDATE_CURRENT);

        String body = getString(R.string.trial_message);
        trialNotif.setContentIntent(pendingIntent);
        trialNotif.setWhen(System.currentTimeMillis());
        Notification mNotification = trialNotif.build();
        mManager.notify(trialId,mNotification);
        CharSequence text = getString(R.string.trial_message_toast);
        int duration = Toast.LENGTH_LONG;
        Toast toast = Toast.makeText(this, text, duration);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * The cancel methods use mManager, which any Create notification method sets; before one has
     * run they throw.
     */
    public void CancelIncomingCallNotif() {
        mManager.cancel(INCOMING_CALL_NOTIFICATION_ID);
    }

    public void CancelCallNotif() {
        mManager.cancel(callprogressId);
    }

    public void CancelPushExpiry() { mManager.cancel(SessionPushMessaging.pushExpiryId); }

    public void CancelMissedNotif() {
        mManager.cancel(missedcallId);
    }

    /**
     * The content intent is set afresh before every post, so tapping opens SessionTalkActivity.
     */
    public void UpdateCallNotif() {
        try {

            Intent intent = new Intent(this, SessionTalkActivity.class);

            PendingIntent pendingIntent = PendingIntent
                    .getActivity(this, 0, intent, FLAG_IMMUTABLE | FLAG_UPDATE_CURRENT);

            mCallProgressNotif.setContentIntent(pendingIntent);
            // A pattern of a single 0 has no on-period, so posting this notification does not
            // vibrate.
            long[] mVibratePattern = {0L};
            mCallProgressNotif.setVibrate(mVibratePattern);
            mCallProgressNotif.setWhen(System.currentTimeMillis());
            Notification mNotification = mCallProgressNotif.build();
            // Assigning flags replaces every flag the builder set with FLAG_AUTO_CANCEL alone.
            mNotification.flags = Notification.FLAG_AUTO_CANCEL;
            mManager.notify(callprogressId, mNotification);
        }  catch (Exception e) {
        }
    }

    /**
     * Example: a count of 1 for user 200 gives 200, a newline, then 1 and the missed_call string;
     * any other count uses the missed_calls string. onStartCommand always passes 1.
     */
    public void UpdateMissedNotif(int numberofmissed,String uri) {

        Intent intent = new Intent(this, SessionTalkActivity.class);
        String ticker;
        if (numberofmissed == 1) {
            ticker =  uri + "\n" + numberofmissed + " " + getString(R.string.missed_call);
        } else {
            ticker =  uri + "\n" + numberofmissed + " " + getString(R.string.missed_calls);
        }

        missedNotif.setTicker(ticker);
        missedNotif.setContentText(ticker);
        missedNotif.setWhen(System.currentTimeMillis());
        PendingIntent pendingIntent = PendingIntent
                .getActivity(this, 0, intent, FLAG_IMMUTABLE|FLAG_UPDATE_CURRENT);
        missedNotif.setContentIntent(pendingIntent);

        Notification mNotification = missedNotif.build();

        mManager.notify(missedcallId,mNotification);

    }

    /**
     * Posts only when no MessageDetailActivity is registered, so an open conversation screen
     * suppresses the notification.
     */
    public void UpdateIncomingTextNotif(String sender, String body) {
        if (MessageHandler() == null) {
            String ticker = " " + sender;
            mSMSTextNotif.setTicker(ticker);
            mSMSTextNotif.setContentText(body);
            mSMSTextNotif.setWhen(System.currentTimeMillis());
            Intent intent = new Intent(this, SessionTalkActivity.class);
            PendingIntent pendingIntent = PendingIntent
                    .getActivity(this, 0, intent, FLAG_IMMUTABLE|FLAG_UPDATE_CURRENT);
            mSMSTextNotif.setContentIntent(pendingIntent);
            Notification mNotification = mSMSTextNotif.build();
            // Sound and vibration defaults are added to the built notification, on top of what the
            // builder set.
            mNotification.defaults |= Notification.DEFAULT_VIBRATE;
            mNotification.defaults |= Notification.DEFAULT_SOUND;
            mManager.notify(smsId,mNotification);
        }
    }

    /**
     * Empty strings count as 0, and a null or non-numeric value sends both counts to 0 through the
     * catch. Example: new 3 and old 2 give a two-line body; new 3 and old empty give the first
     * line only; new empty and old 5 leave newnumb 0.
     */
    public void UpdateVoicemailNotif(String _new_messages, String _old_messages, String accountName) {
        String title = getString(R.string.app_name);
        String ticker = getString(R.string.new_voicemail);
        String body;
        int newnumb = 0;
        int oldnumb = 0;
        try {
            if (!_new_messages.equals("") || !_old_messages.equals("")) {
                if (_old_messages.equals("")) {
                    newnumb = Integer.parseInt(_new_messages);
                } else if (_new_messages.equals("")) {
                    oldnumb = Integer.parseInt(_old_messages);
                } else {
                    newnumb = Integer.parseInt(_new_messages);
                    oldnumb= Integer.parseInt(_old_messages);
                }
            }
        } catch (Exception e) {
            newnumb = 0;
            oldnumb = 0;
        }
        // With no new messages the voicemail notification is not posted; the status notification
        // is refreshed instead.
        if (newnumb == 0) {
            UpdateNotification();
        } else {
            if (newnumb > 0 && oldnumb > 0) {
                body = _new_messages + " " + getString(R.string.new_messages)+ "\r\n" + _old_messages + " " + getString(R.string.old_messages);
            } else if (newnumb > 0 && oldnumb == 0) {
                body = _new_messages + " " + getString(R.string.new_messages);
            } else {
                // Reached only when newnumb is negative, for example from -1, and then the
                // notification has no text.
                body = null;
            }
            mVoicemailNotif.setTicker(ticker);
            mVoicemailNotif.setContentTitle(accountName);
            mVoicemailNotif.setContentText(body);
            mVoicemailNotif.setWhen(System.currentTimeMillis());
            Intent intent = new Intent(this, SessionTalkActivity.class);
            PendingIntent pendingIntent = PendingIntent
                    .getActivity(this, 0, intent, FLAG_IMMUTABLE|FLAG_UPDATE_CURRENT);
            mVoicemailNotif.setContentIntent(pendingIntent);
            Notification mNotification = mVoicemailNotif.build();
            mNotification.defaults |= Notification.DEFAULT_VIBRATE;
            mNotification.defaults |= Notification.DEFAULT_SOUND;
            mManager.notify(voicemailId,mNotification);

        }
    }

    /**
     * Counts each account as online when its display state is REGISTERED and offline otherwise; a
     * profile with no DisplayState entry throws, and the catch skips the post.
     */
    public void UpdateNotification() {
        try {
            SharedSettings settings = SharedSettings.Instance();
            int numberofaccounts = settings.SipAccounts().size();

            List<String> offlineaccounts;
            List<String> onlineaccounts;
            int offlinecount=0;
            int onlinecount=0;
            int display_state;

            offlineaccounts = new ArrayList<String>();
            onlineaccounts = new ArrayList<String>();
            for (Profile profile : settings.SipAccounts()) {
                display_state = settings.DisplayState().get(profile.ProfileId).state.ordinal();
                if (display_state == RegistrationDisplayState.REGISTERED.ordinal()) {
                    onlinecount++;
                    onlineaccounts.add(profile.AccountName);
                } else {
                    offlinecount++;
                    offlineaccounts.add(profile.AccountName);
                }
            }

            String statusloggedin;
            statusloggedin = getString(R.string.not_registered);
            // With no accounts the status shows the no-accounts title and the error icon.
            if (numberofaccounts == 0) {
                statusloggedin = getString(R.string.top_level_noaccounts_title);
                mNotice.setTicker(statusloggedin);
                mNotice.setSmallIcon(R.drawable.notiferror);
            } else {
                // The checks run in this order, so one offline account is named even when others
                // are online, and one online account is named only when offlinecount is not 1.
                // Example: 3 accounts with 1 online names that account as registered; 4 with 2
                // online gives multiple_notregistered; 2 both online gives
                // all_accounts_registered.
                if (offlinecount == 1) {

                    statusloggedin = offlineaccounts.get(0) + " " + getString(R.string.not_registered);
                    mNotice.setTicker(statusloggedin);
                    mNotice.setSmallIcon(R.drawable.notiferror);
                } else if (onlinecount == 1) {
                    statusloggedin = onlineaccounts.get(0) + " " + getString(R.string.registered);
                    mNotice.setTicker(statusloggedin);
                    mNotice.setSmallIcon(R.drawable.notifreg);
                } else if (onlinecount == numberofaccounts) {
                    statusloggedin = getString(R.string.all_accounts_registered);
                    mNotice.setTicker(statusloggedin);
                    mNotice.setSmallIcon(R.drawable.notifreg);
                } else if (offlinecount == numberofaccounts) {
                    statusloggedin = getString(R.string.all_accounts_notregistered);
                    mNotice.setTicker(statusloggedin);
                    mNotice.setSmallIcon(R.drawable.notiferror);
                } else if (offlinecount > 1) {
                    statusloggedin = getString(R.string.multiple_notregistered);
                    mNotice.setTicker(statusloggedin);
                    mNotice.setSmallIcon(R.drawable.notiferror);
                }

            }

            // Tapping the status notification opens SessionTalkActivity, reusing an instance
            // already on top.
            Intent notificationIntent = new Intent(this, SessionTalkActivity.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, FLAG_IMMUTABLE|FLAG_UPDATE_CURRENT);

            CharSequence contentTitle = getString(R.string.app_name); // expanded message title
            CharSequence contentText = statusloggedin; // expanded message text

            mNotice.setWhen(System.currentTimeMillis());
            // The zero-length pattern keeps the update from vibrating, while the sound and light
            // defaults still apply.
            long[] mVibratePattern = {0L};

            mNotice.setVibrate(mVibratePattern);
            mNotice.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);
            mNotice.setContentText(contentText);
            mNotice.setContentIntent(contentIntent);

            Notification mNotification = mNotice.build();
            // Reposting under registerId updates the foreground notification started by
            // ServiceForeground; the REG_STATUS broadcast then announces the change within the
            // app.
            mManager.notify(registerId, mNotification);
            LocalBroadcastManager.getInstance(SessionTalkApp.getContext()).sendBroadcast(
                    new Intent(getPackageName() + "REG_STATUS"));
        } catch (Exception e) {
            Log.v(SERVICE_TAG,"Exception UpdateNotification " );
        }
    }

    /**
     * Queues AppStart on the connection-state code; like every sender it needs mServiceHandler
     * from onCreate.
     */
    public void SendAppStartMessage() {
        Message msg = mServiceHandler.obtainMessage();
        Events.AppStart event = new Events.AppStart();
        msg.obj = event;
        msg.what = mConnectionEventId;  //specifies msg ID
        Log.v(SERVICE_TAG, " Sending AppStart ");
        mServiceHandler.sendMessage(msg);
    }

    /**
     * Destroy carries no object; ServiceHandler calls SyncDestroyUserAgent for it.
     */
    public void SendDestroyUAMessage() {
        Message msg = mServiceHandler.obtainMessage();
        msg.what = mDestroyUAId;  //specifies msg ID
        Log.v(SERVICE_TAG, " Sending Destroy ");
        mServiceHandler.sendMessage(msg);
    }

    /**
     * Only profiles without a tunnel, or with Continuous push registration, get a ProfileChanged
     * event; for the rest this does nothing. GetProfile must return a profile for the given id.
     */
    public void SendProfileChangedMessage(int profileId) {
        Message msg = mServiceHandler.obtainMessage();
        SharedSettings settings = SharedSettings.Instance();
        Profile mProfile = settings.GetProfile(profileId);

        if(!mProfile.EnableTunnel || mProfile.PushRegistrationMode.equals("Continuous")) {
            Events.ProfileChanged obj = new Events.ProfileChanged(profileId);
            msg.obj=obj;
            msg.what = mRegEventId;
            Log.v(SERVICE_TAG," SendProfileChangedMessage "+profileId);
            mServiceHandler.sendMessage(msg);
        }
    }

    /**
     * Lets callers pause and resume the network listener set up in onCreate; Cleanup also stops
     * it.
     */
    public void StartListeningNetwork() {
        mListener.startListening(getApplicationContext());
    }

    public void StopListeningNetwork() {
        mListener.stopListening();
    }

    /**
     * Tunnel accounts join the tunnel list, get a retry event now and a StartTunnelRegEvent 2 s
     * later on the main thread; other accounts join the registration list and get RegInitEvent at
     * once.
     */
    public void NewAccountAdded(int profileId) {
        try {
            final Profile p = SharedSettings.Instance().GetProfile(profileId);
            if(p.EnableTunnel) {
                mControl.AddProfileToTMList(profileId);
                SendTunnelEvent(new Events.TunnelRegRetryEvent(p.ProfileId));
                mHandler.postDelayed(new Runnable()
                {
                    public void run()
                    {
                        Events.StartTunnelRegEvent obj = new Events.StartTunnelRegEvent(p.ProfileId);
                        SendTunnelEvent(obj);
                    }
                }, 2000);
            } else {
                mControl.AddProfileToSMList(profileId);
                Events.RegInitEvent obj = new Events.RegInitEvent(profileId);
                SendRegistrationEvent(obj);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public void ProfileChanged(int profileId) {
        mControl.UpdateProfileChanged(profileId);
    }

    /**
     * Each save and load opens the database, does one operation and closes it in finally, so the
     * database is closed even on failure; save failures are dropped without a log.
     */
    public void SaveCallLog() {
        try {
            mDatasource.openWrite();
            SharedSettings settings = SharedSettings.Instance();
            mDatasource.insertRecents(settings.CallSummaryList());
        } catch (Exception e) {
        } finally {
            mDatasource.close();
        }
    }

    /**
     * A null result leaves the call summary list already in SharedSettings unchanged.
     */
    public void LoadCallLog() {
        try {
            mDatasource.openRead();
            ArrayList<CallSummary> callsummarylist = (ArrayList<CallSummary>) mDatasource.getRecents();
            SharedSettings settings = SharedSettings.Instance();
            if (callsummarylist != null) {
                settings.SetCallSummaryList(callsummarylist);
            } else {
                Log.v(SERVICE_TAG, " ArrayList<CallSummary>is null");
            }
        } catch (Exception e) {
        } finally {
            mDatasource.close();
        }
    }

    /**
     * Same pattern as LoadCallLog: a null result keeps the message list already held.
     */
    public void LoadMessages() {
        try {
            mDatasource.openRead();
            ArrayList<MessageSummary> messagesummarylist = (ArrayList<MessageSummary>) mDatasource.getMessages();
            SharedSettings settings = SharedSettings.Instance();
            if (messagesummarylist!= null) {
                settings.SetMessageSummaryList(messagesummarylist);
            } else {
                Log.v(SERVICE_TAG, " ArrayList<MessageSummary>is null");
            }
        } catch (Exception e) {
        } finally {
            mDatasource.close();
        }
    }

    public void SaveMessages() {
        try {
            mDatasource.openWrite();
            SharedSettings settings = SharedSettings.Instance();
            mDatasource.insertMessages(settings.MessageSummaryList());
        } catch (Exception e) {
        } finally {
            mDatasource.close();
        }
    }

    public void SaveFavorites() {
        try {
            mDatasource.openWrite();
            SharedSettings settings = SharedSettings.Instance();
            mDatasource.insertFavorites(settings.FavoritesList());
        } catch (Exception e) {
        } finally {
            mDatasource.close();
        }
    }

    public void SaveConfig() {
        try {
            mDatasource.openWrite();
            SharedSettings settings = SharedSettings.Instance();
            mDatasource.insertConfig(settings.GetConfig());
        } catch (Exception e) {
        } finally {
            mDatasource.close();
        }
    }

    /**
     * After loading, the favourites map is forced to exactly 12 slots. A map of any other size,
     * for example 5 stored entries, is cleared and refilled with keys 0 to 11 mapped to null,
     * dropping what it held; a null map is left null.
     */
    public void LoadFavorites() {
        try {
            mDatasource.openRead();
            HashMap<Integer, ImageInfo> imagesforfavorites = (HashMap<Integer, ImageInfo>) mDatasource.getFavorites();
            SharedSettings settings = SharedSettings.Instance();
            if (imagesforfavorites != null) {
                settings.SetFavoritesList(imagesforfavorites);
            } else {
                Log.v(SERVICE_TAG," HashMap<Integer, ImageInfo> is null");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            HashMap<Integer, ImageInfo> imagesforfavorites = SharedSettings.Instance().FavoritesList();
            if (imagesforfavorites != null && imagesforfavorites.size() != 12) {
                imagesforfavorites.clear();
                for (int i = 0; i < 12; i++) {
                    imagesforfavorites.put(new Integer(i), null);
                }
            }

            mDatasource.close();
        }
    }

    public void SaveProfiles() {
        try {
            mDatasource.openWrite();
            SharedSettings settings = SharedSettings.Instance();
            mDatasource.insertSIPProfiles(settings.SipAccounts());
        } catch (Exception e) {
        } finally {
            mDatasource.close();
        }
    }

    /**
     * Fills defaults for fields stored profiles may lack, then installs the list. A null list or
     * any failure lands in the catch, which installs an empty list, so SipAccounts holds an empty
     * list after a failed load.
     */
    public void loadAccounts() {
         try {

             mDatasource.openRead();
            ArrayList<Profile> profilelist = (ArrayList<Profile>) mDatasource.getSIPProfiles();

            // Default any fields missing from stored profiles
             for (Profile profile : profilelist) {
                 // Missing strings become empty, or take the fixed default given, so later code
                 // such as SendProfileChangedMessage can call equals on them.
                 if (profile.balanceCheck == null) {
                     profile.balanceCheck = new String("");
                 }
                 if (profile.CloudRules == null) {
                     profile.CloudRules = new ArrayList<>();
                 }
                 if (profile.StaticIP == null || profile.StaticIP.equals("")) {
                     profile.StaticIP = new String("192.168.0.250:22222");
                 }
                 if (profile.PushProxy == null) {
                     profile.PushProxy = new String("");
                 }
                 if (profile.IPVersion == null || profile.IPVersion.equals("")) {
                     profile.IPVersion = new String("PreferIPV4");
                 }

                 if (profile.SipTraversal == null || profile.SipTraversal.equals("")) {
                     profile.SipTraversal = new String("Private");
                 }

                 if (profile.ProvisionPassword == null) {
                     profile.ProvisionPassword = new String("");
                 }
                 if (profile.ProvisionUsername == null) {
                     profile.ProvisionUsername = new String("");
                 }
                 if (profile.SipTraversal == null) {
                     profile.SipTraversal = new String("");
                 }
                 if (profile.Subdomain == null) {
                     profile.Subdomain = new String("");
                 }
                 if (profile.IncomingCallerId == null) {
                     profile.IncomingCallerId = new String("FromUsername");
                 }
                 if (profile.CallerIdMethod == null) {
                     profile.CallerIdMethod = new String("");
                 }
                 if (profile.CallerId == null) {
                     profile.CallerId = new String("");
                 }
                 if (profile.PushRegistrationMode == null) {
                     profile.PushRegistrationMode = new String("Standard");
                 }
                 // A missing outbound domain also turns outbound use off, so the two fields stay
                 // consistent.
                 if (profile.OutboundDomain == null) {
                     profile.OutboundDomain = new String("");
                     profile.OutboundEnabled = false;
                 }

                 if (profile.OutboundTransport == null) {
                     profile.OutboundTransport = new String("UDP");
                 }

                 if (profile.EncryptAudio == null) {
                     profile.EncryptAudio = new String("Disabled");
                 }

                 // G722 comes first in the Wi-Fi list and GSM first in the 3G list; G729A is
                 // listed but disabled in both.
                 if (profile.CodecsWifiArray == null) {
                     profile.CodecsWifiArray = new ArrayList<SerializablePair>();
                     profile.CodecsWifiArray.add(new SerializablePair("G722", true));
                     profile.CodecsWifiArray.add(new SerializablePair("G711U", true));
                     profile.CodecsWifiArray.add(new SerializablePair("G711A", true));
                     profile.CodecsWifiArray.add(new SerializablePair("GSM", true));
                     profile.CodecsWifiArray.add(new SerializablePair("iLBC", true));
                     profile.CodecsWifiArray.add(new SerializablePair("G729A", false));
                 }

                 if (profile.Codecs3GArray == null) {
                     profile.Codecs3GArray = new ArrayList<SerializablePair>();
                     profile.Codecs3GArray.add(new SerializablePair("GSM", true));
                     profile.Codecs3GArray.add(new SerializablePair("iLBC", true));
                     profile.Codecs3GArray.add(new SerializablePair("G711U", true));
                     profile.Codecs3GArray.add(new SerializablePair("G711A", true));
                     profile.Codecs3GArray.add(new SerializablePair("G722", true));
                     profile.Codecs3GArray.add(new SerializablePair("G729A", false));
                 }

                 if (profile.VideoCodecsWifiArray == null) {
                     profile.VideoCodecsWifiArray = new ArrayList<SerializablePair>();
                     profile.VideoCodecsWifiArray.add(new SerializablePair("VP8", true));
                 }

                 if (profile.VideoCodecs3GArray == null) {
                     profile.VideoCodecs3GArray = new ArrayList<SerializablePair>();
                     profile.VideoCodecs3GArray.add(new SerializablePair("VP8", true));
                 }

                 // A zero sequence is replaced by a random value from 0 to 999999998; a draw of 0
                 // leaves it zero, so it is drawn again on the next load.
                 if (profile.RegCseq == 0) {
                     SecureRandom random = new SecureRandom();
                     int num = random.nextInt(999999999);
                     profile.RegCseq= num;
                 }

                 // Example: a draw of 255 gives the call id ff; the id is lowercase hex without
                 // padding.
                 if (profile.RegCallId == null) {
                     SecureRandom random = new SecureRandom();
                     int num = random.nextInt(999999999);
                     String callidhex = Integer.toHexString(num);
                     profile.RegCallId = callidhex;
                 }

            }


            SharedSettings settings = SharedSettings.Instance();

            if (profilelist!= null) {
                settings.SetSIPAccounts(profilelist);
            } else {
                Log.v(SERVICE_TAG, " ArrayList<Profile> is null");
            }
        } catch (Exception e) {
            Log.v(SERVICE_TAG, " Exception caught service loadAccounts");
            ArrayList<Profile> profilelist = new ArrayList<Profile>();
            SharedSettings settings = SharedSettings.Instance();
            settings.SetSIPAccounts(profilelist);
            e.printStackTrace();
        } finally {
            mDatasource.close();
        }
    }


    /**
     * Writes the in-memory preferences, including any device token fetched since, to the database.
     */
    public void SaveUserPreferences() {
        try {
            Log.v(SERVICE_TAG, "SaveUserPreferences"  );
            mDatasource.openWrite();
            SharedSettings settings = SharedSettings.Instance();
            mDatasource.insertPrefs(settings.UserPrefs());
            Log.v(SERVICE_TAG, "save custom dns ="+settings.UserPrefs().customdns);
        } catch (Exception e) {
        } finally {
            mDatasource.close();
        }
    }

    /**
     * A null result leaves the preferences in SharedSettings as they were; otherwise missing DNS,
     * push and telecom fields get defaults before the object is installed.
     */
    public void loadUserPreferences() {
        try {
            mDatasource.openRead();
            UserPrefsSettings prefs = (UserPrefsSettings) mDatasource.getPreferences();
            SharedSettings settings = SharedSettings.Instance();
            if (prefs!= null) {
                Log.v(SERVICE_TAG, "load custom dns ="+prefs.customdns);

                if (prefs.pushservers == null) {
                    prefs.pushservers = new ArrayList<>();
                }
                // Empty or missing name servers get fixed public defaults.
                if (prefs.nameserver1 == null || prefs.nameserver1.equals("")) {
                    prefs.nameserver1 = new String("8.8.8.8");
                }

                if (prefs.nameserver2 == null || prefs.nameserver2.equals("")) {
                    prefs.nameserver2 = new String("8.8.4.4");
                }
                // The default push server comes from SessionTalkActivity.
                if (prefs.defaultpush == null || prefs.defaultpush.equals("")) {
                    prefs.defaultpush = SessionTalkActivity.DefaultPushServer();
                }

                // telecomMode defaults to Default on API 23 and above, where CallManager exists,
                // and to Disabled below; onStartCommand and Cleanup start and stop the telephony
                // listener only for Disabled.
                if (prefs.telecomMode == null || prefs.telecomMode.equals("")) {
                    if (Build.VERSION.SDK_INT >= 23) {
                        prefs.telecomMode = new String("Default");
                    } else {
                        prefs.telecomMode = new String("Disabled");
                    }

                }

                settings.SetPrefsSettings(prefs);
            } else {
                Log.v(SERVICE_TAG, " UserPrefsSettings is null");
            }
        } catch (Exception e) {
            Log.v(SERVICE_TAG, " Exception caught service loadUserPreferences"  );
        } finally {
            mDatasource.close();
        }

    }

    /**
     * A null config keeps the one already held; an exception installs a fresh Config.
     */
    public void loadConfig() {
        SharedSettings settings = SharedSettings.Instance();

        try {
            mDatasource.openRead();
            Config config = (Config) mDatasource.getConfig();

            if (config!= null) {
                settings.SetConfig(config);
            } else {
                Log.v(SERVICE_TAG, " Config is null");
            }
        } catch (Exception e) {
            Log.v(SERVICE_TAG, " Exception caught service loadUserPreferences"  );
            Config config = new Config();
            settings.SetConfig(config);
        } finally {
            mDatasource.close();
        }
    }


    /**
     * Rebuilds mNotice with the not-registered text and puts the service in the foreground under
     * registerId. It runs from onCreate and from every onStartCommand, so each start resets the
     * status text until UpdateNotification or SetPushNotification posts again.
     */
    public void ServiceForeground() {

        Intent notificationIntent = new Intent(this, SplashActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        final PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, FLAG_IMMUTABLE|FLAG_UPDATE_CURRENT);
        CharSequence contentTitle = getString(R.string.app_name); // expanded message title
        CharSequence contentText = getString(R.string.not_registered); // expanded message text
        String NOTIFICATION_CHANNEL_ID = getApplicationContext().getPackageName();
        mNotice = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setContentTitle(contentTitle)
                .setSound(null)
                .setAutoCancel(true)
                .setContentText(contentText)
                .setSmallIcon(R.drawable.notiferror)
                .setContentIntent(contentIntent)
                .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE);


        // From API 29 the phone call, camera and microphone foreground types are declared
        // together; earlier versions take no type.
        int foregroundtype = ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL | ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
                | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(registerId,mNotice.build(), foregroundtype);
        } else {
            startForeground(registerId,mNotice.build());
        }
    }

    /**
     * Runs for every start, including a sticky restart with a null intent. Extras are checked in
     * the order sipId, msgprofileId, voicemailsipId, missedSipId, and only the first present is
     * handled; a CALL action with a phone extra is then handled on its own.
     */
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            ServiceForeground();

            final SharedSettings settings = SharedSettings.Instance();

            // The telephony listener is used only when telecom integration is Disabled; Cleanup
            // makes the same check before stopping it.
            if (settings.UserPrefs().telecomMode.equals("Disabled")) {
                mTelephonyListener.startListening(getApplicationContext());
            }

            Log.v(SERVICE_TAG, " Service onStartCommand");
            final String incomingCallsMode = settings.UserPrefs().incomingCallsMode;
            Log.v(SERVICE_TAG, "Incoming call mode is " + incomingCallsMode);

            if (intent != null) {

                final String sipid = intent.getStringExtra("sipId");
                String profileId = intent.getStringExtra("voicemailsipId");
                String missedsipid = intent.getStringExtra("missedSipId");
                String msgsipid =  intent.getStringExtra("msgprofileId");

                final String callId =  intent.getStringExtra("callId");
                String  appstart =  intent.getStringExtra("appStart");

                if (sipid != null) {
                    int sipId = Integer.parseInt(sipid);

                    // DisplayState must hold an entry for the profile, or this throws into the
                    // outer catch.
                    RegistrationDisplayState state = settings.DisplayState().get(sipId).state;
                    Profile mProfile = settings.GetProfile(sipId);

                    // The test call id only shows the test-push toast; no call is started.
                    if (callId.equals(testCallId)) {
                         Context context = SessionTalkApp.getContext();
                         CharSequence message = context.getString(R.string.testpushok);
                         int duration = Toast.LENGTH_LONG;
                         Toast toast = Toast.makeText(context, message, duration);
                         toast.setGravity(Gravity.CENTER, 0, 0);
                         toast.show();
                    } else {
                        // In Push mode a push call starts the engine unless the profile uses
                        // Standard push registration and is already REGISTERED. Example: Push
                        // mode, Standard profile, REGISTERED does nothing here; the same profile
                        // while unregistered queues PushExpiryEvent then PushAppStartEvent.
                        if (incomingCallsMode.equals("Push") && ((!mProfile.PushRegistrationMode.equals("Standard")) || (state != RegistrationDisplayState.REGISTERED))) {
                            Log.v(SERVICE_TAG, " Service Push call received");
                            Events.PushExpiryEvent push = new Events.PushExpiryEvent();
                            SendConnectionStateEvent(push);
                            Events.PushAppStartEvent obj = new Events.PushAppStartEvent(sipId,callId);
                            SendConnectionStateEvent(obj);
                            SetUsePushStart(false);
                        }
                    }
                } else if (msgsipid != null)  {
                    // A pushed text queues AppStart before the message event, so the engine start
                    // is processed first.
                    int sipId = Integer.parseInt(msgsipid);
                    TextMessageInfo info = (TextMessageInfo)intent.getSerializableExtra("info");
                    Events.AppStart obj = new Events.AppStart();
                    SendConnectionStateEvent(obj);
                    Events.TextMessageEvent event = new Events.TextMessageEvent(sipId,info);
                    SendConnectionStateEvent(event);

                } else if (profileId != null) {
                    int sipId = Integer.parseInt(profileId);

                    // The voicemail extra carries the counts as strings, which
                    // UpdateVoicemailNotif parses.
                    NotifyInfo notifyinfo = (NotifyInfo)intent.getSerializableExtra("voicemail");
                    Profile profile = settings.GetProfile(sipId);
                    UpdateVoicemailNotif(notifyinfo.new_messages, notifyinfo.old_messages, profile.AccountName);

                } else if (missedsipid != null) {
                    Integer.parseInt(missedsipid);
                    String uri = intent.getStringExtra("remoteuser");
                    // Each pushed missed call posts a count of 1, replacing the previous
                    // missed-call notification under missedcallId.
                    UpdateMissedNotif(1, uri);
                }
            } else {
                // A null intent comes from Android restarting a sticky service; Standard and Push
                // modes both queue AppStart, and any other mode starts nothing.
                Log.v(SERVICE_TAG,  "onStartCommand  appStart ");
                if (incomingCallsMode.equals("Standard")) {
                    Log.v(SERVICE_TAG,  "onStartCommand RunInBackground ");
                    SendConnectionStateEvent(new Events.AppStart());
                } else if (incomingCallsMode.equals("Push")) {
                    SendConnectionStateEvent(new Events.AppStart());
                }
            }

            // Handle calls coming for this SessionTalk app
            Log.v(SERVICE_TAG,  "onServiceConnected ");
            if(intent != null) {
                final String actiont = intent.getAction();
                // An external CALL request opens SessionTalkActivity with the number 2 s later,
                // via the main-thread handler.
                if (actiont != null && actiont.equals("android.intent.action.CALL")) {
                    final String number = intent.getStringExtra("phone");
                    if (number != null)  {
                        Log.v(SERVICE_TAG, number);
                        // Start SessionTalkActivity to dial the number

                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Log.v(SERVICE_TAG, "Start SessionTalk Activity ");
                                    Intent newintent = new Intent(BackgroundEngine.this, SessionTalkActivity.class);
                                    newintent.setAction(actiont);
                                    newintent.putExtra("phone", number);
                                    startActivity(newintent);
                                } catch (Exception e) {

                                }
                            }
                        }, 2000);

                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Only Standard mode asks Android to restart the service after it has been killed.
        UserPrefsSettings prefs = SharedSettings.Instance().UserPrefs();
        if (prefs != null && prefs.incomingCallsMode.equals("Standard")) {
            return START_STICKY;
        } else {
            return START_NOT_STICKY;
            // if Service killed by OS, will not restart automatically
            // START_STICKY will restart the Service automatically
        }
	}

    public void StopEngine() {
        stopSelf();
    }

    //cleanup sets service to uninitialized state so can be restarted if necessary
    public void Cleanup() {
        // All steps sit in one try, so an exception stops the ones after it; the catch still
        // resets welcomeScreenShown.
        try {
            // Releases the shared EGL context and clears CallControl's copy as well.
            if (rootEglBase != null) { rootEglBase.release(); rootEglBase = null; mCallControl.SetRootEglBase(rootEglBase);}

                mListener.stopListening();

                mListener.unregisterHandler(mServiceHandler);

                final SharedSettings settings = SharedSettings.Instance();

                if (settings.UserPrefs().telecomMode.equals("Disabled")) {
                    mTelephonyListener.stopListening(getApplicationContext());
                }
                mTelephonyListener.unregisterHandler(mServiceHandler);

                if (mAudioManager != null) {

                    mAudioManager.stop();
                    mAudioManager = null;

                }

                LocalBroadcastManager.getInstance(this).unregisterReceiver(mTunnelEventReceiver);
                LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegEventReceiver);
                LocalBroadcastManager.getInstance(this).unregisterReceiver(mConnectionEventReceiver);
                LocalBroadcastManager.getInstance(this).unregisterReceiver(mPushCallReceiver);
                LocalBroadcastManager.getInstance(this).unregisterReceiver(mPrefsEventReceiver);

                unregisterReceiver(mIncomingCallAcceptEventReceiver);
                unregisterReceiver(mIncomingCallRejectEventReceiver);

                // These assignments are reached only after every unregister above has succeeded.
                mRegEventReceiver=null;
                mConnectionEventReceiver = null;
                mPrefsEventReceiver=null;

                    UserPrefsSettings prefs = settings.UserPrefs();
                    // Both locks are released here, so nothing keeps the CPU or Wi-Fi awake after
                    // cleanup.
                    if (wifiLock != null && wifiLock.isHeld()) {
                        wifiLock.release();
                        wifiLock=null;
                    }

                    if (wl != null && wl.isHeld()) {
                        wl.release();
                        wl=null;
                    }

            CancelNotification(this);
            CancelCallNotif();

                // commit writes synchronously, so the reset is stored before the service goes
                // away.
                SharedPreferences.Editor editor = mPrefs.edit();
                editor.putBoolean(welcomeScreenShownPref, false);
                editor.commit(); // Very important to save the preference
        } catch (Exception e) {
            SharedPreferences.Editor editor = mPrefs.edit();
            editor.putBoolean(welcomeScreenShownPref, false);
            editor.commit(); // Very important to save the preference
        }

    }
	/**
	 * Runs after stopSelf, or when Android destroys the service.
	 */
	@Override
	public void onDestroy() {

        Log.v(SERVICE_TAG, "----------------  Service exiting --------------");
        // A service stopped without ExitBackgroundEngine is cleaned up here too. After an exit,
        // Cleanup has already run through and cleared mRegEventReceiver, so it is not run again.
        if (mRegEventReceiver != null) {
            Cleanup();
        }
        // The flags are reset so a later start of the service begins from scratch.
        SharedSettings.mServiceStarted = false;
        SharedSettings.mServiceShuttingDown = false;
        // Quitting the looper discards messages still queued, so events sent just before
        // destruction are not processed.
        mServiceLooper.quit();
        mHandlerThread.quit();
        mHandlerThread.interrupt();
        mHandlerThread = null;

	}

    /**
     * Static so callers without the service can clear its notifications. It cancels by id the
     * voicemail, text, call-progress and status notifications; missed-call, incoming-call and
     * trial notifications stay.
     */
    public static void CancelNotification(Context context) {
        SharedSettings settings = SharedSettings.Instance();
        String service = Context.NOTIFICATION_SERVICE;
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(service);
        notificationManager.cancel(voicemailId);
        notificationManager.cancel(smsId);
        notificationManager.cancel(callprogressId);
        notificationManager.cancel(registerId);
    }

    /**
     * Only in Push mode: marks the status notification as Push with the registered icon, replacing
     * the registration text UpdateNotification shows.
     */
    public void SetPushNotification() {
        SharedSettings settings = SharedSettings.Instance();
        UserPrefsSettings prefs = settings.UserPrefs();
        if (prefs.incomingCallsMode.equals("Push")) {
            mNotice.setSmallIcon(R.drawable.notifreg);
            mNotice.setWhen(System.currentTimeMillis());
            mNotice.setContentText("Push");
            mNotice.setTicker("Push");
            Intent intent = new Intent(this, SessionTalkActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, FLAG_IMMUTABLE|FLAG_UPDATE_CURRENT);
            mNotice.setContentIntent(contentIntent);
            Notification notif = mNotice.build();
            mManager.notify(registerId, notif);
        }
    }

    /**
     * Senders wrap an event in a Message with its code and queue it on the handler thread. Called
     * before onCreate has made mServiceHandler, the exception is caught and the event is lost,
     * logged here and silent in the other senders.
     */
    public void SendConnectionStateEvent(SessionTalkEvent obj) {
        try {
            Log.v(SERVICE_TAG, " Service SendConnectionStateEvent");
            Message msg = mServiceHandler.obtainMessage();
            msg.obj=obj;
            msg.what=mConnectionEventId;  //specifies msg ID
            mServiceHandler.sendMessage(msg);
        } catch (Exception e) {
            Log.v("BackgroundEngine","Exception SendConnectionStateEvent" );
            e.printStackTrace();
        }
    }

    /**
     * Registration events go to ProcessEventQueueControl, which receives them as RegMachineEvent.
     */
    public void SendRegistrationEvent(RegMachineEvent obj) {
        try {
            Log.v(SERVICE_TAG, " Service SendRegistrationEvent");
            Message msg = mServiceHandler.obtainMessage();
            msg.obj=obj;
            msg.what=mRegEventId;  //specifies msg ID
            mServiceHandler.sendMessage(msg);

        } catch (Exception e) {

        }
    }

    /**
     * Database events share the same queue, so database work is ordered with registration and call
     * events.
     */
    public void SendDBEvent(DBEvent obj) {
        try {
            Log.v(SERVICE_TAG, " Service SendRegistrationEvent");
            Message msg = mServiceHandler.obtainMessage();
            msg.obj=obj;
            msg.what=mDatabaseId;  //specifies msg ID
            mServiceHandler.sendMessage(msg);

        } catch (Exception e) {

        }
    }

    /**
     * Tunnel events go to ProcessTunnelEventQueueControl, which casts them to TunnelStateEvent.
     */
    public void SendTunnelEvent(SessionTalkEvent obj) {
        try {
            Log.v(SERVICE_TAG, " Service SendRegistrationEvent");
            Message msg = mServiceHandler.obtainMessage();
            msg.obj=obj;
            msg.what=mTunnelEventId;  //specifies msg ID
            mServiceHandler.sendMessage(msg);

        } catch (Exception e) {

        }
    }

    /**
     * The SIP timer tick carries no object; ServiceHandler calls ProcessSIP for it.
     */
    public void SendTimerMsg() {
        try {
            Message msg = mServiceHandler.obtainMessage();
            msg.what=mSipTimerId;  //specifies msg ID
            mServiceHandler.sendMessage(msg);
        } catch (Exception e) {

        }

    }
    /**
     * No what code is set, so the default of 0 from obtainMessage routes this to CallControl in
     * ServiceHandler.
     */
    public void SendCallEvent(CallMachineEvent obj) {
        try {
            Log.v(SERVICE_TAG," Service SendCallEvent");
            Message msg = mServiceHandler.obtainMessage();
            msg.obj=obj;
            mServiceHandler.sendMessage(msg);
        } catch (Exception e) {

        }
    }

    public void SaveRules() {

    }

    /**
     * Handed out by onBind; getService returns the running service itself.
     */
    public class LocalBinder extends Binder {
        public BackgroundEngine getService() {
            Log.v(SERVICE_TAG, " getService");
            return BackgroundEngine.this;
        }
    }
}
