/*
 * Groups the library's event types as static nested classes, each fixing one EventId and handing
 * it to one of four base types: ConnectionStateEvent for app, push, network and timer events,
 * RegMachineEvent for SIP registration, TunnelStateEvent for tunnel registration, and
 * CallMachineEvent for calls. The machine-scoped bases also receive an int id from the
 * constructor, named as a call, registration or tunnel id depending on the class. Payload values
 * are stored in fields at construction and read back through accessors, and no class here changes
 * them afterwards. ShutdownEvent and RegDelayTimerEvent are the only classes here with behaviour
 * beyond accessors: each completes itself and then posts a DummyEvent through the service.
 */
package co.jalrizo.corelib;

import android.net.NetworkInfo;

import java.util.HashMap;

/**
 * Holds no state of its own and only namespaces the nested classes, which are static so they can
 * be created without an Events instance.
 */
public class Events {

    public static class TimerEvent extends ConnectionStateEvent {
        public TimerEvent() {
            super(EventId.TIMER_EVENT);
        }
    }

    /**
     * Carries nothing beyond its id; ShutdownEvent and RegDelayTimerEvent post one right after
     * marking themselves complete.
     */
    public static class DummyEvent extends ConnectionStateEvent {
        public DummyEvent() {
            super(EventId.DUMMY_EVENT_ID);
        }
    }



    // Application exit event.
    public static class AppExit extends ConnectionStateEvent{
        public AppExit() {
            super(EventId.EXIT);
        }
    }

    public static class AppStart extends ConnectionStateEvent {
        /**
         * Package-private, unlike AppExit's constructor, so only code in co.jalrizo.corelib can
         * create this event.
         */
        AppStart() {
            super(EventId.APPSTART);
        }
    }

    public static class PushRegisterEvent extends ConnectionStateEvent {
        public PushRegisterEvent() {
            super(EventId.PUSH_REGISTER);
        }
    }

    public static  class PushExpiryEvent extends ConnectionStateEvent {
        /**
         * Static, so one flag is shared by every PushExpiryEvent and read by class name; it starts
         * false and nothing in this class sets it.
         */
        public static boolean Expired;
        public PushExpiryEvent() {
            super(EventId.PUSH_EXPIRY);
        }
    }

    public static class TextMessageEvent extends ConnectionStateEvent {
        /**
         * A separate static flag from PushExpiryEvent.Expired, also starting false and shared by
         * all TextMessageEvent instances.
         */
        public static boolean Expired;
        int profile_;
        TextMessageInfo info_;

        /**
         * prof is returned by ProfId() and info by TextInfo(); the info object is stored as the
         * same reference the caller passed.
         */
        public TextMessageEvent(int prof, TextMessageInfo info){
            super(EventId.TEXT_MESSAGE);
            profile_ = prof;
            info_ = info;
        }

        int ProfId() {return profile_;}
        TextMessageInfo TextInfo() {return info_;}

    }

    public static class PushAppStartEvent extends ConnectionStateEvent {
        int profId_;
        String callId_;

        /**
         * The call id here is a String kept only in this class, not an int handed to a machine
         * base as with the CallMachineEvent types.
         */
        public PushAppStartEvent(int prof, String callId){
            super(EventId.PUSH_APPSTART);
            profId_ = prof;
            callId_ = callId;
        }

        int ProfId() {return profId_;}
        String CallId() {return callId_;}

    }

    public static class PushConnectEvent extends ConnectionStateEvent {
        int profId_;
        String callId_;

        /**
         * Same shape as PushAppStartEvent; the two differ only in the EventId they pass.
         */
        public PushConnectEvent(int prof, String callId){
            super(EventId.PUSH_CONNECT);
            profId_ = prof;
            callId_ = callId;
        }

        int ProfId() {return profId_;}
        String CallId() {return callId_;}

    }

    public static class BusyLampSubscribeEvent extends ConnectionStateEvent {
        int profile_;
        String aor_;

        /**
         * aor is stored as given for GetAor(), and prof for ProfId(); neither is checked for null
         * or range.
         */
        public BusyLampSubscribeEvent(int prof, String aor) {
            super(EventId.BUSY_LAMP_SUBSCRIBE);
            profile_ = prof;
            aor_ = aor;
        }

        int ProfId() {return profile_;}
        String GetAor(){return aor_;}

    }




    //
    // Call Status update events.
    //

