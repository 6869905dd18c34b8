package co.jalrizo.corelib;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

/**
 * Reads its message from a static field, so it must be set before the dialog is shown; its
 * context is the activity that shows it.
 */
public class DeleteDialogFragment extends DialogFragment {
	
	public static String mDetails;
	
    public static interface DeleteDialogListener {
        public void onFinishDeleteDialog();
    }
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.delete_record);
		builder.setMessage(mDetails);
		//set negative button
		builder.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            	// You don't have to do anything here if you just
                // want it dismissed when clicked
            	DeleteDialogListener listener = (DeleteDialogListener) getActivity();
            	// Cancel only closes the dialog; the listener is never called.
            	dialog.dismiss();
            }
        });
		//set positive button
		builder.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            	// The listener is the host activity at click time, also after the system rebuilt
            	// this fragment for a new activity (after a rotation). It must implement
            	// DeleteDialogListener, or this throws ClassCastException.
            	DeleteDialogListener listener = (DeleteDialogListener) getActivity();
            	dialog.dismiss();
            	// Called after dismiss, so the listener runs with the dialog already closed.
            	listener.onFinishDeleteDialog();
            }
        });

		// Create the AlertDialog object and return it
		return builder.create();
	}
	
}
