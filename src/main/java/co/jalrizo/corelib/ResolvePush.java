/*
 * Posts an empty JSON object to a resolver endpoint under a given base URL on a background thread,
 * then stores the "result" string of the JSON reply in the shared user preferences. doInBackground
 * builds the endpoint from the first argument's Url() and hands it to Resolve. Resolve opens the
 * connection, writes the body, reads the reply line by line and parses it. Errors are logged and
 * swallowed, so the task's String result is always null and onPostExecute does nothing; callers
 * see success only through userPref.resolvedpush.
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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Resolves the push redirect url and stores it in the user preferences
 */
public class ResolvePush extends AsyncTask<RegistrationControl.ResolvePushData, Void, String> 
{
	/**
	 * Resolver function endpoint
	 */
	private static String resolvepush = "/parse/functions/ResolvedPush";
	
	@Override
	public String doInBackground( RegistrationControl.ResolvePushData... args0) {
		
		// Only the first argument is used, and its Url() must be a base without the trailing path,
		// because the resolver path is appended to it as is.
		String rurl = args0[0].Url() + ResolvePush.resolvepush;
		
		Resolve(rurl);
		return null;
	}

	
	public void Resolve( String urlString )
	{
		 android.util.Log.v( "Resolve", "running resolve " + urlString );

		 HttpURLConnection connection = null;
		 
		 try
		 {
			 // The preferences object is fetched before any network work, but it is written to
			 // only on an HTTP 200 reply whose body parses as JSON.
			 UserPrefsSettings userPref = SharedSettings.Instance().UserPrefs();
			 
			 JSONObject jsonObject = new JSONObject();
			 // The body is always the empty object "{}", so its length is 2, and that is what
			 // Content-Length carries.
			 String jsonString = jsonObject.toString(); 
			 
			 URL url = new URL( urlString );
		
			 connection = (HttpURLConnection) url.openConnection();
			 connection.setRequestMethod( "POST" );
		     connection.setDoOutput( true );
		

		     String lenstr = String.valueOf( jsonString.length() );
		     connection.setRequestProperty( "Content-Type", "application/json" );
		     connection.setRequestProperty( "Accept", "application/json" );
		     connection.setRequestProperty( "Content-Length", lenstr);
		     connection.setRequestProperty( "X-Parse-Application-Id", 
		    		  						"YOUR_PARSE_APPLICATION_ID" );
		     
		     // Write request:
		     OutputStream out = new BufferedOutputStream( connection.getOutputStream() );
		     BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, "utf-8"));
		     writer.write( jsonString );
		     writer.flush();
		     writer.close();
		     
		     out.close();
		        
		        
		    // getResponseCode sends the request and blocks until the status arrives; any status
		    // other than 200 is only logged and leaves the stored value untouched.
		    int responseCode = connection.getResponseCode();
		    if( responseCode==HttpURLConnection.HTTP_OK ) 
		    {
		    	android.util.Log.v( "Resolve", "received response");
		    	
		        try 
		        {
		            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
		            StringBuilder sb = new StringBuilder();
		            String line = null;
		            while ((line = reader.readLine()) != null) 
		            {
		                // Each line gets its newline back, so the JSON text is rebuilt as it was
		                // read.
		                sb.append(line + "\n");
		            }
		            
		            reader.close();
		                			                			                	        	
		            JSONObject json  = new JSONObject(sb.toString());

		            // optString yields an empty string rather than throwing when "result" is
		            // absent, so a 200 reply without it still overwrites the stored value.
		            String res = json.optString("result");
           	     
		            android.util.Log.v( "Resolve", "resolved url "+res );
           	     
		            userPref.resolvedpush = res;
		                
		        } 
		        catch(JSONException e) 
		        {
		            e.printStackTrace();
		        }
		     }
		     else
		     {
		    	 android.util.Log.v( "Resolve", "resolved failed");
		     }

		 }
		 catch ( MalformedURLException e )
		 {
		     e.printStackTrace();
		 }
		 catch ( IOException ex )
		 {
		     ex.printStackTrace();
		 }
	     finally
	     {
	    	 // Disconnect runs on every path once the connection was opened, including after an
	    	 // exception.
	    	 if ( connection != null)
	    		 connection.disconnect(); 
	     } 	
  		
	}	
	
	@Override
    public void onPostExecute(String result) 
	{
		return;
    }
}