    // Event type posted when call state changes
    public static class CallStateChange extends CallMachineEvent {
        private CallDisplayState mState;
        private int mCallId;
        private String mText;
        private int mCode;
        boolean mVideoactive;
        boolean mSendingvideo;
        boolean answeredElsewhere_;

        /**
         * callId goes both to CallMachineEvent and into mCallId, so CallId() returns the same
         * value the base was built with; code and text are read through package-private Code() and
         * StatusText(), while the state and video flags are public.
         */
        CallStateChange(CallDisplayState state, int callId, int code, String text, boolean videoactive, boolean sendingVideo, boolean answeredElsewhere) {
            super(EventId.CALL_STATE, callId);
            mState = state;
            mCallId = callId;
            mCode = code;
            mText = text;
            mVideoactive = videoactive;
            mSendingvideo = sendingVideo;
            answeredElsewhere_ = answeredElsewhere;
        }

        public boolean AnsweredElsewhere() {return answeredElsewhere_;}
        public boolean SendingVideo() { return mSendingvideo;}
        public boolean VideoActive() { return mVideoactive;}
        public CallDisplayState CallState() {return mState;}
        public int CallId() {return mCallId;}
        int Code() {return mCode;}
        String StatusText() {return mText;}
    }

    // Event type posted to show an alert for a call
    public static class CallStateChangeAlert extends CallMachineEvent {
        private CallDisplayState mState;
        private int mCallId;
        private String mText;
        private String mDisplayname;
        private String mCalled;
        private int mCode;
        private boolean mLocalring;


        /**
         * Note the argument order: called comes before displayName, so (state, 7, 0, text, "bob",
         * "Bob B", true) gives CalledParty() "bob" and DisplayName() "Bob B"; swapping them at a
         * call site swaps what the alert shows.
         */
        CallStateChangeAlert(CallDisplayState state, int callId, int code, String text, String called, String displayName, boolean localring) {
            super(EventId.CALL_STATE_ALERT, callId);
            mState = state;
            mCallId = callId;
            mCode = code;
            mText = text;
            mCalled = called;
            mDisplayname = displayName;
            mLocalring = localring;
        }

        public CallDisplayState CallState() {return mState;}
        public int CallId() {return mCallId;}
        int Code() {return mCode;}
        String StatusText() {return mText;}
        String DisplayName() {return mDisplayname;}
        String CalledParty() {return mCalled;}
        boolean LocalRing() {return mLocalring;}
    }

    //
    // Registration Status update events.
    //

    // Event type posted when connection state changes
    public static class NetworkConnected extends ConnectionStateEvent {
        private NetworkInfo mNetworkInfo;
        private boolean networkChange;
        private String ipAddress;
        /**
         * Not tied to any machine id; info, ipAddress and change are stored as passed and returned
         * unchanged by the accessors below.
         */
        NetworkConnected(NetworkInfo info, String ipAddress, boolean change) {
            super(EventId.NETWORK_CONNECTED);
            this.mNetworkInfo = info;
            this.ipAddress = ipAddress;
            this.networkChange = change;
        }

        public String IPAddress() {
            return this.ipAddress;
        }

        public boolean DidNetworkChange() {return networkChange;}

        public NetworkInfo GetNetworkInfo() {return mNetworkInfo;}
    }
    public static class NetworkDisconnected extends ConnectionStateEvent {
        NetworkDisconnected() {
            super(EventId.NETWORK_UNAVAIL);
        }
    }

    public static class ShutdownEvent extends ConnectionStateEvent {
        ShutdownEvent() {
            super(EventId.SHUTDOWN_EVENT);
        }

        /**
         * Marks this event complete before posting a DummyEvent through control.Service(), so the
         * complete flag is already set when the DummyEvent is sent; a null control throws
         * NullPointerException before anything is posted but after MarkComplete has run.
         */
        void ShutdownCompleted(RegistrationControl control)
        {
            MarkComplete(true);
            DummyEvent ev = new DummyEvent();
            control.Service().SendConnectionStateEvent(ev);
        }
    }

    public static class RegDelayTimerEvent extends ConnectionStateEvent {
        RegDelayTimerEvent() {
            super(EventId.REG_DELAY_TIMER);
        }

        /**
         * Same two steps in the same order as ShutdownCompleted, applied to the registration delay
         * timer.
         */
        void TimerCompleted(RegistrationControl control) {
            MarkComplete(true);
            DummyEvent ev = new DummyEvent();
            control.Service().SendConnectionStateEvent(ev);
        }
    }

