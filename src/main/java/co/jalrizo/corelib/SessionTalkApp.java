/*
 * The constructor stores the instance in a static field, so getContext works from any class once
 * the Application object exists. Other classes build broadcast action names from
 * getContext().getPackageName(), so their static fields depend on this. onCreate then creates
 * three notification channels, attaches the process lifecycle observer, and starts Firebase and
 * then Parse. The engine slot and the call display list stay null or empty until other code fills
 * them.
 */
package co.jalrizo.corelib;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.parse.Parse;

import java.util.HashMap;

/**
 * Application subclass that holds process-wide statics: the engine, the call display list and the
 * lifecycle observer. It also creates the notification channels and starts Parse and Firebase with
 * options taken from resources.
 */
public class SessionTalkApp extends Application{

    /**
     * Null until SetEngine is called. Engine() returns whatever was last set, including null.
     */
    private static BackgroundEngine mEngine;
    /**
     * One plain HashMap shared by every caller of CallDisplayList. Callers get the live map, not a
     * copy, and it has no locking.
     */
    private static HashMap<Integer, CallDisplayInfo> mDisplayList = new HashMap<Integer, CallDisplayInfo>();

    public static BackgroundEngine Engine() {

        return mEngine;
    }

    public static void SetEngine(BackgroundEngine engine) {

        mEngine = engine;
    }


    public static HashMap<Integer, CallDisplayInfo> CallDisplayList() {

        return mDisplayList;
    }


    private static SessionTalkApp instance;
    private static SessionTalkLifeCycleObserver lifeCycleObserver_;

    public SessionTalkApp() {
        // Android creates the Application object before activities, services and receivers, so
        // getContext is non-null for them. A static initializer that runs before this constructor
        // would get null.
        instance = this;
    }

    public static Context getContext() {
        return instance;
    }

    public static SessionTalkLifeCycleObserver ApplicationLifeCycle() {
        return lifeCycleObserver_;
    }

    public static String TlsIntentName() {

        // Joins the package name and suffix with no separator, e.g. "com.example.app" gives
        // "com.example.appTLS_ERROR". StopAppIntentName builds its name the same way.
        return SessionTalkApp.getContext().getPackageName()+"TLS_ERROR";
    }

    public static String StopAppIntentName() {

        return SessionTalkApp.getContext().getPackageName()+"ACTION_STOP_APP";
    }

    private void createNotificationChannel(String channelId) {
        // Notification channels exist only from API 26. Below that level this method does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.channel_name);
            String description = getString(R.string.channel_description);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(channelId, name,
                    importance);
            // A null sound and disabled vibration make notices on this default channel silent.
            channel.setSound(null, null);
            channel.setVibrationPattern(new long[]{ 0 });
            channel.enableVibration(false);

            // Register the channel with the system. You can't change the importance
            // or other notification behaviors after this.
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    private void createTextNotificationChannel(String channelId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.text_channel_name);
            String description = getString(R.string.text_channel_description);
            // High importance lets text notices show as heads-up alerts, unlike the default
            // channel.
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(channelId, name,
                    importance);

            channel.setVibrationPattern(new long[]{ 0 });
            channel.enableVibration(true);

            // Register the channel with the system. You can't change the importance
            // or other notification behaviors after this.
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }
    private void createIncomingNotificationChannel(String channelId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.incoming_channel_name);

            // The incoming-call channel also uses high importance, under the id with the
            // "_incomingcall" suffix.
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(channelId, name,
                    importance);

            channel.setVibrationPattern(new long[]{ 0 });
            channel.enableVibration(true);

            // Register the channel with the system. You can't change the importance
            // or other notification behaviors after this.
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            Log.v("Main Application", "onCreate");
            Context context_ = getApplicationContext();
            String channelId = context_.getPackageName();

            // Channels are created first, so that the ids "package name", "package name + _text"
            // and "package name + _incomingcall" exist before anything posts to them.
            createNotificationChannel(channelId);

            channelId = context_.getPackageName()+"_text";

            createTextNotificationChannel(channelId);

            channelId = context_.getPackageName()+"_incomingcall";

            createIncomingNotificationChannel(channelId);


            // The observer is created before it is added. ApplicationLifeCycle returns null until
            // this line has run.
            lifeCycleObserver_ = new SessionTalkLifeCycleObserver(this, ProcessLifecycleOwner.get().getLifecycle());
            ProcessLifecycleOwner.get().getLifecycle().addObserver(lifeCycleObserver_);

            String apikey = getResources().getString(R.string.firebase_apikey),
                    projectID  = getResources().getString(R.string.firebase_projectid),
                    applicationId = getResources().getString(R.string.firebase_appId),
                    dbURL = getResources().getString(R.string.firebase_databaseurl);

            // Firebase options come from string resources and initialize the default FirebaseApp.
            FirebaseOptions options = new FirebaseOptions.Builder()

                    .setApiKey(apikey)
                    .setProjectId(projectID)
                    .setApplicationId(applicationId)
                    .setDatabaseUrl(dbURL)
                    .build();

            // If this call throws, the catch below also skips the Parse setup.
            FirebaseApp.initializeApp(this, options);

            // The Parse back end, from string resources. The code pins objects and queries the
            // local datastore, which only the Builder's flag turns on.
            Parse.initialize(new Parse.Configuration.Builder(this)
                    .applicationId(getString(R.string.parse_application_id))
                    .server(getString(R.string.parse_server_url))
                    .enableLocalDataStore()
                    .build());


        } catch (Exception e) { e.printStackTrace(); }
    }
}
