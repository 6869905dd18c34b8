/*
 * Tests the settings list opened from the main screen and the screens its rows open: user
 * preferences and telecom mode, help pages, the SIP log viewer, About and Premium. setUp creates
 * BackgroundEngine and registers its binder so screens that bind to it get this instance. Open
 * builds the main screen, taps the up arrow to start SettingsFragment, clicks a row and hands over
 * to Started, which checks that the screen was started and is in the manifest, builds it and
 * idles. Every controller goes into screens, and tearDown destroys them newest first, then resets
 * the shared settings the tests change.
 */
package co.jalrizo.corelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.preference.ListPreference;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import co.jalrizo.apprunner.AppTestRunner;

/**
 * The settings list the main screen opens, and the screens its rows open.
 */
@RunWith(AppTestRunner.class)
public class SettingsTest {
    Application app;
    ServiceController<BackgroundEngine> service;
    BackgroundEngine engine;
    /**
     * Controllers in the order they were opened; in a test that uses Open, index 0 is the main
     * screen and index 1 the settings list.
     */
    List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(BackgroundEngine.class).create();
        engine = service.get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BackgroundEngine.class), engine.onBind(new Intent()));
    }

    @After
    public void tearDown() {
        // Newest first, so a screen is destroyed before the screen that opened it.
        for (int i = screens.size() - 1; i >= 0; i--) {
            screens.get(i).pause().stop().destroy();
        }
        service.destroy();
        // SharedSettings outlives each test, so accounts, the SIP log flag, config and telecom
        // mode are put back to their defaults.
        SharedSettings.Instance().SipAccounts().clear();
        SharedSettings.Instance().UserPrefs().siplog = false;
        SharedSettings.Instance().SetConfig(new Config());
        SharedSettings.Instance().UserPrefs().telecomMode = "Default";
    }

    /**
     * Three passes over every looper run work that one looper posts to another; a single pass
     * could leave such follow-on work pending.
     */
    static void Idle() {
        for (int i = 0; i < 3; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
        }
    }

    /** Starts the screen the app started last, which must be the given one and in the manifest. */
    <T extends Activity> T Started(Activity from, Class<T> screen) {
        Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        // A null resolveActivity result means the manifest does not declare the screen, so this
        // fails before the screen is built.
        assertNotNull(app.getPackageManager().resolveActivity(started, 0));
        ActivityController<T> opened = Robolectric.buildActivity(screen, started).setup();
        screens.add(opened);
        Idle();
        return opened.get();
    }

    /** Opens the settings list from the main screen and taps one of its rows. */
    <T extends Activity> T Open(int row, Class<T> screen) {
        ActivityController<SessionTalkActivity> controller = Robolectric.buildActivity(SessionTalkActivity.class).setup();
        screens.add(controller);
        SessionTalkActivity main = controller.get();
        // Drops what setup already started, so the next started activity is the one the up-arrow
        // tap starts.
        shadowOf(app).clearNextStartedActivities();
        shadowOf(main).clickMenuItem(android.R.id.home);
        SettingsFragment settings = Started(main, SettingsFragment.class);
        ListView list = settings.findViewById(R.id.settingslist);
        // The row index is passed as both position and id; in these tests row 1 opens UserPrefs, 2
        // Premium, 3 Help, 4 About and 5 LogViewer.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        return Started(settings, screen);
    }

    @Test
    public void telecomModeIsKeptAndApplied() throws Exception {
        UserPrefs prefs = Open(1, UserPrefs.class);
        ListPreference mode = prefs.mPrefsFragment.findPreference("telecomMode");
        mode.setValue("System UI");
        // Advances the main looper 200 ms so delayed work from the preference change runs, then
        // Idle settles the other loopers.
        ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
        Idle();
        assertEquals(CallIntegration.class.getName(), shadowOf(prefs).getNextStartedActivity().getComponent().getClassName());
        TelecomManager telecom = app.getSystemService(TelecomManager.class);
        PhoneAccountHandle handle = new PhoneAccountHandle(new ComponentName(app, CallConnectionService.class), app.getPackageName());
        // The phone account is registered under CallConnectionService with the package name as id,
        // and its capabilities must be exactly CAPABILITY_CALL_PROVIDER.
        assertEquals(PhoneAccount.CAPABILITY_CALL_PROVIDER, telecom.getPhoneAccount(handle).getCapabilities());

        // The save menu item stores the preferences, which are then read back from StoreDB;
        // openRead comes before getPreferences and close after.
        shadowOf(prefs).clickMenuItem(R.id.userprefs_item);
        Idle();
        StoreDB db = new StoreDB(app);
        db.openRead();
        assertEquals("System UI", ((UserPrefsSettings) db.getPreferences()).telecomMode);
        db.close();
    }

    @Test
    public void telecomModeChosenBeforeTheServiceConnectsOpensCallIntegration() {
        // The engine's connection is held back, as when the mode is picked before it arrives.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, BackgroundEngine.class));
        ActivityController<UserPrefs> controller = Robolectric.buildActivity(UserPrefs.class).setup();
        screens.add(controller);
        ListPreference mode = controller.get().mPrefsFragment.findPreference("telecomMode");
        mode.setValue("System UI");
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        // Even without the engine's connection, choosing System UI still starts CallIntegration.
        assertEquals(CallIntegration.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void leftSettingsAndPreferencesHandBackCodeTwo() {
        // A screen's result is handed over when it finishes (Save, back), before it stops.
        UserPrefs prefs = Open(1, UserPrefs.class);
        shadowOf(prefs).clickMenuItem(R.id.userprefs_item);
        assertTrue(prefs.isFinishing());
        assertEquals(2, shadowOf(prefs).getResultCode());
        // Open stored the main screen at index 0 and the settings list at index 1, so this is the
        // list UserPrefs was opened from.
        Activity settings = screens.get(1).get();
        settings.onBackPressed();
        assertTrue(settings.isFinishing());
        assertEquals(2, shadowOf(settings).getResultCode());
    }

    @Test
    public void helpTopicRequestsItsPage() {
        Help help = Open(3, Help.class);
        ListView topics = help.findViewById(R.id.tutorialslist);
        topics.performItemClick(topics.getAdapter().getView(1, null, topics), 1, 1);
        WebHelp page = Started(help, WebHelp.class);
        WebView web = page.findViewById(R.id.webhelp);
        // Topic 1 loads the help page with the #userprefs anchor.
        assertEquals("http://127.0.0.1/help.html#userprefs", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void operatorHelpLinkCarriesTheCredentials() {
        // A cloud operator's help link that takes the account's user name and password, here one with a '$'
        Config config = new Config();
        config.sessioncloud = true;
        java.util.HashMap<String, String> link = new java.util.HashMap<>();
        // The %user% and %pwd% placeholders are replaced by the only account's user name and
        // password.
        link.put("Portal", "https://portal.example.test/?u=%user%&p=%pwd%");
        config.helplinks.add(link);
        SharedSettings.Instance().SetConfig(config);
        Profile account = new Profile();
        account.Username = "100";
        account.Password = "pa$word";
        SharedSettings.Instance().SipAccounts().add(account);
        ActivityController<Help> opened = Robolectric.buildActivity(Help.class).setup();
        screens.add(opened);
        ListView topics = opened.get().findViewById(R.id.tutorialslist);
        topics.performItemClick(topics.getAdapter().getView(0, null, topics), 0, 0);
        WebView web = Started(opened.get(), WebHelp.class).findViewById(R.id.webhelp);
        // The password appears unchanged, so its '$' must pass through the substitution literally.
        assertEquals("https://portal.example.test/?u=100&p=pa$word", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void olderSettingsListOpensTheRowItShows() {
        // Settings, the older form of the settings list, in the generic build: rows 2 to 4 are Premium, Help and About
        ActivityController<Settings> opened = Robolectric.buildActivity(Settings.class).setup();
        screens.add(opened);
        ListView list = opened.get().findViewById(R.id.settingslist);
        Class<?>[] screensOfRows = {Premium.class, Help.class, About.class};
        // Rows 2 to 4 map to screensOfRows[0] to [2]; each row's title must equal its screen's
        // simple class name, and clicking it must start that screen.
        for (int row = 2; row <= 4; row++) {
            android.view.View shown = list.getAdapter().getView(row, null, list);
            assertEquals(screensOfRows[row - 2].getSimpleName(), ((android.widget.TextView) shown.findViewById(R.id.settings_title)).getText().toString());
            list.performItemClick(shown, row, row);
            assertEquals(screensOfRows[row - 2].getName(), shadowOf(opened.get()).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void sipLogIsShownAndDeleted() throws Exception {
        // With "Enable SIP log" on, the engine logs the account's registration to the file the app names.
        SharedSettings.Instance().UserPrefs().siplog = true;
        Profile account = new Profile();
        account.Domain = "127.0.0.1";
        account.Username = "100";
        account.AccountEnabled = true;
        SharedSettings.Instance().SipAccounts().add(account);
        engine.NewAccountAdded(account.ProfileId);
        screens.add(Robolectric.buildActivity(SessionTalkActivity.class).setup());
        // The user agent starts a second after the app comes to the foreground, registration half a second later.
        SessionTalkApp.ApplicationLifeCycle().onStart();
        // Advancing two seconds, then one more, covers the user agent's one-second start and the
        // registration half a second later, with Idle after each step.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Idle();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Idle();
        // The log lives under the app's external files folder at appdata/<package>.log.
        File log = new File(app.getExternalFilesDir(""), "appdata/" + app.getPackageName() + ".log");
        LogViewer viewer = Open(5, LogViewer.class);
        List<String> written = Files.readAllLines(log.toPath());
        assertTrue(written.contains("REGISTER sip:127.0.0.1 From: sip:100@127.0.0.1"));
        RecyclerView lines = viewer.findViewById(R.id.recyclerView);
        // The viewer's line count can lag behind the file, so it is polled up to 50 times at 20
        // ms, about one second, with the loopers idled each time.
        for (int i = 0; i < 50 && lines.getAdapter().getItemCount() < written.size(); i++) {
            Thread.sleep(20);
            Idle();
        }
        assertEquals(written.size(), lines.getAdapter().getItemCount());
        shadowOf(viewer).clickMenuItem(R.id.siplog_menu);
        // The send item starts a chooser; the wrapped intent in EXTRA_INTENT carries the log as a
        // content URI in EXTRA_STREAM.
        Intent mail = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("content://co.jalrizo.corelib/appdata/co.jalrizo.corelib.log", mail.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        // Delete must remove the file and empty the viewer's list.
        shadowOf(viewer).clickMenuItem(R.id.delete_sip);
        assertFalse(log.exists());
        assertEquals(0, lines.getAdapter().getItemCount());
    }

    @Test
    public void aboutShowsTheAboutPicture() {
        About about = Open(4, About.class);
        ImageView picture = about.findViewById(R.id.aboutscreen);
        // The picture must have been created from the about drawable resource.
        assertEquals(R.drawable.about, shadowOf(picture.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void premiumWithoutPlayStoreUnlocksNothing() {
        Premium premium = Open(2, Premium.class);
        ListView features = premium.findViewById(R.id.premiumlist);
        // Two features are listed; after selecting the first and pressing the buy item, no
        // activity starts, both rows stay enabled and neither lowbitrate nor proversion is set.
        assertEquals(2, features.getAdapter().getCount());
        features.performItemClick(features.getAdapter().getView(0, null, features), 0, 0);
        shadowOf(premium).clickMenuItem(R.id.premium_menu);
        Idle();
        assertNull(shadowOf(premium).getNextStartedActivity());
        assertTrue(features.getAdapter().isEnabled(0) && features.getAdapter().isEnabled(1));
        assertFalse(SharedSettings.Instance().UserPrefs().lowbitrate || SharedSettings.Instance().UserPrefs().proversion);
        // The up arrow goes back to the settings list (it throws when the manifest names no parent).
        shadowOf(premium).clickMenuItem(android.R.id.home);
    }
}
