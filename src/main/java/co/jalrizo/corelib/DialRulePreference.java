/*
 * A preference row that shows a fixed dial-rule label and hands clicks to a SipPrefsFragment set
 * through setExternalListener. getView inflates the row only when no view is passed for reuse, and
 * keeps its TextView in a ViewHolder stored as the view's tag.
 */
package co.jalrizo.corelib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.preference.Preference;

public class DialRulePreference extends Preference {

	public DialRulePreference(Context context) {
		super(context);
        this.mContext = context;
	}

	public DialRulePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
	}

	public DialRulePreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.mContext = context;
	}
	
    /**
     * Clicks do nothing until a listener is set.
     */
    protected void onClick() {
    	if (mExternalListener != null)
    	  mExternalListener.onPreferenceClick();

    }
	
    private SipPrefsFragment mExternalListener;
    private Context			mContext;

    public void setExternalListener(SipPrefsFragment listener) {
            this.mExternalListener = listener;
    }
    
    public View getView (View convertView, ViewGroup parent) {
        View	view;
        
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(this.mContext);
            view = inflater.inflate(R.layout.dialrulepref, parent, false);
            ViewHolder holder = new ViewHolder();
            holder.text = (TextView) view.findViewById(R.id.dialrulepreftextId);
            // The color is set only at inflation; a reused view keeps it from then on.
            holder.text.setTextColor(mContext.getResources().getColor(R.color.brandtext));
            view.setTag(holder);
        } else {
            view = convertView;
        }

        // convertView must come from this method, so that its tag is a ViewHolder.
        ViewHolder holder2 = (ViewHolder)view.getTag();
        String text = mContext.getString(R.string.dial_rule_string);

        holder2.text.setText(text);
        return view;
    }
    
    private class ViewHolder {
        public TextView text;
    }


}
