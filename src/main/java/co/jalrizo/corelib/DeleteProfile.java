/*
 * Deletes a push profile on a server off the main thread. doInBackground joins the base address
 * from the first DeletePushData with a fixed function path, and DeletePushAccount POSTs a JSON
 * body holding the profile number as "identifier". Errors are printed and swallowed, and the
 * connection, once opened, is disconnected in every case. The task yields null to an empty
 * onPostExecute, so callers learn nothing of the outcome.
 */
package co.jalrizo.corelib;

import android.os.AsyncTask;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class DeleteProfile extends AsyncTask<RegistrationControl.DeletePushData, Void, String> {

    private static String deleteprofile = "/parse/functions/DeleteProfile";

    @Override
    public String doInBackground(RegistrationControl.DeletePushData... urls) {
        // Only the first argument is used; called with none, urls[0] throws.
        String push_url = urls[0].Url() + deleteprofile;

        DeletePushAccount(push_url, urls[0].Profile());

        return null;
    }

    @Override
    public void onPostExecute(String result) {

    }

    public void DeletePushAccount(String theurl, int profile) {
        URL url;
        HttpURLConnection conn = null;

        try {
            SharedSettings.Instance().UserPrefs();
            JSONObject json = new JSONObject();

            // The body is the single pair identifier to profile, so profile 4 gives
            // {"identifier":4}.
            json.put("identifier", profile);

            String dados = json.toString();
            url = new URL(theurl);

            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            String postLength = String.valueOf(dados.length());

            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Content-Length", postLength);

            conn.setRequestProperty("X-Parse-Application-Id", "YOUR_PARSE_APPLICATION_ID");

            OutputStream dataout = new BufferedOutputStream(conn.getOutputStream());
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(dataout, "utf-8"));
            writer.write(dados);
            writer.flush();
            writer.close();
            dataout.close();

            // Reading the status code waits for the server's reply; the value itself is dropped.
            conn.getResponseCode();

            return;
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if(conn != null)
                conn.disconnect();
        }
    }
}
