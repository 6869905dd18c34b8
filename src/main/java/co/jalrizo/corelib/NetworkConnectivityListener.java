package co.jalrizo.corelib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * Watches the connectivity broadcasts for the engine. A connection, a loss, or a new address or
 * network hands the address and DNS servers on to RegistrationControl and queues
 * NetworkConnected or NetworkDisconnected for the connection state machine.
 */
public class NetworkConnectivityListener {
    private static final String TAG = "NetworkConnectivityListener";

    public enum State {
        UNKNOWN,
        CONNECTED,
        NOT_CONNECTED
    }

    private BackgroundEngine mEngine;
    private Context mContext;
    private HashMap<Handler, Integer> mHandlers = new HashMap<Handler, Integer>();
    /**
     * UNKNOWN only until the first reading, which sends no event to the engine.
     */
    private State mState = State.UNKNOWN;
    private boolean mListening = false;
    private NetworkInfo mNetworkInfo;
    private boolean mNetworkChanged = false;
    private String mIPAddress = "";

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            CheckNetwork();
        }
    };

    public NetworkConnectivityListener(BackgroundEngine engine) {
        mEngine = engine;
    }

    /**
     * Can be called again while listening; only the first call registers. The current state is
     * read at once, so the connection state machine finds it when it asks.
     */
    public synchronized void startListening(Context context) {
        if (!mListening) {
            mContext = context;
            mListening = true;
            // The receiver may also fire right away; the no-change check in CheckNetwork drops
            // that repeat.
            context.registerReceiver(mReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            CheckNetwork();
        }
    }

    public synchronized void stopListening() {
        if (mListening) {
            mContext.unregisterReceiver(mReceiver);
            mListening = false;
        }
    }

    /**
     * The hand-off to the engine runs on the registered handler's thread, where the engine's
     * state machines run.
     */
    public synchronized void registerHandler(Handler target, int what) {
        mHandlers.put(target, what);
    }

    public synchronized void unregisterHandler(Handler target) {
        mHandlers.remove(target);
    }

    public State getState() {
        return mState;
    }

    public NetworkInfo getNetworkInfo() {
        return mNetworkInfo;
    }

    /**
     * Whether the current connection is on another network than the one before it, rather than
     * a reconnect on the same one.
     */
    public boolean NetworkChanged() {
        return mNetworkChanged;
    }

    public boolean connectedOn3G() {
        return mState == State.CONNECTED && mNetworkInfo != null
                && mNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /**
     * Synchronized because it runs both from startListening's caller and from the receiver.
     */
    private synchronized void CheckNetwork() {
        try {
            ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            final State previous = mState;

            if (info != null && info.isConnected()) {
                final String ip = LocalAddress(cm);
                // False on the first connection, since mNetworkInfo is still null; mNetworkInfo
                // survives a loss, so a reconnect is compared with the last network.
                final boolean changed = mNetworkInfo != null && (mNetworkInfo.getType() != info.getType()
                        || !TextUtils.equals(mNetworkInfo.getExtraInfo(), info.getExtraInfo()));
                // The broadcast also comes for changes that leave this connection as it was
                if (previous == State.CONNECTED && !changed && ip.equals(mIPAddress)) {
                    return;
                }
                // Fields are updated before the hand-off, so getState already reports the new
                // state when the engine's event runs.
                mState = State.CONNECTED;
                mNetworkInfo = info;
                mNetworkChanged = changed;
                mIPAddress = ip;
                final ArrayList<String> dns = DnsServers(cm);
                Log.v(TAG, "Connected " + info.getTypeName() + " " + ip);
                // Uses the final locals of this reading, so a later reading cannot change what
                // this task sends.
                HandOn(new Runnable() {
                    public void run() {
                        mEngine.Control().SetIPAddress(ip);
                        mEngine.Control().UpdateNetworkInfo(dns);
                        // The first reading at start needs no event: the connection state
                        // machine reads the state when it enters StateNotConnected
                        if (previous != State.UNKNOWN) {
                            mEngine.SendConnectionStateEvent(new Events.NetworkConnected(info, ip, changed));
                        }
                    }
                });
            } else {
                // mNetworkInfo is left as it was, for the comparison on the next connection.
                mState = State.NOT_CONNECTED;
                Log.v(TAG, "Not connected");
                // Only a loss after a connection is sent; going from UNKNOWN to NOT_CONNECTED
                // sends nothing.
                if (previous == State.CONNECTED) {
                    HandOn(new Runnable() {
                        public void run() {
                            mEngine.SendConnectionStateEvent(new Events.NetworkDisconnected());
                        }
                    });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void HandOn(Runnable task) {
        // With no handler registered the task runs at once, on the caller's thread, inside
        // CheckNetwork's lock.
        if (mHandlers.isEmpty()) {
            task.run();
        } else {
            // Posted to every registered handler, so two handlers give the engine each event
            // twice.
            for (Handler target : mHandlers.keySet()) {
                target.post(task);
            }
        }
    }

    private LinkProperties ActiveLinkProperties(ConnectivityManager cm) {
        // getActiveNetwork needs API 23; older devices fall back to scanning the interfaces.
        if (Build.VERSION.SDK_INT >= 23 && cm.getActiveNetwork() != null) {
            return cm.getLinkProperties(cm.getActiveNetwork());
        }
        return null;
    }

    /**
     * The active network's own address, else the first IPv4 address of an interface that is up.
     */
    private String LocalAddress(ConnectivityManager cm) throws Exception {
        LinkProperties lp = ActiveLinkProperties(cm);
        if (lp != null) {
            for (LinkAddress la : lp.getLinkAddresses()) {
                if (la.getAddress() instanceof Inet4Address) {
                    return la.getAddress().getHostAddress();
                }
            }
        }
        // Used only when no interface that is up has a non-loopback IPv4 address; with no IPv4
        // address at all the result is "".
        String loopback = "";
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (!ni.isUp()) {
                continue;
            }
            for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                if (address instanceof Inet4Address) {
                    if (!address.isLoopbackAddress()) {
                        return address.getHostAddress();
                    }
                    loopback = address.getHostAddress();
                }
            }
        }
        return loopback;
    }

    private ArrayList<String> DnsServers(ConnectivityManager cm) {
        ArrayList<String> servers = new ArrayList<String>();
        LinkProperties lp = ActiveLinkProperties(cm);
        if (lp != null) {
            // RegistrationControl.UpdateNetworkInfo takes one or two servers
            for (InetAddress address : lp.getDnsServers()) {
                // Keeps the first two in the order the platform lists them.
                if (servers.size() < 2) {
                    servers.add(address.getHostAddress());
                }
            }
        }
        return servers;
    }
}
