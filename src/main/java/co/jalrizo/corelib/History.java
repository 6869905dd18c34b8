/*
 * Lists the call log through a private copy of the shared summaries. The copy, mCalls, is
 * refreshed by ReloadList on start, once the engine service connects, and on each end-of-call
 * broadcast. Both the adapter and the click handler index that copy, so a row position always
 * points at the same summary in both. The adapter must be set in onCreateView before onStart runs,
 * because ReloadList casts getListAdapter() and notifies it. Dialling back needs the bound
 * BackgroundEngine; opening a recording does not.
 */
package co.jalrizo.corelib;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;

/**
 * The call log: one row per CallSummary (consecutive calls with the same party and type), newest
 * first, missed calls marked. A row whose calls hold a recording opens Recording; any other row
 * dials the number back.
 */
public class History extends ListFragment {
    private static final String HISTORY_TAG = "History";

    /**
     * Null until the first connection; it is only used while mBound is true.
     */
    private BackgroundEngine mService;
    /**
     * Guards unbinding in onStop and dialling in onListItemClick.
     */
    boolean mBound = false;
    /**
     * Reversed copy of SharedSettings' summary list, so position 0 is the newest group.
     */
    private ArrayList<CallSummary> mCalls = new ArrayList<CallSummary>();

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast holds only because the service is bound in-process and returns its
            // LocalBinder.
            mService = ((BackgroundEngine.LocalBinder) service).getService();
            mBound = true;
            // The missed calls are seen once the log is shown.
            CallControl.ClearMissedCalls();
            mService.UpdateNotification();
            mService.CancelMissedNotif();
            ReloadList();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // mService is kept, but clearing mBound stops taps from dialling through it.
            mBound = false;
        }
    };

    /**
     * Sent by CallScreen when the last call has ended and been logged.
     */
    private BroadcastReceiver mEndCallReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ReloadList();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setListAdapter(new HistoryAdapter());
        return inflater.inflate(R.layout.history, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        Intent intent = new Intent(getActivity(), BackgroundEngine.class);
        // Bound and later unbound through the application context; unbindService must be called on
        // the same context that bound.
        getActivity().getApplicationContext().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        // The action is the package name with "END_CALL" appended and no separator, for example
        // "a.bEND_CALL" for package "a.b", so the sender has to build the identical string.
        getActivity().registerReceiver(mEndCallReceiver, new IntentFilter(getContext().getPackageName() + "END_CALL"));
        // Reloads at once, so the list is current before the service has connected.
        ReloadList();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Paired with the register in onStart, because unregistering a receiver that is not
        // registered throws.
        getActivity().unregisterReceiver(mEndCallReceiver);
        if (mBound) {
            getActivity().getApplicationContext().unbindService(mConnection);
            mBound = false;
        }
    }

    /**
     * Copies before reversing, so the shared list keeps its order; shared [A, B, C] becomes rows
     * C, B, A.
     */
    public void ReloadList() {
        mCalls = new ArrayList<CallSummary>(SharedSettings.Instance().CallSummaryList());
        Collections.reverse(mCalls);
        ((HistoryAdapter) getListAdapter()).notifyDataSetChanged();
    }

    /**
     * The last call of the group with a recording, or null.
     */
    static CallDetail RecordedCall(CallSummary summary) {
        // The loop does not stop at a match, so the last qualifying call wins; for [rec1, plain,
        // rec2] it returns rec2. A call counts only when it has both the flag and a file name.
        CallDetail recorded = null;
        for (CallDetail detail : summary.callDetailList) {
            if (detail.recordFile && detail.recordFileName != null) {
                recorded = detail;
            }
        }
        return recorded;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        CallSummary summary = mCalls.get(position);
        CallDetail recorded = RecordedCall(summary);
        if (recorded != null) {
            // Recording reads its call from this static field, so it must be set before the
            // activity starts.
            Recording.detail = recorded;
            startActivity(new Intent(getActivity(), Recording.class));
        } else if (mBound) {
            CallDetail last = summary.callDetailList.get(summary.callDetailList.size() - 1);
            new MakeCall().DialNumber(last.name, last.phonetype, last.contactId, last.number, mService, getActivity());
        }
    }

    /**
     * Count and items come from mCalls rather than the ArrayAdapter's own storage, which stays
     * empty, so swapping mCalls and notifying is enough.
     */
    class HistoryAdapter extends ArrayAdapter<CallSummary> {
        HistoryAdapter() {
            super(getActivity(), R.layout.history_row);
        }

        @Override
        public int getCount() {
            return mCalls.size();
        }

        @Override
        public CallSummary getItem(int position) {
            return mCalls.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView != null ? convertView :
                    getLayoutInflater().inflate(R.layout.history_row, parent, false);
            CallSummary summary = mCalls.get(position);
            CallDetail last = summary.callDetailList.get(summary.callDetailList.size() - 1);
            TextView name = (TextView) row.findViewById(R.id.history_name);
            TextView number = (TextView) row.findViewById(R.id.history_number);
            TextView date = (TextView) row.findViewById(R.id.history_date);

            // Shows the name, or the number when there is no name. A group of three calls appears
            // as, for example, "Ann (3)".
            String text = last.name != null ? last.name : last.number;
            if (summary.callDetailList.size() > 1) {
                text = text + " (" + summary.callDetailList.size() + ")";
            }
            name.setText(text);
            // Only the group's last call decides the colour.
            name.setTextColor(last.callType == CallType.MISSED ? Color.RED : Color.BLACK);
            String info = last.callType + "  " + (last.number != null ? last.number : "");
            if (RecordedCall(summary) != null) {
                info = info + "  " + getString(R.string.history_recorded);
            }
            number.setText(info);
            // Short date and time in the default locale, or blank when the call has no start date.
            date.setText(last.startdate != null ?
                    DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(last.startdate) : "");
            return row;
        }
    }
}
