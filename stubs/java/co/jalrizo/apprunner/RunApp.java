package co.jalrizo.apprunner;

import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Stands in for the phone's screen and touch: runs the app (not a test) inside Robolectric from
 * the command line.
 *
 *   mvn -q test-compile exec:exec@run-app                      (interactive: type commands, "help" lists them)
 *   mvn -q test-compile exec:exec@run-app -Dapp.commands="tree;click dialler1;shot"
 *
 * The commands are handed to {@link AppSession} through a system property, because the session
 * runs in Robolectric's sandbox class loader and cannot see this class's statics.
 */
public final class RunApp {
    private RunApp() {}

    public static void main(String[] args) {
        if (args.length > 0) System.setProperty("app.commands", String.join(";", args));
        Result result = new JUnitCore().run(Request.method(AppSession.class, "run"));
        for (Failure f : result.getFailures()) {
            System.err.println(f.getTestHeader() + ": " + f.getMessage());
            System.err.println(f.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
