/*
 * Builds each row of the outgoing-call dialog list from the outgoing_row layout. Row 0 shows the
 * mobile label, and every other row shows SIP account position-1 from SharedSettings. The text of
 * an active account is coloured sipactive.
 */
package co.jalrizo.corelib;

import android.app.Activity;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

class OutgoingSelectAdapter extends ArrayAdapter<String> {
	
	Activity mContext;
	private ArrayList<String> mNames;

	private static BackgroundEngine mService;

	private static Dialog alert;
	
	private static android.widget.ListView modeList;
	
	OutgoingSelectAdapter(Activity context, ArrayList<String> names){
		
        super(context,  R.layout.outgoing_row, names);
        mContext = context;
        mNames = names;
		
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent){
	
		LayoutInflater inflater = mContext.getLayoutInflater();
			
		// A new row view is inflated on every call; convertView is not reused.
		View viewElement = inflater.inflate(R.layout.outgoing_row, parent, false);
        
        final TextView profName = (TextView) viewElement.findViewById(R.id.outgoing_select_name);
		
		if (position == 0)
		{
            try {
            	
            	profName.setText(mNames.get(position));
            	
            } catch (Exception e) {
            	
            	Log.v("","Error setting Mobile account");
            }		
		}
		else
		{
            try {
            	
            	SharedSettings settings = SharedSettings.Instance();
            	
            	// Offset by one for the mobile row, matching OutgoingCallDialogFragment's item
            	// handling.
            	Profile tmpProfile = settings.SipAccounts().get(position - 1);

            	if (tmpProfile.active)
            	{
            		profName.setTextColor(mContext.getResources().getColor(R.color.sipactive));
            	}
            	
            	// When the calling_card_dialer resource is "Yes" and more than one account exists,
            	// the row shows the profile's Username instead of the mNames entry.
            	if (SessionTalkApp.getContext().getString(R.string.calling_card_dialer).equals("Yes"))
            	{

            		if (settings.SipAccounts().size() == 1)
            		{
                		profName.setText(mNames.get(position));            			
            		}
            		else
            		{
            			profName.setText(tmpProfile.Username);
            		}
            	}
            	else
            	{
            		profName.setText(mNames.get(position));
            	}
            	
            	AccountInfo accInfo = settings.DisplayState().get(tmpProfile.ProfileId);

            } catch (Exception e) {
            	
            	Log.v("","Error setting profile account");
            }			
		}
		
		
		return viewElement;
	}
	
}
