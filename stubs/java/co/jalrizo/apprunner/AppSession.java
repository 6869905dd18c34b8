package co.jalrizo.apprunner;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContentUris;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.service.notification.StatusBarNotification;
import android.telecom.Connection;
import android.telecom.TelecomManager;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTelecomManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import com.google.android.gms.vision.barcode.Barcode;

import co.jalrizo.contactsstub.ContactsProvider;
import co.jalrizo.corelib.BarcodeCaptureActivity;
import co.jalrizo.corelib.SharedSettings;
import co.jalrizo.enginestub.ShadowCallControl;
import co.jalrizo.enginestub.ShadowRegistrationControl;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import co.jalrizo.fcmstub.Fcm;

/**
 * Stands in for the phone's screen and touch: one Robolectric "session" of the app. It registers
 * the contacts-provider stand-in as the phone's contacts provider, launches the launcher activity
 * from the manifest, creates the services the app starts (and hands their binders to
 * bindService), plays telecom for the calls the app hands it, follows the activities the app
 * starts (from a screen, a service or a tapped notice; a closing screen's result goes to the screen
 * that started it for result; a call handed to the phone goes to the system dialler), prints new
 * toasts and notices, and then
 * runs commands (from -Dapp.commands, separated by ';', or typed on standard input). Views are
 * named by id or by shown text, on the dialogs and pop-ups over the screen and then on the screen, and
 * touched as a finger does. Each command lets one second of the app's time pass (wait lets real
 * time pass too), and the person running the app can play the hosts' parts: the SIP server (a
 * text, a call, a busy lamp, a voicemail notice, a call held for a push), the push server (a voicemail
 * push, a missed call), FCM, the contacts app, the system dialler, the camera (a QR code) and
 * another app opening a link.
 * Not picked up by the normal test run (its name does not end in Test); RunApp starts it.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppSession {
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final Map<String, String> notices = new HashMap<>(); // what each notice (tag and id) showed last
    private final Application app = RuntimeEnvironment.getApplication();
    private int shots;
    private int toasts;
    private int placed, rung; // the calls telecom has let through
    private boolean away; // the Home key left the screens stopped
    private Intent pending; // what the app last asked of an app outside it (a picker), answered by the command that plays that app
    private Activity asker;

    @Test
    public void run() throws Exception {
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        launch();
        follow(1000);

        String scripted = System.getProperty("app.commands", "").trim();
        if (!scripted.isEmpty()) {
            for (String c : scripted.split(";")) if (!execute(c.trim())) break;
        } else {
            System.out.println("App running in Robolectric. Type 'help' for commands.");
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            System.out.print("> ");
            System.out.flush();
            for (String line; (line = in.readLine()) != null; ) {
                if (!execute(line.trim())) break;
                System.out.print("> ");
                System.out.flush();
            }
        }
        try {
            while (!stack.isEmpty()) stack.pop().pause().stop().destroy();
        } catch (RuntimeException e) {
            // already finished
        }
    }

    private Activity current() {
        if (stack.isEmpty()) throw new IllegalStateException("no screen open (launch starts the app)");
        return stack.peek().get();
    }

    /** The app's icon: brings back the screens the Home key left, or starts the launcher activity. */
    private void launch() throws Exception {
        if (away && !stack.isEmpty()) {
            stack.peek().restart().resume();
            away = false;
            System.out.println("back to " + current().getClass().getSimpleName());
        } else {
            start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        }
    }

    private void start(Intent intent) throws ClassNotFoundException {
        String[] asked = intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        if (asked != null) {
            // the phone's user allows what the app asks for, and the asking screen gets the answer
            shadowOf(app).grantPermissions(asked);
            System.out.println("permissions granted: " + String.join(", ", asked));
            shadowOf(current()).receiveResult(intent, Activity.RESULT_OK, new Intent()
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked)
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[asked.length]));
            return;
        }
        if (Intent.ACTION_CALL.equals(intent.getAction()) && intent.getComponent() == null) {
            // a call the app hands to the phone: its user picks the phone's dialler (the app's "Call with" screen also takes CALL)
            sysdial(intent.getData().getSchemeSpecificPart());
            return;
        }
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        if (info == null) {
            System.out.println("outside the app: " + intent);
            pending = intent;
            asker = stack.isEmpty() ? null : current();
            return;
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
        boolean singleTop = info.activityInfo.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP
                || (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
        // Only singleTop is honoured. A singleTask or singleInstance screen, or
        // FLAG_ACTIVITY_CLEAR_TOP, still gets a new screen pushed, unlike Android.
        if (!stack.isEmpty() && singleTop && current().getClass() == cls && !current().isFinishing()) {
            // a singleTop screen already on top takes the intent itself
            if (away) stack.peek().restart(); else stack.peek().pause();
            stack.peek().newIntent(intent).resume();
            away = false;
            System.out.println("new intent to " + cls.getSimpleName());
            return;
        }
        ActivityController<? extends Activity> next = Robolectric.buildActivity(cls, intent);
        ShadowActivity.IntentForResult request = stack.isEmpty() ? null : shadowOf(current()).peekNextStartedActivityForResult();
        if (request != null && request.intent == intent) {
            shadowOf(current()).getNextStartedActivityForResult();
            // started for result: as on a phone, the asking screen is its calling activity, which gets its result (follow)
            if (request.requestCode >= 0) shadowOf(next.get()).setCallingActivity(current().getComponentName());
        }
        if (!stack.isEmpty()) {
            if (!away) stack.peek().pause().stop();
            if (current().isFinishing()) stack.pop().destroy();
        }
        away = false;
        // There is one stack for every screen. FLAG_ACTIVITY_NEW_TASK starts no separate task,
        // unlike Android.
        stack.push(next.setup());
        ShadowLooper.idleMainLooper();
        System.out.println("started " + cls.getSimpleName());
    }

    /** Returns false to end the session. */
    private boolean execute(String line) throws Exception {
        if (line.isEmpty()) return true;
        List<String> w = new ArrayList<>(Arrays.asList(line.split("\\s+", 3)));
        String cmd = w.get(0);
        String rest = line.substring(cmd.length()).trim();
        long wait = 1000;
        try {
            switch (cmd) {
                case "help":
                    System.out.println("tree | click WHAT [N] | longpress WHAT [N] | drag LIST FROM TO | type WHAT TEXT | menus | menu ITEM_ID | shot [FILE]"
                            + " | back | home | launch | wait [SECONDS] | notices | notice N [ACTION] | text FROM TEXT | call FROM | pushcall FROM"
                            + " | voicemail NEW OLD | missed FROM | lamp TARGET STATE | qr TEXT | contact NUMBER NAME | pick NAME | sysdial NUMBER | open URI"
                            + " | picture [FILE] | ringtone [URI] | token TOKEN | push [KEY=VALUE ...] | quit");
                    System.out.println("(WHAT: an id of the app, android:ID such as android:button1 in a dialog, or a shown text; N: row N of that list,"
                            + " or the N-th such view from 0; menu home = toolbar home)");
                    break;
                case "tree":
                    for (View window : windows()) dump(window, window == current().getWindow().getDecorView() ? "" : "dialog: ");
                    break;
                case "click":
                case "longpress":
                    touch(target(rest), cmd.equals("longpress"));
                    break;
                case "drag": { // a row of a list by its handle (the row's right end) onto another row's place
                    AbsListView list = (AbsListView) find(w.get(1), 0);
                    String[] rows = w.get(2).split("\\s+");
                    Rect from = visible(row(list, Integer.parseInt(rows[0])));
                    Rect to = visible(row(list, Integer.parseInt(rows[1])));
                    finger(list.getRootView(), 0, from.right - 2, from.exactCenterY(), to.right - 2, to.exactCenterY(), to.right - 2, to.exactCenterY());
                    break;
                }
                case "type": {
                    String[] field = rest.split("\\s+", 2);
                    ((TextView) find(field[0], 0)).setText(field.length > 1 ? field[1] : "");
                    break;
                }
                case "menus":
                    listMenu();
                    break;
                case "menu":
                    // "home" is the toolbar's up button, android:id/home (a library also defines an id "home")
                    shadowOf(current()).clickMenuItem(w.get(1).equals("home") ? android.R.id.home : id(w.get(1)));
                    break;
                case "shot":
                    shot(w.size() > 1 ? w.get(1) : null);
                    break;
                case "back":
                    current().onBackPressed();
                    break;
                case "home": // the phone's Home key: the screens stop and the app goes to the background
                    if (!away && !stack.isEmpty()) stack.peek().pause().stop();
                    away = true;
                    break;
                case "launch": // the app's icon
                    launch();
                    break;
                case "wait": // the app's time and real time, so that answers from the back end arrive
                    for (int i = 0; i < 10 * (w.size() > 1 ? Integer.parseInt(w.get(1)) : 1); i++) {
                        follow(100);
                        Thread.sleep(100);
                    }
                    wait = 0;
                    break;
                case "notices":
                    notices(true);
                    break;
                case "notice": { // taps a notice (its content or full-screen intent) or one of its actions
                    StatusBarNotification tapped = notificationManager().getActiveNotifications()[Integer.parseInt(w.get(1))];
                    Notification n = tapped.getNotification();
                    PendingIntent tap = n.contentIntent != null ? n.contentIntent : n.fullScreenIntent;
                    if (w.size() > 2) {
                        tap = null;
                        for (Notification.Action a : n.actions) if (a.title.toString().equalsIgnoreCase(w.get(2))) tap = a.actionIntent;
                    }
                    if (tap == null) throw new IllegalArgumentException("nothing to tap on that notice");
                    tap.send();
                    if (w.size() == 2 && (n.flags & Notification.FLAG_AUTO_CANCEL) != 0) notificationManager().cancel(tapped.getTag(), tapped.getId());
                    break;
                }
                case "token": // FCM's part: the device token it gives the app
                    Robolectric.buildService(co.jalrizo.corelib.SessionPushMessaging.class).create().get().onNewToken(w.get(1));
                    break;
                case "push": // FCM's part: a data message given as KEY=VALUE..., or those the push server queued for the device
                    if (w.size() == 1) {
                        for (Map<String, String> m : Fcm.Take(SharedSettings.Instance().UserPrefs().deviceToken)) push(m);
                    } else {
                        Map<String, String> m = new HashMap<>();
                        for (String kv : rest.split("\\s+")) m.put(kv.split("=", 2)[0], kv.split("=", 2)[1]);
                        push(m);
                    }
                    break;
                case "pushcall": { // the SIP server holds a call from FROM to the active account, the push server pushes its id
                    String callId = UUID.randomUUID().toString();
                    ShadowRegistrationControl.heldCalls.put(callId, w.get(1));
                    pushToActive("sipId", "callId", callId);
                    break;
                }
                case "voicemail": // the SIP server's message-waiting notice; while the app is in the background in Push mode, the push server's voicemail push
                    if (away && SharedSettings.Instance().UserPrefs().incomingCallsMode.equals("Push")) {
                        pushToActive("profileId", "voicemail", "true", "newmessage", w.get(1), "oldmessage", w.get(2));
                    } else {
                        ShadowRegistrationControl.voicemail(w.get(1), w.get(2));
                    }
                    break;
                case "missed": // the push server keeps a call from FROM to the active account that ended before the phone woke, and pushes it
                    Fcm.Rest("POST", "/classes/MissedCalls", new JSONObject().put("identifier", SharedSettings.Instance().ActiveProfile().ProfileId)
                            .put("displayname", w.get(1)).put("remoteuser", w.get(1)).put("callId", UUID.randomUUID().toString())
                            .put("date", new JSONObject().put("__type", "Date").put("iso", Instant.now().toString())));
                    pushToActive("missedcall", "remoteuser", w.get(1));
                    break;
                case "text":
                    ShadowRegistrationControl.incomingText(w.get(1), w.size() > 2 ? w.get(2) : "");
                    break;
                case "call":
                    ShadowCallControl.incomingCall(w.get(1));
                    break;
                case "lamp": // the SIP server's busy-lamp notice for TARGET, e.g. confirmed, early, terminated
                    ShadowRegistrationControl.busyLamp(w.get(1), w.get(2));
                    break;
                case "qr": { // the camera's part: the capture screen's detector finds a QR code holding TEXT
                    if (!(current() instanceof BarcodeCaptureActivity)) throw new IllegalStateException("the capture screen is not open");
                    Barcode code = new Barcode();
                    code.format = Barcode.QR_CODE;
                    code.rawValue = code.displayValue = rest;
                    Method found = BarcodeCaptureActivity.class.getDeclaredMethod("Found", Barcode.class);
                    found.setAccessible(true);
                    found.invoke(current(), code);
                    break;
                }
                case "contact": // the contacts app's part: a device contact NAME with the phone number NUMBER
                    ContactsProvider.addContact(app.getContentResolver(), w.get(2), w.get(1));
                    break;
                case "pick": // the contacts app's picker (ACTION_PICK on Phone.CONTENT_URI): the device contact NAME's phone row
                    pick(rest);
                    break;
                case "sysdial": // the system dialler: the app's enabled receivers hear of the number first
                    sysdial(w.get(1));
                    break;
                case "open": // another app's part: it opens the link; the app's matching screen takes it
                    start(new Intent(Intent.ACTION_VIEW, Uri.parse(w.get(1))).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    break;
                case "picture": // the gallery's part: hands the asking screen a picture, FILE or a plain one-colour PNG
                    answer(new Intent().setData(Uri.fromFile(w.size() > 1 ? new File(w.get(1)) : picture())));
                    break;
                case "ringtone": { // the ringtone picker's part: hands back URI, or the phone's default ringtone, a sound the phone plays
                    Uri tone = w.size() > 1 ? Uri.parse(w.get(1)) : RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, tone), new ShadowMediaPlayer.MediaInfo(3000, 0));
                    answer(new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
                    break;
                }
                case "quit":
                case "exit":
                    return false;
                default:
                    System.out.println("unknown command: " + cmd + " (try help)");
            }
        } catch (Exception e) {
            System.out.println("error: " + e);
        }
        follow(wait);
        return true;
    }

    /** Runs what the last step posted, started or finished, and prints new toasts and notices. */
    private void follow(long ms) throws ClassNotFoundException {
        for (int i = 0; i < 10; i++) {
            // as on the phone, a started service is created before time goes on
            boolean moved = followServices();
            settle(i == 0 ? ms : 0);
            moved |= followServices() | followTelecom();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                start(next);
                moved = true;
            } else if (!stack.isEmpty() && current().isFinishing()) {
                ActivityController<? extends Activity> done = stack.pop();
                (away ? done : done.pause().stop()).destroy();
                if (stack.isEmpty()) {
                    System.out.println("app closed");
                } else if (!away) {
                    Activity below = stack.peek().restart().get();
                    // the screen that started it for result gets its result before it resumes
                    if (below.getComponentName().equals(done.get().getCallingActivity())) {
                        shadowOf(below).receiveResult(done.get().getIntent(), shadowOf(done.get()).getResultCode(), shadowOf(done.get()).getResultIntent());
                    }
                    stack.peek().resume();
                    System.out.println("back to " + current().getClass().getSimpleName());
                }
                moved = true;
            }
            if (!moved) break;
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        notices(false);
    }

    /** Prints the notices shown, numbered: all of them, or those new or changed since they were last printed. */
    private void notices(boolean all) {
        StatusBarNotification[] shown = notificationManager().getActiveNotifications();
        for (int i = 0; i < shown.length; i++) {
            String now = describe(shown[i].getNotification());
            if (!now.equals(notices.put(shown[i].getTag() + shown[i].getId(), now)) || all) System.out.println("notice " + i + ": " + now);
        }
    }

    /** Lets the app's time pass and runs what is due on the main thread and the engine's threads. */
    private void settle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        for (Looper l : ShadowLooper.getAllLoopers()) {
            if (l != Looper.getMainLooper() && l.getThread().isAlive()) shadowOf(l).idle();
        }
        ShadowLooper.idleMainLooper();
    }

    /** Creates each started service once, hands its binder to later binds, delivers the start, and destroys a stopped service. */
    @SuppressWarnings("unchecked")
    private boolean followServices() throws ClassNotFoundException {
        boolean any = false;
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; any = true) {
            String name = i.getComponent().getClassName();
            ServiceController<? extends Service> c = services.get(name);
            if (c == null) {
                c = Robolectric.buildService((Class<? extends Service>) Class.forName(name), i).create();
                services.put(name, c);
                shadowOf(app).setComponentNameAndServiceForBindService(i.getComponent(), c.get().onBind(i));
                System.out.println("started service " + c.get().getClass().getSimpleName());
            }
            // The start id is always 1, unlike Android, which gives each start of a service a
            // higher id.
            c.withIntent(i).startCommand(0, 1);
            ShadowLooper.idleMainLooper();
        }
        // a service that stopped itself, or that the app stopped, is destroyed; a later start creates it anew
        Set<String> stopped = new HashSet<>();
        for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null; ) stopped.add(i.getComponent().getClassName());
        for (Iterator<Map.Entry<String, ServiceController<? extends Service>>> it = services.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, ServiceController<? extends Service>> e = it.next();
            if (stopped.contains(e.getKey()) || shadowOf(e.getValue().get()).isStoppedBySelf()) {
                it.remove();
                e.getValue().destroy();
                System.out.println("destroyed service " + e.getValue().get().getClass().getSimpleName());
                any = true;
            }
        }
        return any;
    }

    /** Telecom's part: lets the calls the app places or reports through, and a self-managed call that rings shows the app's notice. */
    private boolean followTelecom() {
        ShadowTelecomManager telecom = shadowOf(app.getSystemService(TelecomManager.class));
        int before = placed + rung;
        // Every outgoing and incoming call is let through, unlike Android's telecom, which may
        // refuse one.
        for (; placed < telecom.getAllOutgoingCalls().size(); placed++) telecom.allowOutgoingCall(telecom.getAllOutgoingCalls().get(placed));
        for (; rung < telecom.getAllIncomingCalls().size(); rung++) {
            Connection c = telecom.allowIncomingCall(telecom.getAllIncomingCalls().get(rung));
            if (c != null && (c.getConnectionProperties() & Connection.PROPERTY_SELF_MANAGED) != 0) c.onShowIncomingCallUi();
        }
        return placed + rung > before;
    }

    /** The outside app's answer (RESULT_OK with data) to what the app last asked of it, handed to the screen that asked. */
    private void answer(Intent data) {
        if (asker == null) throw new IllegalStateException("no screen of the app is waiting for another app");
        // The answer is always RESULT_OK. A cancelled pick cannot be played.
        shadowOf(asker).receiveResult(pending, Activity.RESULT_OK, data);
        asker = null;
    }

    /** A plain one-colour PNG, as a picture in the gallery. */
    private static File picture() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFFBBDEFB);
        File file = File.createTempFile("picture", ".png");
        try (OutputStream os = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        return file;
    }

    /** The contact picker's answer: the data uri of the phone row of the device contact with that name. */
    private void pick(String name) {
        if (pending == null || !Intent.ACTION_PICK.equals(pending.getAction()) || !Phone.CONTENT_URI.equals(pending.getData()))
            throw new IllegalStateException("the app has not opened the contact picker");
        Cursor c = app.getContentResolver().query(Phone.CONTENT_URI, new String[]{Phone._ID}, Phone.DISPLAY_NAME + " = ?", new String[]{name}, null);
        if (!c.moveToFirst()) throw new IllegalArgumentException("no device contact " + name + " with a phone number");
        answer(new Intent().setData(ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, c.getLong(0))));
        c.close();
    }

    private NotificationManager notificationManager() {
        return app.getSystemService(NotificationManager.class);
    }

    private static String describe(Notification n) {
        CharSequence text = n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT, n.extras.getCharSequence(Notification.EXTRA_TEXT));
        StringBuilder s = new StringBuilder().append(n.extras.getCharSequence(Notification.EXTRA_TITLE)).append(" | ").append(text);
        if (n.actions != null) for (Notification.Action a : n.actions) s.append(" [").append(a.title).append(']');
        return s.toString().replace('\n', ' ');
    }

    private void push(Map<String, String> message) {
        System.out.println("push " + message);
        Fcm.Deliver(message);
    }

    /** The push server's push about the active account: its profile id under idKey, and the other keys and values given. */
    private void pushToActive(String idKey, String... keysAndValues) {
        Map<String, String> m = new HashMap<>();
        m.put(idKey, String.valueOf(SharedSettings.Instance().ActiveProfile().ProfileId));
        for (int i = 0; i < keysAndValues.length; i += 2) m.put(keysAndValues[i], keysAndValues[i + 1]);
        push(m);
    }

    /** The system dialler's ordered broadcast to the enabled receivers; it calls the number they leave it. */
    private void sysdial(String number) {
        Intent dialled = new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number);
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(dialled, 0);
        if (receivers.isEmpty()) System.out.println("system dialler: calls " + number);
        for (ResolveInfo r : receivers) {
            app.sendOrderedBroadcast(new Intent(dialled).setClassName(app, r.activityInfo.name), null, new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    System.out.println(getResultData() == null ? "system dialler: the app took the call" : "system dialler: calls " + getResultData());
                }
            }, null, Activity.RESULT_OK, number, null);
        }
    }

    /** The view a command names: WHAT [N], where N is row N of a list, or the N-th view with that id or text. */
    private View target(String what) {
        Matcher m = Pattern.compile("(.*\\S)\\s+(\\d+)").matcher(what);
        if (m.matches()) {
            try {
                View v = find(m.group(1), 0);
                int n = Integer.parseInt(m.group(2));
                return v instanceof AdapterView ? row((AdapterView<?>) v, n) : find(m.group(1), n);
            } catch (IllegalArgumentException e) {
                // a text that ends in a number
            }
        }
        return find(what, 0);
    }

    /**
     * The n-th view shown with that id or text (or content description), on the dialogs and pop-ups
     * over the screen, then on the screen; lists and scroll views are scrolled down, then up, to find it.
     */
    private View find(String what, int n) {
        int id = id(what);
        for (int dir : new int[] {1, -1}) {
            for (int i = 0; i < 50; i++) {
                List<View> found = new ArrayList<>();
                for (View window : windows()) collect(window, id, what, found);
                if (found.size() > n) return found.get(n);
                if (windows().stream().noneMatch(window -> scroll(window, dir))) break;
            }
        }
        throw new IllegalArgumentException("nothing shown with id or text " + what);
    }

    private void collect(View v, int id, String what, List<View> found) {
        if (!v.isShown() || !v.getGlobalVisibleRect(new Rect())) return;
        CharSequence text = v instanceof TextView && ((TextView) v).getText().length() > 0 ? ((TextView) v).getText() : v.getContentDescription();
        if ((id != 0 && v.getId() == id) || (text != null && what.equalsIgnoreCase(text.toString()))) found.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), id, what, found);
        }
    }

    /** Scrolls the first list, scroll view or tab strip that can go that way (down or right, up or left) by two thirds of its size. */
    private boolean scroll(View v, int dir) {
        boolean down = v.canScrollVertically(dir);
        if (v instanceof ViewGroup && v.isShown() && (down || v.canScrollHorizontally(dir))) {
            int by = dir * Math.max(1, (down ? v.getHeight() : v.getWidth()) * 2 / 3);
            if (v instanceof AbsListView) ((AbsListView) v).scrollListBy(by); else v.scrollBy(down ? 0 : by, down ? by : 0);
            settle(100);
            return true;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (scroll(((ViewGroup) v).getChildAt(i), dir)) return true;
        }
        return false;
    }

    /** Row n of a list, scrolled into view. */
    private View row(AdapterView<?> list, int n) {
        if (n < list.getFirstVisiblePosition() || n > list.getLastVisiblePosition()) {
            list.setSelection(n);
            settle(100);
        }
        View row = list.getChildAt(n - list.getFirstVisiblePosition());
        if (row == null) throw new IllegalArgumentException("no row " + n);
        return row;
    }

    private static Rect visible(View v) {
        Rect r = new Rect();
        v.getGlobalVisibleRect(r);
        return r;
    }

    /** A finger on the middle of the view's visible part: down, then up (after the long-press time for a long press). */
    private void touch(View v, boolean hold) {
        Rect r = visible(v);
        finger(v.getRootView(), hold ? 2L * ViewConfiguration.getLongPressTimeout() : 0, r.exactCenterX(), r.exactCenterY(), r.exactCenterX(), r.exactCenterY());
    }

    /** A finger on the window: down at the first point, moved through the next, up at the last after holding ms. */
    private void finger(View window, long ms, float... xy) {
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < xy.length; i += 2) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xy.length - 2 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            if (action == MotionEvent.ACTION_UP) settle(ms);
            MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, xy[i], xy[i + 1], 0);
            window.dispatchTouchEvent(e);
            e.recycle();
        }
    }

    /** The windows of the current screen, top first: its dialogs and pop-ups (a context menu), then the screen itself. */
    private List<View> windows() {
        List<View> windows = new ArrayList<>();
        for (View w : WindowManagerGlobal.getInstance().getWindowViews()) {
            Context c = w.getContext();
            while (c instanceof ContextWrapper && !(c instanceof Activity)) c = ((ContextWrapper) c).getBaseContext();
            if (c == current() && w.isShown() && w != current().getWindow().getDecorView()) windows.add(0, w);
        }
        windows.add(current().getWindow().getDecorView());
        return windows;
    }

    private int id(String name) {
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        return id != 0 ? id : app.getResources().getIdentifier(name, "id", "android");
    }

    private void listMenu() {
        androidx.appcompat.widget.Toolbar tb = findToolbar(current().getWindow().getDecorView());
        android.view.Menu menu = tb != null ? tb.getMenu() : null;
        if (menu == null) { System.out.println("(no toolbar menu)"); return; }
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.isVisible()) System.out.println(name(item.getItemId()) + "  \"" + item.getTitle() + "\"");
        }
    }

    private androidx.appcompat.widget.Toolbar findToolbar(View v) {
        if (v instanceof androidx.appcompat.widget.Toolbar) return (androidx.appcompat.widget.Toolbar) v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                androidx.appcompat.widget.Toolbar t = findToolbar(g.getChildAt(i));
                if (t != null) return t;
            }
        }
        return null;
    }

    private void shot(String file) throws Exception {
        View root = current().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File(file != null ? file : "target/app-shots/shot-" + (++shots) + ".png");
        if (out.getParentFile() != null) out.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("wrote " + out.getPath() + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
    }

    private String name(int id) {
        if (id == View.NO_ID || id == 0) return "";
        try {
            return app.getResources().getResourceEntryName(id);
        } catch (RuntimeException e) {
            return "0x" + Integer.toHexString(id);
        }
    }

    private void dump(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) return;
        StringBuilder s = new StringBuilder(indent).append(v.getClass().getSimpleName());
        String n = name(v.getId());
        if (!n.isEmpty()) s.append(" #").append(n);
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            if (t.getText().length() > 0) s.append(" \"").append(t.getText()).append('"');
            else if (t.getHint() != null) s.append(" hint=\"").append(t.getHint()).append('"');
        }
        if (v.getContentDescription() != null) s.append(" desc=\"").append(v.getContentDescription()).append('"');
        if (v instanceof Checkable && ((Checkable) v).isChecked()) s.append(" checked");
        s.append(" [").append(v.getWidth()).append('x').append(v.getHeight()).append(']');
        System.out.println(s);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), indent + "  ");
        }
    }
}
