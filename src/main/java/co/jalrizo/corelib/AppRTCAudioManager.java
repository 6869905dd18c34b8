package co.jalrizo.corelib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

/**
 * Audio routing for calls: speaker, earpiece, wired headset and Bluetooth headset. start() only
 * begins watching the devices for the life of the service; the call state machine selects the
 * device and sets the audio mode. Nothing here needs a particular thread: the service calls it
 * from its main thread and from its handler thread.
 */
public class AppRTCAudioManager {
    /**
     * Tag for this class's log lines.
     */
    private static final String TAG = "AppRTCAudioManager";

    public enum AudioDevice {
        SPEAKER_PHONE,
        WIRED_HEADSET,
        EARPIECE,
        BLUETOOTH,
        NONE
    }

    /**
     * Told of the selected device and the available ones each time either changes.
     */
    public interface AudioManagerEvents {
        void onAudioDeviceChanged(AudioDevice selectedAudioDevice, Set<AudioDevice> availableAudioDevices);
    }

    private Context mContext;
    private AudioManager mAudioManager;
    private AppRTCBluetoothManager mBluetoothManager;
    private AudioManagerEvents mEvents;
    private boolean mRunning = false;
    private AudioDevice mSelectedDevice = AudioDevice.NONE;

    // Plugging or unplugging a wired headset
    private BroadcastReceiver mWiredHeadsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateAudioDeviceState();
        }
    };

    public static AppRTCAudioManager create(Context context) {
        return new AppRTCAudioManager(context);
    }

    private AppRTCAudioManager(Context context) {
        mContext = context;
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        mBluetoothManager = AppRTCBluetoothManager.create(context, this);
    }

    /**
     * The listener is replaced on every call. Only the first call while stopped registers the
     * receiver and starts Bluetooth, so repeated starts never register twice.
     */
    public synchronized void start(AudioManagerEvents events) {
        mEvents = events;
        if (!mRunning) {
            mRunning = true;
            mContext.registerReceiver(mWiredHeadsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
            mBluetoothManager.start();
            updateAudioDeviceState();
        }
    }

    public synchronized void stop() {
        if (mRunning) {
            mRunning = false;
            mContext.unregisterReceiver(mWiredHeadsetReceiver);
            mBluetoothManager.stop();
        }
        // Cleared even when not running, so no later device update reaches the old listener.
        mEvents = null;
    }

    /**
     * Works also on an instance that was never started; the Bluetooth headset is then never
     * available and a BLUETOOTH request only turns the speaker off.
     */
    public void selectAudioDevice(AudioDevice device) {
        Log.v(TAG, "selectAudioDevice " + device);
        // The speaker is turned off before SCO is asked for. startScoAudio does nothing unless the
        // headset is HEADSET_AVAILABLE, and the speaker then stays off anyway.
        if (device == AudioDevice.BLUETOOTH) {
            mAudioManager.setSpeakerphoneOn(false);
            mBluetoothManager.startScoAudio();
        } else {
            mBluetoothManager.stopScoAudio();
            mAudioManager.setSpeakerphoneOn(device == AudioDevice.SPEAKER_PHONE);
        }
        // With the speaker off, a plugged headset takes the sound rather than the earpiece
        if (device == AudioDevice.EARPIECE && hasWiredHeadset()) {
            device = AudioDevice.WIRED_HEADSET;
        }
        // This records the request, which is not proof that the route took effect.
        mSelectedDevice = device;
        updateAudioDeviceState();
    }

    public AppRTCBluetoothManager BluetoothManager() {
        return mBluetoothManager;
    }

    /**
     * Called when the app has asked for the Bluetooth permission; the headset is watched from
     * then on if it was not before.
     */
    public void StartBluetoothManager() {
        mBluetoothManager.start();
        updateAudioDeviceState();
    }

    public int GetAudioMode() {
        return mAudioManager.getMode();
    }

    public void SetAudioMode(int mode) {
        mAudioManager.setMode(mode);
    }

    /**
     * Works out the available devices and tells the listener, if any, of them and of the
     * selected device. Also called by the Bluetooth manager when the headset changes.
     */
    void updateAudioDeviceState() {
        // Rebuilt on each call. SPEAKER_PHONE is always present. EARPIECE is present only with no
        // wired headset and on a device with telephony.
        Set<AudioDevice> available = new HashSet<AudioDevice>();
        AppRTCBluetoothManager.State bluetooth = mBluetoothManager.getState();
        if (bluetooth == AppRTCBluetoothManager.State.HEADSET_AVAILABLE
                || bluetooth == AppRTCBluetoothManager.State.SCO_CONNECTING
                || bluetooth == AppRTCBluetoothManager.State.SCO_CONNECTED) {
            available.add(AudioDevice.BLUETOOTH);
        }
        if (hasWiredHeadset()) {
            available.add(AudioDevice.WIRED_HEADSET);
        } else if (mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            available.add(AudioDevice.EARPIECE);
        }
        available.add(AudioDevice.SPEAKER_PHONE);

        // Read once into a local, so a stop() on another thread that clears mEvents between the
        // test and the call cannot cause a null call.
        AudioManagerEvents events = mEvents;
        if (events != null) {
            events.onAudioDeviceChanged(mSelectedDevice, available);
        }
    }

    private boolean hasWiredHeadset() {
        return mAudioManager.isWiredHeadsetOn();
    }
}
