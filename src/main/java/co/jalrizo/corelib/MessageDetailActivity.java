/*
 * Shows one conversation as a list of sent and received text bubbles and lets the user send,
 * resend, call or view its recipients. The conversation is the static mSummary, set before the
 * activity starts; onStart binds the BackgroundEngine service and onServiceConnected registers the
 * activity as its message handler, so constructMessage can send only after that bind completes.
 * Sent messages are appended to mSummary.messageList, which MessageListAdapter reads directly, so
 * updates just invalidate the list and scroll to the last row. Failed deliveries are flagged per
 * row and resent through a ResendMessageFragment dialog, reusing each recipient's id slot.
 */
package co.jalrizo.corelib;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.fragment.app.FragmentManager;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Implements ResendDialogListener so that onResendMessage below can send a flagged message again
 * to the same recipients.
 */
public class MessageDetailActivity extends AppBaseActivity implements ResendMessageFragment.ResendDialogListener {

    /**
     * modeList and dlg back the number picker used for calling; viewmodeList and viewdlg back the
     * picker used for opening a contact.
     */
    private ListView modeList;
    private ListView viewmodeList;
    private Dialog dlg;
    private Dialog viewdlg;
    private static final String MESSAGE_DETAIL_TAG = "MessageDetail";
    /**
     * Static so the launching code can set the title and the conversation before starting the
     * activity; onCreate reads both, so they must be assigned first.
     */
    public static String mTitle;
    public static MessageSummary mSummary;
    public static boolean finished = false;
    private EditText mSendText;
    ListView mList;
    /**
     * Request code passed with every contact editor intent this activity starts.
     */
    static final int EDIT_CONTACT = 3013;
    /**
     * True only between onServiceConnected and either onServiceDisconnected or onStop.
     */
    boolean mBound = false;
    private BackgroundEngine mService;
    /**
     * Created while the activity is built on the main thread, so runnables posted here run on the
     * main thread, where views may be changed.
     */
    private final Handler mHandler = new android.os.Handler();

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast works only for a service in this process that hands back its LocalBinder;
            // after it, the activity receives the service's message callbacks.
            BackgroundEngine.LocalBinder binder = (BackgroundEngine.LocalBinder) service;
            mService = binder.getService();
            mService.SetMessageHandler(MessageDetailActivity.this);

