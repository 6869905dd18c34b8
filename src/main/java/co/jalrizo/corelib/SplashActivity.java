package co.jalrizo.corelib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * The launcher. Starts BackgroundEngine, waits for it to report SERVICE_START_INTENT, then goes
 * on to the privacy screen or the main screen. A number that comes as the data of an ACTION_CALL
 * intent (InterceptOutgoingCall) is handed on to the main screen as extra "phone".
 */
public class SplashActivity extends AppCompatActivity {

    /**
     * Local broadcasts: asks the engine to save the preferences; sent by the engine once it has
     * started.
     */
    public static final String SAVE_PREFS_INTENT = "co.jalrizo.corelib.SAVE_PREFS";
    public static final String SERVICE_START_INTENT = "co.jalrizo.corelib.SERVICE_START";

    private BroadcastReceiver mStartReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            GoOn();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LocalBroadcastManager.getInstance(this).registerReceiver(mStartReceiver,
                new IntentFilter(SERVICE_START_INTENT));
        ContextCompat.startForegroundService(this, new Intent(this, BackgroundEngine.class));

        if (SharedSettings.mServiceStarted) {
            GoOn();
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mStartReceiver);
        super.onDestroy();
    }

    void GoOn() {
        Config config = SharedSettings.Instance().GetConfig();
        Intent intent;
        if (config.privacyEnabled && !config.HidePrivacyScreen()) {
            intent = new Intent(this, PrivacyPolicyActivity.class);
        } else {
            intent = new Intent(this, SessionTalkActivity.class);
            Intent call = getIntent();
            if (Intent.ACTION_CALL.equals(call.getAction()) && call.getData() != null) {
                intent.setAction(Intent.ACTION_CALL);
                intent.putExtra("phone", call.getData().toString());
            }
        }
        startActivity(intent);
        finish();
    }
}
