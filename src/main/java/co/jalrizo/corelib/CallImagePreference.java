/*
 * A settings-screen row showing a label and a preview image read from smallbitmap.png in the
 * activity's private files, with a bundled splash image used when that file is absent. Clicks go
 * to a UserPrefs listener set from outside. onBindViewHolder and getView fill the same two child
 * views the same way, and getView caches those views in a tag on each inflated row.
 */
package co.jalrizo.corelib;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class CallImagePreference extends Preference
{
    /**
     * Set by casting the constructor's context, so every constructor throws ClassCastException
     * unless given an Activity; getView also uses it for the layout inflater.
     */
    private Activity mContext = null;
    private UserPrefs mExternalListener;

    public CallImagePreference(Context context)
    {
        super(context);
        mContext = (Activity)context;
        setLayoutResource(R.layout.callimagepref);
    }

    public CallImagePreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mContext = (Activity)context;
        setLayoutResource(R.layout.callimagepref);
    }

    public CallImagePreference(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        mContext = (Activity)context;
        setLayoutResource(R.layout.callimagepref);
    }

    @Override
    protected void onClick() {
        // With no listener set, a click does nothing.
        if (mExternalListener != null)
            mExternalListener.onPreferenceClick();
    }

    public void setExternalListener(UserPrefs listener) {
        mExternalListener = listener;
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder)
    {
        super.onBindViewHolder(holder);

        TextView text = (TextView)holder.itemView.findViewById(R.id.callbkgndtext);
        ImageView image = (ImageView)holder.itemView.findViewById(R.id.callImage);

        text.setText(mContext.getString(R.string.imgpreftext));
        text.setTextColor(Color.BLACK);

        SharedSettings.Instance().UserPrefs();
        try
        {
            // Reads the preview from the app's private files directory.
            FileInputStream fis = mContext.openFileInput("smallbitmap.png");
            // Other failures during decoding or closing are caught below and leave the image as it
            // was.
            image.setImageBitmap(BitmapFactory.decodeStream(fis));
            fis.close();
        }
        catch (FileNotFoundException e)
        {
            // No saved preview yet: fall back to the default splash image
            image.setImageResource(R.drawable.smallsplash);
        }
        catch (Exception e) { }
    }

    /**
     * Holds the two looked-up child views, stored as the row's tag so a recycled row skips
     * findViewById.
     */
    public class ViewHolder
    {
        public ImageView image;
        public TextView text;
    }

    public View getView(View convertView, ViewGroup parent)
    {
        View viewitem = convertView;

        ViewHolder holder = null;
        // A null convertView means inflating a fresh row and caching its views; otherwise the
        // recycled view's tag is read back as the ViewHolder.
        if (viewitem == null)
        {
            viewitem = mContext.getLayoutInflater().inflate(R.layout.callimagepref, parent, false);
            holder = new ViewHolder();
            holder.text = (TextView)viewitem.findViewById(R.id.callbkgndtext);
            holder.image = (ImageView)viewitem.findViewById(R.id.callImage);
            viewitem.setTag(holder);
        }
        else holder = (ViewHolder)convertView.getTag();

        holder.text.setText(mContext.getString(R.string.imgpreftext));
        holder.text.setTextColor(Color.BLACK);

        SharedSettings.Instance().UserPrefs();
        try
        {
            FileInputStream fis = mContext.openFileInput("smallbitmap.png");
            holder.image.setImageBitmap(BitmapFactory.decodeStream(fis));
            fis.close();
        }
        catch (FileNotFoundException e)
        {
            // Same fallback as in onBindViewHolder when the preview file has not been written.
            holder.image.setImageResource(R.drawable.smallsplash);
        }
        catch (Exception e) { }

        return viewitem;
    }
}
