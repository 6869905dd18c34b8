package co.jalrizo.enginestub;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
 * party that answers. An outgoing call rings (180) and is answered (200) two seconds of the app's
 * time later; cancelled while it rings, it ends (487). An incoming call rings once the provisional
 * response is sent, or, while the settings have call forwarding on, is forwarded (302 to the
 * forward number) and reported forwarded. Answer, reject, hold, unhold and transfer report the
 * states the engine reports (shared call-state numbers: 2 ringing, 5 established, 6 local hold,
 * 12 ended, 13-15 referring, refer progressing, referred, 17 forwarding); an attended transfer's
 * REFER names the call it replaces, and that call's far end hangs up once the transfer target
 * takes it over. A request on a call the engine does not know is answered 481. A run or a test
 * raises an incoming call on the running app's engine with the static hook. It records the calls
 * made and the DTMF digits sent. A call's recording is written to the WAV file the app names, as
 * silence (there is no audio here) as long as the recording ran in the app's time, 8 kHz mono
 * 16-bit, its header complete whenever recording stops. The remote party accepts video added to
 * or removed from a call: its renderer and the video frame show or go (there is no camera, so
 * nothing is sent).
 */
@Implements(CallControl.class)
public class ShadowCallControl {
    /** SIP URIs of the calls made. */
    public static final List<String> calls = new ArrayList<>();
    /** DTMF digits sent, as the app passed them. */
    public static final List<Integer> dtmf = new ArrayList<>();

    private static int nextCallId = 5000;
    private static long nextSource = 0x2000;
    /** Remote URIs by call id, recording files by call id, and when each running recording started. */
    private static final Map<Integer, String> remotes = new HashMap<>();
    private static final Map<Integer, String> recordings = new HashMap<>();
    private static final Map<Integer, Long> recordingSince = new HashMap<>();
    /** Outgoing calls ringing at the far end, until it answers. */
    private static final Set<Integer> ringing = new HashSet<>();

    @RealObject private CallControl real;

    @Resetter
    public static void reset() {
        calls.clear();
        dtmf.clear();
        nextCallId = 5000;
        nextSource = 0x2000;
        remotes.clear();
        recordings.clear();
        recordingSince.clear();
        ringing.clear();
    }

    /**
     * Logs a request on the call with its answers and returns the call's remote URI; a call the
     * engine does not know is answered 481, as a SIP server answers, and null is returned.
     */
    private static String request(String method, int tid, String rest, int answer) {
        String remote = remotes.get(tid);
        ShadowRegistrationControl.sipLog(method + " " + (remote != null ? remote : "call " + tid) + rest, remote != null ? answer : 481);
        return remote;
    }

