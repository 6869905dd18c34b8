package co.jalrizo.corelib;

import android.content.ComponentName;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.util.Log;

import java.util.Map;

/**
 * Hands SIP calls to Android's telecom framework through the app's phone account and
 * CallConnectionService, whose connections the call state machine then drives. Created on API 23
 * and later only.
 */
public class CallManager {
    private static final String TAG = "CallManager";
    static final String EXTRA_CALL_ID = "callId";
    static final String EXTRA_CALLER = "caller";

    private BackgroundEngine mEngine;
    private TelecomManager mTelecomManager;
    private PhoneAccountHandle mHandle;

    public CallManager(BackgroundEngine engine) {
        mEngine = engine;
        mTelecomManager = (TelecomManager) engine.getSystemService(Context.TELECOM_SERVICE);
        // The same handle is used for every register, unregister and call, so a new registration
        // replaces the earlier account.
        mHandle = new PhoneAccountHandle(new ComponentName(engine, CallConnectionService.class), engine.getPackageName());
        initPhoneAccount(engine);
    }

    /**
     * Registers the phone account again for the current telecom mode: "System UI" is a call
     * provider that the user enables in the system settings and whose calls the system shows,
     * "Default" a self-managed account whose calls the app shows itself (from API 26), and
     * "Disabled" takes the account away.
     */
    public void initPhoneAccount(BackgroundEngine engine) {
        try {
            String mode = SharedSettings.Instance().UserPrefs().telecomMode;
            // An account cannot switch between self-managed and managed in place
            mTelecomManager.unregisterPhoneAccount(mHandle);
            if (mode.equals("Disabled")) {
                return;
            }
            int capabilities = PhoneAccount.CAPABILITY_CALL_PROVIDER;
            // Before API 26 "Default" falls back to a call-provider account, like "System UI".
            if (mode.equals("Default") && Build.VERSION.SDK_INT >= 26) {
                capabilities = PhoneAccount.CAPABILITY_SELF_MANAGED;
            }
            PhoneAccount account = PhoneAccount.builder(mHandle, engine.getString(R.string.app_name))
                    .setCapabilities(capabilities)
                    .addSupportedUriScheme(PhoneAccount.SCHEME_SIP)
                    .addSupportedUriScheme(PhoneAccount.SCHEME_TEL)
                    .build();
            mTelecomManager.registerPhoneAccount(account);
        } catch (Exception e) {
            Log.v(TAG, "Phone account not registered " + e);
        }
    }

    /**
     * Whether the user has enabled the app's phone account in the system settings.
     */
    public boolean CheckAccountEnabled() {
        // Null when no account is registered, for example in the "Disabled" mode.
        PhoneAccount account = mTelecomManager.getPhoneAccount(mHandle);
        return account != null && account.isEnabled();
    }

    public void startIncomingCall(CallDisplayInfo ac, String calledPartyString) {
        try {
            // Stays -1 if ac is not in the list.
            int callId = -1;
            for (Map.Entry<Integer, CallDisplayInfo> entry : mEngine.callLevelControl().CallDisplayList().entrySet()) {
                if (entry.getValue() == ac) {
                    callId = entry.getKey();
                }
            }
            Bundle extras = new Bundle();
            extras.putInt(EXTRA_CALL_ID, callId);
            extras.putString(EXTRA_CALLER, calledPartyString);
            if (ac.dialledNumber != null) {
                // Without a dialled number, telecom is given no address for the call.
                extras.putParcelable(TelecomManager.EXTRA_INCOMING_CALL_ADDRESS,
                        Uri.fromParts(PhoneAccount.SCHEME_SIP, ac.dialledNumber, null));
            }
            mTelecomManager.addNewIncomingCall(mHandle, extras);
        } catch (Exception e) {
            Log.v(TAG, "startIncomingCall failed " + e);
        }
    }

    /**
     * The call itself is started by the connection service once telecom accepts it.
     */
    public void startOutgoingCall(int callId, String dialledNumber) {
        try {
            Bundle callExtras = new Bundle();
            callExtras.putInt(EXTRA_CALL_ID, callId);
            Bundle extras = new Bundle();
            extras.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, mHandle);
            // These extras reach CallConnectionService as the request's extras, which is where it
            // reads the call id.
            extras.putBundle(TelecomManager.EXTRA_OUTGOING_CALL_EXTRAS, callExtras);
            mTelecomManager.placeCall(Uri.fromParts(PhoneAccount.SCHEME_SIP, dialledNumber, null), extras);
        } catch (Exception e) {
            Log.v(TAG, "startOutgoingCall failed " + e);
        }
    }
}
