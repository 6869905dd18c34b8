package co.jalrizo.corelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import co.jalrizo.apprunner.AppTestRunner;

@RunWith(AppTestRunner.class)
public class SessionTalkActivityTest {

    @Test
    public void launcherStartsEngineAndOpensMainScreenWithUnlicensedDialog() {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(BackgroundEngine.class.getName(), service.getComponent().getClassName());
        // Robolectric does not run started services: create it as the system would
        Robolectric.buildService(BackgroundEngine.class, service).create();
        ShadowLooper.idleMainLooper();

        Intent main = shadowOf(splash).getNextStartedActivity();
        assertEquals(SessionTalkActivity.class.getName(), main.getComponent().getClassName());
        SessionTalkActivity activity = Robolectric.buildActivity(SessionTalkActivity.class, main).setup().get();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof Dialler);
        DialogFragment license = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("license");
        assertTrue(license.getDialog().isShowing());
    }

    @Test
    public void keypadTypesAndDeletesDigitsAndRefusesUnlicensedCall() {
        SessionTalkActivity activity = Robolectric.buildActivity(SessionTalkActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.dialler1).performClick();
        activity.findViewById(R.id.dialler2).performClick();
        activity.findViewById(R.id.dialler3).performClick();
        EditText number = activity.findViewById(R.id.dialledNumber);
        assertEquals("123", number.getText().toString());

        activity.findViewById(R.id.diallerbackspace).performClick();
        assertEquals("12", number.getText().toString());

        activity.findViewById(R.id.call1).performClick();
        assertEquals(activity.getString(R.string.unlicensed_dialog_title), ShadowToast.getTextOfLatestToast());
    }
}
