/*
 * Covers favourites with busy lamps, contact lookup and dialling, and calls handed over from the
 * system dialler. setUp grants permissions, registers ContactsProvider under the contacts
 * authority, installs a Config with the remote phone book enabled and operator code 1001, binds
 * the engine, adds one account and opens the main screen. Open builds a screen and records it in
 * screens. Started drains the started-activity queue and opens the last screen of a given class.
 * Tab selects a main tab and grants whatever permission it requested. Slot fills a favourites slot
 * through QuickDialActivity, and CallName waits out the dial latch and reads the name on the
 * started call screen. tearDown closes the screens newest first and puts every process-wide
 * setting back.
 */
package co.jalrizo.corelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.preference.SwitchPreferenceCompat;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import co.jalrizo.apprunner.AppTestRunner;
import co.jalrizo.contactsstub.ContactsProvider;
import co.jalrizo.enginestub.ShadowCallControl;
import co.jalrizo.enginestub.ShadowRegistrationControl;

/**
 * Favourites with busy lamps, the contacts (remote phone book from stubs/parse-server, device
 * contacts from the provider stand-in) and calls handed over by the system dialler.
 */
@RunWith(AppTestRunner.class)
public class ContactsTest {
    Application app;
    ServiceController<BackgroundEngine> service;
    BackgroundEngine engine;
    ActivityController<SessionTalkActivity> main;
    List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void setUp() {
        ShadowCallControl.calls.clear();
        // Static lists: leftovers from earlier tests would shift the index-based checks on calls.
        ShadowRegistrationControl.subscriptions.clear();
        app = RuntimeEnvironment.getApplication();
        // Calls run behind the licence check: this test writes the "license" flag itself.
        app.getSharedPreferences(app.getString(R.string.app_name), 0).edit().putBoolean("license", true).commit();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.PROCESS_OUTGOING_CALLS,
                Manifest.permission.CALL_PHONE);
        // Routes ContentResolver access on the contacts authority to ContactsProvider; addContact
        // and the SIP data insert below write through it.
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        Config config = new Config();
        config.remotePhoneBookEnabled = true;
        config.operatorcode = "1001";
        // SetConfig replaces the whole config; tearDown installs a fresh Config, so no other test
        // keeps the enabled phone book.
        SharedSettings.Instance().SetConfig(config);
        SharedSettings.Instance().FavoritesList().clear();
        SharedSettings.Instance().SipAccounts().clear();
        service = Robolectric.buildService(BackgroundEngine.class).create();
        engine = service.get();
        // Any bindService to BackgroundEngine from a screen connects to this engine's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BackgroundEngine.class), engine.onBind(new Intent()));
        // An account of operator 1001, whose remote phone book the back end holds
        Profile account = new Profile();
        account.Domain = "127.0.0.1";
        account.Username = "1001";
        SharedSettings.Instance().SipAccounts().add(account);
        SharedSettings.Instance().UserPrefs().telecomMode = "Disabled";
        // The main screen opens before onStart and becomes the first entry of screens, so tearDown
        // closes it last.
        main = Open(SessionTalkActivity.class, new Intent(app, SessionTalkActivity.class));
        SessionTalkApp.ApplicationLifeCycle().onStart();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Idle();
    }

    @After
    public void tearDown() {
        // Closing in reverse order destroys screens opened over main before main itself.
        for (int i = screens.size() - 1; i >= 0; i--) {
            screens.get(i).pause().stop().destroy();
        }
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        service.destroy();
        SharedSettings.Instance().SipAccounts().clear();
        SharedSettings.Instance().CallSummaryList().clear();
        SharedSettings.Instance().FavoritesList().clear();
        SharedSettings.Instance().SetConfig(new Config());
        SharedSettings.Instance().UserPrefs().telecomMode = "Default";
        // contactFoundAndDialled waits while this is null; a list left behind would end that wait
        // before a new fetch arrives.
        SharedSettings.Instance().GetPhoneBook().remoteContacts = null;
        SessionTalkApp.CallDisplayList().clear();
    }

    static void Idle() {
        for (int i = 0; i < 3; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
        }
    }

    <T extends android.app.Activity> ActivityController<T> Open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        Idle();
        return controller;
    }

    /** The screen of the given class the app started last, opened. */
    <T extends android.app.Activity> ActivityController<T> Started(Class<T> screen) {
        Intent started, found = null;
        // Keeps the last matching intent and empties the queue; found stays null when no such
        // screen was started.
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            if (started.getComponent() != null && started.getComponent().getClassName().equals(screen.getName())) {
                found = started;
            }
        }
        return Open(screen, found);
    }

    void Tab(int index) {
        ((TabLayout) main.get().findViewById(R.id.tabs)).getTabAt(index).select();
        // The phone's user allows what the app asks for
        ShadowActivity.PermissionsRequest asked = shadowOf(main.get()).getLastRequestedPermission();
        if (asked != null) {
            shadowOf(app).grantPermissions(asked.requestedPermissions);
            main.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        }
        Idle();
    }

    /** Taps a favourites slot and fills it in on the quick-dial screen. */
    ImageViewWithContextMenuInfo Slot(int slot, String name, String number, boolean busyLamp) {
        // Tab 1 shows the favourites; tapping a slot starts QuickDialActivity, where saving stores
        // the name, number and busy-lamp choice.
        Tab(1);
        main.get().findViewById(slot).performClick();
        QuickDialActivity quick = Started(QuickDialActivity.class).get();
        ((EditText) quick.findViewById(R.id.quickdial_name)).setText(name);
        ((EditText) quick.findViewById(R.id.quickdial_number)).setText(number);
        ((CheckBox) quick.findViewById(R.id.quickdial_busylamp)).setChecked(busyLamp);
        quick.findViewById(R.id.quickdial_save).performClick();
        Idle();
        main.pause().resume(); // back on the favourites
        Idle();
        // The slot is looked up again after the resume, so the caller gets the view the screen now
        // shows.
        return main.get().findViewById(slot);
    }

    /** Dials the number on the keypad; the call screen opens. */
    void CallFromKeypad(String number) {
        Tab(0);
        ((EditText) main.get().findViewById(R.id.dialledNumber)).setText(number);
        main.get().findViewById(R.id.call1).performClick();
        Idle();
        // The call screen's name equals the typed number when no contact matches it.
        assertEquals(number, CallName());
    }

    /** The menu the app opened over its screen: the titles of its items. */
    static List<String> Menu() {
        // Titles come from the adapter items' toString, so each one is exactly the text the menu
        // lists.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            titles.add(items.getAdapter().getItem(i).toString());
        }
        return titles;
    }

    /** The call screen the app started: the name it shows. */
    String CallName() {
        // Three seconds clear the latch the call button keeps after each dial before the started
        // call screen is opened.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        CallScreen screen = Started(CallScreen.class).get();
        return ((TextView) screen.findViewById(R.id.call_name)).getText().toString();
    }

    @Test
    public void favouriteSlotCallsWithOneTap() {
        ImageViewWithContextMenuInfo slot = Slot(R.id.contacts_photo1, "Bob", "2001", false);
        slot.performClick();
        Idle();
        assertEquals("Bob", CallName());
        // The slot's number with the account's domain is the first address dialled.
        assertEquals("sip:2001@127.0.0.1", ShadowCallControl.calls.get(0));
    }

    @Test
    public void favouriteCalledFromItsMenuDuringACall() {
        Slot(R.id.contacts_photo1, "Bob", "2001", false);
        Slot(R.id.contacts_photo2, "Carol", "2002", false);
        CallFromKeypad("3001");
        // During a call a long press offers the favourite's call and transfer
        Tab(1);
        main.get().findViewById(R.id.contacts_photo2).performLongClick();
        // Each title is the call or transfer label, four spaces, then the favourite's name.
        assertEquals(Arrays.asList(app.getString(R.string.calltype) + "    Carol", app.getString(R.string.transfertype) + "    Carol"), Menu());
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        items.performItemClick(items.getAdapter().getView(0, null, items), 0, 0);
        Idle();
        assertEquals("Carol", CallName());
        // Item 0 is the call; it is the second address, after the keypad call to 3001.
        assertEquals("sip:2002@127.0.0.1", ShadowCallControl.calls.get(1));
    }

    @Test
    public void busyLampColourFollowsPresence() {
        ImageViewWithContextMenuInfo slot = Slot(R.id.contacts_photo1, "Carol", "2002", true);
        // Busy-lamp states map to colours: "confirmed" to green, "early" to orange #FFA500,
        // "terminated" to gray.
        ShadowRegistrationControl.busyLamp("2002", "confirmed");
        Idle();
        assertEquals(Color.GREEN, slot.blfColor);
        // The slot's own texts: the busy-lamp state and the name
        ViewGroup texts = (ViewGroup) slot.getParent();
        // Children 1 and 3 of the slot's parent hold the state text and the name, which join here
        // into "On Call Carol".
        assertEquals("On Call Carol", ((TextView) texts.getChildAt(1)).getText() + " " + ((TextView) texts.getChildAt(3)).getText());
        ShadowRegistrationControl.busyLamp("2002", "early");
        Idle();
        assertEquals(Color.parseColor("#FFA500"), slot.blfColor);
        ShadowRegistrationControl.busyLamp("2002", "terminated");
        Idle();
        assertEquals(Color.GRAY, slot.blfColor);
    }

    @Test
    public void contactFoundAndDialled() {
        // The device's contacts: a number dialled on the keypad is shown with the contact's name.
        ContactsProvider.addContact(app.getContentResolver(), "Grace Hopper", "+15550199");
        ((EditText) main.get().findViewById(R.id.dialledNumber)).setText("+15550199");
        main.get().findViewById(R.id.call1).performClick();
        Idle();
        assertEquals("Grace Hopper", CallName());
        ((CallScreen) screens.get(screens.size() - 1).get()).findViewById(R.id.hangup).performClick();
        Idle();

        // The remote phone book (the engine asks for it at its start, before this test's account
        // was added: asked again here), searched by first name, the contact's number dialled.
        SharedSettings.Instance().GetPhoneBook().CheckRemotePhoneBook();
        // Waits up to a minute of wall time, stepping every looper by 100 ms and sleeping 20 ms a
        // round, so work outside the loopers also gets real time to finish.
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end
                && SharedSettings.Instance().GetPhoneBook().remoteContacts == null; ) {
            for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idleFor(java.time.Duration.ofMillis(100));
            try { Thread.sleep(20); } catch (InterruptedException e) { }
        }
        Tab(2);
        SearchView search = (SearchView) shadowOf(main.get()).getOptionsMenu().findItem(R.id.search_menu).getActionView();
        // The query is set but not submitted: the list filters as the text changes.
        search.setQuery("al", false);
        Idle();
        ListView list = ((RemoteContacts) main.get().getSupportFragmentManager().findFragmentById(R.id.container)).getListView();
        // Position 1 holds the first entry; position 0 is not an entry, as the one-entry book
        // below also shows.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        ContactDetailActivity detail = Started(ContactDetailActivity.class).get();
        ListView numbers = detail.findViewById(R.id.contactdetaillist);
        numbers.performItemClick(numbers.getAdapter().getView(0, null, numbers), 0, 0);
        Idle();
        assertEquals("Alan Turing", CallName());
        // Index 1, since index 0 was the first call, placed from the device contact.
        assertEquals("sip:+15550102@127.0.0.1", ShadowCallControl.calls.get(1));
    }

    @Test
    public void callerFoundBySipAddressGetsItsContact() {
        // The device's contacts: Grace Hopper (the provider stand-in's first contact, id 1) has the caller's SIP address
        ContactsProvider.addContact(app.getContentResolver(), "Grace Hopper", "+15550199");
        android.content.ContentValues sip = new android.content.ContentValues();
        // A SIP data row for raw contact 1, the contact just added, with the address an incoming
        // call from 3005 will carry.
        sip.put(ContactsContract.Data.RAW_CONTACT_ID, 1);
        sip.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE);
        sip.put(ContactsContract.CommonDataKinds.SipAddress.SIP_ADDRESS, "sip:3005@127.0.0.1");
        app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, sip);
        int callId = ShadowCallControl.incomingCall("3005");
        Idle();
        CallDisplayInfo call = engine.callLevelControl().CallDisplayList().get(callId);
        // The engine matches the caller's SIP address to the contact, taking its display name and
        // its id 1.
        assertEquals("Grace Hopper", call.calledPartyString);
        assertEquals(1, call.contactId);
    }

    @Test
    public void accountPickedForALinkBeforeTheEngineConnects() {
        Profile office = new Profile();
        office.Domain = "127.0.0.1";
        office.Username = "1002";
        SharedSettings.Instance().SipAccounts().add(office);
        // The link's screen binds the engine, whose connection has not arrived yet
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, BackgroundEngine.class));
        Open(OutgoingSelectActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("tel:5550123"), app, OutgoingSelectActivity.class));
        ListView accounts = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // A long press on the second account makes it the one calls go out on
        accounts.getOnItemLongClickListener().onItemLongClick(accounts, accounts.getChildAt(2), 2, 2);
        assertEquals("1002", SharedSettings.Instance().ActiveProfile().Username);
    }

    @Test
    public void phoneBookEntryWithoutFirstNameAndItsNumbersDuringACall() {
        // The back end's phone book holds an entry with a last name only
        HashMap<String, Object> reception = new HashMap<>();
        reception.put("FirstName", "");
        reception.put("LastName", "Reception");
        reception.put("HomeNumber", new ArrayList<>(Arrays.asList("5550100")));
        reception.put("MobileNumber", new ArrayList<>(Arrays.asList("5550101")));
        // Set directly, so the list shows this entry without a fetch from the back end; the
        // numbers are lists, one per number type.
        SharedSettings.Instance().GetPhoneBook().remoteContacts = new ArrayList<>(Arrays.asList((Object) reception));
        CallFromKeypad("3001");
        Tab(2);
        ListView list = ((RemoteContacts) main.get().getSupportFragmentManager().findFragmentById(R.id.container)).getListView();
        View entry = list.getAdapter().getView(1, null, list);
        // trim() keeps the check independent of any space the empty first name leaves.
        assertEquals("Reception", ((TextView) entry.findViewById(R.id.remote_contact_name)).getText().toString().trim());
        list.performItemClick(entry, 1, 1);
        // During a call a number's tap offers that number's call and transfer
        ListView numbers = Started(ContactDetailActivity.class).get().findViewById(R.id.contactdetaillist);
        // Child 1 of the detail list is the mobile number 5550101; during a call the tap opens a
        // menu instead of dialling.
        numbers.performItemClick(numbers.getChildAt(1), 1, 1);
        assertEquals(Arrays.asList(app.getString(R.string.calltype) + "    5550101", app.getString(R.string.transfertype) + "    5550101"), Menu());
        // The list takes one tap per two seconds
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    }

    @Test
    public void deviceContactListedAndDialled() {
        // The generic build has no company phone book: the Contacts tab lists the device's contacts.
        SharedSettings.Instance().GetConfig().remotePhoneBookEnabled = false;
        // The account, enabled, registers as the account screens have it (the number list's header shows its state)
        Profile account = SharedSettings.Instance().SipAccounts().get(0);
        account.AccountEnabled = true;
        // The engine learns of the newly enabled account; one second and Idle let its registration
        // run.
        engine.NewAccountAdded(account.ProfileId);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Idle();
        ContactsProvider.addContact(app.getContentResolver(), "Grace Hopper", "+15550199");
        Tab(2);
        ListView list = ((LocalContacts) main.get().getSupportFragmentManager().findFragmentById(R.id.container)).getListView();
        View contact = list.getAdapter().getView(0, null, list);
        assertEquals("Grace Hopper", ((TextView) contact.findViewById(R.id.remote_contact_name)).getText().toString());
        list.performItemClick(contact, 0, 0);
        ListView numbers = Started(ContactListActivity.class).get().findViewById(R.id.contactlist);
        View number = numbers.getAdapter().getView(1, null, numbers);
        // Row 1 is the contact's number; the assertion leaves row 0 to the list's header.
        assertEquals("+15550199", ((TextView) number.findViewById(R.id.phone_sip_number)).getText().toString());
        numbers.performItemClick(number, 1, 1);
        Idle();
        assertEquals("Grace Hopper", CallName());
        assertEquals("sip:+15550199@127.0.0.1", ShadowCallControl.calls.get(0));
    }

    /** The system dialler's broadcast, delivered as Android does: to the enabled receivers only. */
    void DialInSystemDialler(String number) {
        Intent dialled = new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number);
        // queryBroadcastReceivers returns only the receivers the package manager resolves for this
        // action, and each gets its own explicit copy of the broadcast.
        for (ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(dialled, 0)) {
            app.sendOrderedBroadcast(new Intent(dialled).setClassName(app, receiver.activityInfo.name), null);
        }
        // Ten milliseconds of main-looper time let the ordered broadcasts reach their receivers.
        ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
    }

    @Test
    public void dialledNumberHandedOverOnlyWhenIntegrated() {
        UserPrefs prefs = Open(UserPrefs.class, new Intent(app, UserPrefs.class)).get();
        // The test relies on this switch controlling whether any receiver answers
        // ACTION_NEW_OUTGOING_CALL.
        SwitchPreferenceCompat integrate = prefs.mPrefsFragment.findPreference("integrateDialer");
        integrate.setChecked(true);
        Idle();
        DialInSystemDialler("2003");
        // The handed-over number first starts SplashActivity; opening it starts the main screen,
        // which places the call.
        Intent splash = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        Open(SplashActivity.class, splash);
        // main is replaced by the new main screen, which is also added to screens.
        main = Started(SessionTalkActivity.class);
        assertEquals("2003", CallName());
        assertEquals("sip:2003@127.0.0.1", ShadowCallControl.calls.get(0));

        integrate.setChecked(false);
        Idle();
        DialInSystemDialler("2004");
        // With the switch off, the broadcast starts no activity.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
