package co.jalrizo.corelib;

import android.os.AsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the push server to send this device a test push for one profile. That push carries
 * BackgroundEngine.testCallId, so the service shows the test-push notice instead of a call.
 */
public class TestPush extends AsyncTask<RegistrationControl.DeletePushData, Void, String> {

    /**
     * Appended to the server base address carried by the push data.
     */
    private static String testpush = "/parse/functions/TestPush";

    @Override
    public String doInBackground(RegistrationControl.DeletePushData... params) {
        // Always returns null, which onPostExecute ignores; a JSON error is only logged.
        try {
            JSONObject json = new JSONObject();
            // The one profile the test push is for; deviceToken names the device that receives it.
            json.put("identifier", params[0].Profile());
            json.put("deviceToken", SharedSettings.Instance().UserPrefs().deviceToken);
            PushRegister.Post(params[0].Url() + testpush, json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void onPostExecute(String result) {

    }
}
