/*
 * Base activity that lets one broadcast close every open subclass. Each instance registers a
 * receiver for the stop-app action in onCreate and unregisters it in onDestroy. closeAllActivities
 * sends that action, and each receiving activity finishes itself.
 */
package co.jalrizo.corelib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public abstract class AppBaseActivity extends AppCompatActivity {

    /**
     * Built once when the class loads, holding only the stop-app action.
     */
    public static final IntentFilter INTENT_FILTER = createIntentFilter();
    private BaseActivityReceiver baseActivityReceiver = new BaseActivityReceiver();


    private static IntentFilter createIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(SessionTalkApp.StopAppIntentName());

        return filter;
    }

    protected void registerBaseActivityReceiver() {
        registerReceiver(baseActivityReceiver, INTENT_FILTER);
    }

    /**
     * onDestroy already unregisters this receiver, and unregistering one that is no longer
     * registered throws IllegalArgumentException. Calling this as well as onDestroy therefore
     * fails.
     */
    protected void unRegisterBaseActivityReceiver() {
        unregisterReceiver(baseActivityReceiver);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    protected void closeAllActivities()
    {
        // Reaches every activity whose receiver is still registered, including the sender itself.
        sendBroadcast(new Intent(SessionTalkApp.StopAppIntentName()));
    }

   @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(baseActivityReceiver);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerBaseActivityReceiver();
    }


    public class BaseActivityReceiver extends BroadcastReceiver {
        /**
         * Finishes the activity only for the stop-app action; any exception, such as a null
         * action, is swallowed.
         */
        public void onReceive( Context context, Intent intent ) {
            try {
                if( intent.getAction().equals( SessionTalkApp.StopAppIntentName() ) ) {
                    finish();
                    Log.v("BaseActivity","Finishing activity");
                }
            }
            catch (Exception e) {
            }
        }
    }

}
