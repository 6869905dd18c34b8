/*
 * Shows the conversations kept in SharedSettings.MessageSummaryList(), read live by the adapter in
 * reverse order, so the newest conversation is on top. The engine service is bound in onResume and
 * unbound in onPause. Once connected, the fragment registers itself as the message list handler
 * and is deregistered on pause or disconnect. The engine calls ReloadList from its own thread, and
 * ReloadList posts the refresh to mHandler. Opening or starting a conversation hands it to
 * MessageDetailActivity through static fields; NewMessage first appends a new summary to the
 * shared list.
 */
package co.jalrizo.corelib;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import java.util.ArrayList;

/**
 * The conversation list, newest first, from SharedSettings.MessageSummaryList(). While resumed it
 * is the engine's message list handler, so an incoming text reloads it. A row opens the
 * conversation in MessageDetailActivity; the new_message item starts a conversation with a number.
 */
public class Messages extends ListFragment {
    private final static String MESSAGES_TAG = "Messages";

    /**
     * Created without a looper argument, so it runs posts on the looper of the thread that creates
     * the fragment.
     */
    private final Handler mHandler = new Handler();
    boolean mBound = false;
    private BackgroundEngine mService;
    /**
     * Null until onActivityCreated; ReloadList checks for that because the engine may call it at
     * any time.
     */
    private MessagesAdapter mAdapter;

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            try {
                BackgroundEngine.LocalBinder binder = (BackgroundEngine.LocalBinder) service;
                mService = binder.getService();
                // Registering makes the engine call ReloadList whenever a text arrives.
                mService.SetMessageListHandler(Messages.this);
                mBound = true;
            } catch (Exception e) {
                Log.v(MESSAGES_TAG, "Exception onServiceConnected");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Stops the engine from calling back while disconnected.
            mService.SetMessageListHandler(null);
            mBound = false;
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        mAdapter = new MessagesAdapter();
        setListAdapter(mAdapter);
        setEmptyText(getString(R.string.no_messages));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws rows from the shared list, which may have changed while the fragment was paused.
        mAdapter.notifyDataSetChanged();
        Intent intent = new Intent(getActivity(), BackgroundEngine.class);
        getActivity().getApplicationContext().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            if (mBound) {
                // Deregistered before unbinding, so the engine stops calling a paused fragment.
                mService.SetMessageListHandler(null);
            }
            // Unbinding is attempted even when not connected; any exception it throws is logged
            // and swallowed.
            getActivity().getApplicationContext().unbindService(mConnection);
            mBound = false;
        } catch (Exception e) {
            Log.v(MESSAGES_TAG, "Exception thrown unbinding service");
        }
    }

    /**
     * Called by the engine on its own thread after a text arrived.
     */
    public void ReloadList() {
        // Posting moves the notify onto the handler's thread, because the engine calls this method
        // from its own thread and adapters must be notified on the UI thread.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.messages, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.new_message) {
            NewMessage();
            return true;
        }
        return false;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // getItem turns the screen position into the reversed index of the shared list.
        OpenConversation((MessageSummary) mAdapter.getItem(position));
    }

    void OpenConversation(MessageSummary summary) {
        // MessageDetailActivity reads these static fields, so both are set before it starts.
        MessageDetailActivity.mTitle = Title(summary);
        MessageDetailActivity.mSummary = summary;
        startActivity(new Intent(getActivity(), MessageDetailActivity.class));
    }

    /**
     * Asks for the number, adds an empty conversation with it to the list and opens it.
     */
    void NewMessage() {
        final EditText number = new EditText(getActivity());
        number.setId(R.id.new_message_number);
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.new_message)
                .setView(number)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Empty input closes the dialog without adding anything.
                        if (number.getText().length() == 0) {
                            return;
                        }
                        // The new conversation holds one detail with only a number and has no
                        // messages. Appended last, it shows at the top of the list.
                        CallDetail detail = new CallDetail();
                        detail.number = number.getText().toString();
                        MessageSummary summary = new MessageSummary();
                        summary.callDetailList = new ArrayList<CallDetail>();
                        summary.callDetailList.add(detail);
                        summary.messageList = new ArrayList<TextMessage>();
                        SharedSettings.Instance().MessageSummaryList().add(summary);
                        OpenConversation(summary);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Joins each party's name, or its number when the name is null or empty, with ", "; a named
     * "Ann" and an unnamed "555" give "Ann, 555".
     */
    static String Title(MessageSummary summary) {
        String title = "";
        for (CallDetail detail : summary.callDetailList) {
            if (title.length() > 0) {
                title += ", ";
            }
            title += (detail.name != null && !detail.name.equals("")) ? detail.name : detail.number;
        }
        return title;
    }

    /**
     * Rows show the names or numbers, the unread count and the last text.
     */
    private class MessagesAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Read live, so the count follows additions made by the engine or by NewMessage.
            return SharedSettings.Instance().MessageSummaryList().size();
        }

        @Override
        public Object getItem(int position) {
            ArrayList<MessageSummary> list = SharedSettings.Instance().MessageSummaryList();
            // Reverses the index: with 3 conversations, position 0 returns index 2, the last one
            // added.
            return list.get(list.size() - 1 - position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // simple_list_item_2 provides the two text lines, text1 and text2.
                convertView = LayoutInflater.from(getActivity()).inflate(android.R.layout.simple_list_item_2, parent, false);
            }
            MessageSummary summary = (MessageSummary) getItem(position);
            String title = Title(summary);
            // The unread count is appended, for example "Ann (2)".
            if (summary.newMsgCnt > 0) {
                title += " (" + summary.newMsgCnt + ")";
            }
            ((TextView) convertView.findViewById(android.R.id.text1)).setText(title);
            String text = "";
            // Shows the last text in the conversation, or nothing when there are no messages.
            if (summary.messageList.size() > 0) {
                text = summary.messageList.get(summary.messageList.size() - 1).messageText;
            }
            ((TextView) convertView.findViewById(android.R.id.text2)).setText(text);
            return convertView;
        }
    }
}
