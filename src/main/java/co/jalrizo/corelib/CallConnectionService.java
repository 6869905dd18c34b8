/*
 * Telecom calls onCreateIncomingConnection or onCreateOutgoingConnection after
 * CallManager.startIncomingCall or startOutgoingCall, with the call id in the request extras.
 * NewConnection looks that id up in the engine's CallDisplayList and stores the new CallConnection
 * on the matching CallDisplayInfo. If the engine or the entry is missing, telecom gets a failed
 * connection with cause CANCELED. Each CallConnection forwards telecom and user actions to the
 * engine as call events that carry its call id.
 */
package co.jalrizo.corelib;

import android.os.Build;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.ConnectionService;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

/**
 * Telecom's side of CallManager. Each connection is stored in its call's CallDisplayInfo, where
 * the call state machine makes it active, held or ended; what the user does on it comes back to
 * the engine as call events.
 */
public class CallConnectionService extends ConnectionService {

    @Override
    public Connection onCreateIncomingConnection(PhoneAccountHandle handle, ConnectionRequest request) {
        CallConnection connection = NewConnection(request);
        if (connection == null) {
            // Telecom then drops the call instead of ringing.
            return Connection.createFailedConnection(new DisconnectCause(DisconnectCause.CANCELED));
        }
        // The display name comes from EXTRA_CALLER, which CallManager.startIncomingCall puts in.
        connection.setCallerDisplayName(request.getExtras().getString(CallManager.EXTRA_CALLER), TelecomManager.PRESENTATION_ALLOWED);
        connection.setRinging();
        return connection;
    }

    @Override
    public Connection onCreateOutgoingConnection(PhoneAccountHandle handle, ConnectionRequest request) {
        CallConnection connection = NewConnection(request);
        if (connection == null) {
            return Connection.createFailedConnection(new DisconnectCause(DisconnectCause.CANCELED));
        }
        connection.setDialing();
        BackgroundEngine engine = SessionTalkApp.Engine();
        // The SIP call is started only here, after telecom has accepted it; for a URI sip:1001 the
        // number sent is 1001.
        engine.SendCallEvent(new Events.OutgoingCall(request.getAddress().getSchemeSpecificPart(), connection.mCallId));
        return connection;
    }

    /**
     * Null when the engine is not running or the call has already gone.
     */
    private CallConnection NewConnection(ConnectionRequest request) {
        BackgroundEngine engine = SessionTalkApp.Engine();
        if (engine == null || request.getExtras() == null) {
            return null;
        }
        // A missing id reads as -1 and is looked up like any other.
        int callId = request.getExtras().getInt(CallManager.EXTRA_CALL_ID, -1);
        CallDisplayInfo info = engine.callLevelControl().CallDisplayList().get(callId);
        if (info == null) {
            return null;
        }
        CallConnection connection = new CallConnection(callId);
        if (request.getAddress() != null) {
            connection.setAddress(request.getAddress(), TelecomManager.PRESENTATION_ALLOWED);
        }
        connection.setAudioModeIsVoip(true);
        // This is the same condition under which CallManager.initPhoneAccount registers a
        // self-managed account, so the connection's property matches its account.
        if (Build.VERSION.SDK_INT >= 26 && SharedSettings.Instance().UserPrefs().telecomMode.equals("Default")) {
            connection.setConnectionProperties(Connection.PROPERTY_SELF_MANAGED);
        }
        info.connection = connection;
        return connection;
    }

    static class CallConnection extends Connection {
        /**
         * Identifies the call in every event this connection sends.
         */
        final int mCallId;

        CallConnection(int callId) {
            mCallId = callId;
        }

        @Override
        public void onAnswer() {
            SessionTalkApp.Engine().SendCallEvent(new Events.AcceptCallEvent(mCallId));
        }

        @Override
        public void onReject() {
            SessionTalkApp.Engine().SendCallEvent(new Events.DeclineCallEvent(mCallId));
        }

        @Override
        public void onDisconnect() {
            SessionTalkApp.Engine().SendCallEvent(new Events.EndCallEvent(mCallId));
        }

        @Override
        public void onAbort() {
            // An abort ends the call the same way as a disconnect.
            SessionTalkApp.Engine().SendCallEvent(new Events.EndCallEvent(mCallId));
        }

        @Override
        public void onHold() {
            SessionTalkApp.Engine().SendCallEvent(new Events.HoldEvent(mCallId));
        }

        @Override
        public void onUnhold() {
            SessionTalkApp.Engine().SendCallEvent(new Events.UnHoldEvent(mCallId));
        }

        /**
         * A self-managed call rings with the app's own incoming call notification.
         */
        @Override
        public void onShowIncomingCallUi() {
            // Looked up again because the call may have ended since the connection was created; in
            // that case nothing is shown.
            CallDisplayInfo info = SessionTalkApp.Engine().callLevelControl().CallDisplayList().get(mCallId);
            if (info != null) {
                SessionTalkApp.Engine().UpdateIncomingCallNotif(info.calledPartyString);
            }
        }
    }
}
