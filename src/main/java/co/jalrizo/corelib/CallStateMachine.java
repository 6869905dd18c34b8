/*
 * Runs one state machine per call, keyed by callId, for outgoing, incoming and established calls.
 * Each state implements CallBase: OnEvent reads a CallMachineEvent, drives CallControl and its
 * service, and returns the next state object, or null to stay put. The usual path is StateIdle,
 * then StateTrying or StateIncomingCall, then StateEstablished, then StateTerminating, then
 * StateCallEnded, which tears the call down. All states share the CallDisplayInfo stored in
 * CallControl.CallDisplayList under the callId, the SharedSettings singleton and one static
 * ToneGenerator. In the Idle, Trying, IncomingCall, Established and Terminating event handlers,
 * any exception reports CALL_ENDED and moves the call to StateCallEnded.
 */
package co.jalrizo.corelib;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.telecom.Connection;
import android.telecom.DisconnectCause;

import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class CallStateMachine {

    /**
     * Log tag used by every state's log lines, so one filter shows the whole state machine trace.
     */
    private static final String CSM_TAG = "CSM";
    /**
     * A single static ToneGenerator on the system stream at volume 50, shared by all calls.
     * StateIncomingCall starts the call-waiting tone on it, and StateEstablished and
     * StateCallEnded stop it, so a tone started for one call can be stopped by another call's
     * transition.
     */
    private static ToneGenerator toneg = new ToneGenerator(AudioManager.STREAM_SYSTEM, 50);

    /**
     * First state of every call. It waits for the event that starts the call: an outgoing dial, an
     * outgoing call made from a refer, an incoming call, an early end or a shutdown.
     */
    public static class StateIdle implements CallBase {
        /**
         * Nothing to set up on entry; returning null asks for no immediate transition.
         */
        @Override
        public CallBase OnEnter(CallControl callControl, int callId) {
            Log.v(CSM_TAG, "StateIdle Entering");
            return null;
        }

        /**
         * Dispatches on ev.Id() and casts ev to the matching Events subclass. A mismatched cast
         * throws ClassCastException, which the catch below turns into CALL_ENDED and
         * StateCallEnded. An event with any other id leaves nextState null, so the call stays
         * idle.
         */
        @Override
        public CallBase OnEvent(CallControl callControl, int callId, CallMachineEvent ev) {
            CallBase nextState = null;
            try {
                // The settings singleton is needed again below for the Config that picks how the
                // caller's name is looked up.
                SharedSettings set=SharedSettings.Instance();
                UserPrefsSettings prefs= set.UserPrefs();
                Log.v(CSM_TAG, "Processing");
                if (ev.Id() == EventId.OUTGOING_CALL) {
                    Log.v(CSM_TAG, "OUTGOING_CALL received ");
                    // The full-power wake lock is only taken on API 12 and above, and
                    // StateCallEnded releases it under the same version check.
                    if (Build.VERSION.SDK_INT >= 12) {
                        callControl.Service().AcquireFullPowerWake();
                    }
                    // A false return from MakeOutgoingCall is turned into an exception, so the
                    // catch reports CALL_ENDED and moves to StateCallEnded instead of leaving the
                    // call idle.
                    if (callControl.MakeOutgoingCall(((Events.OutgoingCall) ev).Destination(), callId)) {
                        Log.v(CSM_TAG, "Outgoing call event received moving to the Trying state...");
                        nextState = new StateTrying();
                        // The audio route is switched to the earpiece only after the call has been
                        // placed and the next state chosen.
                        callControl.Service().SwitchAudioRoute(AppRTCAudioManager.AudioDevice.EARPIECE);
                    } else {
                        throw new Exception("Make call failed");
                    }
                } else if (ev.Id() == EventId.OUTGOING_2ND_CALL_BY_REFER) {
                    Log.v(CSM_TAG, "OUTGOING_2ND_CALL_BY_REFER received ");
                    // Moves to StateTrying once this call returns; only an exception thrown by it
                    // diverts the call to StateCallEnded.
                    callControl.MakeOutgoingSecondCallByRefer(((Events.OutgoingSecondCallByReferEvent) ev).GetReferInfo(), callId);
                    Log.v(CSM_TAG, "Outgoing call event received moving to the Trying state...");
                    nextState = new StateTrying();
                    callControl.Service().SwitchAudioRoute(AppRTCAudioManager.AudioDevice.EARPIECE);
                } else if (ev.Id() == EventId.INCOMING_CALL) {
                    Log.v(CSM_TAG, "Incoming call event received ...");
                    // Every caller field below comes from the same IncomingCallEvent; profileId
                    // selects the account profile whose settings shape the shown name.
                    String displayName = ((Events.IncomingCallEvent) ev).DisplayName();
                    Log.v(CSM_TAG, "Display Name " + displayName);
                    String remoteaor = ((Events.IncomingCallEvent) ev).RemoteAor();
                    String accountname = ((Events.IncomingCallEvent) ev).AccountName();
                    String username = ((Events.IncomingCallEvent) ev).Username();
                    String remoteuser = ((Events.IncomingCallEvent) ev).RemoteUsername();
                    int profileId = ((Events.IncomingCallEvent) ev).ProfileId();
                    Profile profile = SharedSettings.Instance().GetProfile(profileId);
                    // Falls back to the remote username when the event has an empty display name
                    // or the profile says to ignore display names. If GetProfile gives null, only
                    // the empty test applies. Example: displayName "" with remoteuser "1001" gives
                    // "1001".
                    if (displayName.equals("") || (profile != null && profile.ignoreDisplayName)) {
                        displayName = remoteuser;
                    }
                    // The CallDisplayInfo for this callId must already be in CallDisplayList. If
                    // get returns null, the next line throws NullPointerException, the catch below
                    // reports CALL_ENDED, and the call ends.
                    CallDisplayInfo cinfo = callControl.CallDisplayList().get(callId);
                    cinfo.calledPartyString = displayName;
                    Config configSettings = set.GetConfig();
                    // Three lookup policies. Cloud with the remote phone book and no local book:
                    // remote lookup only. Cloud with both books: remote lookup first, then local.
                    // Anything else: local only. A match replaces the name chosen above; no match
                    // keeps it.
                    if (configSettings.sessioncloud && configSettings.remotePhoneBookEnabled && !configSettings.showLocalPhoneBook) {
                        String name = LookupContact.MatchRemotePhoneNumber(remoteuser, remoteaor);
                        if (name != null) {
                            cinfo.calledPartyString = name;
                        }
                    } else if (configSettings.sessioncloud && configSettings.remotePhoneBookEnabled && configSettings.showLocalPhoneBook) {
                        String name = LookupContact.MatchRemotePhoneNumber(remoteuser, remoteaor);
                        if (name != null) {
                            cinfo.calledPartyString = name;
                        } else {
                            // A local match can also set the contact id and phone label. contactId
                            // is parsed with Integer.parseInt, so a non-numeric id throws
                            // NumberFormatException and ends the call through the catch.
                            ContactData contactMatch = LookupContact.MatchPhoneNumber(remoteuser, remoteaor);
                            if (contactMatch != null) {
                                if (contactMatch.name != null) {
                                    cinfo.calledPartyString = contactMatch.name;
                                }
                                if (contactMatch.contactId != null) {
                                    cinfo.contactId = Integer.parseInt(contactMatch.contactId);
                                }
                                if (contactMatch.contactLabel != null) {
                                    cinfo.phonelabel = contactMatch.contactLabel;
                                }
                            }
                        }
                    } else {
                        // Default policy when the cloud remote phone book is not in use: only the
                        // device's contacts are searched.
                        ContactData contactMatch = LookupContact.MatchPhoneNumber(remoteuser, remoteaor);

                        if (contactMatch != null) {
                            if (contactMatch.name != null) {
                                cinfo.calledPartyString = contactMatch.name;
                            }
                            if (contactMatch.contactId != null) {
                                cinfo.contactId = Integer.parseInt(contactMatch.contactId);
                            }
                            if (contactMatch.contactLabel != null) {
                                cinfo.phonelabel = contactMatch.contactLabel;
                            }
                        }
                    }
                    // dialledNumber keeps the raw remote user even when calledPartyString was
                    // replaced by a contact name.
                    cinfo.dialledNumber = remoteuser;
                    cinfo.startDate = new Date();
                    cinfo.state = CallDisplayState.INCOMINGCALL;
                    cinfo.accountName = accountname;
                    cinfo.username = username;
                    // The call is recorded as missed from the start, with endCallState "missed".
                    // If nothing else updates these fields, AddToCallLog in StateCallEnded logs it
                    // as missed.
                    cinfo.callDirection = CallType.MISSED;
                    cinfo.sipAddress = remoteaor;
                    cinfo.profileId = ((Events.IncomingCallEvent) ev).ProfileId();
                    cinfo.endCallState = "missed";
                    cinfo.remoteUser = remoteuser;
                    // -1 marks that no call referred this one and that no status code has been
                    // received yet.
                    cinfo.referrerCallId = -1;
                    cinfo.videoActive = false;
                    cinfo.sendingVideo = false;
                    cinfo.code = -1;

                    // This call becomes the current call before the provisional response goes out.
                    // The put stores the same object fetched above back under callId.
                    callControl.SetCurrentCall(callId);
                    Log.v(CSM_TAG, "Incoming call event setting current call " + callId);
                    callControl.CallDisplayList().put(callId, cinfo);
                    // Marks the app as having an active call; StateCallEnded clears the flag once
                    // the last call is removed.
                    SessionTalkLifeCycleObserver.SetCallActive(true);
                    // The provisional response is sent before the move to StateIncomingCall, which
                    // then reacts to the CALL_STATE events that follow.
                    callControl.SendProvisionalResponse(callId);
                    nextState = new StateIncomingCall();
                } else if (ev.Id() == EventId.END_CALL) {
                    Log.v(CSM_TAG, "End call event received end the call and move to call Ended ...");
                    // Order matters: the call is ended, the observer is told, and StateCallEnded's
                    // OnEnter then releases resources and removes the call's entries.
                    callControl.EndCall(callId);
                    callControl.InformObserverOfStatus(CallDisplayState.CALL_ENDED, callId);
                    nextState = new StateCallEnded();
                } else if (ev.Id() == EventId.SHUTDOWN) {
                    Log.v(CSM_TAG, "Shutdown event received, moving to Shutdown state...");
                    // Shutdown neither ends the call nor informs the observer; StateCallShutdown
                    // ignores every later event.
                    nextState = new StateCallShutdown();
                } else {
                    Log.v(CSM_TAG, "Not interested in this event" + ev.Id());
                }
            } catch (Exception ex) {
                Log.v(CSM_TAG, " StateIncomingCall unknown exception ...");
                callControl.InformObserverOfStatus(CallDisplayState.CALL_ENDED, callId);
                nextState = new StateCallEnded();
            }
            return nextState;

        }
    }


    /**
     * Outgoing call placed and waiting for the far end. It maps CALL_STATE events to the next
     * state and drives local ringback from CALL_STATE_ALERT events.
     */
    public static class StateTrying implements CallBase {
        /**
         * Nothing to set up on entry; null means no immediate transition.
         */
        @Override
        public CallBase OnEnter(CallControl callControl, int callId) {
            Log.v(CSM_TAG, "StateTrying Entering");
            return null;
        }

        /**
         * Same dispatch pattern as StateIdle; events not handled here, and CALL_STATE values not
         * listed, keep the call in StateTrying.
         */
        @Override
        public CallBase OnEvent(CallControl callControl, int callId, CallMachineEvent ev) {
            CallBase nextState = null;
            try {
                Log.v(CSM_TAG, "Processing state: StateTrying");
                // cinfo is read up front because the alert branch keeps the remoteringing flag on
                // it.
                CallDisplayInfo cinfo = callControl.CallDisplayList().get(callId);
                SharedSettings set = SharedSettings.Instance();
                UserPrefsSettings prefs = set.UserPrefs();
                if (ev.Id() == EventId.CALL_STATE) {
                    Log.v(CSM_TAG, "call state change event received");
                    int code;
                    String statusText;
                    code = ((Events.CallStateChange) ev).Code();
                    statusText = ((Events.CallStateChange) ev).StatusText();
                    // ESTABLISHED, REMOTEHOLD and INACTIVE all lead to StateEstablished; only the
                    // status reported to the observer differs.
                    if (((Events.CallStateChange) ev).CallState() == CallDisplayState.ESTABLISHED) {
                        callControl.InformObserverOfStatus(CallDisplayState.ESTABLISHED, callId);
                        Log.v(CSM_TAG, " StateTrying setting  Established ...");
                        nextState = new StateEstablished();
                    } else if (((Events.CallStateChange) ev).CallState() == CallDisplayState.REMOTEHOLD) {
                        nextState = new StateEstablished();
                        callControl.InformObserverOfStatus(CallDisplayState.REMOTEHOLD, callId);
                        Log.v(CSM_TAG, " Now on RemoteHold ...");
                    } else if (((Events.CallStateChange) ev).CallState() == CallDisplayState.INACTIVE) {
                        nextState = new StateEstablished();
                        callControl.InformObserverOfStatus(CallDisplayState.INACTIVE, callId);
                        Log.v(CSM_TAG, " Now InActive ...");
                    } else if (((Events.CallStateChange) ev).CallState() == CallDisplayState.CALL_ENDING) {
                        Log.v(CSM_TAG, " call ending ...");
                        // The code and status text are passed on so the observer can show why the
                        // call is ending. StateTerminating then waits for the final CALL_ENDED.
                        callControl.InformObserverOfStatus(CallDisplayState.CALL_ENDING, callId, code, statusText);
                        nextState = new StateTerminating();
                    } else if (((Events.CallStateChange) ev).CallState() == CallDisplayState.CALL_ENDED) {
                        Log.v(CSM_TAG, " call ending ...");
                        // A direct CALL_ENDED skips StateTerminating and also passes the code and
                        // status text to the observer.
                        callControl.InformObserverOfStatus(CallDisplayState.CALL_ENDED, callId, code, statusText);
                        nextState = new StateCallEnded();
                    }
                } else if (((ev.Id() == EventId.CALL_STATE_ALERT))) {
                    Log.v(CSM_TAG, "call state change Alert event received");
                    boolean localring = ((Events.CallStateChangeAlert) ev).LocalRing();
                    try {
                        // Local ringback starts only while remoteringing is false. Any alert
                        // without LocalRing sets the flag and stops local ringing for the rest of
                        // the call. Example: alert(true) starts ringing, alert(false) sets the
                        // flag and stops it, and a later alert(true) only stops it again.
                        if (localring && !cinfo.remoteringing) {
                            callControl.StartLocalRinging();
                        } else {
                            cinfo.remoteringing = true;
                            callControl.StopLocalRinging();
                        }
                    } catch (Exception ex) {
                    }
                } else if (ev.Id() == EventId.END_CALL) {
                    Log.v(CSM_TAG, "End call event received end the call and move to call Ended ...");
                    // Same end sequence as in StateIdle: EndCall, then CALL_ENDED, then
                    // StateCallEnded.
                    callControl.EndCall(callId);
                    callControl.InformObserverOfStatus(CallDisplayState.CALL_ENDED, callId);
                    nextState = new StateCallEnded();
                } else if (ev.Id() == EventId.SHUTDOWN) {
                    Log.v(CSM_TAG, "Shutdown event received, moving to Shutdown state...");
                    nextState = new StateCallShutdown();
                } else {
                    Log.v(CSM_TAG, "Not interested in this %d event" + ev.Id());
                }

            } catch (Exception ex) {
                Log.v(CSM_TAG, " StateTrying unknown exception ...");
                callControl.InformObserverOfStatus(CallDisplayState.CALL_ENDED, callId);
                nextState = new StateCallEnded();
            }

            return nextState;
        }
    }

    /**
     * Incoming call being offered. On RINGING it presents the call in the UI, rings and vibrates.
     * It accepts or declines on user events and keeps any attached telecom Connection in step.
     */
    public static class StateIncomingCall implements CallBase {
        /**
         * Opens CallScreen as an incoming call. FLAG_ACTIVITY_NEW_TASK is needed because the
         * activity is started from the application context rather than from an activity.
         */
        public void ShowCallScreenFull() {
            Intent intent = new Intent(SessionTalkApp.getContext().getApplicationContext(), CallScreen.class);
            intent.putExtra("dial", false);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("incoming_call", true);
            SessionTalkApp.getContext().getApplicationContext().startActivity(intent);
        }

        @Override
        public CallBase OnEnter(CallControl callControl, int callId) {
            Log.v(CSM_TAG, "StateIncomingCall Entering");
            // Sets the process-wide static Expired flag on Events.PushExpiryEvent as soon as a
            // call is offered; it stays set for every later reader, not only for this call.
            Events.PushExpiryEvent.Expired = true;
            return null;
        }

        /**
         * Unlike the other states, every event first passes a license check and a native-phone
         * check before it is dispatched.
         */
        @Override
        public CallBase OnEvent(CallControl callControl, int callId, CallMachineEvent ev) {
            CallBase nextState = null;
            CallDisplayInfo cinfo;
            try {
                Context appContext = SessionTalkApp.getContext().getApplicationContext();
                String app = appContext.getString(R.string.app_name);
                // Reads the boolean "license" from the private SharedPreferences file named after
                // the app_name string; an absent key reads as false. When it is false, the
                // exception sends the call through the catch, which ends it and disconnects any
                // Connection, whatever the event was.
                SharedPreferences pref = appContext.getSharedPreferences(app, Context.MODE_PRIVATE);
                String key = "license";
                boolean licensed = pref.getBoolean(key, false);
                if (!licensed) {
                    throw new Exception("Unlicensed app");
                }
                Log.v(CSM_TAG, "Processing state: StateIncomingCall");
                cinfo = callControl.CallDisplayList().get(callId);
                SharedSettings set = SharedSettings.Instance();
                UserPrefsSettings prefs = set.UserPrefs();
                // With telecomMode "Disabled", a native phone call that is off-hook or ringing
                // makes any event decline this call and return StateCallEnded at once. The
                // observer is not sent CALL_ENDED on this path.
                if (prefs.telecomMode.equals("Disabled") &&
                        (callControl.Service().TelephonyMonitor().getState() == TelephonyListener.State.OFF_HOOK
                                || callControl.Service().TelephonyMonitor().getState() == TelephonyListener.State.RINGING)) {
                    callControl.DeclineCall(callId);
                    nextState = new StateCallEnded();
                    return nextState;
                }
                if (ev.Id() == EventId.CALL_STATE) {
                    Log.v(CSM_TAG, "call state change event received");
                    boolean videoActive = ((Events.CallStateChange) ev).VideoActive();
                    boolean sendingVideo = ((Events.CallStateChange) ev).SendingVideo();
                    // RINGING is where the call is first shown to the user; the wake lock keeps
                    // the device awake while the call is presented.
                    if (((Events.CallStateChange) ev).CallState() == CallDisplayState.RINGING) {
                        Log.v(CSM_TAG, " call ringing ");
                        callControl.Service().AcquireFullPowerWake();
                        cinfo.stateString = "Incoming Call";
                        cinfo.startDate = new Date();
                        Log.v(CSM_TAG, "Incoming call starting activity" + callId);
                        // On Android P and above, a size above 1 means another call is already
                        // listed. For such a second call, nothing is launched while
                        // CallScreen.VISIBLE is true. Otherwise "Disabled" mode uses the
                        // notification and other modes use StartIncomingCall. Below P the
                        // full-screen CallScreen always opens.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            if (callControl.CallDisplayList().size() > 1) {
                                if (!CallScreen.VISIBLE) {
                                    if (prefs.telecomMode.equals("Disabled")) {
                                        callControl.Service().UpdateIncomingCallNotif(cinfo.calledPartyString);
                                    } else {
                                        callControl.Service().StartIncomingCall(cinfo);
                                    }
                                }
                            } else {
                                // A lone call with telecom "Disabled" shows either the full-screen
                                // CallScreen or the incoming-call notification, depending on
                                // showFullScreenNotif.
                                if (prefs.telecomMode.equals("Disabled")) {
                                    if (prefs.showFullScreenNotif) {
                                        ShowCallScreenFull();
                                    } else {
                                        callControl.Service().UpdateIncomingCallNotif(cinfo.calledPartyString);
                                    }
                                } else {
                                    callControl.Service().StartIncomingCall(cinfo);
                                }
                            }
                        } else {
                            ShowCallScreenFull();
                        }
                        // The app rings itself unless telecomMode is "System UI". The size
                        // includes this call, so size 1 means it is the only call and gets the
                        // speaker and the ringtone. Example: one call in progress plus this one
                        // gives size 2, so only the call-waiting tone plays.
                        if (prefs.playRingtone && !prefs.telecomMode.equals("System UI")) {
                            int size = callControl.CallDisplayList().size();
                            if (size < 2) {
                                callControl.Service().SwitchAudioRoute(AppRTCAudioManager.AudioDevice.SPEAKER_PHONE);
                                callControl.Service().PlayRingtone();
                            } else {
                                toneg.startTone(ToneGenerator.TONE_SUP_CALL_WAITING);
                            }
                        }
                        if (prefs.vibrate) {
                            // The pattern has no initial delay, then vibrates 200 ms and pauses
                            // 500 ms. A repeat index of 0 loops it until cancel(), which
                            // StateEstablished and StateCallEnded call on entry.
                            long[] pattern = {0, 200, 500};
                            callControl.Service().GetVibrator().vibrate(pattern, 0);
                        }
                        // Echo cancellation is set from user prefs before the observer is told
                        // about the incoming call.
                        callControl.SetEchoMode(prefs.echoCancellation);
                        Log.v(CSM_TAG, "Call size greater than 1 informing observer  new incoming call" + callId);
                        callControl.InformObserverOfStatus(CallDisplayState.INCOMINGCALL, callId, videoActive, sendingVideo);
                    } else if (((Events.CallStateChange) ev).CallState() == CallDisplayState.FORWARDING) {
                        boolean forwarded = false;
                        cinfo.callDirection = CallType.MISSED;
                        cinfo.startDate = new Date();
                        cinfo.forwarded = true;
                        for (Profile profile : set.SipAccounts()) {
                            if (profile.ProfileId == cinfo.profileId && !forwarded) {
                                forwarded = true;
                            }
                        }
                        Log.v(CSM_TAG, " Forwarding call ...");
                        // The observer receives CALL_ENDED before the move to StateCallEnded,
                        // whose entry writes the call log from these fields.
                        callControl.InformObserverOfStatus(CallDisplayState.CALL_ENDED, callId);
                        nextState = new StateCallEnded();
                    } else if (((Events.CallStateChange) ev).CallState() == CallDisplayState.INACTIVE) {
                        callControl.InformObserverOfStatus(CallDisplayState.INACTIVE, callId);
                        Log.v(CSM_TAG, " Now InActive ...");
                        // INACTIVE and REMOTEHOLD move straight to StateEstablished, as an
                        // ESTABLISHED event would.
                        nextState = new StateEstablished();
                    } else if (((Events.CallStateChange) ev).CallState() == CallDisplayState.REMOTEHOLD) {
                        callControl.InformObserverOfStatus(CallDisplayState.REMOTEHOLD, callId);
                        Log.v(CSM_TAG, " Now on RemoteHold ...");
                        nextState = new StateEstablished();
                    } else if (((Events.CallStateChange) ev).CallState() == CallDisplayState.ESTABLISHED) {
                        Log.v(CSM_TAG, "Setting info to Established");
                        callControl.InformObserverOfStatus(CallDisplayState.ESTABLISHED, callId, videoActive, sendingVideo);
                        nextState = new StateEstablished();
                    } else if (((Events.CallStateChange) ev).CallState() == CallDisplayState.CALL_ENDING) {
                        Log.v(CSM_TAG, " call ending ...");
                        nextState = new StateTerminating();
                    } else if (((Events.CallStateChange) ev).CallState() == CallDisplayState.CALL_ENDED || ((Events.CallStateChange) ev).CallState() == CallDisplayState.REJECTING) {
                        Log.v(CSM_TAG, " call ended ...");
                        callControl.InformObserverOfStatus(CallDisplayState.CALL_ENDED, callId);
                        nextState = new StateCallEnded();
                    }
                } else if (ev.Id() == EventId.CALL_STATE_ALERT) {
                    Log.v(CSM_TAG, "call state change event received");
                    // Only an ESTABLISHED alert causes a move; any other alert state is ignored in
                    // this state.
                    if (((Events.CallStateChangeAlert) ev).CallState() == CallDisplayState.ESTABLISHED) {
                        Log.v(CSM_TAG, "CALL_STATE_ALERT going to Established");
                        callControl.Service().AcquireFullPowerWake();
                        callControl.InformObserverOfStatus(CallDisplayState.ESTABLISHED, callId);
                        nextState = new StateEstablished();
                    }
                } else if (ev.Id() == EventId.ACCEPT_CALL) {
                    Log.v(CSM_TAG, " Accepting call ");
                    // The route is switched to the earpiece before AcceptCall, so the call does
                    // not start on the speakerphone chosen for ringing. The state does not change
                    // here; a later ESTABLISHED event moves it to StateEstablished.
                    callControl.Service().SwitchAudioRoute(AppRTCAudioManager.AudioDevice.EARPIECE);
                    callControl.AcceptCall(callId);

                    if (cinfo.connection != null) {
                        // With a telecom Connection, the in-call audio mode is set before the
                        // Connection is marked active.
                        callControl.Service().SetAudioModeInCall(IncallMode.COMMUNICATION);
                        cinfo.connection.setActive();
                    }
                } else if (ev.Id() == EventId.DECLINE_CALL) {
                    // nextState stays null, so leaving this state depends on a later CALL_STATE
                    // event with CALL_ENDED or REJECTING. The Connection is closed now with cause
                    // REJECTED.
                    callControl.DeclineCall(callId);
                    if (cinfo.connection != null) {
                        cinfo.connection.setDisconnected(new DisconnectCause(DisconnectCause.REJECTED));
                        cinfo.connection.destroy();
                    }
                } else if (ev.Id() == EventId.END_CALL) {
                    Log.v(CSM_TAG, "End call event received end the call and move to call Ended ...");
                    callControl.EndCall(callId);
                    // An end, as opposed to a decline, closes the Connection with cause CANCELED.
                    if (cinfo.connection != null) {
                        cinfo.connection.setDisconnected(new DisconnectCause(DisconnectCause.CANCELED));
                        cinfo.connection.destroy();
                    }
                    callControl.InformObserverOfStatus(CallDisplayState.CALL_ENDED, callId);
                    nextState = new StateCallEnded();
                } else if (ev.Id() == EventId.SHUTDOWN) {
                    Log.v(CSM_TAG, "Shutdown event received, moving to Shutdown state...");
                    // The Connection is closed before shutdown because StateCallShutdown does no
                    // cleanup.
                    if (cinfo.connection != null) {
                        cinfo.connection.setDisconnected(new DisconnectCause(DisconnectCause.CANCELED));
                        cinfo.connection.destroy();
                    }
                    nextState = new StateCallShutdown();
                } else {
                    Log.v(CSM_TAG, "Not interested in this event." + ev.Id());
                }
            } catch (Exception ex) {
                Log.v(CSM_TAG, " StateIncomingCall unknown exception ...");
                callControl.InformObserverOfStatus(CallDisplayState.CALL_ENDED, callId);
                nextState = new StateCallEnded();
                cinfo = callControl.CallDisplayList().get(callId);
                if (cinfo.connection != null) {
                    cinfo.connection.setDisconnected(new DisconnectCause(DisconnectCause.CANCELED));
                    cinfo.connection.destroy();
                }
            }
            return nextState;

        }
    }

    /**
     * Call with media up. It handles hold, mute, video, DTMF, merge and split, and transfer. The
     * fields below live on this state instance and track a transfer in progress.
     */
    public static class StateEstablished implements CallBase {
        private String called;
        private String display;
        /**
         * posstransfer is set by an ALERTING alert, which also saves called and display. The next
         * ESTABLISHED change applies them to cinfo and clears the flag.
         */
        private boolean posstransfer = false;
        private boolean mReferring = false;

        /**
         * Stops every form of ringing, marks the call established and starts the call timer. In
         * cloud mode outside the whitelabel build, it also registers the user through a Parse
         * Cloud function.
         */
        @Override
        public CallBase OnEnter(CallControl callControl, int callId) {
            CallDisplayInfo cinfo;
            String app;
            Config cfg;
            try {
                Log.v(CSM_TAG, "StateEstablished Entering");
                cinfo = callControl.CallDisplayList().get(callId);
                // The stored state is later re-reported by StateCallEnded when this call becomes
                // the alternate of an ending call.
                cinfo.state = CallDisplayState.ESTABLISHED;
                callControl.StopLocalRinging();
                callControl.Service().GetVibrator().cancel();
                callControl.Service().StopRingtone();
                toneg.stopTone();
                SharedSettings set = SharedSettings.Instance();
                UserPrefsSettings prefs = set.UserPrefs();

                // The timer started here is stopped on CALL_ENDING or CALL_ENDED, and again on
                // entry to StateTerminating and StateCallEnded.
                callControl.CallTimerStart(callId);
                app = SessionTalkApp.getContext().getApplicationContext().getString(R.string.sessioncloud_type);
                cfg = set.GetConfig();
                // Non-cloud setups and the whitelabel build stop here with no transition and no
                // cloud call.
                if (!cfg.sessioncloud) {
                    return null;
                }
                if (app.equals(SessionTalkActivity.kWhitelabel)) {
                    return null;
                }
            } catch (Exception ex) {
                Log.v(CSM_TAG, " StateTrying unknown exception ...");
                callControl.InformObserverOfStatus(CallDisplayState.CALL_ENDED, callId);
                return new StateCallEnded();
            }
            try {
                // Any failure in this block, such as a null profile, is swallowed by the empty
                // catch, so the cloud registration is skipped without affecting the call.
                Profile profile = SharedSettings.Instance().GetProfile(cinfo.profileId);
                Map<String, Object> adduser = new HashMap<>();
                adduser.put("username", profile.Username);
                adduser.put("cloudid", cfg.cloudid);
                adduser.put("classtype", app);
                // callFunctionInBackground runs asynchronously and the callback is empty, so the
                // call neither waits for nor reacts to the cloud result.
                ParseCloud.callFunctionInBackground("addSessionClouduser", adduser, new FunctionCallback<ParseObject>() {
                    @Override
                    public void done(ParseObject object, ParseException e) {
                    }
                });
            } catch (Exception ex) {

            }
            return null;
        }

        /**
         * Events and CALL_STATE values not matched below leave the call established. Only
         * CALL_ENDING, CALL_ENDED, REFERRED, END_CALL, SHUTDOWN or an exception change the state.
         */
        @Override
        public CallBase OnEvent(CallControl callControl, int callId, CallMachineEvent ev) {
            CallBase nextState = null;
            try {
                Log.v(CSM_TAG, "Processing state: StateEstablished");
                CallDisplayInfo cinfo = callControl.CallDisplayList().get(callId);
                SharedSettings set = SharedSettings.Instance();
                UserPrefsSettings prefs = set.UserPrefs();
                if (ev.Id() == EventId.CALL_STATE) {
                    Log.v(CSM_TAG, "call state change event received");
                    int code;
                    String statusText;
                    boolean videoActive;
                    boolean sendingVideo;
                    videoActive = ((Events.CallStateChange) ev).VideoActive();
                    sendingVideo = ((Events.CallStateChange) ev).SendingVideo();
                    code = ((Events.CallStateChange) ev).Code();
                    statusText = ((Events.CallStateChange) ev).StatusText();
                    if (((Events.CallStateChange) ev).CallState() == CallDisplayState.CALL_ENDING) {
                        callControl.CallTimerStop(callId);
                        Log.v(CSM_TAG, " call ending ...");
                        nextState = new StateTerminating();
                    } else if (((Events.CallStateChange) ev).CallState() == CallDisplayState.ESTABLISHED) {
                        // Applies a transfer seen in an ALERTING alert. The display name is used
                        // if it is non-empty, otherwise the called number; dialledNumber always
                        // gets the number. Example: display "" and called "2002" set both fields
                        // to "2002".
                        if (posstransfer) {
                            if (!display.equals("")) {
                                cinfo.calledPartyString = display;
                            } else {
                                cinfo.calledPartyString = called;
                            }
                            cinfo.dialledNumber = called;
                            posstransfer = false;
                        }
                        callControl.InformObserverOfStatus(CallDisplayState.ESTABLISHED, callId, videoActive, sendingVideo);
                        Log.v(CSM_TAG, " Established ...");
                        // The telecom Connection is activated, and given its hold and mute
                        // capabilities, only if it is not already active, so repeated ESTABLISHED
                        // events do not reset it.
                        if (cinfo.connection != null) {
                            if (cinfo.connection.getState() != Connection.STATE_ACTIVE) {
                                cinfo.connection.setActive();
                                cinfo.connection.setConnectionCapabilities(Connection.CAPABILITY_HOLD | Connection.CAPABILITY_SUPPORT_HOLD | Connection.CAPABILITY_MUTE);
                            }

                        }
                    } else if (((Events.CallStateChange) ev).CallState() == CallDisplayState.LOCALHOLD) {
                        // Local and remote hold only update the observer; the call stays in this
                        // state.
                        callControl.InformObserverOfStatus(CallDisplayState.LOCALHOLD, callId);
                        Log.v(CSM_TAG, " Now on LocalHold ...");
                    } else if (((Events.CallStateChange) ev).CallState() == CallDisplayState.REMOTEHOLD) {
                        callControl.InformObserverOfStatus(CallDisplayState.REMOTEHOLD, callId);
                        Log.v(CSM_TAG, " Now on RemoteHold ...");
                    } else if (((Events.CallStateChange) ev).CallState() == CallDisplayState.CALL_ENDED) {
                        callControl.CallTimerStop(callId);
                        Log.v(CSM_TAG, " call ending ...");
                        callControl.InformObserverOfStatus(CallDisplayState.CALL_ENDED, callId, code, statusText);
                        nextState = new StateCallEnded();
                    } else if (((Events.CallStateChange) ev).CallState() == CallDisplayState.REFERRING) {
                        // mReferring is set when the transfer starts.
                        mReferring = true;
                        callControl.InformObserverOfStatus(CallDisplayState.REFERRING, callId);
                        Log.v(CSM_TAG, " attempting transfer ...");
                    } else if (((Events.CallStateChange) ev).CallState() == CallDisplayState.INACTIVE) {
                        callControl.InformObserverOfStatus(CallDisplayState.INACTIVE, callId);
                        Log.v(CSM_TAG, " Now InActive ...");
                    } else if (((Events.CallStateChange) ev).CallState() == CallDisplayState.REFER_PROGRESSING) {
                        callControl.InformObserverOfStatus(CallDisplayState.REFER_PROGRESSING, callId);
                        Log.v(CSM_TAG, " transferring call ...");
                    } else if (((Events.CallStateChange) ev).CallState() == CallDisplayState.REFERRED) {
                        callControl.InformObserverOfStatus(CallDisplayState.REFERRED, callId);
                        Log.v(CSM_TAG, " transferring call ...");
                        // A completed transfer ends this call and, if GetAlternateCall found one
                        // (-1 means none), the alternate call too. It then reports CALL_ENDED and
                        // moves to StateCallEnded.
                        callControl.EndEstablishedCall(callId);
                        int alternateCall = callControl.GetAlternateCall(callId);
                        if (alternateCall != -1) {
                            callControl.EndEstablishedCall(alternateCall);
                        }
                        callControl.InformObserverOfStatus(CallDisplayState.CALL_ENDED, callId);
                        nextState = new StateCallEnded();
                    } else if (((Events.CallStateChange) ev).CallState() == CallDisplayState.REFER_FAILED) {
                        // A failed refer reports the code and status text, and the call stays
                        // established.
                        callControl.InformObserverOfStatus(CallDisplayState.REFER_FAILED, callId, code, statusText);
                        Log.v(CSM_TAG, " refer failed ...");
                    }
                } else if (ev.Id() == EventId.CALL_STATE_ALERT) {
                    Log.v(CSM_TAG, "call state change event received");
                    // The alerting party is not shown yet. Its name and number are held until the
                    // next ESTABLISHED state change applies them.
                    if (((Events.CallStateChangeAlert) ev).CallState() == CallDisplayState.ALERTING) {
                        posstransfer = true;
                        display = ((Events.CallStateChangeAlert) ev).DisplayName();
                        called = ((Events.CallStateChangeAlert) ev).CalledParty();

                    } else if (((Events.CallStateChangeAlert) ev).CallState() == CallDisplayState.REPLACEDCALL) {
                        // A replaced call updates the shown party at once with the same name
                        // fallback as ALERTING, then re-reports ESTABLISHED so the UI refreshes.
                        String displayName = ((Events.CallStateChangeAlert) ev).DisplayName();
                        String newCalled = ((Events.CallStateChangeAlert) ev).CalledParty();
                        if (!displayName.equals("")) {
                            cinfo.calledPartyString = displayName;
                        } else {
                            cinfo.calledPartyString = newCalled;
                        }
                        cinfo.dialledNumber = newCalled;
                        callControl.InformObserverOfStatus(CallDisplayState.ESTABLISHED, callId);
                        Log.v(CSM_TAG, " Now on REPLACEDCALL ...");

                    }
                } else if (ev.Id() == EventId.TRANSFER_CALL) {
                    // Starts a blind or attended transfer; alternateId names the other call for an
                    // attended one. The state is unchanged here, and transfer progress is handled
                    // only by the REFER-related CALL_STATE branches above.
                    String transferNumber = ((Events.TransferCall) ev).DestinationAddress();
                    boolean attendedTransfer = ((Events.TransferCall) ev).AttendedTransfer();
                    int alternateId = ((Events.TransferCall) ev).AlternateId();
                    callControl.Refer(transferNumber, callId, attendedTransfer, alternateId);
                } else if (ev.Id() == EventId.REFER_CALL) {
                    // A refer from the far end updates the shown party with the same fallback: the
                    // display name if non-empty, otherwise the remote username.
                    cinfo = callControl.CallDisplayList().get(callId);
                    String displayName = ((Events.ReferEvent) ev).DisplayName();
                    String remoteuser = ((Events.ReferEvent) ev).RemoteUsername();
                    if (!displayName.equals("")) {
                        cinfo.calledPartyString = displayName;
                    } else {
                        cinfo.calledPartyString = remoteuser;
                    }
                    cinfo.dialledNumber = remoteuser;
                    callControl.InformObserverOfStatus(CallDisplayState.ESTABLISHED, callId);
                    Log.v(CSM_TAG, " Now on REFERREDCALL ...");
                } else if (ev.Id() == EventId.TARGET_REFRESH) {
                    callControl.TargetRefreshCall(callId);
                    Log.v("", "Targetrefresh callId = " + callId);
                } else if (ev.Id() == EventId.TELEPHONY_EVENT) {
                    TelephonyListener.State state = ((Events.TelephonyEvent) ev).TelephonyState();
                    // A native call going off-hook or ringing puts this call on hold and stops
                    // recording. Nothing here takes it off hold when the native call ends.
                    if (state == TelephonyListener.State.OFF_HOOK ||
                            state == TelephonyListener.State.RINGING) {
                        callControl.Hold(callId);
                        callControl.StopCallRecording(callId, false);
                        Log.v("", "Call on Hold TELEPHONY_EVENT callId = " + callId);
                    }
                } else if (ev.Id() == EventId.HOLD) {
                    // The telecom Connection is moved to holding only if it is not holding
                    // already, and before the engine hold is sent.
                    callControl.Service().SetAudioModeInCall(IncallMode.COMMUNICATION);
                    if (cinfo.connection != null) {
                        if (cinfo.connection.getState() != Connection.STATE_HOLDING)
                            cinfo.connection.setOnHold();
                    }
                    callControl.Hold(callId);
                    callControl.StopCallRecording(callId, false);
                    Log.v("", "Call on Hold StopCallRecording callId = " + callId);
                } else if (ev.Id() == EventId.INCOMING_CALLERID) {
                    // Refreshes the caller name with the same empty-name and ignoreDisplayName
                    // fallback used for incoming calls, then re-reports ESTABLISHED so the UI
                    // picks it up.
                    Log.v("", "update incoming callerId callId = " + callId);
                    String displayName = ((Events.CallerIdUpdateEvent) ev).DisplayName();
                    Log.v(CSM_TAG, "Display Name " + displayName);
                    String remoteaor = ((Events.CallerIdUpdateEvent) ev).RemoteAor();
                    String remoteuser = ((Events.CallerIdUpdateEvent) ev).RemoteUsername();
                    int profileId = ((Events.CallerIdUpdateEvent) ev).ProfileId();
                    Profile profile = SharedSettings.Instance().GetProfile(profileId);
                    if (displayName.equals("") || (profile != null && profile.ignoreDisplayName)) {
                        displayName = remoteuser;
                    }
                    cinfo = callControl.CallDisplayList().get(callId);
                    cinfo.calledPartyString = displayName;
                    callControl.InformObserverOfStatus(CallDisplayState.ESTABLISHED, callId);
                } else if (ev.Id() == EventId.UNHOLD) {
                    // Restores the in-call audio mode before unholding, and resumes the recording
                    // that HOLD stopped.
                    callControl.Service().SetAudioModeInCall(IncallMode.COMMUNICATION);
                    callControl.UnHold(callId);
                    callControl.ResumeCallRecording(callId);
                    Log.v("", "Call UnHold StartCallRecording callId = " + callId);
                } else if (ev.Id() == EventId.MUTE) {
                    // MUTE and UNMUTE both go through MuteCall; only the flag differs.
                    callControl.MuteCall(true, callId);
                } else if (ev.Id() == EventId.ADD_VIDEO) {
                    callControl.AddVideo(callId);
                } else if (ev.Id() == EventId.REMOVE_VIDEO) {
                    callControl.RemoveVideo(callId);
                } else if (ev.Id() == EventId.SEND_VIDEO) {
                    // Turns this call's outgoing video on or off as the event says.
                    boolean send = ((Events.SendVideoEvent) ev).SendingVideo();
                    callControl.SendVideoForCall(send, callId);
                } else if (ev.Id() == EventId.TOGGLE_CAMERA) {
                    // Switching the camera is not tied to callId.
                    callControl.SetEngineBackCamera();
                } else if (ev.Id() == EventId.UNMUTE) {
                    callControl.MuteCall(false, callId);
                } else if (ev.Id() == EventId.DTMF_DIGIT) {
                    // The digit arrives as an int and is passed unchanged to SendInCallDTMF;
                    // DTMF_STOP ends the tone with StopDtmfChar.
                    int digit = ((Events.DTMFDigit) ev).Digit();
                    Log.v(CSM_TAG, "Got DTMF digit " + digit);
                    callControl.SendInCallDTMF(callId, digit);
                } else if (ev.Id() == EventId.DTMF_STOP) {
                    Log.v(CSM_TAG, "Got DTMF STOP ");
                    callControl.StopDtmfChar(callId);
                } else if (ev.Id() == EventId.MERGE_CALL) {
                    Log.v(CSM_TAG, "merge call...");
                    callControl.MergeCall(callId);
                } else if (ev.Id() == EventId.SPLIT_CALL) {
                    Log.v(CSM_TAG, "split call...");
                    callControl.SplitCall(callId);
                } else if (ev.Id() == EventId.END_CALL) {
                    Log.v(CSM_TAG, "End call event received move back to Idle ...");
                    // An established call is ended through EndEstablishedCall, not the EndCall
                    // used in the earlier states.
                    callControl.EndEstablishedCall(callId);
                    callControl.InformObserverOfStatus(CallDisplayState.CALL_ENDED, callId);
                    nextState = new StateCallEnded();
                } else if (ev.Id() == EventId.DTMF_INFO) {
                    callControl.ProcessDtmfInfoResponse(callId);

                } else if (ev.Id() == EventId.SHUTDOWN) {
                    Log.v(CSM_TAG, "Shutdown event received, moving to Shutdown state...");
                    nextState = new StateCallShutdown();
                } else {
                    Log.v(CSM_TAG, "Not interested in this %d event." + ev.Id());
                }

            } catch (Exception ex) {
                Log.v(CSM_TAG, " StateEstablished unknown exception ...");
                callControl.InformObserverOfStatus(CallDisplayState.CALL_ENDED, callId);
                nextState = new StateCallEnded();
            }
            return nextState;
        }
    }


    /**
     * Waits for the final CALL_ENDED after CALL_ENDING. A local END_CALL or SHUTDOWN can end the
     * wait early.
     */
    public static class StateTerminating implements CallBase {
        @Override
        public CallBase OnEnter(CallControl callControl, int callId) {
            Log.v(CSM_TAG, "StateTerminating Entering");
            // Stops the call timer on entry, so the timer stops even if the call came here without
            // passing through StateEstablished's stop calls.
            callControl.CallTimerStop(callId);
            return null;
        }

        @Override
        public CallBase OnEvent(CallControl callControl, int callId, CallMachineEvent ev) {
            CallBase nextState = null;
            try {
                Log.v(CSM_TAG, "Processing state: StateTerminating");
                CallDisplayInfo cinfo = callControl.CallDisplayList().get(callId);
                SharedSettings set = SharedSettings.Instance();
                UserPrefsSettings prefs = set.UserPrefs();
                if (ev.Id() == EventId.CALL_STATE) {
                    Log.v(CSM_TAG, "call state change event received");
                    // Only CALL_ENDED moves the call on; every other CALL_STATE value keeps it
                    // waiting.
                    if (((Events.CallStateChange) ev).CallState() == CallDisplayState.CALL_ENDED) {
                        Log.v(CSM_TAG, " call ending ...");
                        callControl.InformObserverOfStatus(CallDisplayState.CALL_ENDED, callId);
                        nextState = new StateCallEnded();
                    }
                } else if (ev.Id() == EventId.END_CALL) {
                    Log.v(CSM_TAG, "End call event received end the call and move to call Ended ...");
                    callControl.EndCall(callId);
                    callControl.InformObserverOfStatus(CallDisplayState.CALL_ENDED, callId);
                    nextState = new StateCallEnded();
                } else if (ev.Id() == EventId.SHUTDOWN) {
                    Log.v(CSM_TAG, "Shutdown event received, moving to Shutdown state...");
                    nextState = new StateCallShutdown();
                } else {
                    Log.v(CSM_TAG, "Not interested in this %d event." + ev.Id());
                }
            } catch (Exception ex) {
                Log.v(CSM_TAG, " StateTerminating unknown exception ...");
                callControl.InformObserverOfStatus(CallDisplayState.CALL_ENDED, callId);
                nextState = new StateCallEnded();
            }
            return nextState;

        }
    }

    /**
     * Final stop of every call. OnEnter releases media, UI and power resources, logs the call and
     * removes it from all lists. When the last call goes, it resets app-wide state.
     */
    public static class StateCallEnded implements CallBase {
        @Override
        public CallBase OnEnter(CallControl callControl, int callId) {
            // Teardown order: notifications, recording, wake lock, ringing, vibration, audio mode,
            // ringtone, tone, then the timer, all before the call is logged and removed.
            CallDisplayInfo cinfo;
            try {
                Log.v(CSM_TAG, "StateCallEnded Entering");
                callControl.Service().CancelIncomingCallNotif();
                // true is passed here, where HOLD and the telephony hold pass false.
                callControl.StopCallRecording(callId,true);
                callControl.CloseRecordAudio(callId);
                callControl.Service().CancelCallNotif();
                if (Build.VERSION.SDK_INT >= 12) {
                    callControl.Service().ReleaseFullPowerWake();
                }
                callControl.StopLocalRinging();
                callControl.Service().GetVibrator().cancel();
                // The audio mode returns to NORMAL here, after calls set it to COMMUNICATION.
                callControl.Service().SetAudioModeInCall(IncallMode.NORMAL);
                callControl.Service().StopRingtone();
                toneg.stopTone();
                callControl.CallTimerStop(callId);
                Log.v(CSM_TAG, "State Machine End call state");
                // cinfo is read before removal, because the call log and the push-profile logic
                // below need it.
                cinfo = callControl.CallDisplayList().get(callId);
                if (cinfo.connection != null) {
                    cinfo.connection.setDisconnected(new DisconnectCause(DisconnectCause.CANCELED));
                    cinfo.connection.destroy();
                }
                // The entry is added to the call log first, then a SAVE_CALL_LOG DBEvent is sent
                // to the service.
                callControl.AddToCallLog(cinfo,callId);
                DBEvent event = new DBEvent(EventId.DB_EVENT_ID, DBEvent.Operation.SAVE_CALL_LOG);
                callControl.Service().SendDBEvent(event);
                // Any alternate call is made current before this call is removed. After removal,
                // the alternate's stored state is re-reported so the UI switches to it.
                int altCallId = callControl.GetAlternateCall(callId);
                if (altCallId != -1) {
                    callControl.SetCurrentCall(altCallId);
                }
                Log.v(CSM_TAG, "removing call" + callId);
                callControl.CallDisplayList().remove(callId);
                callControl.StateMachineList().remove(callId);
                if (altCallId != -1) {
                    callControl.InformObserverOfStatus(callControl.CallDisplayList().get(altCallId).state, altCallId);
                }
                // At most one CallGroup is removed: the first whose primaryCall is this callId;
                // the loop stops after that match.
                boolean removed = false;
                for (Iterator<CallGroup> iterator = callControl.GetCallGroups().iterator(); iterator.hasNext() && !removed; ) {
                    CallGroup group = iterator.next();
                    if(group.primaryCall == callId)  {
                        Log.v(CSM_TAG, "removing group" + callId);
                        iterator.remove();
                        removed = true;
                    }
                }
                // Global cleanup runs only when this was the last call.
                if (callControl.CallDisplayList().size() == 0) {
                    SharedSettings set=SharedSettings.Instance();
                    Profile profile = SharedSettings.Instance().GetProfile(cinfo.profileId);
                    // true when this profile's registration was blocked for a push call
                    boolean send = false;
                    // send becomes true only if PushCallsList maps this profile's id to true and
                    // the profile has blockregpushcall set. Example: a map entry of true with
                    // blockregpushcall false gives false.
                    if (profile != null) {
                        if (set.PushCallsList().containsKey(profile.ProfileId)) {
                            send = set.PushCallsList().get(profile.ProfileId);
                        } else {
                            send = false;
                        }
                        if (profile.blockregpushcall && send) {
                            send = true;
                        } else {
                            send = false;
                        }

                    }
                    // Clears the active-call flag and refreshes the lifecycle. In the background
                    // the app moves to its push state; in the foreground a blocked profile loses
                    // its PushCallsList entry and SyncBlockedRegPushAccounts runs for it.
                    SessionTalkLifeCycleObserver.SetCallActive(false);
                    SessionTalkApp.ApplicationLifeCycle();
                    if (SessionTalkLifeCycleObserver.InBackground()) {
                        SessionTalkLifeCycleObserver.MovetoPushState();
                    } else {
                        if (profile != null && send == true) {
                            if (set.PushCallsList().containsKey(profile.ProfileId)) {
                                set.PushCallsList().remove(profile.ProfileId);
                            }
                            callControl.SyncBlockedRegPushAccounts(profile.ProfileId);
                        }
                    }
                    // Resets the audio route to 0 and clears the transferring flag, tells the
                    // observer to dismiss and broadcasts the end of calls.
                    set.setCurrentAudioRoute(0);
                    set.transferring = false;
                    callControl.InformObserverOfStatus(CallDisplayState.DISMISS, callId);
                    callControl.CallEndedBroadcast();
                }
                // ClearPushProfiles runs for every ended call, even when other calls remain.
                callControl.ClearPushProfiles(cinfo.profileId);
            } catch (Exception e) {
                Log.v(CSM_TAG, "StateCallEnded Exception ");
                if (Build.VERSION.SDK_INT >= 12) {
                    callControl.Service().ReleaseFullPowerWake();
                }
                cinfo = callControl.CallDisplayList().get(callId);
                int altCallId = callControl.GetAlternateCall(callId);
                if (altCallId != -1) {
                    callControl.SetCurrentCall(altCallId);
                }
                Log.v(CSM_TAG, "removing call" + callId);
                callControl.CallDisplayList().remove(callId);
                callControl.StateMachineList().remove(callId);
                boolean removed = false;
                for (Iterator<CallGroup> iterator = callControl.GetCallGroups().iterator(); iterator.hasNext() && !removed; ) {
                    CallGroup group = iterator.next();
                    if(group.primaryCall == callId)  {
                        Log.v(CSM_TAG, "removing group" + callId);
                        iterator.remove();
                        removed = true;
                    }
                }
                if (callControl.CallDisplayList().size() == 0) {
                    boolean send = false;
                    SharedSettings set=SharedSettings.Instance();
                    SessionTalkLifeCycleObserver.SetCallActive(false);
                    if (cinfo != null) {
                        Profile profile;
                        profile = SharedSettings.Instance().GetProfile(cinfo.profileId);
                        if (profile != null) {
                            if (set.PushCallsList().containsKey(profile.ProfileId)) {
                                send = set.PushCallsList().get(profile.ProfileId);
                            }
                            if (profile.blockregpushcall && send) {
                                send = true;
                            } else {
                                send = false;
                            }

                        }
                    }
                    SessionTalkLifeCycleObserver.SetCallActive(false);
                    SessionTalkApp.ApplicationLifeCycle();
                    if (SessionTalkLifeCycleObserver.InBackground()) {
                        SessionTalkLifeCycleObserver.MovetoPushState();
                    } else {
                        if (cinfo != null) {
                            Profile profile;
                            profile = SharedSettings.Instance().GetProfile(cinfo.profileId);
                            // In the foreground, send is worked out again from the same map and
                            // profile flag. If it is true, the whole PushCallsList is cleared, not
                            // just this profile's entry, before SyncBlockedRegPushAccounts runs.
                            if (profile != null && set.PushCallsList().containsKey(profile.ProfileId)) {
                                send = set.PushCallsList().get(profile.ProfileId);
                            } else {
                                send = false;
                            }
                            if (profile != null && profile.blockregpushcall && send) {
                                send = true;
                            } else {
                                send = false;
                            }
                            if (profile != null && send == true) {
                                Log.v(CSM_TAG, "reregister blocked reg accounts");
                                SharedSettings.Instance().PushCallsList().clear();
                                callControl.SyncBlockedRegPushAccounts(profile.ProfileId);
                            }
                        }
                    }
                    SharedSettings.Instance().setCurrentAudioRoute(0);
                    Log.v(CSM_TAG, "Call ended dismissing call" + callId);
                    callControl.InformObserverOfStatus(CallDisplayState.DISMISS, callId);
                    callControl.CallEndedBroadcast();
                }
            }
            return null;
        }

        /**
         * Has no try block. SHUTDOWN goes to StateCallShutdown and any other event returns a fresh
         * StateIdle.
         */
        @Override
        public CallBase OnEvent(CallControl callControl, int callId, CallMachineEvent ev) {
            CallBase nextState = null;
            Log.v(CSM_TAG, "Processing state: StateCallEnded");
            if (ev.Id() == EventId.SHUTDOWN) {
                Log.v(CSM_TAG, "Shutdown event received, moving to Shutdown state...");
                nextState = new StateCallShutdown();
            } else {
                nextState = new StateIdle();
            }
            return nextState;
        }
    }

    /**
     * Terminal state: both methods only log and return null, so no event moves the call out of it.
     */
    public static class StateCallShutdown implements CallBase {
        @Override
        public CallBase OnEnter(CallControl callControl, int callId) {
            Log.v(CSM_TAG, "StateCallShutdown Entering");
            return null;
        }

        @Override
        public CallBase OnEvent(CallControl callControl, int callId, CallMachineEvent ev) {
            Log.v(CSM_TAG, "StateCallShutdown processing");
            return null;
        }
    }

    /**
     * Contract every state implements. OnEnter runs setup and returns null or a state to move to;
     * OnEvent returns the next state, or null to stay.
     */
    public interface CallBase {
        CallBase OnEnter(CallControl callControl, int callId);

        CallBase OnEvent(CallControl callControl, int callId, CallMachineEvent ev);
    }

}