    // Status of SIP registration
    public static class Registration extends RegMachineEvent {
        private RegistrationDisplayState mState;
        private int mError;

        /**
         * With this constructor mError keeps Java's default 0, so new Registration(3,
         * state).Error() is 0 while new Registration(3, state, 5).Error() is 5.
         */
        Registration(int id, RegistrationDisplayState state) {
            super(EventId.REGISTRATION, id);
            mState = state;
        }

        Registration(int id, RegistrationDisplayState state, int error) {
            super(EventId.REGISTRATION, id);
            mState = state;
            mError = error;
        }

        public RegistrationDisplayState RegDisplayState() {return mState;}
        public int Error() {return mError;}
    }

    // Status of tunnel registration
    public static class TunnelRegistration extends TunnelStateEvent {
        private RegistrationDisplayState mState;
        private int mError;

        /**
         * Mirrors Registration but builds a TunnelStateEvent with TUNNEL_REGISTRATION; mError
         * likewise defaults to 0 with this constructor.
         */
        TunnelRegistration(int id, RegistrationDisplayState state) {
            super(EventId.TUNNEL_REGISTRATION, id);
            mState = state;
        }

        TunnelRegistration(int id, RegistrationDisplayState state, int error) {
            super(EventId.TUNNEL_REGISTRATION, id);
            mState = state;
            mError = error;
        }

        public RegistrationDisplayState RegDisplayState() {return mState;}
        public int Error() {return mError;}
    }

    /**
     * This and the next three RegMachineEvent classes carry no payload: each differs only in the
     * EventId it passes along with the registration id.
     */
    public static class Unregister extends RegMachineEvent {
        Unregister(int regid) {
            super(EventId.UNREGISTER, regid);
        }
    }

    public static class BackgroundUnregisterEvent extends RegMachineEvent {
        BackgroundUnregisterEvent(int regId) {
            super(EventId.BACKGROUND_UNREGISTER, regId);
        }
    }

    public static class ProfileChanged extends RegMachineEvent {
        ProfileChanged(int regId) {
            super(EventId.PROFILE_CHANGED, regId);
        }
    }

    public static class RegInitEvent extends RegMachineEvent {
        RegInitEvent(int regId) {
            super(EventId.REG_INIT, regId);
        }
    }


    // Request to reset the tunnel registration.
    public static class TunnelRegReset extends TunnelStateEvent {
        /**
         * This and the next two tunnel classes carry only the tunnel id; note StartTunnelRegEvent
         * maps to TUNNEL_REG_INIT and TunnelRegRetryEvent to TUNNEL_REGISTER_RETRY, so names and
         * ids do not line up one to one.
         */
        TunnelRegReset(int tunnelid) {
            super(EventId.TUNNEL_REG_RESET, tunnelid);
        }
    }

    public static class StartTunnelRegEvent extends TunnelStateEvent {
        StartTunnelRegEvent(int tunnelid) {
            super(EventId.TUNNEL_REG_INIT, tunnelid);
        }
    }

    // Request to retry the tunnel registration.
    public static class TunnelRegRetryEvent extends TunnelStateEvent {
        TunnelRegRetryEvent(int tunnelid) {
            super(EventId.TUNNEL_REGISTER_RETRY, tunnelid);
        }
    }

    public static class SubscriptionEvent extends RegMachineEvent {
        private HashMap<String,Integer> mMessageStore;        // <user, number> of messages waiting

        SubscriptionEvent(int id) {
            super(EventId.SUBSCRIPTION, id);
        }

        public HashMap<String, Integer> Store() {
            return mMessageStore;
        }
    }


    public static class ReregisterTimer extends RegMachineEvent {
        /**
         * Maps to REGISTER_TIMER, while UnregisterTimer below maps to UNREGISTER_TIMER; both carry
         * only the id.
         */
        ReregisterTimer(int id) {
            super(EventId.REGISTER_TIMER, id);
        }
    }

    public static class UnregisterTimer extends RegMachineEvent {
        UnregisterTimer(int id) {
            super(EventId.UNREGISTER_TIMER, id);
        }
    }

    //
    // Call state machine event classes
    //
    public static class IncomingCallEvent extends CallMachineEvent {
        private String mRemoteDisplayName;
        private String mAccountName;
        private String mUserName;
        private String mRemoteAor;
        private String mRemoteUser;
        private int mProfileId;

