/*
 * Requests the remote phone book from the Parse Cloud function "RemotePhoneBook", once per SIP
 * account, and keeps the reply in remoteContacts. The request carries provisioning credentials and
 * an account name taken from Config or app resources. The calls run in the background, and each
 * successful reply replaces the field, so after all replies arrive it holds whichever came last.
 */
package co.jalrizo.corelib;

import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

// Holds contacts loaded from the remote phone book
public class PhoneBook implements Serializable{

	PhoneBook() {

	}

	/**
	 * Request the remote phone book for each SIP account when it is enabled in the config
	 */

	public void CheckRemotePhoneBook()
	{
		
		try {
	        SharedSettings settings = SharedSettings.Instance();
	        
	        Config appconfig = settings.GetConfig();
	        
			String classType = SessionTalkApp.getContext().getString(R.string.sessioncloud_type);
			
			boolean useExternalProvisioning = SessionTalkApp.getContext().getResources().getBoolean(R.bool.external_provisioning);
			
			// Without external provisioning, this fixed username and an empty password go out with
			// every request.
			String username = new String("12222");

			String password = new String();
			
			String accountName = new String();
			
	        // Whitelabel builds send the account_name resource; other builds send the operator
	        // code from the config.
	        if (classType.equals(OperatorActivity.WHITELABEL))
			{
	        	accountName = SessionTalkApp.getContext().getString(R.string.account_name);
			}
			else
			{
				accountName = appconfig.operatorcode;
			}
			
			if (useExternalProvisioning)
			{
				username = appconfig.provisioningusername;
				password = appconfig.provisioningpassword;
			}		
			
			// Nothing is requested when the feature is off or no SIP accounts exist.
			if ((appconfig.remotePhoneBookEnabled) && (settings.SipAccounts().size() != 0)) 
			{
					
				for (Profile sipProf : settings.SipAccounts())
				{
				
					// Each account gets a fresh map; only sipusername and sippassword differ
					// between the requests.
					HashMap<String, String> requestparams = new HashMap<String, String>();
					 
					requestparams.put("username", username);
					requestparams.put("password", password);
					requestparams.put("accountName", accountName);
					requestparams.put("classtype", classType);
					requestparams.put("sipusername", sipProf.Username);
					requestparams.put("sippassword", sipProf.Password);
					
					ParseCloud.callFunctionInBackground("RemotePhoneBook", requestparams, new FunctionCallback<ArrayList<Object>>() {
					@Override
					public void done(ArrayList<Object> remoteContacts, ParseException e) {
							if (e == null) {
								
									try{
										// Overwrites the field instead of merging, so the replies
										// for different accounts replace one another.
										PhoneBook.this.remoteContacts = remoteContacts;
										
										
									}catch(Exception ex){
		
										
									}
								}
							}
						});
					}
				}
			} catch (Exception ex) {}                
					
	}

	/**
	 * Null until the first successful reply; failed requests leave it unchanged.
	 */
	ArrayList<Object> remoteContacts;
}
