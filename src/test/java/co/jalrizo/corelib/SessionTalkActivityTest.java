/*
 * Robolectric tests of the main calling screen: the launcher path from SplashActivity through
 * BackgroundEngine to SessionTalkActivity, keypad editing and the refusal of a call without a
 * licence, and the permissions asked on first start with video on. Every test assigns main, and
 * tearDown destroys it; only the launcher test creates the service.
 */
package co.jalrizo.corelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import co.jalrizo.apprunner.AppTestRunner;

@RunWith(AppTestRunner.class)
public class SessionTalkActivityTest {
    ActivityController<SessionTalkActivity> main;
    ServiceController<BackgroundEngine> service;

    @After
    public void tearDown() {
        // Every test below assigns main, so it is non-null here.
        main.pause().stop().destroy();
        // Only the launcher test builds the service; in the others it stays null.
        if (service != null) {
            service.destroy();
        }
    }

    @Test
    public void launcherStartsEngineAndOpensMainScreenWithUnlicensedDialog() {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The splash screen's first started service must be BackgroundEngine, and that intent is
        // reused to build and bind it.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(BackgroundEngine.class.getName(), started.getComponent().getClassName());
        // Robolectric does not run started services: create and bind it as the system would
        service = Robolectric.buildService(BackgroundEngine.class, started).create();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(started.getComponent(), service.get().onBind(started));
        ShadowLooper.idleMainLooper();

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(SessionTalkActivity.class.getName(), next.getComponent().getClassName());
        // Built from the intent the splash screen started, so that intent's extras reach the main
        // screen.
        main = Robolectric.buildActivity(SessionTalkActivity.class, next).setup();
        SessionTalkActivity activity = main.get();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof Dialler);
        // With no licence set, the fragment tagged "license" must be showing its dialog.
        DialogFragment license = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("license");
        assertTrue(license.getDialog().isShowing());
    }

    @Test
    public void keypadTypesAndDeletesDigitsAndRefusesUnlicensedCall() {
        main = Robolectric.buildActivity(SessionTalkActivity.class).setup();
        SessionTalkActivity activity = main.get();
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.dialler1).performClick();
        activity.findViewById(R.id.dialler2).performClick();
        activity.findViewById(R.id.dialler3).performClick();
        EditText number = activity.findViewById(R.id.dialledNumber);
        // Digit buttons append, so pressing 1, 2 and 3 gives "123"; one backspace drops the last
        // digit to "12".
        assertEquals("123", number.getText().toString());

        activity.findViewById(R.id.diallerbackspace).performClick();
        assertEquals("12", number.getText().toString());
        // No engine runs here: a long press clears the number before the service has connected
        activity.findViewById(R.id.diallerbackspace).performLongClick();
        assertEquals("", number.getText().toString());
        activity.findViewById(R.id.dialler1).performClick();
        activity.findViewById(R.id.dialler2).performClick();

        // After retyping "12", the call button is refused with a toast whose text equals the
        // unlicensed dialog title.
        activity.findViewById(R.id.call1).performClick();
        assertEquals(activity.getString(R.string.unlicensed_dialog_title), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void firstStartWithVideoAsksCameraAndMicrophone() {
        // Nothing granted yet and video on: one set of permissions can be pending at a time
        SharedSettings.Instance().UserPrefs().enableGlobalVideo = true;
        main = Robolectric.buildActivity(SessionTalkActivity.class).setup();
        ShadowLooper.idleMainLooper();
        List<String> asked = new ArrayList<>();
        Intent started;
        // Drains every activity the screen started; permission requests carry their names in
        // REQUEST_PERMISSIONS_NAMES, and other intents are skipped, so CAMERA and RECORD_AUDIO may
        // come from separate requests.
        while ((started = shadowOf(main.get()).getNextStartedActivity()) != null) {
            String[] names = started.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
            if (names != null) {
                asked.addAll(Arrays.asList(names));
            }
        }
        assertTrue(asked.contains(Manifest.permission.CAMERA));
        assertTrue(asked.contains(Manifest.permission.RECORD_AUDIO));
    }
}
