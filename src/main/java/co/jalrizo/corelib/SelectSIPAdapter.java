/*
 * Adapts a list of account names into rows of the SIP account picker. Each call inflates a row,
 * then colours and labels it from the shared account at the same position. Positions in mNames and
 * in SharedSettings' SipAccounts must line up, because every row reads both lists.
 */
package co.jalrizo.corelib;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Array adapter listing the SIP accounts
 */
class SelectSIPAdapter extends ArrayAdapter<String>
{
	/**
	 * List of profile names
	 */
	private ArrayList<String> mNames;
	
    /**
     * Parent activity
     */
	Activity mContext;
	
	/**
	 * Dialog 
	 */
	private static Dialog alert;
	
	/**
	 * Select Mode list view
	 */
	private static ListView modeList;

	/**
	 * Resipservice for this activity
	 */
	private static BackgroundEngine mService;
	        		    
    /**
     * Create adapter
     * @param context Parent activity
     * @param names Profile names
     */
    SelectSIPAdapter(Activity context, ArrayList<String> names)
    {
    	super(context, R.layout.sip_select_row, names);
        mContext = context;
        mNames = names;
    }
    
    /**
     * Returns the custom view - displays account from the list
     */
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = mContext.getLayoutInflater();
        // The supplied view is not reused; every call inflates a new row.
        View rowView= inflater.inflate(R.layout.sip_select_row, parent, false);
        
        // Set layout view objects
        TextView textView = (TextView) rowView.findViewById(R.id.outgoing_select_name);
       
        try
        {
            SharedSettings settings = SharedSettings.Instance();
            
            
            Profile p = settings.SipAccounts().get(position);
            
            // The active account is drawn in the sipactive colour, and all other accounts in
            // black.
            if( p.active )
            {
            	textView.setTextColor( mContext.getResources().getColor( R.color.sipactive ) );
            }
            else
            {
            	textView.setTextColor( Color.BLACK );
            }
    	    
            String brand = SessionTalkApp.getContext().getString(R.string.calling_card_dialer);
            
            // When the calling-card dialer string is "Yes" and there is more than one account,
            // rows show the profile username instead of the supplied name; a single account shows
            // its supplied name.
            if( brand.equals("Yes") )
    	    {
	            if( settings.SipAccounts().size() == 1 )
	            	textView.setText( mNames.get( position ) );
	            else
	            {
	            	textView.setText( p.Username );            	
	            }
    	    }	    
    	    else
    	    {
    	    	textView.setText( mNames.get( position ) );
    	    }
            	    
            
            AccountInfo info = settings.DisplayState().get( p.ProfileId );
            
        }
        catch ( Exception e )
        {
        	// Any failure, such as a position past the end of the account list, is logged, and the
        	// row is returned with whatever colour and text were already set.
        	Log.v( "", "Error setting profile account" );
        }
       
        return rowView;
    }

}
