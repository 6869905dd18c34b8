package co.jalrizo.corelib;

import android.os.AsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tells the push server that the missed call with this push call id has been taken into the call
 * log, so ReadMissedCalls does not return it again. Calls that did not come by push have no call
 * id, and nothing is sent for them.
 */
public class ClearMissed extends AsyncTask<RegistrationControl.ClearMissedData, Void, String> {

    private static String clearmissed = "/parse/functions/ClearMissed";

    @Override
    public String doInBackground(RegistrationControl.ClearMissedData... params) {
        String callId = params[0].CallIdTag();
        // A null or empty id both skip the request.
        if (callId == null || callId.equals(""))
            return null;
        try {
            JSONObject json = new JSONObject();
            json.put("callId", callId);
            // The reply is ignored, and a failed post is not retried here.
            PushRegister.Post(params[0].Url() + clearmissed, json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Always null, and onPostExecute does nothing with it.
        return null;
    }

    @Override
    public void onPostExecute(String result) {

    }
}
