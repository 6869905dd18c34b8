/*
 * Draws each settings row: the title from the list, text and icon tinted with the configured theme
 * color, the Roboto Light font from assets, and an icon picked by position and
 * Config.sessioncloud. Every call inflates a new row and loads the font again, since convertView
 * is not reused.
 */
package co.jalrizo.corelib;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

class SettingsAdapter extends ArrayAdapter<String> {
    Activity mContext;
    private ArrayList<String> mSettings;
    private final static String SETTINGS_ICON_TAG = "SettingsIcon";
    private static BackgroundEngine mService;
    private static Dialog alert;
    private static ListView modeList;

    SettingsAdapter(Activity context, ArrayList<String> settings) {

        super(context, R.layout.settings_row, settings);
        mContext = context;
        mSettings = settings;
    }



    @Override
    public View getView( final int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = mContext.getLayoutInflater();



        // Loaded from assets on every getView call. A missing font file makes createFromAsset
        // throw.
        final Typeface typeface = Typeface.createFromAsset( mContext.getApplicationContext().getAssets(), "fonts/Roboto-Light.ttf");

        SharedSettings settings = SharedSettings.Instance();
        Config config = settings.GetConfig();


        View rowView = inflater.inflate(R.layout.settings_row, parent, false);
        TextView title = (TextView)rowView.findViewById(R.id.settings_title);
        title.setTextColor(config.ThemeColor());
        title.setTypeface(typeface);

        final ImageView settingsIcon = (ImageView)rowView.findViewById(R.id.settings_icon);

        // The title comes from the list by position, and position 2 may override it below.
        title.setText(mSettings.get(position));


        // Icon depends on the row and on whether this is a sessioncloud build
        settingsIcon.setColorFilter(config.ThemeColor());
        // With sessioncloud on, the icons are accounts, prefs, help, about, log, log. With it off,
        // they are accounts, prefs, shopping, help, about, log. Rows past position 5 keep the
        // layout's own icon.
        if(position == 0)
        {
            settingsIcon.setImageResource(R.drawable.accounts_icon);
        }else
        if(position == 1)
        {

            settingsIcon.setImageResource(R.drawable.prefs_icon);

        }else
        if(position == 2)
        {
           if(config.sessioncloud == true) {

               // A non-empty config.helptitle replaces the array title on the help row. Null or ""
               // keeps the array title.
               if(config.helptitle != null && config.helptitle.equals("") == false && config.sessioncloud == true)
                    title.setText(config.helptitle);

               settingsIcon.setImageResource(R.drawable.help_icon);
           }else
               settingsIcon.setImageResource(R.drawable.shopping_icon);

        }else
        if(position == 3)
        {
            if(config.sessioncloud == true)
                settingsIcon.setImageResource(R.drawable.about_icon);
            else
                settingsIcon.setImageResource(R.drawable.help_icon);
        }else
        if(position == 4)
        {
            if(config.sessioncloud == true)
                settingsIcon.setImageResource(R.drawable.log_icon);
            else
                settingsIcon.setImageResource(R.drawable.about_icon);
        }else
        if(position == 5)
        {
            settingsIcon.setImageResource(R.drawable.log_icon);
        }

        return rowView;
    }
}
