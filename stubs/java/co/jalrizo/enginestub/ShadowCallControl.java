package co.jalrizo.enginestub;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

import co.jalrizo.corelib.CallControl;
import co.jalrizo.corelib.Profile;
import co.jalrizo.corelib.SessionTalkApp;
import co.jalrizo.corelib.SharedSettings;

/**
 * Stands in for the native SIP engine (library "engine") behind CallControl's natives: a remote
 * party that answers. An outgoing call rings (180) and is answered (200); an incoming call rings
 * once the provisional response is sent; answer, reject, hold, unhold and transfer report the
 * states the engine reports (shared call-state numbers: 2 ringing, 5 established, 6 local hold,
 * 12 ended, 13-15 referring, refer progressing, referred). A run or a test raises an incoming
 * call on the running app's engine with the static hook. It records the calls made and the DTMF
 * digits sent.
 */
@Implements(CallControl.class)
public class ShadowCallControl {
    /** SIP URIs of the calls made. */
    public static final List<String> calls = new ArrayList<>();
    /** DTMF digits sent, as the app passed them. */
    public static final List<Integer> dtmf = new ArrayList<>();

    private static int nextCallId = 5000;
    private static long nextSource = 0x2000;

    @RealObject private CallControl real;

    @Resetter
    public static void reset() {
        calls.clear();
        dtmf.clear();
        nextCallId = 5000;
        nextSource = 0x2000;
    }

    @Implementation
    protected boolean MakeCall(String dest, int callId, long ref) {
        calls.add(dest);
        String user = dest.replaceFirst("(?i)^sip:", "").replaceFirst("@.*", "");
        real.CallStateChangedAlert(user, "", 1, callId, 180, true);
        real.CallStateChanged(5, callId, 200, false, false, false);
        return true;
    }

    @Implementation
    protected void SendProvisionalResponseNative(int transId, long ref) {
        real.CallStateChanged(2, transId, 180, false, false, false);
    }

    @Implementation
    protected void AnswerNativeCall(int tid, long ref) {
        real.CallStateChanged(5, tid, 200, false, false, false);
    }

    @Implementation
    protected void RejectNativeCall(int tid, long ref) {
        real.CallStateChanged(12, tid, 486, false, false, false);
    }

    @Implementation
    protected void HoldNativeCall(int tid, long ref) {
        real.CallStateChanged(6, tid, 200, false, false, false);
    }

    @Implementation
    protected void UnholdNativeCall(int tid, long ref) {
        real.CallStateChanged(5, tid, 200, false, false, false);
    }

    @Implementation
    protected void ReferCall(String dest, int callId, boolean attended, int replaceCallId, long ref) {
        calls.add(dest);
        real.CallStateChanged(13, callId, 202, false, false, false);
        real.CallStateChanged(14, callId, 180, false, false, false);
        real.CallStateChanged(15, callId, 200, false, false, false);
    }

    @Implementation
    protected void SendDtmfChar(int transID, int dtmfChar, int transType, long ref) {
        dtmf.add(dtmfChar);
    }

    @Implementation
    protected long nativeCreateVideoSource(long ref, boolean isScreencast) {
        return ref == 0 ? 0 : ++nextSource;
    }

    /** Hook: a call from the given number reaches the active account; returns its call id. */
    public static int incomingCall(String number) {
        Profile p = SharedSettings.Instance().ActiveProfile();
        int callId = ++nextCallId;
        SessionTalkApp.Engine().callLevelControl().IncomingCall("sip:" + number + "@" + p.Domain, number, "", p.ProfileId, callId, "stub-" + callId, false);
        return callId;
    }
}
