/*
 * Builds one list row per rule name from the shared names list. Each row gets its title and icon
 * tinted with the theme color and a light Roboto font loaded from assets.
 */
package co.jalrizo.corelib;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

class DialRuleAdapter extends ArrayAdapter<String> {
	Activity mContext;
	private ArrayList<String> mNames;
	
	DialRuleAdapter(Activity context, ArrayList<String> names) {
		super(context, R.layout.dialrulelist_row, names);
		mContext = context;
		mNames = names;
	}
	
	/**
	 * Inflates a fresh row on every call rather than reusing view, and reloads the typeface each
	 * time. If any step throws, the given view is returned, which can be null.
	 */
	public View getView(int position, View view, ViewGroup parent){
		try{
			LayoutInflater inflater = mContext.getLayoutInflater();
			Typeface type = Typeface.createFromAsset(mContext.getApplicationContext().getAssets(), "fonts/Roboto-Light.ttf");
			Config config = SharedSettings.Instance().GetConfig();
			View rowView= inflater.inflate(R.layout.dialrulelist_row, parent, false);
			TextView ruleTitle = (TextView) rowView.findViewById(R.id.rule_title);
			ruleTitle.setTextColor(config.ThemeColor());
			ruleTitle.setTypeface(type);
			ruleTitle.setText(mNames.get(position));
		
			ImageView imageView = (ImageView) rowView.findViewById(R.id.rule_icon);
			imageView.setColorFilter(config.ThemeColor());
			imageView.setImageResource(R.drawable.prefs_icon);
		
			return rowView;
		}
		catch (Exception ex) {};
		
		return view;
	};
	
}
