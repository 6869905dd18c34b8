package co.jalrizo.corelib;

import android.os.AsyncTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the push server the profiles this device still wants pushed, so that it can drop the
 * others of this device.
 */
public class SyncProfiles extends AsyncTask<RegistrationControl.UnregisterPushData, Void, String> {

    /**
     * Appended to the server base address carried by the push data.
     */
    private static String syncprofiles = "/parse/functions/SyncProfiles";

    @Override
    public String doInBackground(RegistrationControl.UnregisterPushData... params) {
        // Always returns null, which onPostExecute ignores; a JSON error is only logged.
        try {
            JSONObject json = new JSONObject();
            // The profiles to keep; the server may drop any other profile of this device.
            json.put("identifiers", new JSONArray(params[0].SipProfiles()));
            json.put("deviceToken", SharedSettings.Instance().UserPrefs().deviceToken);
            PushRegister.Post(params[0].Url() + syncprofiles, json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void onPostExecute(String result) {

    }
}
