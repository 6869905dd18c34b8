/*
 * Tracks one Bluetooth hands-free headset through a small state machine. start() registers the
 * receiver, asks for the headset profile proxy and enters HEADSET_UNAVAILABLE. updateDevice()
 * moves to HEADSET_AVAILABLE once the proxy lists a connected device. startScoAudio() enters
 * SCO_CONNECTING, and the audio-state broadcast then confirms SCO_CONNECTED or falls back to
 * HEADSET_AVAILABLE. mState and mHeadset are read and changed under this object's monitor, and
 * each change is reported to AppRTCAudioManager.updateAudioDeviceState() after that lock is
 * released.
 */
package co.jalrizo.corelib;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;

/**
 * Follows the Bluetooth hands-free headset for AppRTCAudioManager, starts and stops its SCO audio
 * link, and tells the audio manager when the headset comes or goes. Without an adapter or the
 * Bluetooth permission the state is ERROR, and start() can be called again later.
 */
public class AppRTCBluetoothManager {
    private static final String TAG = "AppRTCBluetoothManager";

    /**
     * UNINITIALIZED and ERROR both mean the receiver is not registered: start() proceeds from
     * either, and stop() and updateDevice() do nothing in them.
     */
    public enum State {
        UNINITIALIZED,
        ERROR,
        HEADSET_UNAVAILABLE,
        HEADSET_AVAILABLE,
        SCO_CONNECTING,
        SCO_CONNECTED
    }

    private Context mContext;
    private AppRTCAudioManager mAudioManager;
    /**
     * The platform AudioManager that carries the SCO link, as opposed to mAudioManager, the app's
     * router that is told of each change.
     */
    private AudioManager mAndroidAudioManager;
    private BluetoothAdapter mAdapter;
    /**
     * Null until the profile proxy connects, and again after it disconnects or stop() closes it.
     */
    private BluetoothHeadset mHeadset;
    private State mState = State.UNINITIALIZED;

