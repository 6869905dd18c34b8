/*
 * Shows the unlicensed-app alert and routes each of its three buttons back to the context held in
 * the static mContext. That context must be set before the dialog is created, and it must
 * implement both listener interfaces defined here. Quit dismisses the dialog and then calls
 * onExitLicenseDialog. Re-Check calls onFinishLicenseDialog. Buy opens a market page for this
 * app's package name.
 */
package co.jalrizo.corelib;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public class LicensingDialogFragment extends DialogFragment {
    /**
     * Static and shared by every instance: it is the AlertDialog builder's context and is cast to
     * the listener interfaces in the button handlers, so the object assigned here must implement
     * both or a click throws ClassCastException.
     */
    public static Context mContext;

    /**
     * To communicate events between dialog fragments and an activity.
     */
    public interface LicenseDialogListener {
        void onFinishLicenseDialog();
    }
    public interface ExitLicenseDialogListener {
        void onExitLicenseDialog();
    }

    public LicensingDialogFragment() {

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder
                .setTitle(R.string.unlicensed_dialog_title)
                .setMessage(R.string.unlicensed_dialog_body)
                .setNegativeButton(R.string.quit_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ExitLicenseDialogListener listener = (ExitLicenseDialogListener) mContext;
                        // Dismisses the dialog before the listener runs, so the exit handler never
                        // sees it still showing.
                        dialog.dismiss();
                        listener.onExitLicenseDialog();
                    }
                })
                .setNeutralButton("Re-Check", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LicenseDialogListener listener = (LicenseDialogListener) mContext;
                        listener.onFinishLicenseDialog();
                    }
                })
                .setPositiveButton(R.string.buy_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LicenseDialogListener listener = (LicenseDialogListener) mContext;
                        // The market link ends with the application package name, e.g.
                        // "...details?id=" followed by the package returned by getPackageName().
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                                "http://market.android.com/details?id=" +
                                        SessionTalkApp.getContext().getApplicationContext().getPackageName()));
                        // Starts through the fragment, so this click only works while the fragment
                        // is attached to an activity.
                        startActivity(intent);
                        dialog.dismiss();
                    }
                });
        return builder.create();
    }

}
