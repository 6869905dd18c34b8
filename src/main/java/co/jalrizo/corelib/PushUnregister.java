package co.jalrizo.corelib;

import android.os.AsyncTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the push server to drop the registrations of the listed profiles, now that the app
 * registers them itself.
 */
public class PushUnregister extends AsyncTask<RegistrationControl.UnregisterPushData, Void, String> {

    private static String pushunregister = "/parse/functions/PushUnregister";

    @Override
    public String doInBackground(RegistrationControl.UnregisterPushData... params) {
        try {
            JSONObject json = new JSONObject();
            json.put("identifiers", new JSONArray(params[0].SipProfiles()));
            PushRegister.Post(params[0].Url() + pushunregister, json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void onPostExecute(String result) {

    }
}
