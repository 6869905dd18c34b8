/*
 * Fetches a profile's missed calls from a server function in the background and adds each one to
 * the shared call list. doInBackground uses only args[0]. It appends the fixed function path to
 * its Url() and sends a POST whose JSON body holds the profile as "identifier". Each object in the
 * response's "result" array is turned into a MISSED CallDetail and grouped into
 * SharedSettings.CallSummaryList(). Its callId is then passed to
 * RegistrationControl.ClearMissedCalls and CallControl's missed-call count is incremented. Network
 * and JSON errors are printed and the connection is disconnected in the finally block. No result
 * is returned, and onPostExecute does nothing.
 */
package co.jalrizo.corelib;

import android.os.AsyncTask;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ReadMissed extends AsyncTask<RegistrationControl.DeletePushData,Void,String> {

    private static String readmissed = "/parse/functions/ReadMissedCalls";
    @Override
    public String doInBackground(RegistrationControl.DeletePushData... args) {
        ReadMissedCalls(args[0].Url() + readmissed, args[0].Profile());
        return null;
    }

    @Override
    public void onPostExecute(String responseStr) {
    }

    public void ReadMissedCalls(String URL, int account)
    {
        HttpURLConnection urlConnection = null;
        // Create connection
        try {
            SharedSettings.Instance().UserPrefs();

            JSONObject read = new JSONObject();
            read.put("identifier", account);
            String json = read.toString();

            URL url = new URL(URL);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true);
            // json.length() counts characters. For a body like {"identifier":3}, which is 16
            // characters, all the text is ASCII, so the count equals the UTF-8 byte length sent.
            int postDataLength = json.length();

            String lengthAsString=String.valueOf(postDataLength);
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestProperty("Accept", "application/json");

            urlConnection.setRequestProperty("Content-Length", lengthAsString);

            urlConnection.setRequestProperty("X-Parse-Application-Id", "YOUR_PARSE_APPLICATION_ID");
            OutputStream outputStream = new BufferedOutputStream(urlConnection.getOutputStream());
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "utf-8"));
            writer.write(json);
            writer.flush();
            writer.close();
            outputStream.close();

            // getResponseCode blocks until the server replies.
            int responseCode=urlConnection.getResponseCode();

            // Only HTTP 200 is read. Any other status returns without changes and without a log
            // entry.
            if(responseCode == HttpURLConnection.HTTP_OK){
                String line;
                BufferedReader br=new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                StringBuilder sb = new StringBuilder();
                while ((line=br.readLine()) != null) {

                    sb.append(line+"\n");
                }
                br.close();

                JSONObject jsonObject = new JSONObject(new JSONTokener(sb.toString()));

                // getJSONArray throws JSONException when "result" is missing or is not an array.
                // The exception is caught below and no call is added.
                JSONArray jArray = jsonObject.getJSONArray("result");

                // Add each returned missed call to the call log
                for (int i = 0; i < jArray.length(); i++) {
                    JSONObject json_data = jArray.getJSONObject(i);
                    AddToCallLog(json_data);
                    Log.v("",sb.toString());
                }
            }

        }catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }
    public void AddToCallLog(JSONObject jData)
    {
        try {
            CallDetail currentCall = new CallDetail();
            // Each getString or getInt throws JSONException when its key is missing. The call is
            // then logged and dropped before anything is added or cleared.
            currentCall.name = jData.getString("displayname");
            String cDate = jData.getString("Date");
            currentCall.number = jData.getString("remoteuser");
            currentCall.profileId = jData.getInt("identifier");
            currentCall.remoteUser = jData.getString("remoteuser");
            currentCall.callIdtag = jData.getString("callId");
            currentCall.callType = CallType.MISSED;


            // The quoted 'Z' is matched as literal text, so the parsed LocalDateTime is read as
            // UTC in the next step.
            java.time.format.DateTimeFormatter f = java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            try {
                java.time.LocalDateTime ldt = java.time.LocalDateTime.parse(cDate, f);
                currentCall.startdate = java.util.Date.from(ldt.toInstant(java.time.ZoneOffset.UTC));
                currentCall.endDate = currentCall.startdate;
            } catch (java.time.format.DateTimeParseException ex) {
                ex.printStackTrace();
            }


            SharedSettings sharedSettings = SharedSettings.Instance();
            CallSummary callSummary;
            if(sharedSettings.CallSummaryList().size()!=0) {
                callSummary = sharedSettings.CallSummaryList().get(sharedSettings.CallSummaryList().size() - 1);
                CallDetail lastDetail = callSummary.callDetailList.get(callSummary.callDetailList.size() - 1);
                // The new call joins the last summary only if that summary's last detail has a
                // non-null sipAddress equal to the new call's and the same call type. Otherwise it
                // starts a new CallSummary.
                if ((lastDetail.sipAddress!=null) && lastDetail.sipAddress.equals(currentCall.sipAddress) && (lastDetail.callType == currentCall.callType)) {
                    Log.v("", "Adding detail to call group");
                    callSummary.callDetailList.add(currentCall);
                } else {
                    CallSummary newCallSummary = new CallSummary();
                    newCallSummary.callDetailList = new ArrayList<>();
                    newCallSummary.callDetailList.add(currentCall);
                    sharedSettings.CallSummaryList().add(newCallSummary);
                }
            }else
            {
                CallSummary newCallSummary = new CallSummary();
                newCallSummary.callDetailList = new ArrayList<>();
                newCallSummary.callDetailList.add(currentCall);
                sharedSettings.CallSummaryList().add(newCallSummary);
            }
            // This and the increment run only after the detail has been stored. Any earlier
            // exception skips both.
            RegistrationControl.ClearMissedCalls(currentCall.callIdtag);

            CallControl.IncrementMissedCalls();

        } catch (JSONException e) {

            Log.v("","Exception in add to call log");
        } catch (Exception e) {
            Log.v("","Exception in add to call log");
        }


    }

}
