/*
 * Checks that starting SessionTalkApp created three notification channels named after the package:
 * the plain one at default importance, and the "_text" and "_incomingcall" ones at high
 * importance. It also checks that ApplicationLifeCycle returns an object.
 */
package co.jalrizo.corelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.NotificationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import co.jalrizo.apprunner.AppTestRunner;

@RunWith(AppTestRunner.class)
public class SessionTalkAppTest {

    @Test
    public void applicationStartsAndCreatesItsThreeNotificationChannels() {
        SessionTalkApp app = (SessionTalkApp) RuntimeEnvironment.getApplication();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        String p = app.getPackageName();
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, nm.getNotificationChannel(p).getImportance());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel(p + "_text").getImportance());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel(p + "_incomingcall").getImportance());
        assertNotNull(SessionTalkApp.ApplicationLifeCycle());
    }
}
