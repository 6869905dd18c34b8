/*
 * Builds each row of the account list: the label passed in, the profile's registration state as
 * text, and a tick or a box depending on whether it is the dialling account. State and active flag
 * are read from SharedSettings at draw time using the row position, so redrawing the list shows
 * updated values, while the label list and SharedSettings.SipAccounts() must match index for
 * index.
 */
package co.jalrizo.corelib;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/* This class builds the Rows for the sip accounts list */
class SipDetailAdapter extends ArrayAdapter<String> {
    /**
     * The owning activity, used for its layout inflater and its application context.
     */
    Activity mContext;
    private ArrayList<String> mNames;
    private static BackgroundEngine mService;
    private static Dialog alert;
    private static final String REG_ICON_TAG = "RegIcon";
    public static final String DIAL_ACCOUNT_CHANGED = "co.jalrizo.corelib.action.DIAL_ACC_CHANGED";
    private static int UPDATE_CODE = 8999;
    private static ListView modeList;

    SipDetailAdapter(Activity context, ArrayList<String> names) {
        super(context, R.layout.sipdetail_row, names);
        mContext = context;
        mNames = names;
    }

    /**
     * A fresh row is inflated and the font asset loaded on each call; convertView is not reused.
     * Any exception is swallowed and whatever row was built so far is returned, which is null if
     * inflation itself failed.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View rowView = null;

        try {
            LayoutInflater inflater = mContext.getLayoutInflater();

            Context localctx;

            localctx = mContext.getApplicationContext();

            Typeface regularFont = Typeface.createFromAsset(
                    localctx.getAssets(), "fonts/Roboto-Light.ttf");

            rowView = inflater.inflate(R.layout.sipdetail_row, parent, false);

            TextView nameView = (TextView) rowView
                    .findViewById(R.id.sipdetail_name);
            nameView.setTypeface(regularFont);
            nameView.setTextColor(Color.BLACK);

            TextView stateView = (TextView) rowView
                    .findViewById(R.id.sipdetail_regstate);
            stateView.setTypeface(regularFont);
            stateView.setTextColor(Color.BLACK);

            nameView.setText(mNames.get(position));

            SharedSettings set = SharedSettings.Instance();

            Profile sipinfo = set.SipAccounts().get(position);
            // Display state is looked up by ProfileId; a missing entry makes displayInfo null, and
            // the exception that follows leaves the row with only its name set.
            AccountInfo displayInfo = set.DisplayState()
                    .get(sipinfo.ProfileId);

            RegistrationDisplayState state = displayInfo.state;
            SipError regerror = displayInfo.regerror;

            /* Indicate the current state of the profile */

            if (state == RegistrationDisplayState.NETWORK_UNAVAILABLE) {
                Log.v("",
                        "SessionTalkActivity received NETWORK_UNAVAIL for profile "
                                + sipinfo.ProfileId);
                stateView.setText(R.string.no_network);

            } else if (state == RegistrationDisplayState.REGISTERED) {
                Log.v("",
                        "SessionTalkActivity received REGISTERED for profile "
                                + sipinfo.ProfileId);

                stateView.setText(R.string.registered);

            } else if ((state == RegistrationDisplayState.REGISTERING)
                    || (state == RegistrationDisplayState.REREGISTER)
                    || (state == RegistrationDisplayState.UNREGISTERING)) {

                Log.v("",
                        "SessionTalkActivity received REGISTERING for profile "
                                + sipinfo.ProfileId);
                stateView.setText(R.string.registering);


            } else if (state == RegistrationDisplayState.REGISTER_ERROR) {
                Log.v("",
                        "Writing to text!!!! REGISTER_ERROR for profile "
                                + sipinfo.ProfileId + "Code " + regerror);
                stateView.setText(R.string.register_error);

            } else if (state == RegistrationDisplayState.NOT_REGISTERED) {
                Log.v("",
                        "SessionTalkActivity received NOT_REGISTERED for profile "
                                + sipinfo.ProfileId);
                stateView.setText(R.string.not_registered);

            }
	    		
	    		/* Has this profile been set as the profile for normal dialling? */
            ImageView activeImage = (ImageView) rowView
                    .findViewById(R.id.activeaccount);

            // Only the profile marked active, as set by "Use for dialling", gets the tick.
            if (sipinfo.active) {
                activeImage.setImageResource(R.drawable.greentick);
            }
            else {
                activeImage.setImageResource(R.drawable.box);
            }
        }
        catch (Exception e){
        }

        return rowView;
    }	//End getView


}
