/*
 * Confirmation dialog asking whether to dismiss a profile. The "yes" choice sits on the negative
 * button, dismisses the dialog and calls onFinishAlertDialog on the host context, while "no" only
 * dismisses. mContext must be set before the dialog is created.
 */
package co.jalrizo.corelib;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public class AlertDialogFragment extends DialogFragment {


    /**
     * Used both as the dialog builder's context and, on "yes", cast to AlertDialogListener, so it
     * must implement that interface.
     */
    Context mContext;

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
        // set title
        alertDialogBuilder.setTitle(R.string.dismissprofiletitle);
        // set dialog message

        alertDialogBuilder
                .setMessage(R.string.dismissprofilemessage)
                .setNegativeButton(R.string.alert_dialog_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // The cast throws ClassCastException if mContext doesn't implement
                        // AlertDialogListener. The dialog is dismissed before the callback runs.
                        AlertDialogListener listener = (AlertDialogListener) mContext;
                        dialog.dismiss();
                        listener.onFinishAlertDialog();

                    }
                })
                .setPositiveButton(R.string.alert_dialog_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // if this button is clicked, just close
                        // the dialog box and do nothing
                        dialog.dismiss();
                    }
                });

        // create alert dialog
        return alertDialogBuilder.create();
    }

    /**
     * Implemented by the host context to act once the user confirms dismissing the profile.
     */
    public interface AlertDialogListener {
        void onFinishAlertDialog();
    }
}
