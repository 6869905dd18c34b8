/*
 * Builds and posts the incoming call notification. The constructor prepares one NotificationCompat
 * builder with a full-screen intent to CallScreen and the default ringtone. It also adds Decline
 * and Accept actions that send broadcasts with the two action strings below.
 * UpdateIncomingCallNotification cancels the posted notification and posts it again with new text
 * and a new time, while CancelIncomingCallNotif removes it. Both use the same fixed ID, so posting
 * again replaces the earlier notification rather than adding a second one.
 */
package co.jalrizo.corelib;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;

import androidx.core.app.NotificationCompat;

public class IncomingCallNotification {
    private NotificationManager mManager;
    private Context mContext;
    private NotificationCompat.Builder mIncomingCallNotif ;
    private static int INCOMING_CALL_NOTIFICATION_ID = 7613;

    /**
     * Each action string is the package name with the suffix appended directly, with no separator;
     * a receiver must register exactly these strings.
     */
    public static String INCOMING_CALL_ACCEPT_INTENT = SessionTalkApp.getContext().getPackageName() + "INCOMING_CALL_ACCEPT_INTENT";
    public static String INCOMING_CALL_REJECT_INTENT = SessionTalkApp.getContext().getPackageName() + "INCOMING_CALL_REJECT_INTENT";

    public IncomingCallNotification(Context context) {
        this.mContext = context;
        mManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);


        Intent activeCall = new Intent(context, CallScreen.class);
        activeCall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);


        // FLAG_IMMUTABLE meets the mutability flag that Android 12 requires on every
        // PendingIntent; FLAG_UPDATE_CURRENT refreshes the extras of an existing matching one.
        PendingIntent onClickActiveCall = PendingIntent.getActivity(context, 0, activeCall,PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String packagename = context.getApplicationContext().getPackageName().toString();
        Config cfg = SharedSettings.Instance().GetConfig();
        // The channel id is the package name plus _incomingcall; on Android 8 and later, the
        // notification shows only if a channel with that id exists.
        mIncomingCallNotif = new NotificationCompat.Builder(context,packagename+"_incomingcall")
                .setOngoing(false)
                .setAutoCancel(false)
                .setSmallIcon(R.drawable.callnotification)
                .setFullScreenIntent(onClickActiveCall,true)
                .setColor(cfg.ThemeColor())
                .setContentTitle("Incoming Call")
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE),AudioManager.STREAM_RING)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .addAction(0, mContext.getString(R.string.decline), RejectCallBroadcast())
                .addAction(0, mContext.getString(R.string.accept), AcceptCallBroadcast());

    }

    /**
     * Accept and reject share request code 0, but their actions differ. They are therefore two
     * distinct PendingIntents, and neither overwrites the other's extra.
     */
    public PendingIntent AcceptCallBroadcast() {
        Intent intent =  new Intent(IncomingCallNotification.INCOMING_CALL_ACCEPT_INTENT);

        intent.putExtra("incomingcall","accept");
        return  PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public PendingIntent RejectCallBroadcast() {
        Intent intent =  new Intent(IncomingCallNotification.INCOMING_CALL_REJECT_INTENT);
        intent.putExtra("incomingcall","reject");
        return  PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    }

    public void CancelIncomingCallNotif() {
        mManager.cancel(INCOMING_CALL_NOTIFICATION_ID);
    }

    /**
     * Any failure while posting is swallowed, so a caller cannot tell whether the notification
     * appeared.
     */
    public void UpdateIncomingCallNotification(String text) {
        try {
            CancelIncomingCallNotif();

            mIncomingCallNotif.setWhen(System.currentTimeMillis());
            mIncomingCallNotif.setContentText(text);
            Intent notificationIntent = new Intent(mContext, CallScreen.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            Notification notification = mIncomingCallNotif.build();

            mIncomingCallNotif.setFullScreenIntent(pendingIntent, true);

            mManager.notify(INCOMING_CALL_NOTIFICATION_ID, notification);
        } catch (Exception e) {
        }
    }
}
