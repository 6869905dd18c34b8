/*
 * Background task that asks a server to drop one profile. doInBackground builds the endpoint from
 * the first DeletePushData's URL and posts that item's profile ID as JSON. doInBackground always
 * returns null and onPostExecute does nothing, so success or failure is not passed back to the
 * caller.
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

public class UnregisterProfile extends AsyncTask<RegistrationControl.DeletePushData, Void, String>
{
	/**
	 * Appended to the base URL as-is, so a base that ends in a slash gives a doubled slash.
	 */
	private static String unregisterprofile = "/parse/functions/UnregisterProfile";

	@Override
    public String doInBackground(RegistrationControl.DeletePushData... params) 
	{
		// Only params[0] is used; further items are ignored, and a call with no items throws.
		String url = params[0].Url() + unregisterprofile;
		int profileId = params[0].Profile();

		UnregisterAccount(url, profileId);

		return null;
	}
    
    public void UnregisterAccount(String url, int Identifier)
    {
    	HttpURLConnection urlConnection = null;
		try 
		{
			
			SharedSettings.Instance().UserPrefs();
			
			JSONObject jsonObject = new JSONObject();
			// With profile 5, for example, the body is {"identifier":5}.
			jsonObject.put("identifier", Identifier);
			String message = jsonObject.toString();
		
			URL url1 = new URL(url);
			urlConnection = (HttpURLConnection) url1.openConnection();
			urlConnection.setRequestMethod("POST");
			urlConnection.setDoOutput(true);

			// This counts chars, which equals the UTF-8 byte count here because the body holds
			// only ASCII.
			String contentLenght = String.valueOf(message.length());

			urlConnection.setRequestProperty("Content-Type", "application/json");
			urlConnection.setRequestProperty("Accept","application/json");
			urlConnection.setRequestProperty("Content-Length", contentLenght);
			urlConnection.setRequestProperty("X-Parse-Application-Id", "YOUR_PARSE_APPLICATION_ID");
            
            OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, "utf-8"));
            writer.write(message);
            writer.flush();
            writer.close();
            out.close();
            
            // Asking for the response code finishes the request and waits for the server's reply;
            // the code it returns is thrown away.
            urlConnection.getResponseCode();
		} 
		catch (MalformedURLException e1) {
			e1.printStackTrace();
		} 
		catch (JSONException e1) {
			e1.printStackTrace();
		}
		 catch (IOException e1) {
			e1.printStackTrace();
		}
		finally
		{
			// Runs both after success and after any caught failure, so the connection is always
			// released.
			if (urlConnection != null) 
				urlConnection.disconnect();
		}
    }
	
	@Override
    public void onPostExecute(String result) 
	{
	}
}
