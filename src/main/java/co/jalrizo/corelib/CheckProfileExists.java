package co.jalrizo.corelib;

import android.os.AsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the push server whether it still holds the push registration of one profile. When the
 * server answers false, the profile is registered for push again through the service.
 */
public class CheckProfileExists extends AsyncTask<RegistrationControl.CheckProfileData, Void, Object> {

    private static String checkprofile = "/parse/functions/CheckProfileExists";
    private RegistrationControl.CheckProfileData data;

    @Override
    public Object doInBackground(RegistrationControl.CheckProfileData... params) {
        // Kept in a field because onPostExecute needs the profile id and engine; only the first
        // parameter is used.
        data = params[0];
        try {
            JSONObject json = new JSONObject();
            json.put("identifier", data.ProfileId());
            return PushRegister.Post(data.Url() + checkprofile, json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A JSON failure returns null, which onPostExecute treats like no answer.
        return null;
    }

    /**
     * Runs on the main thread. No answer (server unreachable) changes nothing.
     */
    @Override
    public void onPostExecute(Object result) {
        // Only an explicit false re-registers; null, true or any other reply leaves the profile as
        // it is.
        if (Boolean.FALSE.equals(result)) {
            Profile profile = SharedSettings.Instance().GetProfile(data.ProfileId());
            // Only "Standard" mode registers the profile again; every other mode only resends the
            // push info.
            if (profile.PushRegistrationMode.equals("Standard"))
                data.Engine().Control().PushRegisterProfile(data.ProfileId());
            else
                data.Engine().Control().SendPushInfo(data.ProfileId());
        }
    }
}
