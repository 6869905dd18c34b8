/*
 * Two Robolectric tests of the background engine service. The first saves one account and one
 * call-log entry through the engine, then destroys it and empties the shared in-memory lists. It
 * then creates a new engine and expects those lists to be filled again from the store. The second
 * drives the engine's connection state machine, changing the shadow connectivity manager's active
 * network and broadcasting the change. The static Idle helper runs queued work before each check.
 */
package co.jalrizo.corelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import co.jalrizo.apprunner.AppTestRunner;

/**
 * The engine's store across a restart of the engine, and connectivity changes reaching the
 * connection state machine.
 */
@RunWith(AppTestRunner.class)
public class StorageTest {

    /** Runs the main and engine threads, with their timers, until they are idle. */
    static void Idle() {
        // Several passes are made because work run on one looper can post to another looper that
        // this pass has already visited; a later pass runs it, and each pass also moves each clock
        // one second on.
        for (int i = 0; i < 3; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idleFor(1, TimeUnit.SECONDS);
            }
        }
    }

    @Test
    public void keepsProfilesAndCallLogAcrossRestart() {
        ServiceController<BackgroundEngine> service = Robolectric.buildService(BackgroundEngine.class).create();
        Profile account = new Profile();
        account.AccountName = "office";
        CallDetail call = new CallDetail();
        call.number = "1002";
        CallSummary summary = new CallSummary();
        summary.callDetailList = new ArrayList<CallDetail>();
        summary.callDetailList.add(call);
        // Clearing before adding makes the saved entry index 0, which the checks after the restart
        // read.
        SharedSettings.Instance().SipAccounts().clear();
        SharedSettings.Instance().SipAccounts().add(account);
        SharedSettings.Instance().CallSummaryList().clear();
        SharedSettings.Instance().CallSummaryList().add(summary);
        service.get().SaveProfiles();
        service.get().SaveCallLog();
        service.destroy();

        // With the in-memory lists emptied, the checks below pass only if the new engine restores
        // what the old one saved.
        SharedSettings.Instance().SipAccounts().clear();
        SharedSettings.Instance().CallSummaryList().clear();
        service = Robolectric.buildService(BackgroundEngine.class).create();
        // The checks come after Idle, so work the new engine posted on create has run first.
        Idle();
        assertEquals("office", SharedSettings.Instance().SipAccounts().get(0).AccountName);
        assertEquals("1002", SharedSettings.Instance().CallSummaryList().get(0).callDetailList.get(0).number);
        service.destroy();
    }

    /**
     * Sets the shadow's active network and then broadcasts the connectivity change for the
     * engine's receivers; null means no active network.
     */
    void Connectivity(NetworkInfo info) {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(info);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Idle();
    }

    @Test
    public void lossAndReturnOfNetworkReachConnectionMachine() {
        ServiceController<BackgroundEngine> service = Robolectric.buildService(BackgroundEngine.class).create();
        BackgroundEngine engine = service.get();
        engine.SendConnectionStateEvent(new Events.AppStart());
        Idle();
        assertTrue(engine.Control().currentConnectionState instanceof ConnectionState.StateConnected);
        // The network seen while connected is kept so it can be restored after the loss.
        NetworkInfo network = engine.NetworkMonitor().getNetworkInfo();

        // The loss shuts the connection down and the machine waits for a network again
        Connectivity(null);
        assertTrue(engine.Control().currentConnectionState instanceof ConnectionState.StateNotConnected);

        Connectivity(network);
        assertTrue(engine.Control().currentConnectionState instanceof ConnectionState.StateConnected);
        service.destroy();
    }
}
