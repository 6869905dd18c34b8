package co.jalrizo.corelib;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Watches the cellular call state while the telecom integration is disabled. Each change is
 * posted as a TelephonyEvent for every SIP call to the registered handlers, so that a cellular
 * call can hold the SIP call or turn away a new one.
 */
public class TelephonyListener {
    private static final String TAG = "TelephonyListener";

    public enum State {
        IDLE,
        RINGING,
        OFF_HOOK
    }

    private BackgroundEngine mEngine;
    /**
     * Each target handler with the message what its events are sent under; registering a handler
     * again replaces its what.
     */
    private HashMap<Handler, Integer> mHandlers = new HashMap<Handler, Integer>();
    private State mState = State.IDLE;
    private boolean mListening = false;
    private PhoneStateListener mPhoneStateListener;

    /**
     * Created on the service's main thread; the call state changes arrive on that thread.
     */
    public TelephonyListener(BackgroundEngine engine) {
        mEngine = engine;
        mPhoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String phoneNumber) {
                // Any state other than ringing or off-hook maps to IDLE.
                if (state == TelephonyManager.CALL_STATE_RINGING) {
                    SetState(State.RINGING);
                } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                    SetState(State.OFF_HOOK);
                } else {
                    SetState(State.IDLE);
                }
            }
        };
    }

    public synchronized void registerHandler(Handler target, int what) {
        mHandlers.put(target, what);
    }

    public synchronized void unregisterHandler(Handler target) {
        mHandlers.remove(target);
    }

    /**
     * Called on every start command; only the first call while not listening registers.
     */
    public synchronized void startListening(Context context) {
        if (!mListening) {
            try {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                tm.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
                // Set only after listen succeeds, so a failed attempt is tried again on the next
                // start command.
                mListening = true;
            } catch (Exception e) {
                // No telephony, or READ_PHONE_STATE not granted: the state stays idle
                Log.v(TAG, "Cannot listen to the call state " + e);
            }
        }
    }

    public synchronized void stopListening(Context context) {
        if (mListening) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            tm.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
            mListening = false;
        }
        // The state returns to idle even when not listening, so a stale RINGING or OFF_HOOK does
        // not outlive the listener.
        mState = State.IDLE;
    }

    public State getState() {
        return mState;
    }

    /**
     * Sends one event per handler per displayed call; with no calls nothing is sent, but getState
     * still sees the new state.
     */
    private synchronized void SetState(State state) {
        mState = state;
        Log.v(TAG, "Call state " + state);
        try {
            // The call control routes each event to the state machine of its call id
            ArrayList<Integer> callIds = new ArrayList<Integer>(mEngine.callLevelControl().CallDisplayList().keySet());
            // The ids are copied once, so every handler gets the same calls.
            for (Handler target : mHandlers.keySet()) {
                for (Integer callId : callIds) {
                    target.sendMessage(Message.obtain(target, mHandlers.get(target), new Events.TelephonyEvent(callId, state)));
                }
            }
        } catch (Exception e) {
            // A failure here is only logged; the new state is already stored.
            e.printStackTrace();
        }
    }
}
