/*
 * Shows a single-choice dialog that lets the user pick which contact source to display, built from
 * the shared config: the remote phonebook, the local contacts, or both. The hosting activity must
 * implement OnContactsSourceDialogItemSelect; onAttach casts it and fails at once otherwise. Each
 * tap passes the chosen row index to that activity and closes the dialog. Create it through
 * newInstance, so that the title sits in the arguments bundle that onCreateDialog reads.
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
 * Dialog fragment used to select contact source if in negotiation between remote phonebook and local phonebook
 */
public class SelectContactSource extends DialogFragment 
{
	// Supporting class allows interaction with main activity
	private OnContactsSourceDialogItemSelect listener;
	
	private String title;
	
	private String[] list;

	int mSelection;

	/**
	 * Keeping the title in the arguments rather than in a field lets it survive the system
	 * recreating the fragment.
	 */
	public static SelectContactSource newInstance(String title)
	{
		SelectContactSource frag = new SelectContactSource();
		
		Bundle args = new Bundle();
		args.putString("title", title);
		frag.setArguments(args);
		
		return frag;
	}

    // Container Activity must implement this interface
    public interface OnContactsSourceDialogItemSelect
    {
        /**
         * The index is a row position, not a source id: with both sources, 0 is remote and 1 is
         * local, but with only one source it is always 0.
         */
        void onContactListItemSelected( int index );
    }

    public interface OnContactSSourceContextItemSelect
    {
        void onContextItem(Profile item );
    }
    
    @Override
    public void onAttach(Activity activity) 
    {
        super.onAttach(activity);
        try 
        {
            listener = (OnContactsSourceDialogItemSelect) activity;
        } 
        catch (ClassCastException e) 
        {
            // Rethrown with the activity's name, so a host that lacks the interface fails at
            // attach time rather than on the first tap.
            throw new ClassCastException(activity.toString() + "attaching d fragment failed!");
        }
    }
    
    
    /**
     * onCreateDialog overload
     * 
     * Adds dialog display features
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) 
    {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
    	dialog.setCanceledOnTouchOutside(true);

        
        Bundle args = getArguments();
        title = args.getString("title");
        
        
    	// List available contact sources
    	List<CharSequence> items = new ArrayList<CharSequence>();

    	SharedSettings settings = SharedSettings.Instance();
    	
    	int checked = 0;
    	
    	// The three branches cover every combination of the two flags; when remote is off,
    	// showLocalPhoneBook is ignored and local contacts are listed alone.
    	if( settings.GetConfig().remotePhoneBookEnabled && !settings.GetConfig().showLocalPhoneBook )
    	{
    		// Only remote phonebook
    		items.add( settings.GetConfig().remotePhoneBookDisplayName );
    	}
    	else if( settings.GetConfig().remotePhoneBookEnabled && settings.GetConfig().showLocalPhoneBook )
    	{
    		// Both remote phonebook and local contacts are available
    		items.add( settings.GetConfig().remotePhoneBookDisplayName );
    		items.add( this.getString( R.string.contacts ) );
    		
    		// Only the two-item list takes its preselection from the current state; a single-item
    		// list keeps row 0 checked.
    		checked = SessionTalkActivity.RemotePhoneBookSelected() ? 0 : 1;
    	}
    	else if( !settings.GetConfig().remotePhoneBookEnabled )
    	{
    		// Only local contacts
    		items.add( this.getString( R.string.contacts ) );
    	}
    	
    	CharSequence[] itemSequence = items.toArray( new CharSequence[items.size()]);
    	

    	AlertDialog.Builder builder_book = new AlertDialog.Builder(getActivity());
    	
    	builder_book.setTitle(title);
    	builder_book.setCancelable( true );
    	
    	// Select the contact source to display
    	builder_book.setSingleChoiceItems(itemSequence,checked, new DialogInterface.OnClickListener() 
    	{
    		@Override
    		public void onClick(DialogInterface dialog, int item ) 
    		{
    			listener.onContactListItemSelected( item );
    			
    			// Dismiss dialog
    			SelectContactSource.this.dismiss();
    		}
    	});

        
    	AlertDialog alert = builder_book.create();

        return alert;
    }	
    
    @Override
    public void onCancel( DialogInterface dialog )
    {
    	// Cancelling by back or by an outside touch dismisses the dialog without reporting any
    	// item to the listener.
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
