/*
 * Draws the premium feature rows from the labels list and the SharedSettings ownership flags: row
 * 0 follows lowbitrate and row 1 follows proversion. An owned row gets gray text and a tick and is
 * reported as disabled; an unowned row shows a padlock. Premium calls notifyDataSetChanged after
 * changing a flag so both checks are re-run.
 */
package co.jalrizo.corelib;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

class PremiumAdapter extends ArrayAdapter<String>
{
    Activity mContext;
    private ArrayList<String> mFeatures;
    PremiumAdapter(Activity context,ArrayList<String> features)
    {
        super(context, R.layout.premium_row,features);
        this.mContext=context;
        this.mFeatures=features;
    }
    /**
     * A row is enabled only while its feature is not owned; positions beyond 1 are always
     * disabled.
     */
    @Override
    public boolean isEnabled(int position)
    {
        SharedSettings settings = SharedSettings.Instance();
        if(position == 0)
        {
            if(settings.UserPrefs().lowbitrate)
            {
                return false;
            }
            else
            {
                return true;
            }
        }
        else if(position == 1)
        {
            if(settings.UserPrefs().proversion)
            {
                return false;
            }
            else
            {
                return true;
            }
        }
        else
        {
            return false;
        }
    }
    /**
     * Returning false makes ListView ask isEnabled for each row instead of assuming every row is
     * clickable.
     */
    @Override
    public boolean areAllItemsEnabled()
    {
        return false;
    }
    /**
     * Inflates a new row on each call. Example: with proversion true, row 1 shows its label in
     * gray with the green tick; rows beyond 1 show only their label.
     */
    public View getView(int position,View arg1,ViewGroup arg2) {

        LayoutInflater inflater = mContext.getLayoutInflater();
        View rowView= inflater.inflate(R.layout.premium_row, arg2,false);
        TextView txtTitle = (TextView) rowView.findViewById(R.id.premium_title);
        ImageView img=(ImageView) rowView.findViewById(R.id.locked);
        txtTitle.setText(mFeatures.get(position));
        SharedSettings settings = SharedSettings.Instance();
        if(position == 0)
        {
            if(settings.UserPrefs().lowbitrate)
            {
                txtTitle.setTextColor(Color.GRAY);
                img.setImageResource(R.drawable.greentick);
            }
            else
            {
                img.setImageResource(R.drawable.padlock);
            }
        }
        else if(position == 1)
        {
            if(settings.UserPrefs().proversion)
            {
                txtTitle.setTextColor(Color.GRAY);
                img.setImageResource(R.drawable.greentick);
            }
            else
            {
                img.setImageResource(R.drawable.padlock);
            }

        }
        return rowView;
    };

}
