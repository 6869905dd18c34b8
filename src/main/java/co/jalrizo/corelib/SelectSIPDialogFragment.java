/*
 * Presents the SIP accounts as a single-choice dialog with the active one preselected. The tapped
 * account is marked active, and then its profile id is reported to the hosting activity. The
 * activity must implement OnListDialogItemSelect, which onAttach casts; the title travels in the
 * arguments set by newInstance. Row indexes are positions in SharedSettings' SipAccounts, so that
 * list must keep its order while the dialog is open.
 */
package co.jalrizo.corelib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Multi-use dialog fragment 
 */
public class SelectSIPDialogFragment extends DialogFragment 
{
	// Supporting class allows interaction with main activity
	private OnListDialogItemSelect listener;
	
	private String title;
	
	private String[] list;

	int mSelection;
	
	public static SelectSIPDialogFragment newInstance(String title)
	{
		SelectSIPDialogFragment frag = new SelectSIPDialogFragment();
		
		Bundle args = new Bundle();
		args.putString("title", title);
		frag.setArguments(args);
		
		return frag;
	}
	
    // Container Activity must implement this interface
    public interface OnListDialogItemSelect
    {
        /**
         * This dialog always passes false for both flags.
         */
        void onListItemSelected( int id, boolean outbound, boolean displayname);
    }

    public interface OnContextItemSelect
    {
        void onContextItem(Profile item );
    }
    
    @Override
    public void onAttach(Activity activity) 
    {
        super.onAttach(activity);
        try 
        {
            listener = (OnListDialogItemSelect) activity;
        } 
        catch (ClassCastException e) 
        {
            throw new ClassCastException(activity.toString() + "attaching d fragment failed!");
        }
    }
    
    
    /**
     * onCreateDialog overload
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) 
    {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
    	dialog.setCanceledOnTouchOutside(true);

        
        Bundle args = getArguments();
        title = args.getString("title");
        
        
    	// List available accounts
    	List<CharSequence> items = new ArrayList<CharSequence>();

    	SharedSettings settings = SharedSettings.Instance();
    	int count = 0;
    	int checked = 0;
    	// If several accounts are active, the last one becomes the checked row; if none is active,
    	// row 0 stays checked.
    	for( Profile p : settings.SipAccounts() )
    	{
    		if( p.active )
    		{
    			checked = count;
    		}

            // BASIC branding labels rows with the account name; any other branding uses the
            // username.
            if( settings.GetConfig().BrandedConfig() == Config.BASIC ) 
            {
        		items.add( p.AccountName );
            }
            else
            {
        		items.add( p.Username );
            }
    		
    		count++;
    	}
    	
        CharSequence[] itemSequence = items.toArray( new CharSequence[items.size()]);
    	

    	AlertDialog.Builder builder_book = new AlertDialog.Builder(getActivity());
    	
    	builder_book.setTitle(title);
    	builder_book.setCancelable( true );
    	
    	// Select from a list of accounts to make the active outbound account
    	builder_book.setSingleChoiceItems(itemSequence,checked, new DialogInterface.OnClickListener() 
    	{
    		@Override
    		public void onClick(DialogInterface dialog, int item ) 
    		{
    			// Update account active status
    			Profile p = SharedSettings.Instance().SipAccounts().get( item );
    			// Only the chosen profile is set active here; the active flags of the other
    			// profiles are not cleared in this method.
    			p.active = true;
    			
    			// Update the main interface	
       			listener.onListItemSelected( p.ProfileId, false, false );
    			
    			// Dismiss dialog
    			SelectSIPDialogFragment.this.dismiss();
    		}
    	});

        
    	AlertDialog alert = builder_book.create();

        return alert;
    }	
    
    @Override
    public void onCancel( DialogInterface dialog )
    {
    	// Cancelling dismisses without calling the listener, so no account is marked active.
    	android.util.Log.v( "", "Cancelling dialog" );
    	
    	// Dismiss dialog
		this.dismiss();
		   	
    	return;
    }    
    
    
    @Override
    public void onDismiss( DialogInterface dialog )
    {
    	android.util.Log.v( "", "Dismissing dialog" );
    	
    	return;
    }        
}
