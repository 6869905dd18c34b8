/*
 * Runs the connection state machine for a RegistrationControl owner, with one class per state.
 * Each state's OnEnter and OnEvent return either a new state object or null when the handler picks
 * none. StateConnectionIdle goes to StateNotConnected on app start. StateNotConnected creates the
 * user agent once the network is up and moves to StateConnected. When StateConnected loses the
 * network, it queues a shutdown event and an app-start event through SendConnectionStateEvent and
 * moves to StateConnectionNetworkShutdown. That state stops the connection and returns to idle, so
 * the queued app start sends the machine through the cycle again. Push call data (profile and call
 * id) rides along in StateNotConnected until the user agent exists.
 */
package co.jalrizo.corelib;

import android.net.NetworkInfo;

public class ConnectionState {

    // Log tag
    private static final String CSM_TAG = "CSM";

    // A state of the connection state machine
    public interface Base {
        /**
         * Runs when the state becomes current and may return a follow-up state at once, or null.
         */
        Base OnEnter(RegistrationControl obj_owner);

        /**
         * Handles one queued event and returns the state to move to, or null if this handler picks
         * no new state.
         */
        Base OnEvent(RegistrationControl obj_owner, SessionTalkEvent event);
    }

    // No user agent exists yet; waits for network connectivity to create one
    public static class StateNotConnected implements Base {

        /**
         * No push call is pending, so profile_ keeps Java's default 0 and callId_ stays null.
         */
        public StateNotConnected()
        {
            push_ = false;
        }
        /**
         * Set when a push wakeup arrived before a user agent existed; profile_ and callId_ hold
         * that call until NETWORK_CONNECTED can deliver it.
         */
        boolean push_;
        int profile_;
        String callId_;

        public StateNotConnected(boolean push, int profile, String callId) {
            push_ = push;
            profile_ = profile;
            callId_ = callId;
        }

        @Override
        public Base OnEnter(RegistrationControl obj_owner) {
            Base state = null;
            try {
                // Entry zero of the shared display-state list is overwritten, so the UI shows no
                // network until a later state reports otherwise.
                SharedSettings.Instance().DisplayState().get(0).state = RegistrationDisplayState.NETWORK_UNAVAILABLE;
                obj_owner.InformObserverOfStatus(RegistrationDisplayState.NETWORK_UNAVAILABLE, 0);
                Log.v(CSM_TAG, "Entering StateNotConnected ");
                // If the network is already up, a NetworkConnected event is queued for this same
                // state, so OnEvent creates the user agent without waiting for a fresh
                // connectivity change.
                if (obj_owner.Service().NetworkMonitor().getState() == NetworkConnectivityListener.State.CONNECTED) {
                    NetworkInfo ni = obj_owner.Service().NetworkMonitor().getNetworkInfo();
                    boolean isNetworkChange = obj_owner.Service().NetworkMonitor().NetworkChanged();
                    String curip = obj_owner.GetIPAddress();
                    Events.NetworkConnected e = new Events.NetworkConnected(ni, curip, isNetworkChange);
                    // Put it in service queue
                    obj_owner.Service().SendConnectionStateEvent(e);
                }
            }
            catch(Exception e)
            {
                Log.v(CSM_TAG, "StateNotConnected OnEnter Exception ");
               // Any failure while entering falls back to idle; the notification is refreshed only
               // when entry succeeded (state still null).
               state = new StateConnectionIdle();
            }
            if(state == null)
                obj_owner.Service().UpdateNotification();
            return state;
        }

