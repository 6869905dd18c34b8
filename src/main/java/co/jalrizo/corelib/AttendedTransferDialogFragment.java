/*
 * Builds a non-cancelable alert dialog, titled with the static title, whose only row is the static
 * number. Tapping that row calls the static listener's onAttendedTransfer and dismisses the
 * dialog, and long presses are consumed. The static fields are read when the dialog is created and
 * tapped, so they must be set before it is shown.
 */
package co.jalrizo.corelib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

public class AttendedTransferDialogFragment extends DialogFragment{

	public interface OnContextItemSelect {
		void onContextItem(Profile profile);
	}

	public interface AttendedListener {
		void onAttendedTransfer();
	}
	
	/**
	 * Static inputs for the dialog; listener in particular must be set before a tap, since the tap
	 * handler calls it without a null check.
	 */
	public static String number;
	public static int alternate;
	public static int callId;
	public static String title;
 	public static AttendedListener listener;
	
	Context mContext;
	
	public AttendedTransferDialogFragment()
	{	
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		ArrayList<String> transfer = new ArrayList<String>();
		transfer.add(number);
		
		//Create an alert dialog listing the number to transfer to
		AlertDialog alert = new AlertDialog.Builder(getActivity())
		         .setTitle(title)
				.setCancelable(false)
		         .setAdapter(new MoreOptionsAdapter(getActivity(), transfer),null)
		         .create();
		final ListView lv = alert.getListView();
		
		
		//An on Item click listener so that it can close when clicked
		alert.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
         	  // The adapter was given no click listener, so this listener set on the list view
         	  // handles taps; with setCancelable(false), tapping the row is the path shown here
         	  // that closes the dialog.
         	  public void onItemClick(
                        AdapterView<?> parent, View v, int position, long id) {
       			  listener.onAttendedTransfer();
 	        	  dismiss();	 
         	  }

        });
        alert.setOnShowListener(new DialogInterface.OnShowListener() {
			
			@Override
			public void onShow(DialogInterface dialog) {
								
				// Installed once the dialog is shown; returning true consumes each long press so
				// it triggers nothing else.
				lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					
					@Override
					public boolean onItemLongClick(AdapterView<?> parent, View view,
							int position, long id) {
						return true;
					}
				});
			}
		});
		return alert;
	}

	



 	/**
 	 * Only logs; no other work is done when the dialog is dismissed.
 	 */
 	@Override
 	public void onDismiss(DialogInterface dialog) {
 		Log.v("", "Dismissing dialog");
 	}
 	
 	
 	class MoreOptionsAdapter extends ArrayAdapter<String> {
 		
 		
 		Activity mContext;
 		private ArrayList<String> options;
		private BackgroundEngine mService;
		private ListView modeList;
		private android.app.Dialog alert;

 		MoreOptionsAdapter(Activity context, ArrayList<String> options) {
 			super(context, R.layout.moreoptions_row, options);
 			mContext = context;
 			this.options = options;
 		}
 		public View getView(int position, View convertView, ViewGroup parent) {
 			LayoutInflater inflater = mContext.getLayoutInflater();
 			View row = inflater.inflate(R.layout.moreoptions_row, parent, false);
 			TextView type = (TextView) row.findViewById(R.id.option_type);
 			// Any exception while reading or setting the text is swallowed, leaving that row
 			// blank.
 			try
 			{
 				type.setText(options.get(position));
 			}
 			catch(Exception e)
 			{
 				// Leave the row text empty
 			}
 			return (row);
 		}
 		
 	}
 	
}
