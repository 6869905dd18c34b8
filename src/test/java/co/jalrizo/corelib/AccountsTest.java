/*
 * Robolectric tests that seed StoreDB with accounts, start BackgroundEngine, then drive
 * SipAccountsList and the screens it leads to through clicks, menu items and preference fields.
 * The screens stack mirrors the back stack: Open pushes a screen, and Follow keeps opening
 * whatever activity the app asked for and popping any that finished, so each step ends on the
 * screen the app would show. Results are checked in up to three places: the engine's accounts in
 * SharedSettings, ShadowRegistrationControl.registered, and what a fresh StoreDB reads back. setUp
 * and tearDown both call NewProcess, so no test sees another's settings.
 */
package co.jalrizo.corelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;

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

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;

import co.jalrizo.apprunner.AppTestRunner;
import co.jalrizo.enginestub.ShadowRegistrationControl;

/**
 * The account screens, driven as a user would, with the engine stand-in as the registrar: add,
 * edit, codecs, dial rules, delete and the account for outgoing calls.
 */
@RunWith(AppTestRunner.class)
public class AccountsTest {
    Application app;
    /**
     * Set by Engine and destroyed in tearDown, so each test has to call Engine before anything
     * else.
     */
    ServiceController<BackgroundEngine> service;
    /**
     * The top is the visible screen; Open pushes onto it, while Follow and tearDown pop from it.
     */
    Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Cleared before the test as well as after, so the first test does not depend on what ran
        // earlier.
        NewProcess();
    }

    /** Drops the process-wide settings and the stand-in's record, as a new process starts without them. */
    static void NewProcess() throws Exception {
        ShadowRegistrationControl.reset();
        // The null receiver in set works because mInstance is static; setAccessible lets the write
        // through whatever access the field declares.
        java.lang.reflect.Field settings = SharedSettings.class.getDeclaredField("mInstance");
        settings.setAccessible(true);
        settings.set(null, null);
    }

    /** Stores the given accounts, as an earlier run of the app left them, and starts the engine. */
    void Engine(Profile... accounts) throws Exception {
        StoreDB db = new StoreDB(app);
        db.openWrite();
        // insertSIPProfiles only updates the row with id 1 and changes nothing if that row is
        // missing, so the row must be inserted first.
        db.insertDummyRow();
        // With no accounts given, an empty list is stored rather than null, so the engine starts
        // with zero accounts.
        db.insertSIPProfiles(new ArrayList<>(java.util.Arrays.asList(accounts)));
        // openCount returns to zero here, which closes the helper before the engine starts.
        db.close();
        // Started as the system restarts it (no intent): the engine then starts its SIP stack
        // without waiting for the app's foreground notice.
        service = Robolectric.buildService(BackgroundEngine.class).create();
        service.get().onStartCommand(null, 0, 1);
        // Later binds to BackgroundEngine then receive this service's binder, so screens that bind
        // reach this very engine.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BackgroundEngine.class), service.get().onBind(new Intent()));
    }

    /** The engine's copy of the stored account. */
    static Profile Account(int i) {
        // Indexes the engine's list; tests keep these references to compare with assertSame after
        // later steps.
        return SharedSettings.Instance().SipAccounts().get(i);
    }

    /** Closes the screens, so that the next test's first screen brings the app to the foreground again. */
    @After
    public void tearDown() throws Exception {
        while (!screens.isEmpty()) screens.pop().pause().stop().destroy();
        // Runs what the closing screens posted before the engine is destroyed.
        Idle();
        service.destroy();
        NewProcess();
    }

    /** Runs the engine and main threads; the app's start-up notice to the engine comes after 1 s. */
    static void Idle() {
        for (int i = 0; i < 3; i++) {
            // Two seconds on the main clock is past the one-second delay; three rounds let work
            // that one looper posts to another settle.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // Each looper, the engine's handler thread among them, runs whatever is now due.
                shadowOf(looper).idle();
            }
        }
    }

    /** Opens a screen, then follows the screens the app starts and finishes, in the system's order. */
    <T extends Activity> T Open(Class<T> type, Intent intent) {
        ActivityController<? extends Activity> below = screens.peek();
        // The screen below pauses before the new one is set up and stops after it, in the system's
        // order.
        if (below != null) below.pause();
        screens.push(Robolectric.buildActivity(type, intent).setup());
        if (below != null) {
            below.stop();
            // A screen that finished while starting the new one is destroyed here instead of
            // staying on the stack.
            if (below.get().isFinishing()) {
                screens.remove(below);
                below.destroy();
            }
        }
        return Follow();
    }

    @SuppressWarnings("unchecked")
    <T extends Activity> T Follow() {
        Idle();
        // getNextStartedActivity removes the intent it returns, so each started activity is opened
        // once.
        Intent next = shadowOf(app).getNextStartedActivity();
        if (next != null) {
            try {
                return Open((Class<T>) Class.forName(next.getComponent().getClassName()), next);
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
        }
        // When the top screen has finished, it pauses, the one below restarts and resumes, and
        // only then is the finished one stopped and destroyed, as on going back.
        if (screens.peek().get().isFinishing()) {
            ActivityController<? extends Activity> done = screens.pop().pause();
            screens.peek().restart().resume();
            done.stop().destroy();
            // Checked again because resuming the screen below may start or finish further screens.
            return Follow();
        }
        // Unchecked cast: the caller's declared type must match the screen on top, or the
        // assignment throws ClassCastException.
        return (T) screens.peek().get();
    }

    /** Types into preference fields, as their edit dialogs do on OK. */
    static void Type(PreferenceFragmentCompat form, String... keyValues) {
        // keyValues alternate key and value; an odd count makes the last key read past the array
        // and throw.
        for (int i = 0; i < keyValues.length; i += 2) {
            ((EditTextPreference) form.findPreference(keyValues[i])).setText(keyValues[i + 1]);
        }
        Idle();
    }

    /** Long-presses a row of a list and picks an item of the context menu that shows. */
    <T extends Activity> T ContextMenu(ListView list, int row, int item) {
        // The chosen item index is passed as both position and id of the click on the menu's list.
        list.showContextMenuForChild(list.getChildAt(row));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
        return Follow();
    }

    static Profile Account(String user, boolean enabled) {
        Profile account = new Profile();
        // Gives the account its codec lists, which the codec test reads by index.
        account.completeCodecs();
        account.AccountName = "Office " + user;
        account.Username = user;
        account.Password = "secret";
        account.Domain = "127.0.0.1";
        account.AccountEnabled = enabled;
        return account;
    }

    ArrayList<Profile> Stored() throws Exception {
        StoreDB db = new StoreDB(app);
        db.openRead();
        try {
            // A fresh StoreDB, so this shows what was persisted rather than the engine's in-memory
            // copy.
            return (ArrayList<Profile>) db.getSIPProfiles();
        } finally {
            db.close();
        }
    }

    /** Opens the account list, then the first account's editor. */
    SIPAccount Edit() {
        // Reuses the top screen when one is open, taking it to be the account list.
        Activity list = screens.isEmpty() ? Open(SipAccountsList.class, null) : screens.peek().get();
        ((ListView) list.findViewById(R.id.sipaccountslist)).performItemClick(null, 0, 0);
        return Follow();
    }

    <T extends Activity> T Save(SIPAccount form) {
        // sipaccount_item saves the form; Follow returns the screen left on top, the list when the
        // form finishes.
        shadowOf(form).clickMenuItem(R.id.sipaccount_item);
        return Follow();
    }

    @Test
    public void addAccountByHand() throws Exception {
        // No accounts stored, so the new one becomes index 0 in both memory and the store.
        Engine();
        SipAccountsList list = Open(SipAccountsList.class, null);
        list.findViewById(R.id.fab).performClick();
        NewSipAccounts add = Follow();
        ((ListView) add.findViewById(R.id.preconfiguredlist)).performItemClick(null, 0, 0);
        SIPAccount form = Follow();
        Type(form.mPrefsFragment, "accountname", "Office", "username", "100", "password", "secret", "domain", "127.0.0.1");
        // Enabled, so the registration check below can expect the new ProfileId.
        form.mAccountEnabled.setChecked(true);
        list = Save(form);

        Profile account = SharedSettings.Instance().SipAccounts().get(0);
        assertEquals("100", account.Username);
        assertTrue(ShadowRegistrationControl.registered.contains(account.ProfileId));
        assertEquals("secret", Stored().get(0).Password);
        // The generic build is a basic one: the list shows the account name.
        assertEquals("Office", ((ListView) list.findViewById(R.id.sipaccountslist)).getAdapter().getItem(0));
    }

    @Test
    public void accountFormRefusesEmptyFields() throws Exception {
        Engine();
        SipAccountsList list = Open(SipAccountsList.class, null);
        list.findViewById(R.id.fab).performClick();
        ((ListView) Follow().findViewById(R.id.preconfiguredlist)).performItemClick(null, 0, 0);
        SIPAccount form = Follow();
        // The password is left out, so saving is refused with the discard dialog.
        Type(form.mPrefsFragment, "accountname", "Office", "username", "100", "domain", "127.0.0.1");
        // Clicked directly rather than through Save, since the form stays open behind the dialog.
        shadowOf(form).clickMenuItem(R.id.sipaccount_item);

        AlertDialog discard = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.dismissprofiletitle), shadowOf(discard).getTitle());
        assertTrue(SharedSettings.Instance().SipAccounts().isEmpty());
        // "No" leaves the form open to be completed.
        discard.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // assertSame shows no new screen started and the form did not finish.
        assertSame(form, Follow());
        Type(form.mPrefsFragment, "password", "secret");
        // The same list instance comes back, so saving finished this form and returned to the
        // original list.
        assertSame(list, Save(form));
        assertEquals("secret", SharedSettings.Instance().SipAccounts().get(0).Password);
    }

    @Test
    public void editAccountSettings() throws Exception {
        Engine(Account("100", false));
        SIPAccount form = Edit();
        Type(form.mPrefsFragment, "proxy", "127.0.0.1:5070");
        // The advanced page shows in mAdvancedFragment; Idle lets the fragment change run before
        // the page is used.
        form.mPrefsFragment.findPreference("account_advanced").performClick();
        Idle();
        Type(form.mAdvancedFragment, "voicemail", "*97");
        ((ListPreference) form.mAdvancedFragment.findPreference("dtmfmode")).setValue("SIP INFO");
        Save(form);

        assertEquals("*97", Stored().get(0).VoicemailNo);
        // A fresh editor, so both pages below are checked as reloaded after the save.
        form = Edit();
        assertEquals("127.0.0.1:5070", ((EditTextPreference) form.mPrefsFragment.findPreference("proxy")).getText());
        form.mPrefsFragment.findPreference("account_advanced").performClick();
        Idle();
        assertEquals("*97", ((EditTextPreference) form.mAdvancedFragment.findPreference("voicemail")).getText());
        assertEquals("SIP INFO", ((ListPreference) form.mAdvancedFragment.findPreference("dtmfmode")).getValue());
    }

    static void Touch(View list, int action, View row) {
        // The row's vertical middle; a row at top 100 with height 80 gives y = 140.
        float y = row.getTop() + row.getHeight() / 2f;
        // Two pixels inside the right edge, where the drag handle is expected; downTime and
        // metaState are 0.
        list.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, list.getWidth() - 2, y, 0));
    }

    @Test
    public void reorderAndEnableCodecsByDragAndDrop() throws Exception {
        Engine(Account("100", false));
        Profile account = Account(0);
        SIPAccount form = Edit();
        form.mPrefsFragment.findPreference("account_advanced").performClick();
        Idle();
        String[] keys = {"codecs", "codecs3G", "videocodecs", "videocodecs3G"};
        // Same order as keys, so lists[i] is what the i-th codec screen should show.
        ArrayList<?>[] lists = {account.CodecsWifiArray, account.Codecs3GArray, account.VideoCodecsWifiArray, account.VideoCodecs3GArray};
        for (int i = 0; i < keys.length; i++) {
            form.mAdvancedFragment.findPreference(keys[i]).performClick();
            CodecActivity codecs = Follow();
            ListView rows = codecs.findViewById(R.id.draglist);
            // assertSame shows the codec screen lists the engine's own codec objects.
            assertSame(lists[i].get(0), rows.getAdapter().getItem(0));
            if (i == 0) {
                // Drag the first codec by its handle onto the second row, then tick G729A.
                Touch(rows, MotionEvent.ACTION_DOWN, rows.getChildAt(0));
                Touch(rows, MotionEvent.ACTION_MOVE, rows.getChildAt(1));
                Touch(rows, MotionEvent.ACTION_UP, rows.getChildAt(1));
                Idle();
                // Row 5 after the drag; the stored checks below expect G729A there and ticked.
                rows.getChildAt(5).findViewById(R.id.chkbox).performClick();
            } else {
                // The first codec of each other list is toggled; the stored checks expect it
                // unticked afterwards.
                rows.getChildAt(0).findViewById(R.id.chkbox).performClick();
            }
            // Back finishes the codec screen, and Follow returns to the form beneath it.
            codecs.onBackPressed();
            form = Follow();
        }
        Save(form);

        Profile stored = Stored().get(0);
        // The drag swapped the first two rows, leaving G711U first and G722 second.
        assertEquals("G711U", stored.CodecsWifiArray.get(0).first);
        assertEquals("G722", stored.CodecsWifiArray.get(1).first);
        assertEquals("G729A", stored.CodecsWifiArray.get(5).first);
        assertTrue(stored.CodecsWifiArray.get(5).second);
        assertFalse(stored.Codecs3GArray.get(0).second);
        assertFalse(stored.VideoCodecsWifiArray.get(0).second);
        assertFalse(stored.VideoCodecs3GArray.get(0).second);
        assertTrue(stored.CodecsWifiArray.get(0).second);
    }

    @Test
    public void addEditAndDeleteDialRules() throws Exception {
        Engine(Account("100", false));
        SIPAccount form = Edit();
        form.mPrefsFragment.findPreference("dialrulepref").performClick();
        DialRulesList rules = Follow();
        shadowOf(rules).clickMenuItem(R.id.add_rule_menu);
        DialRuleActivity rule = Follow();
        // A rule is kept by leaving its screen with back; there is no save item.
        Type(rule.mPrefsFragment, "rule_name", "Intl", "rule_match", "00", "rule_removeprefix", "00", "rule_addprefix", "+");
        rule.onBackPressed();
        rules = Follow();
        ListView list = rules.findViewById(R.id.dialruleslist);
        // The rules list shows each rule by its name.
        assertEquals("Intl", list.getAdapter().getItem(0));

        list.performItemClick(null, 0, 0);
        rule = Follow();
        Type(rule.mPrefsFragment, "rule_name", "International");
        rule.onBackPressed();
        rules = Follow();
        list = rules.findViewById(R.id.dialruleslist);
        assertEquals("International", list.getAdapter().getItem(0));
        shadowOf(rules).clickMenuItem(R.id.add_rule_menu);
        rule = Follow();
        Type(rule.mPrefsFragment, "rule_name", "Local", "rule_match", "0", "rule_removeprefix", "0");
        rule.onBackPressed();
        rules = Follow();

        // Item 0 of row 0's menu removes International, so only Local is expected in the store.
        rules = ContextMenu((ListView) rules.findViewById(R.id.dialruleslist), 0, 0);
        rules.onBackPressed();
        // Follow returns the account form under the rules list, which is then saved.
        Save(Follow());
        ArrayList<DialRule> stored = Stored().get(0).Rules;
        assertEquals(1, stored.size());
        assertEquals("Local", stored.get(0).name);
    }

    @Test
    public void deleteAccount() throws Exception {
        // Enabled, so its ProfileId is in registered before the delete.
        Engine(Account("100", true));
        Profile account = Account(0);
        SipAccountsList list = Open(SipAccountsList.class, null);
        assertTrue(ShadowRegistrationControl.registered.contains(account.ProfileId));

        // Menu item 1 deletes: the account must leave memory, the registration, the store and the
        // list at once.
        list = ContextMenu((ListView) list.findViewById(R.id.sipaccountslist), 0, 1);
        assertTrue(SharedSettings.Instance().SipAccounts().isEmpty());
        assertFalse(ShadowRegistrationControl.registered.contains(account.ProfileId));
        assertTrue(Stored().isEmpty());
        assertEquals(0, ((ListView) list.findViewById(R.id.sipaccountslist)).getAdapter().getCount());
    }

    @Test
    public void deletingAnotherAccountKeepsTheOneForOutgoingCalls() throws Exception {
        Profile chosen = Account("200", false);
        // The second of four accounts is the one for outgoing calls.
        chosen.active = true;
        Engine(Account("100", false), chosen, Account("300", false), Account("400", false));
        SipAccountsList list = Open(SipAccountsList.class, null);
        // Deletes the fourth account (row 3); the chosen one keeps its place at index 1.
        ContextMenu((ListView) list.findViewById(R.id.sipaccountslist), 3, 1);
        assertFalse(Stored().get(0).active);
        assertTrue(Stored().get(1).active);

        // The picker the contact screens open
        TopLevelAccounts picker = Open(TopLevelAccounts.class, new Intent(app, TopLevelAccounts.class).putExtra("drop", true));
        // Item 1 on row 2 deletes the third account, leaving two, with the chosen one still at
        // index 1.
        ContextMenu((ListView) picker.findViewById(R.id.accountslist), 2, 1);
        assertFalse(Account(0).active);
        assertSame(Account(1), SharedSettings.Instance().ActiveProfile());
    }

    @Test
    public void editCloudAccountKeepsItsOutboundProxySettings() throws Exception {
        Engine(Account("100", false));
        SharedSettings.Instance().GetConfig().sessioncloud = true; // as Config reads it in the cloud and brand builds
        Save(Edit());
        // Saving unchanged with sessioncloud set should leave OutboundTransport at UDP.
        assertEquals("UDP", Stored().get(0).OutboundTransport);
    }

    @Test
    public void chooseAccountForOutgoingCalls() throws Exception {
        Profile first = Account("100", true);
        first.active = true;
        Engine(first, Account("200", true));
        // Engine stored serialized copies, so the engine's own objects are read back for the
        // assertSame checks.
        first = Account(0);
        Profile second = Account(1);
        SipAccountsList list = Open(SipAccountsList.class, null);
        // Item 0 on row 1 makes the second account the one for outgoing calls.
        ContextMenu((ListView) list.findViewById(R.id.sipaccountslist), 1, 0);
        assertSame(second, SharedSettings.Instance().ActiveProfile());
        assertFalse(first.active);
        // The change must also have been broadcast as DIAL_ACCOUNT_CHANGED.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> SipAccountsList.DIAL_ACCOUNT_CHANGED.equals(i.getAction())));

        // The picker the contact screens open
        TopLevelAccounts picker = Open(TopLevelAccounts.class, new Intent(app, TopLevelAccounts.class).putExtra("drop", true));
        ListView rows = picker.findViewById(R.id.accountslist);
        // In the picker a plain tap on row 0 picks the first account again.
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        assertSame(first, SharedSettings.Instance().ActiveProfile());
        assertFalse(second.active);
    }
}
