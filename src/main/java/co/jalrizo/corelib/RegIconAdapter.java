package co.jalrizo.corelib;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/**

 * this is a an adapter for making the account list in the choose account alert dialog
 * The list items show the account username and the registration state for the account.
 * It also changes the colour to show if the account is enabled or not.
 *
 */

class RegIconAdapter extends ArrayAdapter<String> {

    /**
     * The row views are inflated from this activity.
     */
    Activity mContext;
    private ArrayList<String> mNames;
    private static ListView modeList;
    private static BackgroundEngine mService;
    private static final String REG_ICON_TAG = "RegIcon";
    private static Dialog alert;

    // tells us a change in the dial account has been made by the user
    public static final String DIAL_ACCOUNT_CHANGED = "co.jalrizo.corelib.action.DIAL_ACC_CHANGED";

    RegIconAdapter(Activity context, ArrayList<String> names) {

        super(context, R.layout.account_row, names);

        this.mContext = context;
        mNames = names;
    }

    /**
     * A new row is inflated on every call, because convertView is not reused. The position indexes
     * both mNames and SharedSettings.SipAccounts(), so the two lists must share the same order and
     * length.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater l = mContext.getLayoutInflater();
        View view = l.inflate(R.layout.account_row, parent, false);

        TextView tV = (TextView) view.findViewById(R.id.sip_select_name);
        SharedSettings s = SharedSettings.Instance();

        Profile sProf = s.SipAccounts().get(position);
        // Active accounts show green text and inactive ones white.
        if (sProf.active) {
            tV.setTextColor(Color.GREEN);
        } else {
            tV.setTextColor(Color.WHITE);
        }

        String customized = SessionTalkApp.getContext().getString(R.string.calling_card_dialer);

        // for calling card dialer customization
        if (customized.equals("Yes")) {
            if(s.SipAccounts().size() == 1) {
                tV.setText(mNames.get(position));
            } else {
            tV.setText(sProf.Username);
            }
        }else {
            tV.setText(mNames.get(position));
        }

        // The DisplayState entry for each ProfileId must exist, or accI is null and reading
        // accI.state throws.
        AccountInfo accI = s.DisplayState().get(sProf.ProfileId);

        ImageView signalImage = (ImageView) view.findViewById(R.id.regimage);

        // Every state currently maps to the same icon. REREGISTER has no branch and keeps the
        // layout's default image.
        if (accI.state == RegistrationDisplayState.NETWORK_UNAVAILABLE) {
            signalImage.setImageResource(R.drawable.menu_signal);

        } else if (accI.state == RegistrationDisplayState.NOT_REGISTERED) {

            signalImage.setImageResource(R.drawable.menu_signal);

        } else if (accI.state == RegistrationDisplayState.REGISTERING) {

            signalImage.setImageResource(R.drawable.menu_signal);

        } else if (accI.state == RegistrationDisplayState.UNREGISTERING) {

            signalImage.setImageResource(R.drawable.menu_signal);

        } else if (accI.state == RegistrationDisplayState.REGISTER_ERROR) {

            signalImage.setImageResource(R.drawable.menu_signal);
        } else if (accI.state == RegistrationDisplayState.REGISTERED) {

            signalImage.setImageResource(R.drawable.menu_signal);
        }


        return view;
    }
}