        /**
         * Argument order matters: remoteAor first, registrationid fourth and remoteUsername last;
         * registrationid becomes the base id while profId is kept separately for ProfileId().
         */
        IncomingCallEvent(String remoteAor, String remoteDisplayName, String accountName, int registrationid, String username, int profId, String remoteUsername) {
            super(EventId.INCOMING_CALL, registrationid);
            mRemoteDisplayName = remoteDisplayName;
            mRemoteAor = remoteAor;
            mAccountName = accountName;
            mUserName = username;
            mRemoteUser = remoteUsername;
            mProfileId = profId;
        }

        public String DisplayName() {return mRemoteDisplayName;}
        public String RemoteAor() {return mRemoteAor;}
        public String AccountName() {return mAccountName;}
        public String Username(){ return mUserName;}
        public int  ProfileId() {return mProfileId;}
        public String RemoteUsername(){ return mRemoteUser;}
    }

    // incoming callerid update for incoming call.
    public static class CallerIdUpdateEvent extends CallMachineEvent {
        private String mRemoteDisplayName;
        private String mRemoteAor;
        private String mRemoteUser;
        private int mProfileId;

        /**
         * Argument order differs from IncomingCallEvent: remoteUser comes second and the
         * registration id last, so arguments cannot be passed in the same sequence.
         */
        CallerIdUpdateEvent(String remoteAor, String remoteUser,  String remoteDisplayName, int profileId, int registrationid){
            super(EventId.INCOMING_CALLERID, registrationid);
            mRemoteDisplayName = remoteDisplayName;
            mRemoteAor = remoteAor;
            mRemoteUser = remoteUser;
            mProfileId = profileId;
        }

        public String DisplayName() {return mRemoteDisplayName;}
        public String RemoteAor() {return mRemoteAor;}
        public int  ProfileId() {return mProfileId;}
        public String RemoteUsername() {return mRemoteUser;}

    }

    // Refer request for a call.
    public static class ReferEvent extends CallMachineEvent {
        private String mRemoteDisplayName;
        private String mAccountName;
        private String mUserName;
        private String mRemoteAor;
        private String mRemoteUser;

        /**
         * callid is the base id; the remote AOR, user and display name are stored for the three
         * accessors below.
         */
        ReferEvent(String remoteAor, String remoteUser, String remoteDisplayName, int callid){
            super(EventId.REFER_CALL, callid);
            mRemoteDisplayName = remoteDisplayName;
            mRemoteAor = remoteAor;
            mRemoteUser = remoteUser;
        }

        public String DisplayName() {return mRemoteDisplayName;}
        public String RemoteAor() {return mRemoteAor;}
        public String RemoteUsername() {return mRemoteUser;}

    }

    // Outgoing call.
    public static class OutgoingCall extends CallMachineEvent {
        String mDest;

        /**
         * dest is stored for Destination(); the id handed to CallMachineEvent is regid as passed.
         */
        OutgoingCall(String dest, int regid){
            super(EventId.OUTGOING_CALL, regid);
            mDest = dest;
        }

        String Destination() {return mDest;}
    }

    public static class OutgoingSecondCallByReferEvent extends CallMachineEvent {
        private ReferInfo mReferInfo;
        int mCallId;

        /**
         * callId is both the base id and the value CallId() returns; refer_info is kept as the
         * same reference for GetReferInfo().
         */
        OutgoingSecondCallByReferEvent(ReferInfo refer_info, int callId){
            super(EventId.OUTGOING_2ND_CALL_BY_REFER, callId);
            mReferInfo = refer_info;
            mCallId = callId;
        }

        public ReferInfo GetReferInfo() {return mReferInfo;}
        public int CallId() {return mCallId;}
    }



    public static class TelephonyEvent extends CallMachineEvent {
        private TelephonyListener.State mState;

        /**
         * The parameter shadows the field, so this.mState is needed; without it the assignment
         * would hit the parameter and TelephonyState() would return null.
         */
        TelephonyEvent(int callId, TelephonyListener.State mState) {
            super(EventId.TELEPHONY_EVENT, callId);
            this.mState = mState;
        }

        public TelephonyListener.State TelephonyState() {return mState;}
     };

    public static class CallTimer extends CallMachineEvent {

        /**
         * Like HoldEvent through AcceptCallEvent below, this carries only its EventId and the id
         * given to CallMachineEvent.
         */
        CallTimer(int registrationid){
            super(EventId.CALL_TIMER, registrationid);
        }
    };

