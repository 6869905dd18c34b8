package co.jalrizo.corelib;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

/**
 * Reads its message from a static field, so it must be set before the dialog is shown; its
 * context is the activity that shows it.
 */
public class DeleteDialogFragment extends DialogFragment {
	
	/**
	 * The context must implement DeleteDialogListener, or the OK button throws ClassCastException.
	 * onCreateDialog sets it to the host activity, also when the system rebuilds this fragment
	 * for a new activity (after a rotation).
	 */
	public Context mContext;
	public static String mDetails;
	
    public static interface DeleteDialogListener {
        public void onFinishDeleteDialog();
    }
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		mContext = getActivity();
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.delete_record);
		builder.setMessage(mDetails);
		//set negative button
		builder.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            	// You don't have to do anything here if you just
                // want it dismissed when clicked
            	DeleteDialogListener listener = (DeleteDialogListener) mContext;
            	// Cancel only closes the dialog; the listener is never called.
            	dialog.dismiss();
            }
        });
		//set positive button
		builder.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            	// The listener is taken from mContext at click time, so the host that opened the
            	// dialog gets the callback.
            	DeleteDialogListener listener = (DeleteDialogListener) mContext;
            	dialog.dismiss();
            	// Called after dismiss, so the listener runs with the dialog already closed.
            	listener.onFinishDeleteDialog();
            }
        });

		// Create the AlertDialog object and return it
		return builder.create();
	}
	
}
