package co.jalrizo.fcmstub;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;

import com.google.firebase.messaging.RemoteMessage;

import co.jalrizo.corelib.SessionPushMessaging;

/**
 * Stands in for Firebase Cloud Messaging, which cannot be reached here: it takes the push messages
 * that the push server (stubs/parse-server) queued for a device token in its class PushMessages,
 * and hands a message's data to the app's SessionPushMessaging as a RemoteMessage, as FCM does.
 */
public class Fcm {
    static final String SERVER = "http://127.0.0.1:1337/parse";

    /** Hands one data message to the app's messaging service. */
    public static void Deliver(Map<String, String> data) {
        // Runs onMessageReceived on the calling thread, while FCM calls it on a background thread.
        SessionPushMessaging service = Robolectric.buildService(SessionPushMessaging.class).create().get();
        service.onMessageReceived(new RemoteMessage.Builder("fcm").setData(data).build());
    }

    /** Takes the messages queued for the device token off the push server, oldest first. */
    public static List<Map<String, String>> Take(String deviceToken) throws Exception {
        String where = URLEncoder.encode(new JSONObject().put("deviceToken", deviceToken).toString(), "UTF-8");
        JSONArray queued = Rest("GET", "/classes/PushMessages?order=createdAt&where=" + where, null).getJSONArray("results");
        List<Map<String, String>> messages = new ArrayList<>();
        for (int i = 0; i < queued.length(); i++) {
            JSONObject message = queued.getJSONObject(i);
            Map<String, String> data = new TreeMap<>();
            JSONObject fields = message.getJSONObject("data");
            for (Iterator<String> keys = fields.keys(); keys.hasNext(); ) {
                String key = keys.next();
                data.put(key, fields.getString(key));
            }
            messages.add(data);
            Rest("DELETE", "/classes/PushMessages/" + message.getString("objectId"), null);
        }
        return messages;
    }

    /** A REST request to the push server with its master key. */
    public static JSONObject Rest(String method, String path, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(SERVER + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("X-Parse-Application-Id", "YOUR_PARSE_APPLICATION_ID");
        c.setRequestProperty("X-Parse-Master-Key", "test-master-key");
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            in.transferTo(text);
            if (c.getResponseCode() >= 400) throw new IllegalStateException(method + " " + path + ": " + text);
            return new JSONObject(text.toString("UTF-8"));
        } finally {
            c.disconnect();
        }
    }
}
