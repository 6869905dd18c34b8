/*
 * Any code in this package that uses the simple name Log resolves to this class instead of
 * android.util.Log, so its messages are dropped, and saveLogcatToFile writes nothing.
 */
package co.jalrizo.corelib;

import android.content.Context;

// Logging stub: every method is a no-op.
public class Log {
    public static void v(String tag, String msg) {
    }

    public static void d(String tag, String msg) {
    }

    public static void i(String tag, String msg) {
    }

    public static void w(String tag, String msg) {
    }

    public static void e(String tag, String msg) {
    }

    public static void saveLogcatToFile(Context context) {
    }
}