    public static class HoldEvent extends CallMachineEvent {
        HoldEvent(int registrationid){
            super(EventId.HOLD, registrationid);
        }
    }

    public static class MobileHoldEvent extends CallMachineEvent {
        MobileHoldEvent(int registrationid){
            super(EventId.MOBILEHOLD, registrationid);
        }
    }

    public static class UnHoldEvent extends CallMachineEvent {
        UnHoldEvent(int registrationid){
            super(EventId.UNHOLD, registrationid);
        }
    }

    public static class EndCallEvent extends CallMachineEvent {
        EndCallEvent(int registrationid){
            super(EventId.END_CALL, registrationid);
        }
    }

    public static class SplitCallEvent extends CallMachineEvent {
        SplitCallEvent(int registrationid){
            super(EventId.SPLIT_CALL, registrationid);
        }
    }

    public static class MergeCallEvent extends CallMachineEvent {
        MergeCallEvent(int registrationid){
            super(EventId.MERGE_CALL, registrationid);
        }
    }

    public static class DeclineCallEvent extends CallMachineEvent {
        DeclineCallEvent(int registrationid){
            super(EventId.DECLINE_CALL, registrationid);
        }
    }

    public static class AcceptCallEvent extends CallMachineEvent {
        AcceptCallEvent(int registrationid){
            super(EventId.ACCEPT_CALL, registrationid);
        }
    }

    public static class TransferCall extends CallMachineEvent {

        private String mDestAddress;
        private boolean mAttended;
        private int mAlternateId;

        /**
         * callId is the base id; dest is returned by DestinationAddress(), and attended and
         * alternateId are read only through package-private accessors.
         */
        TransferCall(String dest, int callId, boolean attended, int alternateId){
            super(EventId.TRANSFER_CALL, callId);
            mDestAddress = dest;
            mAttended = attended;
            mAlternateId = alternateId;
        }

        String DestinationAddress() {return mDestAddress;}
        int AlternateId() {return mAlternateId;}
        boolean AttendedTransfer() {return mAttended;}
    }


    public static class TargetRefreshEvent extends CallMachineEvent {
        TargetRefreshEvent(int registrationId) {
            super(EventId.TARGET_REFRESH, registrationId);
        }
    }

    public static class ToggleCameraEvent extends CallMachineEvent {
        ToggleCameraEvent(int registrationId) {
            super(EventId.TOGGLE_CAMERA, registrationId);
        }
    }

    public static class SendVideoEvent extends CallMachineEvent {
        private boolean mSendvideo;

        /**
         * Both true and false use EventId.SEND_VIDEO, so handlers must read SendingVideo() to tell
         * the two requests apart.
         */
        SendVideoEvent(int registrationId, boolean sendVideo) {
            super(EventId.SEND_VIDEO, registrationId);
            mSendvideo = sendVideo;
        }

        public boolean SendingVideo() {return mSendvideo;}
    }

    public static class RemoveVideoEvent extends CallMachineEvent {
        /**
         * Removing and adding video use two separate EventIds, unlike SendVideoEvent, which uses
         * one id plus a flag.
         */
        RemoveVideoEvent(int registrationId) {
            super(EventId.REMOVE_VIDEO, registrationId);
        }
    }


    public static class AddVideoEvent extends CallMachineEvent {
        AddVideoEvent(int registrationId) {
            super(EventId.ADD_VIDEO, registrationId);
        }
    }


    public static class UnMuteEvent extends CallMachineEvent {
        /**
         * Mute and unmute likewise use distinct EventIds with no payload.
         */
        UnMuteEvent(int registrationid){
            super(EventId.UNMUTE, registrationid);
        }
    }

    public static class MuteEvent extends CallMachineEvent {
        MuteEvent(int registrationid){
            super(EventId.MUTE, registrationid);
        }
    }

    public static class DTMFStop extends CallMachineEvent {
        DTMFStop(int registrationid){
            super(EventId.DTMF_STOP, registrationid);
        }
    }

    public static class DTMFDigit extends CallMachineEvent {

        private int mDigit;

        /**
         * digit is an int stored as given; no range or character check is done here, and DTMFStop
         * above carries no digit at all.
         */
        DTMFDigit(int digit, int regId){
            super(EventId.DTMF_DIGIT, regId);
            mDigit = digit;
        }

        int Digit() {return mDigit;}
    }
}