            // Opening the conversation counts as reading it: the SMS notification is cancelled and
            // the unread count reset, e.g. newMsgCnt 3 becomes 0; with no unread messages the
            // notification is left alone.
            if (mSummary.newMsgCnt > 0) {
                NotificationManager nm = (NotificationManager) mService.getSystemService(Context.NOTIFICATION_SERVICE);
                nm.cancel(mService.getSMNotificationId());
                mSummary.newMsgCnt = 0;
            }

            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Detaches the handler so the service stops calling into this activity while the
            // connection is gone.
            mService.SetMessageHandler(null);
            mBound = false;
        }
    };

    /**
     * Sends msg to one recipient through the bound service and returns the id SendSimpleMessage
     * gives, which the callers store in messageIds; mService must already be bound, since it is
     * used without a check.
     */
    public long constructMessage(String msg, CallDetail details){
        SharedSettings settings = SharedSettings.Instance();
        Profile profile = settings.ActiveProfile();

        long retval = 0;

        // A summary whose profile is still 0 adopts the active profile's id and keeps it, so later
        // sends in this conversation use the same profile even if the active one changes.
        if (mSummary.profile == 0){
            mSummary.profile = profile.ProfileId;
        }

        // Without a contact, reply to the sender of the last message
        String phonenumber;
        if (details == null){
            phonenumber = mSummary.messageList.get(mSummary.messageList.size() - 1).senderId;
        }
        else {
            phonenumber = details.number;
        }

        try {
            MakeCall makecall = new MakeCall();
            // Numbers without letters lose their separators, e.g. "+1 555-0100" becomes
            // "+15550100"; values containing letters go out unchanged, and if the check throws the
            // number is sent as given.
            boolean isAlpha = makecall.containsAlpha(phonenumber);
            if (!isAlpha){
                phonenumber = PhoneNumberUtils.stripSeparators(phonenumber);
            }
        }
        catch (Exception e){}

        retval = mService.SendSimpleMessage(phonenumber, mSummary.profile, msg);
        return retval;
    }

    /**
     * Redraws the conversation 500 ms after being called: notifies the adapter so a changed row
     * count is picked up, then scrolls to the newest row.
     */
    public void ReloadMessageDetail(){
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {

                ((MessageListAdapter)mList.getAdapter()).notifyDataSetChanged();
                mList.invalidateViews();
                // The scroll is posted again so it runs after the list has laid out the new row
                // count; with 5 messages it selects row 4.
                mList.post(new Runnable() {
                    @Override
                    public void run() {
                    mList.setSelection(mList.getCount() - 1);
                    }
                });
            }
        }, 500);
    }

    /**
     * Shows a delivery error for msg one second after being called, then redraws and scrolls to
     * the newest row; the delay runs on mHandler.
     */
    public void ReloadMessages(TextMessage msg){
        // Local class so the message passed in can be carried into the delayed runnable.
        class DelayedRunnable implements Runnable {

            TextMessage msg;
            public DelayedRunnable(TextMessage message){
                msg = message;
            }
            @Override
            public void run() {

                boolean errorFound = false;
                int code = -1;
                // Each map in messageErrors links a message id to a failure flag; for every
                // flagged id, messageCodes is searched for the same id to find its error code.
                Iterator<HashMap<Long, Boolean>> itr = msg.messageErrors.iterator();
                while(itr.hasNext()){

                    HashMap<Long,Boolean> map = itr.next();
                    for (Map.Entry<Long, Boolean> entry : map.entrySet())
                    {
                        Boolean value = entry.getValue();
                        if (value){
                            Long id = entry.getKey();
                            Iterator<HashMap<Long, Integer>> itr_code = msg.messageCodes.iterator();
                            while(itr_code.hasNext()){
                                HashMap<Long,Integer> map_code = itr_code.next();
                                for (Map.Entry<Long, Integer> entry1 : map_code.entrySet())
                                {
                                    Long id_code = entry1.getKey();
                                    if (id.longValue() == id_code.longValue()){
                                        // Later matches overwrite earlier ones, so with several
                                        // failed ids the toast shows the code of the last match,
                                        // and it stays -1 if no code matches. Example: errors
                                        // {7=true} and codes {7=403} give 403.
                                        code = entry1.getValue();
                                    }
                                }
                            }

                            errorFound = true;
                        }
                    }
                }

                if (errorFound == true){

                    // The code is appended to the message_error text, e.g. " 403", or " -1" when
                    // no code matched.
                    String error_msg = getString(R.string.message_error) + String.format(" %d", code);

                    Toast toast = Toast.makeText(MessageDetailActivity.this, error_msg, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0 ,0);
                    toast.show();
                }
                // Only invalidates, without notifying the adapter, so it redraws the rows already
                // counted.
                mList.invalidateViews();
                mList.post(new Runnable() {
                    @Override
                    public void run() {
                        mList.setSelection(mList.getCount() - 1);
                    }
                });
            }
        }

        mHandler.postDelayed(new DelayedRunnable(msg), 1000);
    }

    /**
     * Redraws the visible rows without rechecking the row count; ShowResendMessage schedules it
     * one second after the resend dialog opens.
     */
    public void RefreshList(){
        mList.invalidateViews();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reset on every creation of the activity.
        finished = false;
        setContentView(R.layout.message_detail);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        Config config = SharedSettings.Instance().GetConfig();
        // The theme color tints both the title text and the overflow icon.
        toolbar.setTitleTextColor(config.ThemeColor());

        //Use this to style the overflow menu icon...
        Drawable drawable = toolbar.getOverflowIcon();
        drawable.setColorFilter(config.ThemeColor(), PorterDuff.Mode.SRC_IN);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(mTitle);

        mList = (ListView)findViewById(R.id.message_list_view);
        // The adapter holds the same list object as mSummary.messageList, so appending to that
        // list is enough for a new message to appear after a redraw.
        MessageListAdapter adapt = new MessageListAdapter(this, mSummary.messageList);
        mList.setAdapter(adapt);

        mSendText = (EditText)findViewById(R.id.message_text);

        ImageButton btn = (ImageButton)findViewById(R.id.btn_send);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sending is refused with a toast when the active profile has SIP SMS disabled,
                // and silently skipped when the text box is empty.
                try{
                    SharedSettings settings = SharedSettings.Instance();
                    if (settings.ActiveProfile().EnableSipSMS == false){
                        Toast toast = Toast.makeText(MessageDetailActivity.this, getString(R.string.no_sms_profile), Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0 ,0);
                        toast.show();
                        return;
                    }

                    TextMessage msg = new TextMessage();

                    msg.messageText = mSendText.getText().toString();
                    if (msg.messageText.equals("")){
                        return;
                    }

                    msg.date = new Date();

                    long messageId;
                    // One send per recipient, in callDetailList order, so index i of messageIds
                    // belongs to recipient i; onResendMessage relies on this pairing. With two
                    // recipients messageIds gets two ids.
                    for (CallDetail detail : mSummary.callDetailList) {
                        messageId = constructMessage(msg.messageText, detail);
                        msg.messageIds.add(new Long(messageId));
                    }

                    // The message is shown as soon as the sends are started, before any delivery
                    // result arrives.
                    mSummary.messageList.add(msg);

                    // Moving the summary to the end of MessageSummaryList leaves the conversation
                    // with the latest send last.
                    int index = settings.MessageSummaryList().indexOf(mSummary);
                    settings.MessageSummaryList().remove(index);
                    settings.MessageSummaryList().add(mSummary);

                    mList.invalidateViews();
                    mList.post(new Runnable() {
                        @Override
                        public void run() {
                            mList.setSelection(mList.getCount() - 1);
                        }
                    });
                    // Cleared only after the sends and list update, so if any step throws the
                    // typed text stays in the box.
                    mSendText.setText("");
                }
                catch(Exception e){}
            }
        });

        // Opens the conversation scrolled to its newest message once the list has been laid out.
        mList.post(new Runnable() {
            @Override
            public void run() {
                mList.setSelection(mList.getCount() - 1);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.message_detail_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        try{
            SharedSettings S = SharedSettings.Instance();
            Config cfg = S.GetConfig();

            // The call icon is tinted only when sessioncloud is set; the color is themecolor when
            // it parses, otherwise brandtext, and any failure leaves the icon untinted.
            if (cfg.sessioncloud){
                int themecolor = 0;
                try {
                    themecolor = cfg.themecolor == ""? getResources().getColor(R.color.brandtext) : Color.parseColor(cfg.themecolor);
                }
                catch (Exception e) {
                    themecolor = getResources().getColor(R.color.brandtext);
                }

                MenuItem item = menu.findItem(R.id.call_contact);
                Drawable icon = item.getIcon();
                // mutate gives this icon its own state, so the tint does not spread to other uses
                // of the same drawable resource.
                icon.mutate();
                icon.setColorFilter(themecolor, PorterDuff.Mode.SRC_IN);
                item.setIcon(icon);
            }
        }
        catch(Exception e){}

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        SharedSettings S = SharedSettings.Instance();
        Config cfg = S.GetConfig();

        int id = item.getItemId();
        // Up navigates to the parent activity declared for this one.
        if (id == android.R.id.home) {
            NavUtils.navigateUpFromSameTask(this);
            return true;
        }
        else if (id == R.id.call_contact){
            // One recipient is dialled straight away through MakeCall with the bound service;
            // several open a picker dialog first.
            if (mSummary.callDetailList.size() == 1){
                CallDetail detail = mSummary.callDetailList.get(0);
                MakeCall makecall = new MakeCall();
                makecall.DialNumber(detail.name, detail.phonetype, detail.contactId, detail.number, mService, MessageDetailActivity.this);
            }
            else
                ShowContactDialog(mSummary.callDetailList);
            return true;
        }
        else if (id == R.id.view_contact){
            if (mSummary.callDetailList.size() == 1){
                try {

                    Intent addContactIntent = new Intent(Intent.ACTION_EDIT, ContactsContract.Contacts.CONTENT_URI);
                    CallDetail detail = mSummary.callDetailList.get(0);
                    Uri mNewContactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(detail.contactId));
                    addContactIntent.setData(mNewContactUri);

                    startActivityForResult(addContactIntent, EDIT_CONTACT);
                }
                catch (Exception e){}
            }
            else{
                ShowViewContactDialog(mSummary.callDetailList);
            }
            return true;
        }
        else if (id == R.id.help_menu){
            if (cfg.sessioncloud == false) {
                Intent in = new Intent(this, Help.class);
                startActivity(in);
            }
            else{
                Intent in = new Intent(this, Help.class);
                startActivity(in);
            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Lists the recipients and dials the one tapped through MakeCall with the bound service; the
     * dialog closes whether or not dialling throws.
     */
    public void ShowContactDialog(final ArrayList<CallDetail> tmplist)
    {

        dlg = new Dialog(MessageDetailActivity.this);
        dlg.setTitle(getString(R.string.select_number));

        modeList = new ListView(MessageDetailActivity.this);
        modeList.setAdapter(new ContactAdapter(tmplist));
        // Transparent selector and no divider so each row shows only the diallist_row layout.
        modeList.setSelector(android.R.color.transparent);
        modeList.setDivider(null);

        modeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> myAdapter, View myView, int position, long mylng) {
                try {
                    CallDetail detail = tmplist.get(position);
                    MakeCall makecall = new MakeCall();
                    makecall.DialNumber(detail.name, detail.phonetype, detail.contactId, detail.number, mService, MessageDetailActivity.this);
                    dlg.dismiss();
                } catch (Exception e) {
                    dlg.dismiss();
                }

            }
        });
        dlg.setContentView(modeList);
        dlg.show();
    }

    /**
     * Same picker as ShowContactDialog, but a tap opens the chosen contact in the editor instead
     * of dialling.
     */
    public void ShowViewContactDialog(final ArrayList<CallDetail> tmplist)
    {

        viewdlg = new Dialog(MessageDetailActivity.this);
        viewdlg.setTitle(getString(R.string.select_number));

        viewmodeList = new ListView(MessageDetailActivity.this);
        viewmodeList.setAdapter(new ContactAdapter(tmplist));
        viewmodeList.setSelector(android.R.color.transparent);
        viewmodeList.setDivider(null);

        viewmodeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> myAdapter, View myView, int position, long mylng) {
                try {

                    Intent addContactIntent = new Intent(Intent.ACTION_EDIT, ContactsContract.Contacts.CONTENT_URI);
                    CallDetail detail = tmplist.get(position);
                    Uri mNewContactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(detail.contactId));
                    addContactIntent.setData(mNewContactUri);
                    startActivityForResult(addContactIntent, EDIT_CONTACT);

                    viewdlg.dismiss();

                } catch (Exception e) {
                    viewdlg.dismiss();
                }

            }
        });
        viewdlg.setContentView(viewmodeList);
        viewdlg.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The handler detached in onPause is attached again; before the first bind,
        // onServiceConnected attaches it.
        if (mService != null) {
            mService.SetMessageHandler(this);
        }
    }

    @Override
    protected void onPause() {
        try{
            super.onPause();
            mService.SetMessageHandler(null);
        }
        catch (Exception e){}
    }

    @Override
    protected void onStart(){
        super.onStart();
        Intent intent = new Intent(this, BackgroundEngine.class);
        // Bound through the application context, with BIND_AUTO_CREATE starting the service if
        // needed; onStop unbinds through the same context so the pairing matches.
        getApplicationContext().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop(){
        super.onStop();
        try{
            // mBound turns true only in onServiceConnected; the binding from onStart is undone
            // even before that.
            getApplicationContext().unbindService(mConnection);
            mBound = false;
        }
        catch (Exception e){}
    }

    /**
     * Feeds the conversation to the ListView, choosing an incoming or outgoing row layout per
     * message and marking failed deliveries with a resend button.
     */
    private class MessageListAdapter extends BaseAdapter {

        private ArrayList<TextMessage> mMessageList = null;
        /**
         * Dates show as medium date with short time in the device locale.
         */
        private DateFormat mFormatter = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
        private LayoutInflater mInflater;
        private static final int TYPE_ME = 0;
        private static final int TYPE_THEM = 1;

        public MessageListAdapter(Context context, ArrayList<TextMessage> messageList){
            this.mMessageList = messageList;
            this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewgroup) {

            try {
                // convertView is reused only as given; getViewTypeCount and getItemViewType make
                // the ListView pass back a row of the same type, so an incoming row is never
                // refilled as an outgoing one.
                int type = getItemViewType(position);
                TextMessage textm = (TextMessage) this.getItem(position);
                switch (type) {
                    case TYPE_ME:
                        if (convertView == null)
                            convertView = mInflater.inflate(R.layout.message_detail_row_out, null);

                        break;
                    case TYPE_THEM:
                        if (convertView == null)
                            convertView = mInflater.inflate(R.layout.message_detail_row_in, null);
                        break;
                    default:
                        break;
                }

                TextView date = (TextView) convertView.findViewById(R.id.datePosted);
                date.setText(mFormatter.format(textm.date));

                TextView msg = (TextView) convertView.findViewById(R.id.messageText);
                TextView delivery_fail = (TextView) convertView.findViewById(R.id.deliver_failure);

                msg.setText(textm.messageText);

                // The resend button and failure label are looked up by id and may be absent from a
                // row layout, hence the null checks below.
                final ImageButton btn_msg_img = (ImageButton) convertView.findViewById(R.id.outgoing_msg_img);
                final TextMessage message = textm;

                boolean deliver_error = false;
                // Any true flag in any map marks the message as failed, e.g.
                // [{11=false},{12=true}] counts as failed.
                Iterator<HashMap<Long, Boolean>> itr = textm.messageErrors.iterator();
                while(itr.hasNext()){

                    HashMap<Long,Boolean> map = itr.next();
                    for (Map.Entry<Long, Boolean> entry : map.entrySet())
                    {
                        Boolean value = entry.getValue();
                        if (value){deliver_error = true;}
                    }
                }

                if (deliver_error == false){
                    // Uses & so both null checks are always evaluated; both views must exist for
                    // either to change.
                    if ((delivery_fail != null) & (btn_msg_img != null)){
                        // A recycled row can still show the failure state of an earlier message,
                        // so a delivered message clears it here.
                        btn_msg_img.setVisibility(View.GONE);
                        delivery_fail.setText("");
                    }
                }
                else{
                    if ((delivery_fail != null) & (btn_msg_img != null)) {
                        delivery_fail.setText(getString(R.string.deliver_fail));
                        delivery_fail.setTextColor(Color.RED);
                        btn_msg_img.setVisibility(View.VISIBLE);
                    }
                }

                if (btn_msg_img != null) {

                    // The flags are read again on click because they can change after the row was
                    // drawn, for example when onResendMessage clears them.
                    btn_msg_img.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                boolean deliver_error = false;
                                Iterator<HashMap<Long, Boolean>> itr = message.messageErrors.iterator();
                                while (itr.hasNext()) {

                                    HashMap<Long, Boolean> map = itr.next();
                                    for (Map.Entry<Long, Boolean> entry : map.entrySet()) {
                                        Boolean value = entry.getValue();
                                        if (value) {
                                            deliver_error = true;
                                        }
                                    }
                                }

                                if (deliver_error == true) {
                                    ShowResendMessage(message);
                                }
                            }
                            catch (Exception e){}
                        }
                    });
                }
            }
            catch(Exception e){}
            return convertView;
        }

        /**
         * Opens the resend dialog for the message and redraws the list a second later so its rows
         * reflect the current flags.
         */
        public void ShowResendMessage(TextMessage message){

            FragmentManager fm = getSupportFragmentManager();
            ResendMessageFragment fragment = new ResendMessageFragment();
            fragment.message = message;
            fragment.mDetails = getString(R.string.resend_message);
            fragment.show(fm, "");

            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    RefreshList();
                }
            }, 1000);
        }

        /**
         * Incoming messages use TYPE_THEM and the rest TYPE_ME; both values must stay within 0 to
         * getViewTypeCount() - 1.
         */
        @Override
        public int getItemViewType(int position) {
            TextMessage item = (TextMessage)getItem(position);
            return item.incoming ? TYPE_THEM : TYPE_ME;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        /**
         * Swaps the backing list and notifies the ListView; setting the field alone would not
         * redraw.
         */
        public void setMessageList(ArrayList<TextMessage> messageList){
            this.mMessageList = messageList;
            this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return this.mMessageList.size();
        }

        @Override
        public Object getItem(int arg0) {
            return this.mMessageList.get(arg0);
        }

        @Override
        public long getItemId(int arg0) {
            return 0;
        }
    }

    /**
     * Resends the message to every recipient and writes each new id into the slot of the old one,
     * e.g. ids [11,12] become the two new ids in the same order.
     */
    @Override
    public void onResendMessage(TextMessage message) {
        try {

            Long oldMessageId;
            long newMessageId;

            // Clearing the flags and codes first makes the row draw as delivered again on its next
            // redraw.
            message.messageErrors.clear();
            message.messageCodes.clear();

            int i = 0;

            for (CallDetail d : MessageDetailActivity.mSummary.callDetailList) {
                // Position i of messageIds belongs to recipient i, as in the send button; a
                // message with fewer ids than recipients stops the loop at the first missing slot.
                oldMessageId = message.messageIds.get(i);
                newMessageId = constructMessage(message.messageText, d);
                message.messageIds.set(i, newMessageId);
                i++;
            }
        }
        catch (Exception e){}
    }

    /**
     * Row adapter for the recipient pickers: shows the phone type and the name, or the number when
     * the name is null.
     */
    class ContactAdapter extends ArrayAdapter<CallDetail> {

        private ArrayList<CallDetail> mChipList;
        private ArrayList<String> mTypes;

        ContactAdapter(ArrayList<CallDetail> list) {
            super(MessageDetailActivity.this, R.layout.diallist_row, list);
            mChipList = list;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = MessageDetailActivity.this.getLayoutInflater();
            // A fresh row is inflated on every call rather than reusing convertView.
            View view = inflater.inflate(R.layout.diallist_row, parent, false);
            TextView phonetype = (TextView)view.findViewById(R.id.phone_type);
            TextView number = (TextView)view.findViewById(R.id.phone_sip_number);
            CallDetail chip = mChipList.get(position);
            phonetype.setText(chip.phonetype);
            number.setText(chip.name == null? chip.number : chip.name);

            return view;
        }
    }

    /**
     * Builds the same rows as ContactAdapter for the same list of recipients.
     */
    class ViewContactAdapter extends ArrayAdapter<CallDetail> {

        private ArrayList<CallDetail> mChipList;
        private ArrayList<String> mTypes;

        ViewContactAdapter(ArrayList<CallDetail> list) {
            super(MessageDetailActivity.this, R.layout.diallist_row, list);
            mChipList = list;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = MessageDetailActivity.this.getLayoutInflater();
            View view = inflater.inflate(R.layout.diallist_row, parent, false);
            TextView phonetype = (TextView)view.findViewById(R.id.phone_type);
            TextView number = (TextView)view.findViewById(R.id.phone_sip_number);
            CallDetail chip = mChipList.get(position);
            phonetype.setText(chip.phonetype);
            number.setText(chip.name == null? chip.number : chip.name);

            return view;
        }
    }
}
