package co.jalrizo.corelib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.material.tabs.TabLayout;
import com.parse.ParseObject;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import co.jalrizo.apprunner.AppTestRunner;

/**
 * Provisioning from the Parse back end (stubs/parse-server, started by .ci/run): preset providers,
 * push-server regions, operator provisioning, QR code, remote phone book.
 */
@RunWith(AppTestRunner.class)
public class ProvisioningTest {
    Application app;
    ServiceController<BackgroundEngine> service;
    BackgroundEngine engine;
    /**
     * Every screen a test opens through Next, kept so tearDown can destroy them.
     */
    final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        SharedSettings.Instance().SipAccounts().clear();
        // Settings are static and shared across tests, so each test starts from a new config,
        // preferences and phone book.
        SharedSettings.Instance().SetConfig(new Config());
        SharedSettings.Instance().SetPrefsSettings(new UserPrefsSettings(SharedSettings.Instance().GetConfig()));
        SharedSettings.Instance().SetPhoneBook(new PhoneBook()); // no company phone book left by an earlier test
    }

    /** Starts the engine with what the test has set up, as SplashActivity does. */
    void Start() {
        service = Robolectric.buildService(BackgroundEngine.class).create();
        engine = service.get();
        // Screens that bind to BackgroundEngine get this engine.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BackgroundEngine.class), engine.onBind(new Intent()));
    }

    @After
    public void tearDown() {
        for (ActivityController<?> shown : screens) shown.pause().stop().destroy(); // the screens the app left
        screens.clear();
        if (service != null) {
            engine.ExitBackgroundEngine(); // a stopped engine would still take the app's broadcasts
            service.destroy();
        }
    }

    /** Runs the loopers, with the clock going on, until the back end's answer has been handled. */
    static void Await(BooleanSupplier done) {
        // Fails after 300 rounds. Each round moves every looper's clock on 100 ms and sleeps 20 ms
        // of real time so the back end's reply can arrive. That is 30 s of app clock and at least
        // 6 s of real time.
        for (int i = 0; i < 300; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idleFor(Duration.ofMillis(100));
            }
            if (done.getAsBoolean()) return;
            try { Thread.sleep(20); } catch (InterruptedException e) { return; }
        }
        fail("no answer from the back end");
    }

    <T extends Activity> T Next(Class<T> screen) {
        Intent started = shadowOf(app).getNextStartedActivity();
        // Skips and discards intents for other screens until one for the wanted screen turns up.
        while (started != null && !screen.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull(screen.getSimpleName() + " not started", started);
        ActivityController<T> shown = Robolectric.buildActivity(screen, started).setup();
        screens.add(shown);
        return shown.get();
    }

    /** Opens the form of the seeded provider "Example Voice" from the provider list. */
    PreconfiguredActivity ExampleVoiceForm() {
        Start();
        NewSipAccounts providers = Robolectric.buildActivity(NewSipAccounts.class).setup().get();
        ListView list = providers.findViewById(R.id.preconfiguredlist);
        // The provider list is filled only once the back end answers; 4 entries means it is
        // complete.
        Await(() -> list.getAdapter().getCount() == 4);
        int voice = 1;
        while (!"Example Voice".equals(((ParseObject) list.getAdapter().getItem(voice)).getString("Name"))) voice++;
        list.performItemClick(null, voice, voice);

        PreconfiguredActivity form = Next(PreconfiguredActivity.class);
        // Lets the form finish setting itself up before the test presses save.
        ShadowLooper.idleMainLooper();
        return form;
    }

    @Test
    public void accountFromPresetProvider() {
        PreconfiguredActivity form = ExampleVoiceForm();
        form.findViewById(R.id.save_btn).performClick();
        // Saving with no user name shows a dialog and must add no account.
        assertNotNull("empty user name refused", ShadowDialog.getLatestDialog());
        assertTrue(SharedSettings.Instance().SipAccounts().isEmpty());

        // The form reads the user name and password from these default preference keys.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("preconfiguredusername", "200").putString("preconfiguredpassword", "pw200").commit();
        form.findViewById(R.id.save_btn).performClick();
        Profile account = SharedSettings.Instance().SipAccounts().get(0);
        assertEquals("Example Voice", account.AccountName);
        assertEquals("127.0.0.1", account.Domain);
        assertEquals("Always", account.EncryptAudio);
        // handed to the engine: a provider's account starts disabled, so it is not registered yet
        assertNotNull(SharedSettings.Instance().DisplayState().get(account.ProfileId));
    }

    @Test
    public void presetProviderAccountKeptOnBack() {
        PreconfiguredActivity form = ExampleVoiceForm();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("preconfiguredusername", "200").putString("preconfiguredpassword", "pw200").commit();
        // Pressing back must save the entered account as well as close the form.
        form.onBackPressed();
        assertEquals("200", SharedSettings.Instance().SipAccounts().get(0).Username);
        assertTrue(form.isFinishing());
    }

    @Test
    public void pushRegionsFromBackEnd() {
        Start();
        // Emptied so the wait below can end only on the regions the back end sends.
        SharedSettings.Instance().UserPrefs().pushservers.clear();
        SharedSettings.Instance().UserPrefs().incomingCallsMode = "Push";
        Robolectric.buildActivity(SettingsFragment.class).setup();
        // The back end sends two regions, America and Europe, asserted below.
        Await(() -> SharedSettings.Instance().UserPrefs().pushservers.size() == 2);

        SipAccountsList accounts = Robolectric.buildActivity(SipAccountsList.class).setup().get();
        assertArrayEquals(new CharSequence[] {"America", "Europe"}, accounts.mPushServers.getEntries());
    }

    /** The operator screen of the cloud build (the shipped sessioncloud_type), below the main screen that holds its logo frame. */
    OperatorActivity Operator() {
        Start();
        Robolectric.buildActivity(SessionTalkActivity.class).setup();
        // the dialler's no-account fallback (a fresh config, 2 s after start) runs before provisioning
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        OperatorActivity operator = Robolectric.buildActivity(OperatorActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return operator;
    }

    SessionTalkActivity Provisioned() {
        // waits for the whole answer: an account or logo left by an earlier test must not end the wait
        Await(() -> SharedSettings.Instance().SipAccounts().stream().anyMatch(p -> "1001".equals(p.Username))
                && OperatorActivity.img.getDrawable() instanceof BitmapDrawable
                && "1001".equals(SharedSettings.Instance().GetConfig().operatorcode));
        assertEquals("1001", SharedSettings.Instance().GetConfig().operatorcode);
        assertTrue(SharedSettings.Instance().GetConfig().remotePhoneBookEnabled);
        // Provisioning brings the main screen up again.
        return Next(SessionTalkActivity.class);
    }

    /** The names the main screen's Contacts tab lists from the company phone book, once the back end has answered. */
    String Company(SessionTalkActivity main) {
        // The Contacts tab is read only after the company phone book has arrived; before that it
        // would show nothing.
        Await(() -> SharedSettings.Instance().GetPhoneBook().remoteContacts != null);
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(2).select();
        ShadowLooper.idleMainLooper();
        ListView list = ((RemoteContacts) main.getSupportFragmentManager().findFragmentById(R.id.container)).getListView();
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView name = list.getAdapter().getView(i, null, list).findViewById(R.id.remote_contact_name);
            // Rows without a name view are skipped. Each name is followed by ';', so two contacts
            // give "Ada Lovelace;Alan Turing;".
            if (name != null) names.append(name.getText()).append(';');
        }
        return names.toString();
    }

    @Test
    public void mainScreenOpensOperatorScreenForCloudConfigNotInitialised() {
        Start();
        SharedSettings.Instance().GetConfig().sessioncloud = true; // as Config reads it in the cloud and brand builds
        Robolectric.buildActivity(SessionTalkActivity.class).setup();
        Next(OperatorActivity.class);
    }

    @Test
    public void operatorCode() {
        OperatorActivity operator = Operator();
        ((TextView) operator.findViewById(R.id.operator_code)).setText("9999");
        operator.findViewById(R.id.operator_submit).performClick();
        // The toast is the server_error string, a space, then the back end's message.
        Await(() -> ShadowToast.getTextOfLatestToast().equals(
                app.getString(R.string.server_error) + " Unknown operator code"));
        // A refused code must leave no account behind.
        assertTrue(SharedSettings.Instance().SipAccounts().isEmpty());

        ((TextView) operator.findViewById(R.id.operator_code)).setText("1001");
        operator.findViewById(R.id.operator_submit).performClick();
        // the operator's company phone book, without the app starting again
        assertEquals("Ada Lovelace;Alan Turing;", Company(Provisioned()));
    }

    @Test
    public void operatorQrCode() {
        OperatorActivity operator = Operator();
        // The permission is granted so the QR button starts the scanner instead of asking for the
        // camera.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        operator.findViewById(R.id.qrcode).performClick();
        Intent scan = shadowOf(operator).getNextStartedActivityForResult().intent;
        BarcodeCaptureActivity camera = Robolectric.buildActivity(BarcodeCaptureActivity.class, scan).setup().get();
        // the camera's part: it sees a QR code holding "user:password:account" after a 5-character prefix
        Barcode code = new Barcode();
        // After the 5-character prefix "prov:" this gives user "1001", an empty password and
        // account "examplecloud".
        code.displayValue = "prov:1001::examplecloud";
        camera.Found(code);
        // Hands the scanner's result back to the operator screen, as the system would on return.
        shadowOf(operator).receiveResult(scan, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        Provisioned();
    }

    @Test
    public void remotePhoneBook() {
        Config config = SharedSettings.Instance().GetConfig();
        config.remotePhoneBookEnabled = true;
        config.operatorcode = "1001";
        Profile account = new Profile();
        account.Username = "1001";
        Start();
        SharedSettings.Instance().SipAccounts().add(account);
        // Saved so the engine started next loads the account from storage.
        engine.SaveProfiles();
        // Stops this engine before a new one is started.
        tearDown();
        Start(); // the app starts again with the provisioned account
        Await(() -> SharedSettings.Instance().GetPhoneBook().remoteContacts != null);
        assertEquals("Ada Lovelace;Alan Turing;", Company(Robolectric.buildActivity(SessionTalkActivity.class).setup().get()));
    }
}