        @Override
        public Base OnEvent(RegistrationControl obj_owner, SessionTalkEvent event) {
            Base state = null;
            try {
                Log.v(CSM_TAG,  "Processing StateNotConnected");
                // App start redoes push registration in this order: drop the old push
                // registration, sync profiles, then resolve the push server; the state does not
                // change.
                if (event.Id() == EventId.APPSTART) {
                    Log.v(CSM_TAG, "Appstart event received StateNotConnected");
                    { // Push registration
                        obj_owner.PushUnregister();
                        obj_owner.SyncPushProfiles();
                        obj_owner.ResolvePushServer();
                    }
                } else if (event.Id() == EventId.NETWORK_CONNECTED) {
                    Log.v(CSM_TAG, "NETWORK_CONNECTED event received ");
                    // On success, a pending push call is queued as PushConnectEvent rather than
                    // sent now, so the StateConnected PUSH_CONNECT branch handles it after the
                    // switch. For example, profile 2 with call id "x" becomes PushConnectEvent(2,
                    // "x").
                    if (obj_owner.CreateUserAgent()) // If create UserAgent success go to StateConnected or remain in this state
                    {
                        state = new StateConnected();
                        if(push_)
                        {
                           Events.PushConnectEvent pushCall = new Events.PushConnectEvent(profile_, callId_);
                            obj_owner.Service().SendConnectionStateEvent(pushCall);
                            push_ = false;
                        }
                    }
                    else {
                        // On failure a new StateNotConnected is returned, copying the pending push
                        // call, so a later NETWORK_CONNECTED can still deliver it.
                        if(push_) {
                            state = new StateNotConnected(true, profile_, callId_);
                        }
                        else state = new StateNotConnected();
                    }
                } else if (event.Id() == EventId.PUSH_APPSTART) {

                        Log.v(CSM_TAG,"StateNotConnected Push Appstart event received late");
                        // A push wakeup arriving here is kept in the returned state; push_ is also
                        // set on this instance.
                        int profile = ((Events.PushAppStartEvent) event).ProfId();
                        String callid = ((Events.PushAppStartEvent) event).CallId();
                        obj_owner.PushUnregister();
                        obj_owner.InformObserverOfStatus(RegistrationDisplayState.NETWORK_UNAVAILABLE, 0);
                        state = new StateNotConnected(true, profile, callid);
                        push_ = true;
                }
                else if (event.Id() == EventId.PUSH_EXPIRY) {
                    Log.v(CSM_TAG,  "Push Expiry event received");
                    obj_owner.StartPushExpiryTimer((Events.PushExpiryEvent) event);
                }else if (event.Id() == EventId.TIMER_EVENT) {
                    // The event's process-task flag is cleared before it goes to the shutdown
                    // timer, as in the idle and connected states.
                    event.SetProcessTask(false);
                    obj_owner.StartShutdownTimer((Events.TimerEvent) event);
                } else if (event.Id() == EventId.PUSH_REGISTER) {
                    Log.v(CSM_TAG, "StateNotConnected Push register event ");
                    obj_owner.PushRegister();
                } else if (event.Id() == EventId.TEXT_MESSAGE) {
                    Log.v(CSM_TAG, "StateNotConnected Text message event ");
                    Events.TextMessageEvent ev = (Events.TextMessageEvent) event;
                    // The message is passed on with a first argument of 0, and the message expiry
                    // timer is started; the idle and connected states do the same.
                    obj_owner.IncomingTextMessage(0, ev.TextInfo(), ev.ProfId());
                    obj_owner.StartMessageExpiryTimer();
                }
                else if (event.Id() == EventId.SHUTDOWN_EVENT) {
                    // With no connection to stop, shutdown just asks the service to destroy the
                    // user agent and goes idle.
                    obj_owner.Service().SendDestroyUAMessage();
                    state = new StateConnectionIdle();
                }
                else if(event.Id() == EventId.EXIT)
                {
                    Log.v(CSM_TAG, "Exit event received");
                    // Exit leaves the state unchanged; only the background engine is told to exit.
                    obj_owner.Service().ExitBackgroundEngine();
                }
            } catch (Exception e) {
                // Any exception while handling an event drops the machine to idle.
                Log.v(CSM_TAG, "StateNotConnected OnEvent Exception ");
                state =  new StateConnectionIdle();
            }
            return state;
        }
    }

    /**
     * Resting state with no user agent; nothing happens on entry, and app start or a push wakeup
     * leads to StateNotConnected.
     */
    public static class StateConnectionIdle implements Base {


        @Override
        public Base OnEnter(RegistrationControl obj_owner) {
            Base state = null;
            Log.v(CSM_TAG, "StateConnectionIdle Entering");
            return state;
        }