    /**
     * getProfileProxy() reports the proxy asynchronously; the field is set under the lock, and
     * updateDevice() then re-reads the connected devices.
     */
    private BluetoothProfile.ServiceListener mServiceListener = new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            synchronized (AppRTCBluetoothManager.this) {
                // The cast holds because start() asks only for BluetoothProfile.HEADSET.
                mHeadset = (BluetoothHeadset) proxy;
            }
            updateDevice();
        }

        @Override
        public void onServiceDisconnected(int profile) {
            synchronized (AppRTCBluetoothManager.this) {
                mHeadset = null;
            }
            updateDevice();
        }
    };

    private BroadcastReceiver mHeadsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED.equals(intent.getAction())) {
                int audioState = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, BluetoothHeadset.STATE_AUDIO_DISCONNECTED);
                synchronized (AppRTCBluetoothManager.this) {
                    // Only a link this class asked for becomes SCO_CONNECTED; an audio connection
                    // seen in any other state leaves mState alone.
                    if (audioState == BluetoothHeadset.STATE_AUDIO_CONNECTED && mState == State.SCO_CONNECTING) {
                        mState = State.SCO_CONNECTED;
                    } else if (audioState == BluetoothHeadset.STATE_AUDIO_DISCONNECTED
                            && (mState == State.SCO_CONNECTING || mState == State.SCO_CONNECTED)) {
                        // The link dropped on the headset side, so SCO routing is turned off and
                        // the headset stays usable for a later startScoAudio().
                        mAndroidAudioManager.setBluetoothScoOn(false);
                        mState = State.HEADSET_AVAILABLE;
                    }
                }
                mAudioManager.updateAudioDeviceState();
            } else {
                // Connection-state changes re-read the proxy instead of trusting the broadcast.
                updateDevice();
            }
        }
    };

    static AppRTCBluetoothManager create(Context context, AppRTCAudioManager audioManager) {
        return new AppRTCBluetoothManager(context, audioManager);
    }

    private AppRTCBluetoothManager(Context context, AppRTCAudioManager audioManager) {
        mContext = context;
        mAudioManager = audioManager;
        mAndroidAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public synchronized State getState() {
        return mState;
    }

    /**
     * Begins following the headset, unless it is followed already.
     */
    synchronized void start() {
        if (mState != State.UNINITIALIZED && mState != State.ERROR) {
            return;
        }
        // From API 31 the runtime permission BLUETOOTH_CONNECT guards the headset calls; earlier
        // releases use BLUETOOTH.
        String permission = Build.VERSION.SDK_INT >= 31 ? Manifest.permission.BLUETOOTH_CONNECT : Manifest.permission.BLUETOOTH;
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mAdapter == null || ContextCompat.checkSelfPermission(mContext, permission) != PackageManager.PERMISSION_GRANTED) {
            Log.v(TAG, "No Bluetooth adapter or no permission");
            mState = State.ERROR;
            return;
        }
        try {
            mAdapter.getProfileProxy(mContext, mServiceListener, BluetoothProfile.HEADSET);
            IntentFilter filter = new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
            filter.addAction(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED);
            mContext.registerReceiver(mHeadsetReceiver, filter);
            // Set only after the receiver is registered, because stop() unregisters it whenever
            // the state is neither UNINITIALIZED nor ERROR.
            mState = State.HEADSET_UNAVAILABLE;
        } catch (Exception e) {
            Log.v(TAG, "Bluetooth start failed " + e);
            mState = State.ERROR;
        }
    }

    synchronized void stop() {
        if (mState == State.UNINITIALIZED || mState == State.ERROR) {
            return;
        }
        // Runs before the state is reset, since stopScoAudio() acts only in the two SCO states.
        stopScoAudio();
        mContext.unregisterReceiver(mHeadsetReceiver);
        if (mHeadset != null) {
            mAdapter.closeProfileProxy(BluetoothProfile.HEADSET, mHeadset);
            mHeadset = null;
        }
        mState = State.UNINITIALIZED;
    }

    synchronized void startScoAudio() {
        // In any other state this does nothing, so a BLUETOOTH request without an available
        // headset starts no link.
        if (mState == State.HEADSET_AVAILABLE) {
            mAndroidAudioManager.startBluetoothSco();
            mAndroidAudioManager.setBluetoothScoOn(true);
            // Stays here until the audio-state broadcast reports the link connected or
            // disconnected.
            mState = State.SCO_CONNECTING;
        }
    }

    synchronized void stopScoAudio() {
        if (mState == State.SCO_CONNECTING || mState == State.SCO_CONNECTED) {
            mAndroidAudioManager.stopBluetoothSco();
            mAndroidAudioManager.setBluetoothScoOn(false);
            mState = State.HEADSET_AVAILABLE;
        }
    }

    /**
     * Reads whether a headset is connected, then tells the audio manager.
     */
    void updateDevice() {
        synchronized (this) {
            if (mState == State.UNINITIALIZED || mState == State.ERROR) {
                return;
            }
            boolean connected = false;
            try {
                // Before the proxy arrives, mHeadset is null and the headset counts as absent.
                connected = mHeadset != null && !mHeadset.getConnectedDevices().isEmpty();
            } catch (SecurityException e) {
                // connected stays false, so the headset is dropped as if it had gone.
                Log.v(TAG, "Bluetooth permission withdrawn");
            }
            if (!connected) {
                // Any SCO link is stopped first, while the state still names it.
                stopScoAudio();
                mState = State.HEADSET_UNAVAILABLE;
            } else if (mState == State.HEADSET_UNAVAILABLE) {
                mState = State.HEADSET_AVAILABLE;
            }
        }
        // Called outside the monitor; the audio manager reads the state back through getState().
        mAudioManager.updateAudioDeviceState();
    }
}
