package co.jalrizo.corelib;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import co.jalrizo.apprunner.AppTestRunner;
import co.jalrizo.enginestub.ShadowRegistrationControl;

@RunWith(AppTestRunner.class)
public class MessagesTest {

    /** Lets the main and engine threads run for the given time of the app's clock. */
    static void Settle(long ms) {
        for (long t = 0; t < ms; t += 100) {
            for (Looper l : ShadowLooper.getAllLoopers()) {
                shadowOf(l).idle();
            }
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }

    @Test
    public void receivedTextAppearsInConversationList() {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<BackgroundEngine> service = Robolectric.buildService(BackgroundEngine.class).create();
        BackgroundEngine engine = service.get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BackgroundEngine.class), engine.onBind(new Intent()));
        Profile account = new Profile();
        account.Domain = "127.0.0.1";
        account.Username = "100";
        account.AccountEnabled = true;
        SharedSettings.Instance().SipAccounts().clear();
        SharedSettings.Instance().SipAccounts().add(account);
        SharedSettings.Instance().MessageSummaryList().clear();

        ActivityController<SessionTalkActivity> main = Robolectric.buildActivity(SessionTalkActivity.class).setup();
        SessionTalkActivity activity = main.get();
        activity.findViewById(R.id.tab_messages).performClick();
        // the app comes to the foreground: the engine starts its user agent
        SessionTalkApp.ApplicationLifeCycle().onStart();
        Settle(2000);
        ListView list = ((ListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container)).getListView();
        assertEquals(0, list.getCount());

        ShadowRegistrationControl.incomingText("2002", "hello");
        Settle(1000);
        assertEquals(1, list.getCount());
        TextView row = (TextView) list.getAdapter().getView(0, null, list).findViewById(android.R.id.text2);
        assertEquals("hello", row.getText().toString());
        main.pause().stop().destroy();
        service.destroy();
        SharedSettings.Instance().SipAccounts().clear();
    }
}
