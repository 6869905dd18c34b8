package co.jalrizo.enginestub;

import android.os.Handler;
import android.os.Looper;

import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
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
import co.jalrizo.corelib.RegistrationControl;
import co.jalrizo.corelib.SessionTalkApp;
import co.jalrizo.corelib.SharedSettings;
import co.jalrizo.corelib.TextMessageInfo;
import co.jalrizo.corelib.UserPrefsSettings;
import co.jalrizo.fcmstub.Fcm;

/**
 * Stands in for the native SIP engine (library "engine") behind RegistrationControl's natives: a
 * user agent whose registrar is reachable. It hands out conversation-manager and user-agent
 * handles, starts the stack timer, registers every profile that has a domain and a user name (a
 * profile without them fails with 400; a Continuous-mode account through the push server), unregisters,
 * shuts the stack down, sends texts (a text to no user fails with 404), keeps the call-forwarding setting it is handed (ShadowCallControl forwards
 * incoming calls with it) and records busy-lamp subscriptions. Incoming texts, busy-lamp and
 * voicemail notices are raised by a run or a test through the static hooks, on the running app's engine. It keeps a record of what it was
 * asked in the public static lists below. While the app's settings have the SIP log on, each request it stands in for (here
 * and in ShadowCallControl) and its answer go to the log file the app named when it started the stack, one line each.
 */
@Implements(RegistrationControl.class)
public class ShadowRegistrationControl {
    /** Profile ids registered with the stand-in's registrar, in order. */
    public static final List<Integer> registered = new ArrayList<>();
    /** Texts sent, as "target text". */
    public static final List<String> messages = new ArrayList<>();
    /** Calls the push server holds for a sleeping device, by the call id of their push: caller's number. A run or a test fills it. */
    public static final Map<String, String> heldCalls = new HashMap<>();
    /** Busy-lamp subscription targets. */
    public static final List<String> subscriptions = new ArrayList<>();
    /** Handle of the user agent in use, 0 when none has been created or it was destroyed. */
    public static long userAgent = 0;
    /** The number incoming calls are forwarded to while the app's settings (UpdateNetwork) have forwarding on, else null. */
    static String forwardTo;

    private static long nextHandle = 0x1000;
    private static int nextMessageId = 0;
    /** The SIP log file named at StartSIPConnection, and the settings whose siplog switch turns the log on. */
    private static String logFile;
    private static UserPrefsSettings logSettings;

    @RealObject private RegistrationControl real;

    @Resetter
    public static void reset() {
        registered.clear();
        messages.clear();
        subscriptions.clear();
        userAgent = 0;
        heldCalls.clear();
        nextHandle = 0x1000;
        nextMessageId = 0;
        logFile = null;
        logSettings = null;
        forwardTo = null;
    }

