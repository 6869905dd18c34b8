/*
 * Takes over outgoing calls from the broadcast the dialer sends. Unless the number matches
 * ignoreNext, it clears the result data, which cancels the system call. About 1 ms later it starts
 * SplashActivity with ACTION_CALL and the number as data.
 */
package co.jalrizo.corelib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;

public class InterceptOutgoingCall extends BroadcastReceiver {

    private static final String THIS_FILE = "InterceptOutgoingCall";

    private Context context;
    public static String ignoreNext = "";
    private static Drawable mIcon;

    public static Drawable getIcon() {
        return mIcon;
    }

    public InterceptOutgoingCall() {

    }

    @Override
    public void onReceive(Context context, Intent intent) {

        this.context = context;
        // Result data may have been rewritten by an earlier receiver of the ordered broadcast; the
        // intent extra is the fallback when it is null.
        String phoneNumber = getResultData();
        if (phoneNumber == null) {
            phoneNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
        }
        // A mobile call chosen in OutgoingSelectActivity goes through once.
        if (phoneNumber != null && phoneNumber.equals(ignoreNext)) {
            ignoreNext = "";
            return;
        }
        // A null result makes the system drop the original call.
        setResultData(null);

        final String num = phoneNumber;
        // The Handler uses the looper of the thread running onReceive, normally the main thread.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // This method will be executed once the timer is over
                try {
                    Intent callIntent = new Intent(Intent.ACTION_CALL);
                    // The raw number is parsed as it is, with no tel: scheme added.
                    callIntent.setData(Uri.parse(num));
                    callIntent.setClassName(context, SplashActivity.class.getName());
                    callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    context.startActivity(callIntent);
                } catch (Exception e) {
                }
            }
        }, 1);


    }

}