        @Override
        public Base OnEvent(RegistrationControl obj_owner, SessionTalkEvent event) {
            Base state = null;
            try {
                Log.v(CSM_TAG , "Processing");
                // App start redoes push registration, reads missed calls and reports no network
                // before moving to StateNotConnected, whose OnEnter checks the network.
                if (event.Id() == EventId.APPSTART) {
                    Log.v(CSM_TAG, "Appstart event received");
                    { // Push registration
                        obj_owner.PushUnregister();
                        obj_owner.SyncPushProfiles();
                        obj_owner.ResolvePushServer();
                    }

                    // If reading missed calls is a slow operation , we might not want to do it here
                    obj_owner.ReadMissedCalls();
                    obj_owner.InformObserverOfStatus(RegistrationDisplayState.NETWORK_UNAVAILABLE, 0);
                    state = new StateNotConnected();
                }
                // This is a plain if, not else if, so an APPSTART event also runs through the
                // chain below, but no branch there matches APPSTART.
                if (event.Id() == EventId.PUSH_APPSTART) {
                    {
                        SharedSettings.Instance();
                        {
                            Log.v(CSM_TAG, "Push Appstart event received");
                            int profile = ((Events.PushAppStartEvent) event).ProfId();
                            String callid = ((Events.PushAppStartEvent) event).CallId();
                            obj_owner.PushUnregister();
                            obj_owner.InformObserverOfStatus(RegistrationDisplayState.NETWORK_UNAVAILABLE, 0);
                            // The push call's profile and call id go into StateNotConnected, so
                            // they are sent once the user agent is created.
                            state = new StateNotConnected(true, profile, callid);
                        }
                    }
                }
                else
                if (event.Id() == EventId.TIMER_EVENT) {
                    event.SetProcessTask(false);
                    obj_owner.StartShutdownTimer((Events.TimerEvent) event);
                }
                else if (event.Id() == EventId.PUSH_EXPIRY) {
                    Log.v(CSM_TAG,  "Push Expiry event received");
                    obj_owner.StartPushExpiryTimer((Events.PushExpiryEvent) event);

                } else if (event.Id() == EventId.PUSH_REGISTER) {
                    Log.v(CSM_TAG, "Push Register event received");
                    obj_owner.PushRegister();
                } else if (event.Id() == EventId.TEXT_MESSAGE) {
                    Log.v(CSM_TAG, "StateIdle Text message event ");
                    Events.TextMessageEvent ev = (Events.TextMessageEvent) event;
                    obj_owner.IncomingTextMessage(0, ev.TextInfo(), ev.ProfId());
                    obj_owner.StartMessageExpiryTimer();
                }
                else if (event.Id() ==  EventId.SHUTDOWN_EVENT)
                {
                    Log.v(CSM_TAG,  "Shutdown event received");
                    obj_owner.Service().SendDestroyUAMessage();
                    // Shutdown while idle still asks the service to destroy the user agent, and
                    // the handler returns a fresh idle state.
                    state = new StateConnectionIdle();
                }
                else if (event.Id() == EventId.EXIT) {
                    Log.v(CSM_TAG, "Exit event received");
                    obj_owner.Service().ExitBackgroundEngine();

                }
            } catch (Exception e) {
                    Log.v(CSM_TAG , "Exception in StateConnectionIdle " );
                // Unlike the other states, a failure here moves to StateNotConnected rather than
                // idle.
                state =  new StateNotConnected();
            }
            return state;
        }
    }

    /**
     * Holds a live user agent; handles registration timing, push calls, messages and busy-lamp
     * subscriptions, and leaves on network loss or shutdown.
     */
    public static class StateConnected implements Base {


        @Override
        public Base OnEnter(RegistrationControl obj_owner) {
            Base state = null;
            Log.v(CSM_TAG, "Entering StateConnected ");
            // Only when StartConnection succeeds is a RegDelayTimerEvent queued; the
            // REG_DELAY_TIMER branch then starts the registration init delay timer.
            if (obj_owner.StartConnection()) {
                Events.RegDelayTimerEvent e = new Events.RegDelayTimerEvent();
                // Put it in service queue
                obj_owner.Service().SendConnectionStateEvent(e);
            }
            return state;
        }


