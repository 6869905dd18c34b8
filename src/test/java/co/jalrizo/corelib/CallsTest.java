package co.jalrizo.corelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import co.jalrizo.apprunner.AppTestRunner;
import co.jalrizo.enginestub.ShadowCallControl;

/**
 * Calls through the call screen and the call state machine, with the engine stand-in as the
 * remote party.
 */
@RunWith(AppTestRunner.class)
public class CallsTest {
    Application app;
    ServiceController<BackgroundEngine> service;
    BackgroundEngine engine;
    ActivityController<SessionTalkActivity> main;
    /**
     * Every activity controller a test builds goes in here, starting with main, so tearDown can
     * close them all.
     */
    List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void setUp() {
        // The lists are static and tests assert on fixed indexes such as calls.get(0), so entries
        // left by an earlier test would shift every index.
        ShadowCallControl.calls.clear();
        ShadowCallControl.dtmf.clear();
        app = RuntimeEnvironment.getApplication();
        // Calls run behind the licence check: this test writes the "license" flag itself.
        License(true);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        service = Robolectric.buildService(BackgroundEngine.class).create();
        engine = service.get();
        // Hands the engine's own binder to Robolectric, so that any screen binding
        // BackgroundEngine connects to this same engine instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BackgroundEngine.class), engine.onBind(new Intent()));
        Profile account = new Profile();
        account.Domain = "127.0.0.1";
        account.Username = "100";
        // Clearing first leaves this account as the only one, at index 0, which
        // prefixDialRuleRewritesLongerNumber reads with get(0).
        SharedSettings.Instance().SipAccounts().clear();
        SharedSettings.Instance().SipAccounts().add(account);
        // In the "Disabled" telecom mode the call screen starts the outgoing call itself.
        SharedSettings.Instance().UserPrefs().telecomMode = "Disabled";
        main = Robolectric.buildActivity(SessionTalkActivity.class).setup();
        screens.add(main);
        // The engine starts its user agent one second after the app comes to the foreground; the
        // process lifecycle reports that only once while screens of earlier tests stay open.
        SessionTalkApp.ApplicationLifeCycle().onStart();
        // Two seconds of main-looper time covers the one-second delay before the user agent
        // starts; Idle then runs what the engine thread posted.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Idle();
    }

    @After
    public void tearDown() {
        // Closing the screens lets the process lifecycle report the app stopped, as it would.
        for (ActivityController<?> screen : screens) {
            // Each screen is paused, stopped and destroyed in that order, in the order it was
            // added, main first.
            screen.pause().stop().destroy();
        }
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The engine is destroyed only after the screens are closed and one more second of
        // main-looper time has passed.
        service.destroy();
        // The settings and the call list are process-wide: leave them as other tests find them.
        SharedSettings.Instance().SipAccounts().clear();
        SharedSettings.Instance().CallSummaryList().clear();
        SharedSettings.Instance().UserPrefs().telecomMode = "Default";
        SharedSettings.Instance().transferring = false;
        SessionTalkApp.CallDisplayList().clear();
    }

    /**
     * commit() writes synchronously, so the flag is already stored when the next call or dial
     * reads it; mode 0 is a private preferences file.
     */
    void License(boolean on) {
        app.getSharedPreferences(app.getString(R.string.app_name), 0).edit().putBoolean("license", on).commit();
    }

    /** Runs the engine thread and the main thread until both are idle. */
    static void Idle() {
        // A fixed three passes, not a loop until empty: work one looper posts to another during a
        // pass, such as an engine event that triggers a UI update, runs in the next pass.
        for (int i = 0; i < 3; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
        }
    }

