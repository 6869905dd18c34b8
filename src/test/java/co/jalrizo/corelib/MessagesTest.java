package co.jalrizo.corelib;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import co.jalrizo.apprunner.AppTestRunner;
import co.jalrizo.enginestub.ShadowRegistrationControl;

@RunWith(AppTestRunner.class)
public class MessagesTest {
    /**
     * Kept so tearDown can take the same service and screens through their lifecycle; detail stays
     * null unless a test opened a conversation.
     */
    ServiceController<BackgroundEngine> service;
    ActivityController<SessionTalkActivity> main;
    ActivityController<MessageDetailActivity> detail;
    Messages messages;

    /** Lets the main and engine threads run for the given time of the app's clock. */
    static void Settle(long ms) {
        // Works in 100 ms steps: Settle(2000) runs 20 rounds, and any value from 1 to 100 still
        // runs one.
        for (long t = 0; t < ms; t += 100) {
            // Drains tasks already due on every looper, the engine's included, before the main
            // clock moves on.
            for (Looper l : ShadowLooper.getAllLoopers()) {
                shadowOf(l).idle();
            }
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(BackgroundEngine.class).create();
        BackgroundEngine engine = service.get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BackgroundEngine.class), engine.onBind(new Intent()));
        Profile account = new Profile();
        account.Domain = "127.0.0.1";
        account.Username = "100";
        account.AccountEnabled = true;
        account.EnableSipSMS = true;
        // These lists are static state shared across tests, so leftovers would change what is sent
        // and listed.
        SharedSettings.Instance().SipAccounts().clear();
        SharedSettings.Instance().SipAccounts().add(account);
        SharedSettings.Instance().MessageSummaryList().clear();
        ShadowRegistrationControl.messages.clear();

        main = Robolectric.buildActivity(SessionTalkActivity.class).setup();
        main.get().findViewById(R.id.tab_messages).performClick();
        // the app comes to the foreground: the engine starts its user agent
        SessionTalkApp.ApplicationLifeCycle().onStart();
        Settle(2000);
        messages = (Messages) main.get().getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @After
    public void tearDown() {
        if (detail != null) {
            detail.pause().stop().destroy();
        }
        main.pause().stop().destroy();
        service.destroy();
        SharedSettings.Instance().SipAccounts().clear();
    }

    /** Opens the conversation the Messages screen started, as the system would. */
    MessageDetailActivity OpenStarted() {
        // The intent carries whatever the Messages screen put in it, so the conversation opens
        // with the same extras.
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        detail = Robolectric.buildActivity(MessageDetailActivity.class, next).setup();
        Settle(500);
        return detail.get();
    }

    /** Starts a new conversation with number from the Messages screen and sends text in it. */
    MessageDetailActivity Send(String number, String text) {
        messages.NewMessage();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(ask).getView()).setText(number);
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the posted click so the conversation's start is recorded before OpenStarted reads
        // it.
        ShadowLooper.idleMainLooper();
        MessageDetailActivity conversation = OpenStarted();
        ((EditText) conversation.findViewById(R.id.message_text)).setText(text);
        conversation.findViewById(R.id.btn_send).performClick();
        Settle(1500);
        return conversation;
    }

    static View Row(MessageDetailActivity conversation, int position) {
        ListView list = conversation.findViewById(R.id.message_list_view);
        // A null convertView makes the adapter build a fresh row from its current data, without
        // the ListView needing a layout pass.
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void textSentFromConversationIsMarkedSentAndEmptyTextIsNot() {
        MessageDetailActivity conversation = Send("2002", "hi");
        // Each send is recorded as URI plus text; the dialled number and the account's domain form
        // the URI.
        assertEquals(Arrays.asList("sip:2002@127.0.0.1 hi"), ShadowRegistrationControl.messages);
        assertEquals("", ((TextView) Row(conversation, 0).findViewById(R.id.deliver_failure)).getText().toString());
        // The first message's stored error flag is FALSE after a successful send.
        assertEquals(Boolean.FALSE, MessageDetailActivity.mSummary.messageList.get(0).messageErrors.get(0).values().iterator().next());

        // Pressing send again with the text field now empty must neither send nor add a message.
        conversation.findViewById(R.id.btn_send).performClick();
        Settle(500);
        assertEquals(1, ShadowRegistrationControl.messages.size());
        assertEquals(1, MessageDetailActivity.mSummary.messageList.size());
    }

    @Test
    public void failedTextIsMarkedFailedAndResent() {
        // a number of separators only leaves no user to send to
        MessageDetailActivity conversation = Send("-", "hi");
        // The number's separators are stripped, so the user part of the URI is empty.
        assertEquals(Arrays.asList("sip:@127.0.0.1 hi"), ShadowRegistrationControl.messages);
        View row = Row(conversation, 0);
        assertEquals(conversation.getString(R.string.deliver_fail),
                ((TextView) row.findViewById(R.id.deliver_failure)).getText().toString());

        // Tapping the failed message's image opens a resend dialog fragment registered under the
        // empty tag.
        row.findViewById(R.id.outgoing_msg_img).performClick();
        Settle(100);
        DialogFragment resend = (DialogFragment) conversation.getSupportFragmentManager().findFragmentByTag("");
        ((AlertDialog) resend.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Settle(1500);
        assertEquals(2, ShadowRegistrationControl.messages.size());
        // The resend repeats the first message exactly.
        assertEquals(ShadowRegistrationControl.messages.get(0), ShadowRegistrationControl.messages.get(1));
    }

    @Test
    public void receivedTextAppearsInListAndConversationWithTextNotice() {
        ListView list = messages.getListView();
        // Starts empty because setUp cleared MessageSummaryList.
        assertEquals(0, list.getCount());

        ShadowRegistrationControl.incomingText("2002", "hello");
        Settle(1000);
        assertEquals(1, list.getCount());
        TextView row = (TextView) list.getAdapter().getView(0, null, list).findViewById(android.R.id.text2);
        assertEquals("hello", row.getText().toString());
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notice = shadowOf(nm).getNotification(service.get().getSMNotificationId());
        // Incoming texts are posted on the channel named after the package with a "_text" suffix.
        assertEquals(RuntimeEnvironment.getApplication().getPackageName() + "_text", notice.getChannelId());
        assertEquals("hello", shadowOf(notice).getContentText().toString());

        list.performItemClick(list.getChildAt(0), 0, 0);
        MessageDetailActivity conversation = OpenStarted();
        assertEquals("hello", ((TextView) Row(conversation, 0).findViewById(R.id.messageText)).getText().toString());
    }
}
