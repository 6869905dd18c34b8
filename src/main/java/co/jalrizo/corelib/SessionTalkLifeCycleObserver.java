/*
 * Reacts to the whole app process moving to the background or the foreground. When the process
 * stops, MovetoPushState uses the incoming-calls mode, the call-active flag and the pending-exit
 * flag to decide whether to hand signalling over to push. It does the hand-over by sending events
 * to the registration and connection state machines as local broadcasts. When the process starts
 * again, an AppStart event reaches the connection state machine one second later. The flags and
 * the lifecycle are static, so other classes can set or query them without holding the instance.
 */
package co.jalrizo.corelib;

import android.content.Intent;
import android.os.Handler;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class SessionTalkLifeCycleObserver implements LifecycleObserver {
    SessionTalkApp application_;
    Handler handler_;
    /**
     * exitFlag_ is a one-shot request: SetPendingExit sets it, and it is cleared once AppExit has
     * been sent. callActive_ is read and written only under sync.
     */
    private static boolean exitFlag_ = false, callActive_ = false;
    /**
     * Static but assigned in the constructor, so InBackground throws until an observer has been
     * created.
     */
    static Lifecycle lifecycle_;
    private static Object sync = new Object();


    /**
     * Broadcast actions for the state machines, joined from the package name and suffix with no
     * separator.
     */
    public static String REG_STATE_MACHINE_INTENT = SessionTalkApp.getContext().getPackageName()+"REG_STATE_MACHINE_INTENT";

    public static String CONNECTION_STATE_MACHINE_INTENT = SessionTalkApp.getContext().getPackageName()+"CONNECTION_STATE_MACHINE_INTENT";
    public SessionTalkLifeCycleObserver(SessionTalkApp application, Lifecycle lifecycle)
    {
        super();
        application_ = application;
        lifecycle_ = lifecycle;
        // Handler() binds to the looper of the thread that creates it. SessionTalkApp.onCreate
        // builds the observer on the main thread, so the delayed AppStart runs there.
        handler_=  new Handler();
    }

    public  static void SetPendingExit() {
        exitFlag_ = true;
    }

    public  static boolean PendingExit() {
      return  exitFlag_ ;
    }

    public  static void SetCallActive(boolean active) {
        synchronized (sync) {
            callActive_ = active;
        }
    }
    public static boolean IsCallActive() {

        synchronized (sync) {
            return callActive_;
        }
    }

    public  static  boolean InBackground() {
        // True below STARTED. For example, after ON_STOP the process lifecycle is CREATED, so this
        // returns true.
        return !lifecycle_.getCurrentState().isAtLeast(Lifecycle.State.STARTED);

    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    void onStop() {
        try {
            Log.v("SessionTalkLifeCycleObserver", "App entering background " + lifecycle_.getCurrentState());

           // Any exception, including one from MovetoPushState, is swallowed without a log.
           MovetoPushState();

        } catch (Exception e) {
        }
    }

    public static  void MovetoPushState()
    {
        // These first steps run on every call, whether or not the hand-over below happens: the
        // expiry flag goes to true and all pushed-call marks are dropped.
        Events.PushExpiryEvent.Expired = true;

        Log.v("SLCO", "SessionTalkLifeCycleObserver MovetoPushState ");
        SharedSettings settings = SharedSettings.Instance();


        SharedSettings.Instance().PushCallsList().clear();

        boolean onCall = IsCallActive();

        // Mode "Standard" with no pending exit does nothing. Any other mode hands over unless a
        // call is active. "Standard" hands over only when an exit is pending, whether or not a
        // call is active. A null mode throws here.
        if((!settings.UserPrefs().incomingCallsMode.equals("Standard") && !onCall) ||
            (settings.UserPrefs().incomingCallsMode.equals("Standard") && exitFlag_))
        {

            // Unregister and hand the connection state machine over to push mode
            LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(SessionTalkApp.getContext());
            // Use tunnel true for signalling
            if (settings.GetConfig().useTunnel == false) {
                // add unregistration logic for push mode
                for (Profile p : settings.SipAccounts()) {


                    Log.v("SLCO", "SessionTalkLifeCycleObserver Background unregister Event ");
                    // One BackgroundUnregisterEvent per SIP account goes to the registration state
                    // machine first. LocalBroadcastManager delivers in send order, so these arrive
                    // before the timer, push-register and shutdown events below.
                    Events.BackgroundUnregisterEvent backgroundEvent =
                            new Events.BackgroundUnregisterEvent(p.ProfileId);
                    Intent intent;
                    intent = new Intent(REG_STATE_MACHINE_INTENT);
                    intent.putExtra("regEvent", backgroundEvent);
                    broadcaster.sendBroadcast(intent);
                }


                Log.v("SLCO", "SessionTalkLifeCycleObserver Send Timer Event ");
                Events.TimerEvent timer_evt = new Events.TimerEvent();
                Intent intent;
                intent = new Intent(CONNECTION_STATE_MACHINE_INTENT);
                intent.putExtra("connectionEvent", timer_evt);
                broadcaster.sendBroadcast(intent);


                Log.v("SLCO", "SessionTalkLifeCycleObserver Send Push register Event ");
                Events.PushRegisterEvent evt = new Events.PushRegisterEvent();

                intent = new Intent(CONNECTION_STATE_MACHINE_INTENT);
                intent.putExtra("connectionEvent", evt);
                broadcaster.sendBroadcast(intent);


                Events.ShutdownEvent eventShutdown = new Events.ShutdownEvent();

                intent = new Intent(CONNECTION_STATE_MACHINE_INTENT);
                intent.putExtra("connectionEvent", eventShutdown);
                broadcaster.sendBroadcast(intent);

                // The exit request is used up here, so a later stop sends no AppExit unless
                // SetPendingExit is called again.
                if (exitFlag_) {
                    Events.AppExit evt2 = new Events.AppExit();

                    intent = new Intent(CONNECTION_STATE_MACHINE_INTENT);
                    intent.putExtra("connectionEvent", evt2);
                    broadcaster.sendBroadcast(intent);
                    exitFlag_ = false;
                }


            } else {
                // With useTunnel set, no unregister, timer or push-register event is sent, only
                // shutdown and any pending exit.
                Events.ShutdownEvent eventShutdown = new Events.ShutdownEvent();

                Intent intent = new Intent(CONNECTION_STATE_MACHINE_INTENT);
                intent.putExtra("connectionEvent", eventShutdown);
                broadcaster.sendBroadcast(intent);

                if (exitFlag_) {
                    Events.AppExit evt2 = new Events.AppExit();

                    intent = new Intent(CONNECTION_STATE_MACHINE_INTENT);
                    intent.putExtra("connectionEvent", evt2);
                    broadcaster.sendBroadcast(intent);
                    exitFlag_ = false;
                }

            }
        }

    }

    SessionTalkApp Application() {
        return  application_;
    }


    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    void onStart() {
        try {
            Log.v("SessionTalkLifeCycleObserver", "App entering foreground " + lifecycle_.getCurrentState());

            String incomingCallsMode = SharedSettings.Instance().UserPrefs().incomingCallsMode;
            LocalBroadcastManager broadcaster_ = LocalBroadcastManager.getInstance(SessionTalkApp.getContext());
            // Nothing removes this callback. If the app stops within the second, an AppStart is
            // still delivered after the stop's broadcasts.
            handler_.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Events.AppStart start = new Events.AppStart();
                    Intent intent;
                    intent = new Intent(CONNECTION_STATE_MACHINE_INTENT);
                    intent.putExtra("connectionEvent", start);
                    broadcaster_.sendBroadcast(intent);
                }

            }, 1000);

        } catch (Exception e) {e.printStackTrace();}
    }




}
