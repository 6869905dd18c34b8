/*
 * Builds a dialog for choosing how to place a call: row 0 is a mobile call and row n is SIP
 * account n-1 from SharedSettings. Results go out through the static listener and contextListener,
 * which the host must set before show. Tapping the mobile row or an active account reports the
 * choice and dismisses; tapping an inactive account shows a toast. A long press makes that account
 * the only active one and hands it to contextListener. Every dismissal also sends the listener a
 * cancel call.
 */
package co.jalrizo.corelib;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

/**
 * OutgoingCallDialog presents list of available SIP accounts and Mobile call for dialing number selected by user
 *
 */
public class OutgoingCallDialogFragment extends DialogFragment {

	int mSelection;

	private String[] list;
	
	/**
	 * Listener which signals when item on list is selected
	 */
    public interface OnListDialogItemSelect {
        public void onListItemSelected(int profId, boolean mobile, boolean cancel);
    }		  
    
    public interface OnContextItemSelect {
    	public void onContextItem(Profile profile);
    }		    
    
    /**
     * Static and shared by every instance, so the last host to assign it receives all callbacks.
     */
    public static OnListDialogItemSelect listener;
    
    public static OnContextItemSelect contextListener;

    public static String title;
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        ArrayList<String> accountlist = new ArrayList<String>();
        
       	accountlist.add(getString(R.string.usemobile));
        
        SharedSettings settings = SharedSettings.Instance();

		for (Profile tmpProfile : settings.SipAccounts())
		{
			// With exactly one account its AccountName is shown; with several, each row shows the
			// Username.
			if (settings.SipAccounts().size() == 1)
			{
				accountlist.add(tmpProfile.AccountName);
			}
			else
			{
		        accountlist.add(tmpProfile.Username);					
			}
		}
        
  
        
        // Create the alert dialog and return it.
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
        									.setTitle(title)
        									.setCancelable(false)
        									.setAdapter(new OutgoingSelectAdapter(getActivity(), accountlist), null)
        									.create();

        
            final ListView lv = alertDialog.getListView();
        
        alertDialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	 public void onItemClick(AdapterView<?> arg0, View view, int pos, long id){
        		
        		if (pos == 0 ){
        			
        			listener.onListItemSelected(-1, true, false);
        			dismiss();
        		}
        		else if (pos > 0){
        		
     				SharedSettings settings = SharedSettings.Instance();
     				// Subtracts one for the mobile row, e.g. pos 2 reads SipAccounts().get(1).
     				Profile tmpProfile = settings.SipAccounts().get(pos - 1);
        			
        			if (tmpProfile.active){
            			listener.onListItemSelected(tmpProfile.ProfileId, false, false);
            			dismiss();
        			}
        			else{
   						Toast toast = Toast.makeText(getActivity(), getActivity().getString(R.string.accountinactive), Toast.LENGTH_LONG);
   						toast.setGravity(Gravity.CENTER, 0, 0);
   						toast.show();       				
        			}
        		}
        	 }
        	});
        
        
        // The long-click listener is attached once the dialog shows, on the list view captured
        // above.
        alertDialog.setOnShowListener( new DialogInterface.OnShowListener() 
		{			
		@Override
		public void onShow(DialogInterface dialog) {

	       	lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
						int pos, long id) {
					
					// A long press on the mobile row is consumed (true) and changes nothing.
					if (pos == 0)
					{
						return true;
					}
					else
					{
						SharedSettings settings = SharedSettings.Instance();
						
						Profile tmpProfile = settings.SipAccounts().get(pos - 1);
						
						tmpProfile.active = true;
						
						int activeprofile = tmpProfile.ProfileId;
						
						// Clears active on every profile whose ProfileId differs from the pressed
						// one, leaving that account the only active one.
						for (Profile tmpProf : settings.SipAccounts())
						{
							if (tmpProf.ProfileId != activeprofile)
							{
								tmpProf.active = false;
							}
						}

						tmpProfile = settings.SipAccounts().get(pos - 1);
						
						tmpProfile.active = true;
						
						// Redraws the rows so OutgoingSelectAdapter recolours them from the new
						// active flags.
						lv.invalidateViews();
						
						contextListener.onContextItem(tmpProfile);
											
						return true;
					}
					
				}
			});

		}
		});        
        
        
        return alertDialog;
    }
    
    /**
     * This also runs after the dismiss() in a tap, so a selection is followed by a cancel call
     * (-1, false, true).
     */
    public void onDismiss(DialogInterface dialog){
    	
    	android.util.Log.v("","Dismissing dialog");
    	
    	listener.onListItemSelected(-1, false, true);
    }    
}