    /** The far end rings, then answers two seconds later (on the engine's thread) unless the call was cancelled. */
    @Implementation
    protected boolean MakeCall(String dest, final int callId, long ref) {
        calls.add(dest);
        remotes.put(callId, dest);
        ShadowRegistrationControl.sipLog("INVITE " + dest, 180);
        String user = dest.replaceFirst("(?i)^sip:", "").replaceFirst("@.*", "");
        real.CallStateChangedAlert(user, "", 1, callId, 180, true);
        ringing.add(callId);
        final CallControl control = real;
        new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper()).postDelayed(new Runnable() {
            public void run() {
                if (ringing.remove(callId)) {
                    ShadowRegistrationControl.sipLog(null, 200);
                    control.CallStateChanged(5, callId, 200, false, false, false);
                }
            }
        }, 2000);
        return true;
    }

    @Implementation
    protected void CancelCall(int tid, long ref) {
        if (ringing.remove(tid)) {
            ShadowRegistrationControl.sipLog("CANCEL " + remotes.remove(tid), 200);
            ShadowRegistrationControl.sipLog(null, 487);
            real.CallStateChanged(12, tid, 487, false, false, false);
        }
    }

    /** Rings, or with forwarding on answers the INVITE with a redirect to the forward number. */
    @Implementation
    protected void SendProvisionalResponseNative(int transId, long ref) {
        String forward = ShadowRegistrationControl.forwardTo;
        if (forward == null) {
            real.CallStateChanged(2, transId, 180, false, false, false);
            return;
        }
        String remote = remotes.remove(transId);
        ShadowRegistrationControl.sipLog("INVITE From: " + remote, "302 Contact: " + remote.replaceFirst(":[^@]*@", ":" + forward + "@"));
        real.CallStateChanged(17, transId, 302, false, false, false);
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
        if (request("INVITE", tid, " a=sendonly", 200) != null) {
            real.CallStateChanged(6, tid, 200, false, false, false);
        }
    }

    @Implementation
    protected void UnholdNativeCall(int tid, long ref) {
        if (request("INVITE", tid, " a=sendrecv", 200) != null) {
            real.CallStateChanged(5, tid, 200, false, false, false);
        }
    }

    /**
     * An attended transfer's REFER replaces replaceCallId: once the transfer target has taken that
     * call over, its far end hangs it up (a BYE the engine answers), before the REFER completes.
     */
    @Implementation
    protected void ReferCall(String dest, int callId, boolean attended, int replaceCallId, long ref) {
        calls.add(dest);
        if (request("REFER", callId, " Refer-To: " + dest + (attended ? "?Replaces=" + replaceCallId : ""), 202) == null) {
            return;
        }
        real.CallStateChanged(13, callId, 202, false, false, false);
        real.CallStateChanged(14, callId, 180, false, false, false);
        if (attended) {
            ShadowRegistrationControl.sipLog("BYE From: " + remotes.remove(replaceCallId), 200);
            real.CallStateChanged(12, replaceCallId, 200, false, false, false);
        }
        real.CallStateChanged(15, callId, 200, false, false, false);
    }

    @Implementation
    protected void EndNativeCall(int tid, long ref) {
        request("BYE", tid, "", 200);
        remotes.remove(tid);
    }

    @Implementation
    protected void StartRecording(String filename, int cid, long ref) {
        recordings.put(cid, filename);
        recordingSince.put(cid, SystemClock.uptimeMillis());
        appendSilence(filename, 0);
    }

    /** Also used for a hold: StartRecording on the same file then carries on after what is written. */
    @Implementation
    protected void StopRecording(int cid, boolean onHold, long ref) {
        Long since = recordingSince.remove(cid);
        if (since != null) {
            appendSilence(recordings.get(cid), SystemClock.uptimeMillis() - since);
        }
    }

    @Implementation
    protected void NativeEndRecording(int cid, long ref) {
        StopRecording(cid, false, ref);
        recordings.remove(cid);
    }

    /** Appends ms of silence to the WAV file (made when missing) and writes its header for the new length. */
    static void appendSilence(String file, long ms) {
        try (RandomAccessFile f = new RandomAccessFile(file, "rw")) {
            int data = (int) Math.max(f.length() - 44, 0);
            f.seek(44 + data);
            f.write(new byte[(int) ms * 16]);
            data += (int) ms * 16;
            ByteBuffer h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
            h.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + data).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
            h.putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16);
            h.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(data);
            f.seek(0);
            f.write(h.array());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Implementation
    protected void NativeAddVideo(int tid, long ref) {
        if (request("INVITE", tid, " m=video", 200) != null) {
            real.createRemoteRenderViewCallBack();
            real.showRenderViewCallBack();
            real.CallStateChanged(5, tid, 200, true, false, false);
        }
    }

    @Implementation
    protected void NativeRemoveVideo(int tid, long ref) {
        if (request("INVITE", tid, " m=video 0", 200) != null) {
            real.hideRenderViewCallBack();
            real.removeRemoteRenderViewCallBack();
            real.CallStateChanged(5, tid, 200, false, false, false);
        }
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
        remotes.put(callId, "sip:" + number + "@" + p.Domain);
        SessionTalkApp.Engine().callLevelControl().IncomingCall("sip:" + number + "@" + p.Domain, number, "", p.ProfileId, callId, "stub-" + callId, false);
        return callId;
    }
}