        @Override
        public Base OnEvent(RegistrationControl obj_owner, SessionTalkEvent event) {
            Base state = null;

            try {

                // Shutdown is queued before AppStart. The shutdown is handled by
                // StateConnectionNetworkShutdown, which stops the connection and goes idle, and
                // the AppStart then takes idle to StateNotConnected.
                if (event.Id() == EventId.NETWORK_UNAVAIL) {
                    Events.ShutdownEvent e = new Events.ShutdownEvent();
                    // Put it in service queue
                    obj_owner.Service().SendConnectionStateEvent(e);
                    Events.AppStart ea = new Events.AppStart();
                    // Put it in service queue
                    obj_owner.Service().SendConnectionStateEvent(ea);
                    state = new StateConnectionNetworkShutdown();

                } else if (event.Id() == EventId.NETWORK_CONNECTED) {
                    String newip = ((Events.NetworkConnected) event).IPAddress();
                    String previp = obj_owner.PreviousIP();
                    // An empty previous IP skips this block. Otherwise a different address, or the
                    // network-changed flag, triggers the teardown: with previous A and new B,
                    // connections are ended, a target refresh is sent and everything is
                    // unregistered; with A and A and no network change, nothing happens.
                    if (!previp.equals("")) {
                        if (!newip.equals(previp) || ((Events.NetworkConnected) event).DidNetworkChange()) {
                            // The address or network changed: drop connections and register again
                            obj_owner.TermConnections();
                            obj_owner.SendTargetRefresh();
                            obj_owner.UnregisterAll();
                        }
                    }

                } else if (event.Id() == EventId.PUSH_CONNECT) {
                        // This handles the event that StateNotConnected queued after creating the
                        // user agent for a pending push call.
                        obj_owner.SendPushConnectMessage(((Events.PushConnectEvent) event).ProfId(), ((Events.PushConnectEvent) event).CallId());
                } else if (event.Id() == EventId.PUSH_APPSTART) {
                    Log.v(CSM_TAG, "StateConnected Push Appstart event received late");
                    // A push wakeup that arrives after the connection exists is sent straight
                    // away, with no state change.
                    obj_owner.SendPushConnectMessage(((Events.PushAppStartEvent) event).ProfId(), ((Events.PushAppStartEvent) event).CallId());
                } else if (event.Id() == EventId.TIMER_EVENT) {
                    event.SetProcessTask(false);
                    obj_owner.StartShutdownTimer((Events.TimerEvent) event);
                } else if (event.Id() == EventId.SHUTDOWN_EVENT) {
                    Log.v(CSM_TAG, "StateConnected Shutdown event ");
                    // The shutdown event is parked as an observer with its process-task flag
                    // cleared, and the connection is then stopped.
                    obj_owner.Service().SetPushNotification();
                    event.SetProcessTask(false);
                    obj_owner.AddShutdownObserver((Events.ShutdownEvent) event);
                    obj_owner.StopConnection();
                    state = new StateConnectionIdle();

                } else if (event.Id() == EventId.REG_DELAY_TIMER) {
                    event.SetProcessTask(false);
                    obj_owner.StartRegInitDelayTimer((Events.RegDelayTimerEvent) event);
                } else if (event.Id() == EventId.PUSH_REGISTER) {
                    Log.v(CSM_TAG, "StateConnected Push register event ");
                    obj_owner.PushRegister();

                } else if (event.Id() == EventId.TEXT_MESSAGE) {
                    Log.v(CSM_TAG, "StateConnected Text message event ");
                    Events.TextMessageEvent ev = (Events.TextMessageEvent) event;
                    obj_owner.IncomingTextMessage(0, ev.TextInfo(), ev.ProfId());
                    obj_owner.StartMessageExpiryTimer();
                } else if (event.Id() == EventId.BUSY_LAMP_SUBSCRIBE) {
                    Log.v(CSM_TAG, "StateConnected Busy Lamp Subscribe event ");
                    obj_owner.SubscribeBusyLamp(((Events.BusyLampSubscribeEvent) event).GetAor());

                }
                else if(event.Id() == EventId.EXIT)
                {
                    Log.v(CSM_TAG, "Exit event received");
                    obj_owner.Service().ExitBackgroundEngine();
                }
            } catch (Exception e) {
                // Failures are only logged here, so the machine stays connected instead of falling
                // to idle.
                Log.v(CSM_TAG, "StateConnected OnEvent Exception");
            }
            return state;
        }
    }


    // Network connectivity was lost; waits for the shutdown event to stop the connection
    public static class StateConnectionNetworkShutdown implements Base {


        @Override
        public Base OnEnter(RegistrationControl obj_owner) {
            Base state = null;

            Log.v(CSM_TAG , "Entering StateConnectionNetworkShutdown " );
            return state;
        }

        @Override
        public Base OnEvent(RegistrationControl obj_owner, SessionTalkEvent event) {
            Base state = null;

            try {
                {
                    // Only SHUTDOWN_EVENT is handled; every other event is dropped while in this
                    // state.
                    if (event.Id() == EventId.SHUTDOWN_EVENT) {
                        // Defer the shutdown event until the connection has stopped
                        event.SetProcessTask(false);
                        obj_owner.AddShutdownObserver((Events.ShutdownEvent) event);
                        obj_owner.StopConnection();
                        state = new StateConnectionIdle();
                    }
                }
            } catch (Exception e) {
                Log.v(CSM_TAG, "StateConnectionNetworkShutdown OnEvent Exception " );
            }
            return state;
        }
    }


}
