package co.jalrizo.apprunner;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import co.jalrizo.enginestub.ShadowCallControl;
import co.jalrizo.enginestub.ShadowRegistrationControl;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import co.jalrizo.fcmstub.Fcm;

/**
 * Stands in for the phone's screen and touch: one Robolectric "session" of the app. It launches
 * the launcher activity from the manifest, runs the services the app starts (and hands their
 * binders to bindService), follows the activities the app starts, and then runs commands (from
 * -Dapp.commands, separated by ';', or typed on standard input). A dialog that shows is searched
 * and dumped before the activity below it. Each command lets one second of the app's time pass
 * (wait lets more pass), and the person running the app can raise an incoming text or call from
 * the engine stand-in.
 * Not picked up by the normal test run (its name does not end in Test); RunApp starts it.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppSession {
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final Application app = RuntimeEnvironment.getApplication();
    private int shots;
    private int toasts;

    @Test
    public void run() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (launch == null) throw new IllegalStateException("no launcher activity in AndroidManifest.xml");
        start(launch);
        follow();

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
        return stack.peek().get();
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
        String name = intent.getComponent() != null ? intent.getComponent().getClassName() : resolve(intent);
        if (name == null) {
            System.out.println("outside the app: " + intent);
            return;
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(name);
        if (!stack.isEmpty()) {
            stack.peek().pause().stop();
            if (current().isFinishing()) stack.pop().destroy();
        }
        stack.push(Robolectric.buildActivity(cls, intent).setup());
        ShadowLooper.idleMainLooper();
        System.out.println("started " + cls.getSimpleName());
    }

    private String resolve(Intent intent) {
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        return info == null ? null : info.activityInfo.name;
    }

    /** Returns false to end the session. */
    private boolean execute(String line) throws Exception {
        if (line.isEmpty()) return true;
        List<String> w = new ArrayList<>(Arrays.asList(line.split("\\s+", 3)));
        String cmd = w.get(0);
        try {
            switch (cmd) {
                case "help":
                    System.out.println("tree | click ID [ROW] | type ID TEXT | menus | menu ITEM_ID | shot [FILE] | back | wait [SECONDS] | text FROM TEXT | call FROM | token TOKEN | push [KEY=VALUE ...] | quit");
                    System.out.println("(ids of the app, or android:ID such as android:button1 in a dialog; menu home = toolbar home)");
                    break;
                case "tree":
                    if (dialog() != null) dump(dialog().getWindow().getDecorView(), "dialog: ");
                    dump(current().getWindow().getDecorView(), "");
                    break;
                case "click":
                    if (w.size() > 2) {
                        // a row of a list: click LIST_ID POSITION
                        android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) view(w.get(1));
                        int row = Integer.parseInt(w.get(2));
                        list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getItemIdAtPosition(row));
                    } else {
                        view(w.get(1)).performClick();
                    }
                    break;
                case "type":
                    ((TextView) view(w.get(1))).setText(w.size() > 2 ? w.get(2) : "");
                    break;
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
                case "wait":
                    settle(1000L * (w.size() > 1 ? Integer.parseInt(w.get(1)) : 1));
                    break;
                case "token": // FCM's part: the device token it gives the app
                    Robolectric.buildService(co.jalrizo.corelib.SessionPushMessaging.class).create().get().onNewToken(w.get(1));
                    break;
                case "push": // FCM's part: a data message given as KEY=VALUE..., or those the push server queued for the device
                    if (w.size() == 1) {
                        for (Map<String, String> m : Fcm.Take(co.jalrizo.corelib.SharedSettings.Instance().UserPrefs().deviceToken)) {
                            System.out.println("push " + m);
                            Fcm.Deliver(m);
                        }
                    } else {
                        Map<String, String> m = new HashMap<>();
                        for (String kv : line.substring(4).trim().split("\\s+")) m.put(kv.split("=", 2)[0], kv.split("=", 2)[1]);
                        Fcm.Deliver(m);
                    }
                    break;
                case "text":
                    ShadowRegistrationControl.incomingText(w.get(1), w.size() > 2 ? w.get(2) : "");
                    break;
                case "call":
                    ShadowCallControl.incomingCall(w.get(1));
                    break;
                case "quit":
                case "exit":
                    return false;
                default:
                    System.out.println("unknown command: " + cmd + " (try help)");
            }
        } catch (RuntimeException e) {
            System.out.println("error: " + e);
        }
        follow();
        return !stack.isEmpty();
    }

    /** Runs what the last step posted, started or finished, and prints new toasts. */
    private void follow() throws ClassNotFoundException {
        for (int i = 0; i < 10; i++) {
            settle(i == 0 ? 1000 : 0);
            boolean moved = followServices();
            Intent next = shadowOf(current()).getNextStartedActivity();
            if (next != null) {
                start(next);
                moved = true;
            } else if (current().isFinishing()) {
                stack.pop().pause().stop().destroy();
                if (stack.isEmpty()) {
                    System.out.println("app closed");
                    return;
                }
                stack.peek().restart().resume();
                System.out.println("back to " + current().getClass().getSimpleName());
                moved = true;
            }
            if (!moved) break;
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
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

    /** Creates each started service once, hands its binder to later binds, and delivers the start. */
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
            c.withIntent(i).startCommand(0, 1);
            ShadowLooper.idleMainLooper();
        }
        return any;
    }

    private Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    private int id(String name) {
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        return id != 0 ? id : app.getResources().getIdentifier(name, "id", "android");
    }

    private View view(String idName) {
        int id = id(idName);
        View v = null;
        if (id != 0 && dialog() != null) v = dialog().findViewById(id);
        if (id != 0 && v == null) v = current().findViewById(id);
        if (v == null) throw new IllegalArgumentException("no view with id " + idName);
        return v;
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
        s.append(" [").append(v.getWidth()).append('x').append(v.getHeight()).append(']');
        System.out.println(s);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), indent + "  ");
        }
    }
}