    /** Appends a request (none for a later answer) and the status line of each of its answers to the SIP log when it is on. */
    static void sipLog(String request, Object... answers) {
        if (logFile == null || !logSettings.siplog) {
            return;
        }
        try (FileWriter w = new FileWriter(logFile, true)) {
            if (request != null) {
                w.write(request + "\n");
            }
            for (Object answer : answers) {
                w.write("SIP/2.0 " + answer + "\n");
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Implementation
    protected boolean UpdateNetwork(CallControl ctrl, String agentName, String dns1, String dns2, boolean enableForwarding, String forwardNumber) {
        forwardTo = enableForwarding ? forwardNumber : null;
        return true;
    }

    @Implementation
    protected long CreateConversationManager() {
        return ++nextHandle;
    }

    @Implementation
    protected long CreateUserAgent(long conversationManager) {
        if (conversationManager == 0) {
            return 0;
        }
        userAgent = ++nextHandle;
        return userAgent;
    }

    @Implementation
    protected void DestroyUserAgent(long conversationManager, long ua) {
        registered.clear();
        userAgent = 0;
    }

    @Implementation
    protected boolean StartSIPConnection(CallControl ctrl, UserPrefsSettings userSettings, long useragent, String logPath) {
        logFile = logPath;
        logSettings = userSettings;
        real.StartResipTimerFromNative();
        return true;
    }

    @Implementation
    protected boolean AddProfile(Profile pf, int type, long useragent) {
        return true;
    }

    @Implementation
    protected boolean RegisterProfile(Profile pf, int type, long useragent) {
        int code = register(pf);
        if (code == 200) {
            real.RegisterSuccessCallback(pf.ProfileId, code);
        } else {
            real.RegisterFailureCallback(pf.ProfileId, code);
        }
        return true;
    }

    /** The registrar: a profile with a domain and a user name is registered (200), another fails (400); both go to the SIP log. */
    private static int register(Profile pf) {
        String register = "REGISTER sip:" + pf.Domain + " From: sip:" + pf.Username + "@" + pf.Domain;
        if (pf.Domain == null || pf.Domain.equals("") || pf.Username == null || pf.Username.equals("")) {
            sipLog(register, 400);
            return 400;
        }
        if (!registered.contains(pf.ProfileId)) {
            registered.add(pf.ProfileId);
        }
        sipLog(register, 200);
        return 200;
    }

    @Implementation
    protected void UnregisterProfile(int pf, long useragent) {
        registered.remove(Integer.valueOf(pf));
        sipLog("REGISTER profile " + pf + " Expires: 0", 200);
        real.RegisterRemoveCallback(pf, 200);
    }

    @Implementation
    protected void UnregisterTerminateProfile(int pf, long useragent, boolean clearSession) {
        registered.remove(Integer.valueOf(pf));
        sipLog("REGISTER profile " + pf + " Expires: 0", 200);
    }

    @Implementation
    protected void RemoveProfile(int id, long useragent) {
        registered.remove(Integer.valueOf(id));
    }

    @Implementation
    protected void StopSIPConnection(long useragent) {
        real.StopResipTimerFromNative();
        real.SipStackShutdown();
    }

    @Implementation
    protected void ForceSipStackShutdown(long useragent) {
        StopSIPConnection(useragent);
    }

    /** The answer comes after the caller has stored the returned id, as from the engine's own thread. */
    @Implementation
    protected long SendSMSMessage(String target, int profileId, String message, long useragent) {
        final int id = ++nextMessageId;
        messages.add(target + " " + message);
        final boolean reachable = !target.equals("") && !target.matches("(?i)(sip:)?@.*");
        sipLog("MESSAGE " + target, reachable ? 200 : 404);
        final RegistrationControl rc = real;
        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        new Handler(looper).post(new Runnable() {
            public void run() {
                if (reachable) {
                    rc.MessageSuccess(id, 200);
                } else {
                    rc.MessageFailure(id, 404);
                }
            }
        });
        return id;
    }

    /**
     * Woken by a push, the engine connects to the push server with the push's call id; the call the
     * server held under that id (see heldCalls) then comes in. With the tag "tunnel" (Continuous
     * mode) the push server registers the account on the device's behalf and pushes the result
     * (registration, sipId, code) to the app's device token, through the FCM stand-in.
     */
    @Implementation
    protected void SendPushConnectNative(long useragent, int profile, String tag, String url) {
        if (useragent != 0 && tag.equals("tunnel")) {
            String token = SharedSettings.Instance().UserPrefs().deviceToken;
            final Map<String, String> result = new HashMap<>();
            result.put("registration", "true");
            result.put("sipId", String.valueOf(profile));
            result.put("code", String.valueOf(register(SharedSettings.Instance().GetProfile(profile))));
            if (token != null && !token.equals("")) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                        Fcm.Deliver(result);
                    }
                });
            }
        }
        String caller = heldCalls.remove(tag);
        if (useragent != 0 && caller != null) {
            ShadowCallControl.incomingCall(caller);
        }
    }

    @Implementation
    protected void SubscribeBusyLampNative(long useragent, Profile profile, String target) {
        subscriptions.add(target);
        sipLog("SUBSCRIBE sip:" + target + "@" + profile.Domain + " Event: dialog", 200);
    }

    /** Hook: a text from the given number reaches the active account. */
    public static void incomingText(String from, String text) {
        Profile p = SharedSettings.Instance().ActiveProfile();
        String local = "sip:" + p.Username + "@" + p.Domain;
        SessionTalkApp.Engine().Control().IncomingTextMessage(++nextMessageId, new TextMessageInfo(text, "sip:" + from + "@" + p.Domain, from, "",
                local, p.Username, ""), p.ProfileId);
    }

    /** Hook: a busy-lamp NOTIFY for target, with a dialog state such as "early", "confirmed" or "terminated". */
    public static void busyLamp(String target, String state) {
        Profile p = SharedSettings.Instance().ActiveProfile();
        String entity = "sip:" + target + "@" + p.Domain;
        SessionTalkApp.Engine().Control().IncomingBLFNotify(state, entity, entity, "sip:" + p.Username + "@" + p.Domain, p.Domain, target);
    }

    /** Hook: a message-waiting NOTIFY with the new and old voicemail counts for the active account, when it subscribes to voicemail. */
    public static void voicemail(String newMessages, String oldMessages) {
        Profile p = SharedSettings.Instance().ActiveProfile();
        if (!p.SubscribeMWI) {
            return;
        }
        sipLog("NOTIFY sip:" + p.Username + "@" + p.Domain + " Event: message-summary Voice-Message: " + newMessages + "/" + oldMessages, 200);
        SessionTalkApp.Engine().Control().IncomingNotify(newMessages, oldMessages, p.VoicemailNo, p.ProfileId);
    }
}