    /** Opens the call screen the app started, or the one its incoming-call notice opens. */
    ActivityController<CallScreen> Open() {
        // Falls back to a bare CallScreen intent when the app started no call screen.
        Intent started, screen = new Intent(app, CallScreen.class);
        // Drains the whole started-activity queue and keeps the last CallScreen intent, so a later
        // Open does not pick up this call's intent again.
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            if (started.getComponent() != null && started.getComponent().getClassName().equals(CallScreen.class.getName())) {
                screen = started;
            }
        }
        // setup() takes the screen through create, start, resume and visible; registering it in
        // screens lets tearDown close it.
        ActivityController<CallScreen> controller = Robolectric.buildActivity(CallScreen.class, screen).setup();
        screens.add(controller);
        Idle();
        // The far end of an outgoing call rings for two seconds before it answers.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Idle();
        return controller;
    }

    /** Types the number on the main screen's keypad and presses call. */
    int Dial(String number) {
        ((EditText) main.get().findViewById(R.id.dialledNumber)).setText(number);
        main.get().findViewById(R.id.call1).performClick();
        Idle();
        // The call button is latched for three seconds after each dial.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // This is whatever call the engine holds as current after the latch, so it is only a new
        // call's id if the dial went through.
        return engine.callLevelControl().GetCurrentCallId();
    }

    String Text(CallScreen screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void callTypedNumberAndHangUp() {
        int callId = Dial("2001");
        CallScreen screen = Open().get();
        assertEquals("sip:2001@127.0.0.1", ShadowCallControl.calls.get(0));
        assertEquals(CallDisplayState.ESTABLISHED, engine.callLevelControl().CallDisplayList().get(callId).state);
        assertEquals("2001", Text(screen, R.id.call_name));
        assertEquals(app.getString(R.string.established), Text(screen, R.id.call_state));

        screen.findViewById(R.id.hangup).performClick();
        Idle();
        // Hanging up removes the call from the display list, finishes the screen and writes an
        // OUTGOING entry as the first call summary.
        assertTrue(engine.callLevelControl().CallDisplayList().isEmpty());
        assertTrue(screen.isFinishing());
        assertEquals(CallType.OUTGOING, SharedSettings.Instance().CallSummaryList().get(0).callDetailList.get(0).callType);
    }

    @Test
    public void prefixDialRuleRewritesLongerNumber() {
        // The account's dial rule "00?": numbers starting 00 are dialled with + in place of 00
        DialRule rule = new DialRule();
        rule.name = "International";
        rule.matchPattern = "00?";
        rule.prefixRemove = "00";
        rule.prefixAdd = "+";
        SharedSettings.Instance().SipAccounts().get(0).Rules.add(rule);
        Dial("0044123");
        Open();
        assertEquals("sip:+44123@127.0.0.1", ShadowCallControl.calls.get(0));
    }

    @Test
    public void answerOneCallRejectAnother() {
        // incomingCall returns the engine's id for the new call, used below to look up its display
        // entry.
        int first = ShadowCallControl.incomingCall("3001");
        Idle();
        CallScreen screen = Open().get();
        // An unanswered incoming call shows the answer and reject row.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.incoming_buttons).getVisibility());
        screen.findViewById(R.id.answer).performClick();
        Idle();
        assertEquals(CallDisplayState.ESTABLISHED, engine.callLevelControl().CallDisplayList().get(first).state);
        screen.findViewById(R.id.hangup).performClick();
        Idle();

        int second = ShadowCallControl.incomingCall("3002");
        Idle();
        screen = Open().get();
        screen.findViewById(R.id.reject).performClick();
        Idle();
        // After the reject the call's entry is gone; the rejected call is the second summary entry
        // and is logged as MISSED.
        assertNull(engine.callLevelControl().CallDisplayList().get(second));
        assertEquals(CallType.MISSED, SharedSettings.Instance().CallSummaryList().get(1).callDetailList.get(0).callType);
    }

    @Test
    public void inCallActionsReachTheEngine() {
        // Recording is enabled in the config so that the record step below can take effect.
        SharedSettings.Instance().GetConfig().allowRecording = true;
        int callId = Dial("4001");
        CallScreen screen = Open().get();
        CallControl control = engine.callLevelControl();

        // Hold is a toggle: the first tap moves the call to LOCALHOLD and the second returns it to
        // ESTABLISHED.
        screen.findViewById(R.id.hold).performClick();
        Idle();
        assertEquals(CallDisplayState.LOCALHOLD, control.CallDisplayList().get(callId).state);
        screen.findViewById(R.id.hold).performClick();
        Idle();
        assertEquals(CallDisplayState.ESTABLISHED, control.CallDisplayList().get(callId).state);

        screen.findViewById(R.id.mute).performClick();
        Idle();
        assertTrue(control.CallMuted());

        screen.findViewById(R.id.keypad_button).performClick();
        View key = ((ViewGroup) screen.findViewById(R.id.keypad)).getChildAt(11);
        // The key reacts to a touch down and up rather than a click; the engine records 11 as the
        // DTMF value for the keypad child at index 11.
        key.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
        key.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
        Idle();
        assertEquals(Integer.valueOf(11), ShadowCallControl.dtmf.get(0));

        screen.findViewById(R.id.record).performClick();
        // Checked without Idle: the record tap marks the call's entry at once.
        assertTrue(control.CallDisplayList().get(callId).recordBtnActive);

        // A second call: merge, then attended transfer to it ends both calls.
        Dial("4002");
        screen = Open().get();
        // Merging the two calls puts the engine into conferencing.
        screen.findViewById(R.id.merge).performClick();
        Idle();
        assertTrue(control.Conferencing());
        // A short tap opens the AttendedTransfer picker, with the first call's id set as its
        // static alternate.
        screen.findViewById(R.id.transfer).performClick();
        Intent picker = shadowOf(screen).getNextStartedActivity();
        assertEquals(AttendedTransfer.class.getName(), picker.getComponent().getClassName());
        assertEquals(callId, AttendedTransfer.alternate);
        // A long press offers a dialog instead; choosing its first item transfers directly.
        screen.findViewById(R.id.transfer).performLongClick();
        ShadowLooper.idleMainLooper();
        ListView choice = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        choice.performItemClick(choice.getAdapter().getView(0, null, choice), 0, 0);
        Idle();
        // Addresses so far are 4001 at index 0 and 4002 at index 1, so the transfer to the first
        // party is the third entry, and both calls then end.
        assertEquals("sip:4001@127.0.0.1", ShadowCallControl.calls.get(2));
        assertTrue(control.CallDisplayList().isEmpty());
    }

    @Test
    public void attendedTransferChosenOnItsScreen() {
        Dial("4001");
        Open();
        Dial("4002");
        CallScreen screen = Open().get();
        screen.findViewById(R.id.transfer).performClick();
        Intent picker = shadowOf(screen).getNextStartedActivity();
        // The transfer screen shows before its connection to the engine arrives: a tap then does nothing
        ActivityController<AttendedTransfer> transfer = Robolectric.buildActivity(AttendedTransfer.class, picker).create().start().resume();
        screens.add(transfer);
        ListView target = transfer.get().findViewById(R.id.attendedlist);
        // Before Idle delivers the engine connection this tap is ignored and the screen stays
        // open; the same tap after Idle transfers and finishes it.
        target.performItemClick(target.getAdapter().getView(1, null, target), 1, 1);
        assertFalse(transfer.get().isFinishing());
        Idle();
        target.performItemClick(target.getAdapter().getView(1, null, target), 1, 1);
        Idle();
        assertTrue(transfer.get().isFinishing());
        assertEquals("sip:4001@127.0.0.1", ShadowCallControl.calls.get(2));
        assertTrue(engine.callLevelControl().CallDisplayList().isEmpty());
    }

    @Test
    public void callScreenShowsTheChosenBackground() throws Exception {
        // The picture the gallery hands Preferences' "Call background" is drawn behind the call screen.
        File picture = new File(app.getCacheDir(), "picture.png");
        // A 64 by 64 solid blue PNG, so any pixel of the background can be checked against
        // Color.BLUE.
        Bitmap blue = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        blue.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            blue.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ActivityController<UserPrefs> prefs = Robolectric.buildActivity(UserPrefs.class).setup();
        screens.add(prefs);
        // onPreferenceClick starts the gallery pick; receiveResult answers that started intent
        // with RESULT_OK and the file's URI.
        prefs.get().onPreferenceClick();
        shadowOf(prefs.get()).receiveResult(shadowOf(app).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        Dial("8001");
        Drawable background = Open().get().getWindow().getDecorView().getBackground();
        // Pixel (0, 0) of the call window's background bitmap is the picture's blue.
        assertEquals(Color.BLUE, ((BitmapDrawable) background).getBitmap().getPixel(0, 0));
    }

    @Test
    public void blindTransferSendsTheDialledNumber() {
        Dial("5001");
        CallScreen screen = Open().get();
        screen.findViewById(R.id.transfer).performClick();
        // The transfer tap on a single call only sets the process-wide transferring flag, which
        // tearDown resets; the next dial uses it.
        assertTrue(SharedSettings.Instance().transferring);
        Dial("5002");
        Open();
        assertEquals("sip:5002@127.0.0.1", ShadowCallControl.calls.get(1));
        assertTrue(engine.callLevelControl().CallDisplayList().isEmpty());
    }

    @Test
    public void withoutLicenceIncomingCallIsEndedAndDiallingRefused() {
        // With the flag off, an incoming call is ended at once and the dial shows the unlicensed
        // toast without reaching the engine.
        License(false);
        ShadowCallControl.incomingCall("6001");
        Idle();
        assertTrue(engine.callLevelControl().CallDisplayList().isEmpty());
        Dial("6002");
        assertEquals(app.getString(R.string.unlicensed_dialog_title), ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowCallControl.calls.isEmpty());
        assertTrue(engine.callLevelControl().CallDisplayList().isEmpty());
    }

    @Test
    public void callLogShowsCallsAndOpensRecording() {
        CallControl control = engine.callLevelControl();
        CallDisplayInfo missed = new CallDisplayInfo();
        missed.calledPartyString = "Alice";
        missed.dialledNumber = "7001";
        missed.sipAddress = "sip:7001@127.0.0.1";
        missed.callDirection = CallType.MISSED;
        // The hand-made MISSED entry goes into the log before the real call, so it appears as the
        // older row.
        control.AddToCallLog(missed, 1);
        Dial("7002");
        CallScreen call = Open().get();
        call.findViewById(R.id.record).performClick();
        // Two seconds of recording on the app clock before the hang-up, so the call leaves a
        // recording file.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        call.findViewById(R.id.hangup).performClick();
        Idle();

        SessionTalkActivity main = this.main.get();
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(4).select();
        Idle();
        ListView list = (ListView) main.findViewById(android.R.id.list);
        View newest = list.getAdapter().getView(0, null, list);
        View older = list.getAdapter().getView(1, null, list);
        assertEquals("7002", ((TextView) newest.findViewById(R.id.history_name)).getText().toString());
        assertTrue(((TextView) newest.findViewById(R.id.history_number)).getText().toString().endsWith(app.getString(R.string.history_recorded)));
        assertEquals("Alice", ((TextView) older.findViewById(R.id.history_name)).getText().toString());
        // The missed entry's name is drawn in red.
        assertEquals(Color.RED, ((TextView) older.findViewById(R.id.history_name)).getCurrentTextColor());

        // Tapping a recorded row opens Recording, whose static detail names the file just
        // recorded.
        list.performItemClick(newest, 0, 0);
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(Recording.class.getName(), opened.getComponent().getClassName());
        File recording = new File(Recording.detail.recordFileName);
        assertTrue(recording.exists());
        ActivityController<Recording> options = Robolectric.buildActivity(Recording.class, opened).setup();
        screens.add(options);
        ListView actions = options.get().findViewById(R.id.recordinglist);
        // The third action leads to a confirmation dialog; its positive button, pressed after the
        // recreate, deletes the file and finishes the screen.
        actions.performItemClick(actions.getAdapter().getView(2, null, actions), 2, 2);
        ShadowLooper.idleMainLooper();
        // The phone turns while the question shows: the screen and its dialog are built again.
        options.recreate();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Idle();
        assertFalse(recording.exists());
        assertTrue(options.get().isFinishing());
        // The row is built again from the adapter so that it reflects the log after the deletion.
        newest = list.getAdapter().getView(0, null, list);
        assertFalse(((TextView) newest.findViewById(R.id.history_number)).getText().toString().contains(app.getString(R.string.history_recorded)));
    }
}
