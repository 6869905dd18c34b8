package co.jalrizo.corelib;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

/**
 * Asks whether to resend a failed message. The message is read from a static field that must be
 * set before the dialog is shown; the dialog and its answer go to the activity that holds it.
 */
public class ResendMessageFragment extends DialogFragment {

   public interface ResendDialogListener {
      public void onResendMessage(TextMessage msg);
   }

   public static TextMessage message;
   public static String mDetails;

   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState) {
      // Use the Builder class for convenient dialog construction
      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
      builder.setTitle(R.string.sending_failed);
      builder.setMessage(R.string.resend_message);
      builder.setNegativeButton(R.string.alert_dialog_cancel,
                                new DialogInterface.OnClickListener() {
                                   public void onClick(
                                         DialogInterface dialog,
                                         int id) {

                                      // User cancelled the dialog
                                      ResendDialogListener activity = (ResendDialogListener) getActivity();
                                      dialog.dismiss();
                                   }
                                });
      builder.setPositiveButton(R.string.resend,
                                new DialogInterface.OnClickListener() {
                                   public void onClick(
                                         DialogInterface dialog,
                                         int id) {

                                      // The activity must implement ResendDialogListener, or this
                                      // cast throws when the resend button is pressed.
                                      ResendDialogListener activity = (ResendDialogListener) getActivity();
                                      // Send the positive button event back to the host activity
                                      dialog.dismiss();
                                      activity.onResendMessage(message);

                                   }
                                });
      // Create the AlertDialog object and return it
      return builder.create();
   }

}
