/*
 * Shows a single-choice list whose title, items and pre-selected index come from static fields,
 * and passes the chosen item's text to the static listener. All four statics must be set before
 * the fragment is shown, and they are shared by every instance.
 */
package co.jalrizo.corelib;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public class ListDialogFragment extends DialogFragment{
    public static OnListDialogItemSelect listener;
    public static String title;
    public static String[] list;
    /**
     * Index of the item shown as checked when the dialog opens; with AlertDialog, -1 means none is
     * checked.
     */
    public static int mSelection;
    public interface OnListDialogItemSelect {
        void onListItemSelected(String item);
    }
    public ListDialogFragment() {

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog dialog =
                new AlertDialog.Builder(getActivity())
                        .setTitle(title)
                        .setCancelable(false)
                        .setSingleChoiceItems(list, mSelection, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The listener gets the item's text, not its index, and runs
                                // before the dialog is dismissed.
                                listener.onListItemSelected(list[which]);
                                getDialog().dismiss();
                                dismiss();
                            }
                        })
                        .create();
        return dialog;
    }
}
