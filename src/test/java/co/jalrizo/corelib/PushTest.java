/*
 * Tests the app's push paths against a local push server, with the test doing FCM's delivery
 * through the Fcm helper. setUp resets the process-wide SharedSettings singleton, creates the
 * BackgroundEngine service, registers its binder for BackgroundEngine's component name so the app
 * binds to this same instance, and adds one enabled account. Tests then either switch the
 * incoming-calls mode and ask the server whether the profile is registered, or hand a payload map
 * to Fcm.Deliver. Started then feeds the engine the start intents the app queued, and the test
 * checks toasts, notifications or the engine's call lists. Server-side waits go through Await,
 * which is given a retryable boolean check.
 */
package co.jalrizo.corelib;

import static co.jalrizo.corelib.ProvisioningTest.Await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import androidx.preference.PreferenceFragmentCompat;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import co.jalrizo.apprunner.AppTestRunner;
import co.jalrizo.enginestub.ShadowRegistrationControl;
import co.jalrizo.fcmstub.Fcm;

/** Push mode against the push server of stubs/parse-server, with the test playing FCM's part (co.jalrizo.fcmstub.Fcm). */
@RunWith(AppTestRunner.class)
public class PushTest {
    /**
     * Base address of the push server; cloud functions are reached by appending paths such as
     * /parse/functions/CheckProfileExists.
     */
    static final String PUSH = "https://127.0.0.1:1338";
    Application app;
    ServiceController<BackgroundEngine> service;
    BackgroundEngine engine;
    Profile account;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // SharedSettings is one instance for the whole test process, so config, preferences and
        // the call summary list are rebuilt here; missedCallsReadAtStartAndCleared relies on the
        // list starting empty to expect exactly one entry.
        SharedSettings.Instance().SetConfig(new Config());
        SharedSettings.Instance().SetPrefsSettings(new UserPrefsSettings(SharedSettings.Instance().GetConfig()));
        SharedSettings.Instance().CallSummaryList().clear();
        // Robolectric creates the service but does not bind it, so the binder from onBind is
        // registered by hand for BackgroundEngine's component.
        service = Robolectric.buildService(BackgroundEngine.class).create();
        engine = service.get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BackgroundEngine.class), engine.onBind(new Intent()));
        account = new Profile();
        account.Domain = "127.0.0.1";
        account.Username = "100";
        account.AccountEnabled = true;
        account.active = true;
        // Clearing before adding leaves this profile as the only account, so its ProfileId is the
        // one identifier the server and the pushes below refer to.
        SharedSettings.Instance().SipAccounts().clear();
        SharedSettings.Instance().SipAccounts().add(account);
        engine.NewAccountAdded(account.ProfileId);
        // Runs the work NewAccountAdded posted to the main looper before any test starts.
        ShadowLooper.idleMainLooper();
    }

    @After
    public void tearDown() {
        engine.ExitBackgroundEngine(); // a stopped engine would still take the app's broadcasts
        service.destroy();
    }

    /**
     * True only when the server's reply equals Boolean.TRUE; false, null or any other value counts
     * as not registered, and failures are rethrown unchecked so callers need not declare them.
     */
    boolean OnPushServer() {
        try {
            return Boolean.TRUE.equals(PushRegister.Post(PUSH + "/parse/functions/CheckProfileExists",
                    new JSONObject().put("identifier", account.ProfileId)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The incoming-calls mode as chosen in the account list, kept when the screen is left. */
    void IncomingCallsMode(String mode) {
        ActivityController<SipAccountsList> accounts = Robolectric.buildActivity(SipAccountsList.class).setup();
        ShadowLooper.idleMainLooper();
        // Each call builds a fresh account list, so the Push and then Standard choices in
        // pushModeRegistersOnPushServer go through separate screens.
        accounts.get().mIncomingCalls.setValue(mode);
        accounts.pause().stop().destroy();
    }

    @Test
    public void pushModeRegistersOnPushServer() {
        IncomingCallsMode("Push");
        // The second wait uses the negated check, so it passes only once the server no longer
        // reports the profile after the switch to Standard.
        Await(this::OnPushServer);
        IncomingCallsMode("Standard");
        Await(() -> !OnPushServer());
    }

    /** FCM's part: the device's token, as FCM would hand it to the app. */
    void Token() {
        // The token is "device-" plus the ProfileId, the same key DeliverQueued passes to
        // Fcm.Take, which ties queued server messages to this device.
        Robolectric.buildService(SessionPushMessaging.class).create().get().onNewToken("device-" + account.ProfileId);
    }

    /** FCM's part: what the push server sent the device reaches the app, which starts the engine with it. */
    void DeliverQueued() throws Exception {
        // An empty list delivers nothing; otherwise each message is delivered and its start
        // commands are run before the next one is delivered.
        List<Map<String, String>> queued = Fcm.Take("device-" + account.ProfileId);
        for (Map<String, String> message : queued) {
            Fcm.Deliver(message);
            Started();
        }
    }

    /** The system's part: the engine gets the start commands the app sent it. */
    void Started() {
        // Drains every queued start intent until the shadow returns null, passing flags 0 and
        // start id 1.
        for (Intent start; (start = shadowOf(app).getNextStartedService()) != null; ) {
            engine.onStartCommand(start, 0, 1);
        }
    }

    @Test
    public void testPushShowsItsAnswer() throws Exception {
        // The device token is handed over before the test push is requested from the settings
        // screen.
        Token();
        SharedSettings.Instance().UserPrefs().incomingCallsMode = "Push";
        account.AccountEnabled = false; // an enabled account's settings are locked
        // SIPAccount reads the profile to edit and whether it is new from these static fields, so
        // they are set before the activity is built.
        SIPAccount.tmpProfile = account;
        SIPAccount.mNewaccount = false;
        SIPAccount settings = Robolectric.buildActivity(SIPAccount.class).setup().get();
        ShadowLooper.idleMainLooper();
        PreferenceFragmentCompat form = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.sipaccountframe);
        // The test-push preference sits on the advanced sub-screen, so that row is clicked and the
        // looper idled before mTestPushPreference is used.
        form.findPreference("account_advanced").performClick();
        ShadowLooper.idleMainLooper();
        settings.mTestPushPreference.performClick();
        // Each attempt delivers whatever the server has queued so far and checks the latest toast,
        // so the check is retried until the server's message has arrived.
        Await(() -> {
            try {
                DeliverQueued();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return app.getString(R.string.testpushok).equals(ShadowToast.getTextOfLatestToast());
        });
    }

    @Test
    public void expiryPushShowsItsNotice() {
        // An expiry payload naming the account "Office"; the expected text is push_expiry_msg
        // formatted with that name, and exactly one notice must carry it as big text.
        Map<String, String> push = new TreeMap<>();
        push.put("expiry", "1");
        push.put("accounts", "Office");
        Fcm.Deliver(push);
        String expired = app.getString(R.string.push_expiry_msg, "Office");
        // String.valueOf turns a missing big text into "null" instead of throwing, so such notices
        // just fail the filter.
        assertEquals(1, shadowOf(app.getSystemService(android.app.NotificationManager.class)).getAllNotifications()
                .stream().filter(n -> expired.equals(String.valueOf(shadowOf(n).getBigText()))).count());
    }

    @Test
    public void registrationPushShowsNoticeOnlyOnFailure() {
        // the push server's registration result for the account (Continuous mode), as the engine stand-in pushes it
        Map<String, String> push = new TreeMap<>();
        push.put("registration", "true");
        push.put("sipId", String.valueOf(account.ProfileId));
        push.put("code", "200");
        Fcm.Deliver(push);
        String failed = app.getString(R.string.push_reg_failure);
        android.app.NotificationManager notices = app.getSystemService(android.app.NotificationManager.class);
        assertEquals(0, shadowOf(notices).getAllNotifications().stream()
                .filter(n -> failed.equals(String.valueOf(n.extras.getCharSequence(android.app.Notification.EXTRA_TITLE)))).count());
        // put replaces the code in the same map, so the second delivery differs only by 403; the
        // failure title goes from zero notices after 200 to exactly one.
        push.put("code", "403");
        Fcm.Deliver(push);
        assertEquals(1, shadowOf(notices).getAllNotifications().stream()
                .filter(n -> failed.equals(String.valueOf(n.extras.getCharSequence(android.app.Notification.EXTRA_TITLE)))).count());
    }

    /** How many notices show this text. */
    long Shown(String text) {
        // Notices are matched on EXTRA_TEXT; String.valueOf keeps a missing text from throwing.
        return shadowOf(app.getSystemService(android.app.NotificationManager.class)).getAllNotifications().stream()
                .filter(n -> text.equals(String.valueOf(n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT)))).count();
    }

    @Test
    public void voicemailPushShowsItsNotice() {
        Map<String, String> push = new TreeMap<>();
        push.put("voicemail", "true");
        // Three new and zero old messages give the expected text "3 " followed by the new_messages
        // string.
        push.put("newmessage", "3");
        push.put("oldmessage", "0");
        push.put("profileId", String.valueOf(account.ProfileId));
        Fcm.Deliver(push);
        // Hands the engine any start command the delivery produced before the notice count is
        // checked.
        Started();
        assertEquals(1, Shown("3 " + app.getString(R.string.new_messages)));
    }

    @Test
    public void missedCallPushShowsItsNotice() {
        Map<String, String> push = new TreeMap<>();
        push.put("missedcall", String.valueOf(account.ProfileId));
        push.put("remoteuser", "3009");
        Fcm.Deliver(push);
        Started();
        // The expected text puts the remote user on the first line and "1 " plus the missed_call
        // string on the second.
        assertEquals(1, Shown("3009\n1 " + app.getString(R.string.missed_call)));
    }

    @Test
    public void pushWakesEngineAndCallComesIn() {
        // A call: this test writes the licence flag itself, as a licensed install would have it.
        app.getSharedPreferences(app.getString(R.string.app_name), 0).edit().putBoolean("license", true).commit();
        SharedSettings.Instance().UserPrefs().incomingCallsMode = "Push";
        // the push server holds a call from 3001 while the app sleeps, and pushes its id
        ShadowRegistrationControl.heldCalls.put("held-call-1", "3001");
        Map<String, String> push = new TreeMap<>();
        push.put("sipId", String.valueOf(account.ProfileId));
        push.put("callId", "held-call-1");
        Fcm.Deliver(push);
        Started();
        // Waits until the engine lists a call, then checks that its first entry's dialled number
        // is the held call's caller.
        Await(() -> !engine.callLevelControl().CallDisplayList().isEmpty());
        assertEquals("3001", engine.callLevelControl().CallDisplayList().values().iterator().next().dialledNumber);
    }

    @Test
    public void missedCallsReadAtStartAndCleared() throws Exception {
        // the push server's part: it kept a call that came while the app was not running
        Fcm.Rest("POST", "/classes/MissedCalls", new JSONObject().put("identifier", account.ProfileId)
                .put("displayname", "Ada Lovelace").put("remoteuser", "+15550100").put("callId", "missed-" + account.ProfileId)
                .put("date", new JSONObject().put("__type", "Date").put("iso", "2026-01-02T03:04:05.678Z")));
        // A null intent is what Android passes when it restarts a service, so this starts the
        // engine without any push data.
        engine.onStartCommand(null, 0, 1);
        // The stored missed call is expected as the only summary, with its first detail carrying
        // the stored remote user as a MISSED call.
        Await(() -> SharedSettings.Instance().CallSummaryList().size() == 1);
        CallDetail missed = SharedSettings.Instance().CallSummaryList().get(0).callDetailList.get(0);
        assertEquals("+15550100", missed.number);
        assertEquals(CallType.MISSED, missed.callType);
        Await(() -> {
            try {
                // Once the app has read the missed calls and cleared them, the server's
                // ReadMissedCalls reply prints as an empty JSON array "[]".
                return PushRegister.Post(PUSH + "/parse/functions/ReadMissedCalls",
                        new JSONObject().put("identifier", account.ProfileId)).toString().equals("[]");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }
}
