package co.jalrizo.enginestub;

import android.os.SystemClock;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
 * digits sent. A call's recording is written to the WAV file the app names, as silence (there is
 * no audio here) as long as the recording ran in the app's time, 8 kHz mono 16-bit, its header
 * complete whenever recording stops. The remote party accepts video added to or removed from a
 * call: its renderer and the video frame show or go (there is no camera, so nothing is sent).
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
    }

    @Implementation
    protected boolean MakeCall(String dest, int callId, long ref) {
        calls.add(dest);
        remotes.put(callId, dest);
        ShadowRegistrationControl.sipLog("INVITE " + dest, 180, 200);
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
        ShadowRegistrationControl.sipLog("INVITE " + remotes.get(tid) + " a=sendonly", 200);
        real.CallStateChanged(6, tid, 200, false, false, false);
    }

    @Implementation
    protected void UnholdNativeCall(int tid, long ref) {
        ShadowRegistrationControl.sipLog("INVITE " + remotes.get(tid) + " a=sendrecv", 200);
        real.CallStateChanged(5, tid, 200, false, false, false);
    }

    @Implementation
    protected void ReferCall(String dest, int callId, boolean attended, int replaceCallId, long ref) {
        calls.add(dest);
        ShadowRegistrationControl.sipLog("REFER " + remotes.get(callId) + " Refer-To: " + dest, 202);
        real.CallStateChanged(13, callId, 202, false, false, false);
        real.CallStateChanged(14, callId, 180, false, false, false);
        real.CallStateChanged(15, callId, 200, false, false, false);
    }

    @Implementation
    protected void EndNativeCall(int tid, long ref) {
        ShadowRegistrationControl.sipLog("BYE " + remotes.remove(tid), 200);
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
        ShadowRegistrationControl.sipLog("INVITE " + remotes.get(tid) + " m=video", 200);
        real.createRemoteRenderViewCallBack();
        real.showRenderViewCallBack();
        real.CallStateChanged(5, tid, 200, true, false, false);
    }

    @Implementation
    protected void NativeRemoveVideo(int tid, long ref) {
        ShadowRegistrationControl.sipLog("INVITE " + remotes.get(tid) + " m=video 0", 200);
        real.hideRenderViewCallBack();
        real.removeRemoteRenderViewCallBack();
        real.CallStateChanged(5, tid, 200, false, false, false);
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
