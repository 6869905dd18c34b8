package co.jalrizo.corelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;
import android.os.PowerManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import co.jalrizo.apprunner.AppTestRunner;
import co.jalrizo.enginestub.ShadowRegistrationControl;

/** The engine service starts the SIP stack, registers the stored account and shuts down again. */
@RunWith(AppTestRunner.class)
public class BackgroundEngineTest {
    private final ArrayList<String> seen = new ArrayList<>();
    private ServiceController<BackgroundEngine> controller;
    private boolean destroyed;

    /**
     * Each test stands for a fresh process: engines left by earlier tests must not hear this one's
     * local broadcasts (they would take its events), nor this one's engine the next test's.
     */
    @Before
    public void freshBroadcasts() {
        // A null singleton makes the next getInstance build a new manager, so receivers registered
        // on the old one never get this test's broadcasts.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    @After
    public void stop() {
        // The exit is skipped when the engine has already stopped itself, as it does at the end of
        // the first test.
        if (!shadowOf(controller.get()).isStoppedBySelf()) {
            controller.get().ExitBackgroundEngine();
        }
        // A test that destroys the service itself sets destroyed, so the controller never destroys
        // it twice.
        if (!destroyed) {
            controller.destroy();
        }
    }

    /** Stores the accounts, starts the engine and brings the app to the foreground. */
    private BackgroundEngine start(Profile... accounts) throws Exception {
        ArrayList<Profile> list = new ArrayList<>();
        for (Profile p : accounts) {
            // Every stored account is enabled, so the engine registers each one it loads.
            p.AccountEnabled = true;
            list.add(p);
        }
        StoreDB db = new StoreDB(RuntimeEnvironment.getApplication());
        db.openWrite();
        db.insertDummyRow();
        db.insertSIPProfiles(list);
        db.close();
        // The database is filled and closed before the service is created, so the engine finds the
        // accounts when it starts.
        controller = Robolectric.buildService(BackgroundEngine.class).create();
        BackgroundEngine engine = controller.get();
        // The handler is set before the app comes to the foreground, so the first registration
        // updates are recorded.
        engine.SetRegStateHandler(new RegInterface() {
            // Entries read "<profileId> <state>", or have the code appended; profile 3 registered
            // gives "3 REGISTERED".
            public void SyncUpdateRegState(RegistrationDisplayState state, int profileId) { seen.add(profileId + " " + state); }
            public void SyncUpdateRegState(RegistrationDisplayState state, int profileId, int code) { seen.add(profileId + " " + state + " " + code); }
            public void receivedAccountChanged(int profileId) { }
        });
        SessionTalkApp.ApplicationLifeCycle().onStart();
        // Two seconds covers the one-second delay before the engine starts its user agent, plus
        // the registration that follows.
        settle(2000);
        return engine;
    }

    private static Profile account(String user, String domain) {
        Profile p = new Profile();
        p.AccountName = "Office";
        p.Username = user;
        p.Domain = domain;
        return p;
    }

    /** Lets the main and engine threads run for the given time of the app's clock. */
    private static void settle(long ms) {
        // settle(2000) runs 20 rounds: each drains every looper, then moves the main clock 100 ms,
        // so delayed work handed between threads runs within the window.
        for (long t = 0; t < ms; t += 100) {
            for (Looper l : ShadowLooper.getAllLoopers()) {
                shadowOf(l).idle();
            }
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }

    private static RegistrationDisplayState shown(Profile p) {
        return SharedSettings.Instance().DisplayState().get(p.ProfileId).state;
    }

    @Test
    public void registersTheStoredAccountAndUnregistersOnExit() throws Exception {
        Profile p = account("200", "127.0.0.1");
        BackgroundEngine engine = start(p);

        assertTrue(ShadowRegistrationControl.registered.contains(p.ProfileId));
        assertEquals(RegistrationDisplayState.REGISTERED, shown(p));
        // The recorded list is the failure message, so a miss shows every update that did arrive.
        assertTrue(seen.toString(), seen.contains(p.ProfileId + " REGISTERED"));

        // Removing the task asks for an exit, which the app carries out on going to the background
        engine.onTaskRemoved(null);
        // Going to the background is when the app carries out the exit that onTaskRemoved asked
        // for.
        SessionTalkLifeCycleObserver.MovetoPushState();
        settle(2000);

        assertFalse(ShadowRegistrationControl.registered.contains(p.ProfileId));
        assertEquals(RegistrationDisplayState.NOT_REGISTERED, shown(p));
        // The exit is queued behind the shutdown, which completes only once the stack is down
        assertTrue(shadowOf(engine).isStoppedBySelf());
    }

    @Test
    public void anEngineStoppedWithoutExitReleasesItsWakeLock() throws Exception {
        start(account("200", "127.0.0.1"));
        // The latest wake lock is the one the engine took while starting.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());

        // Stopped without the app's Exit (StopEngine, or the system), the service is destroyed
        controller.get().StopEngine();
        controller.destroy();
        // Stops stop() from destroying the service a second time.
        destroyed = true;

        assertFalse(lock.isHeld());
    }

    @Test
    public void voicemailNoticeShowsBothCounts() throws Exception {
        Profile p = account("200", "127.0.0.1");
        p.SubscribeMWI = true;
        start(p);
        ShadowRegistrationControl.voicemail("2", "1");
        Notification shown = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getAllNotifications()
                .stream().filter(n -> "Office".equals(n.extras.getCharSequence(Notification.EXTRA_TITLE))).findFirst().get();
        assertEquals("2 new messages\r\n1 old messages", shown.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void anAccountWithoutDomainFailsToRegister() throws Exception {
        // The empty domain is the only difference from a registering account.
        Profile p = account("200", "");
        start(p);

        assertFalse(ShadowRegistrationControl.registered.contains(p.ProfileId));
        assertEquals(RegistrationDisplayState.REGISTER_ERROR, shown(p));
    }
}
