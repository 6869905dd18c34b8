package co.jalrizo.corelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceFragmentCompat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

import co.jalrizo.apprunner.AppTestRunner;
import co.jalrizo.enginestub.ShadowCallControl;
import co.jalrizo.enginestub.ShadowRegistrationControl;

/**
 * The account screens: add, edit, codecs, dial rules, delete and the account for outgoing calls,
 * with the engine stand-in as the registrar.
 */
@RunWith(AppTestRunner.class)
@Config(shadows = {ShadowRegistrationControl.class, ShadowCallControl.class})
public class AccountsTest {
    Application app;
    ServiceController<BackgroundEngine> service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(BackgroundEngine.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BackgroundEngine.class), service.get().onBind(new Intent()));
        Idle();
        SharedSettings.Instance().SipAccounts().clear();
    }

    @After
    public void tearDown() {
        service.destroy();
    }

    static void Idle() {
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
        }
    }

    /** Opens the screen of that class that the app started last, as the system would. */
    <T extends Activity> T Next(Class<T> type) {
        Intent started;
        do {
            started = shadowOf(app).getNextStartedActivity();
        } while (started != null && !type.getName().equals(started.getComponent().getClassName()));
        T screen = Robolectric.buildActivity(type, started).setup().get();
        Idle();
        return screen;
    }

    /** Types into the account form's fields, as their edit dialogs do on OK. */
    static void Type(PreferenceFragmentCompat form, String... keyValues) {
        for (int i = 0; i < keyValues.length; i += 2) {
            ((EditTextPreference) form.findPreference(keyValues[i])).setText(keyValues[i + 1]);
        }
        Idle();
    }

    @Test
    public void addAccountByHand() throws Exception {
        SipAccountsList list = Robolectric.buildActivity(SipAccountsList.class).setup().get();
        Idle();
        list.findViewById(R.id.fab).performClick();
        NewSipAccounts add = Next(NewSipAccounts.class);
        ((ListView) add.findViewById(R.id.preconfiguredlist)).performItemClick(null, 0, 0);
        SIPAccount form = Next(SIPAccount.class);
        Type(form.mPrefsFragment, "accountname", "Office", "username", "100", "password", "secret", "domain", "127.0.0.1");
        form.mAccountEnabled.setChecked(true);
        shadowOf(form).clickMenuItem(R.id.sipaccount_item);
        Idle();

        Profile account = SharedSettings.Instance().SipAccounts().get(0);
        assertEquals("100", account.Username);
        assertTrue(ShadowRegistrationControl.registered.contains(account.ProfileId));
        StoreDB db = new StoreDB(app);
        db.openRead();
        assertEquals("secret", ((ArrayList<Profile>) db.getSIPProfiles()).get(0).Password);
        db.close();
        ListView rows = Robolectric.buildActivity(SipAccountsList.class).setup().get().findViewById(R.id.sipaccountslist);
        Idle();
        assertEquals("Office", rows.getAdapter().getItem(0));
    }
}
