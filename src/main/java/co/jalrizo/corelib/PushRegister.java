package co.jalrizo.corelib;

import android.os.AsyncTask;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the push server to take over incoming calls for one profile: it sends the profile's SIP
 * data and this device's push token. The outcome arrives later as a "registration" push message.
 */
public class PushRegister extends AsyncTask<RegistrationControl.PushData, Void, String> {

    private static String pushregister = "/parse/functions/PushRegister";

    @Override
    public String doInBackground(RegistrationControl.PushData... params) {
        try {
            Profile p = params[0].SipProfile();
            JSONObject json = new JSONObject();
            json.put("identifier", p.ProfileId);
            json.put("deviceToken", SharedSettings.Instance().UserPrefs().deviceToken);
            json.put("mode", p.PushRegistrationMode);
            json.put("username", p.Username);
            json.put("authuser", p.Authuser);
            json.put("password", p.Password);
            json.put("domain", p.Domain);
            json.put("subdomain", p.Subdomain);
            json.put("proxy", p.Proxy);
            json.put("transport", p.Transport);
            json.put("expiry", p.RegExpiry);

            Post(params[0].Url() + pushregister, json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void onPostExecute(String result) {

    }

    /**
     * Posts the JSON body to a push-server function and returns the "result" value of the reply,
     * or null when the request fails or the status is not 200. Failures are only printed.
     */
    public static Object Post(String theurl, JSONObject json) {
        HttpURLConnection conn = null;
        try {
            String body = json.toString();
            URL url = new URL(theurl);

            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            byte[] data = body.getBytes("utf-8");

            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Content-Length", String.valueOf(data.length));
            conn.setRequestProperty("X-Parse-Application-Id", "YOUR_PARSE_APPLICATION_ID");

            OutputStream out = new BufferedOutputStream(conn.getOutputStream());
            out.write(data);
            out.flush();
            out.close();

            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }
                reader.close();
                return new JSONObject(sb.toString()).opt("result");
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (conn != null)
                conn.disconnect();
        }
        return null;
    }
}
