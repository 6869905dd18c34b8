/*
 * Supplies rows for a list of preconfigured choices held as ParseObjects. Position 0 is a generic
 * entry with a built-in icon. Other positions show the object's "Name" and download its "logo"
 * file in the background. While the loading flag is set, every position after 0 shows a loading
 * row instead.
 */
package co.jalrizo.corelib;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;

import java.util.ArrayList;

class PreconfiguredAdapter extends ArrayAdapter<ParseObject> {

	private static final String PRECONFIGURED_ICON_TAG = "Preconfigured_Icon";
	Activity mContext;
	private ArrayList<ParseObject> mSettings;
	boolean mLoading;
    private static ListView modeList;
    private static Dialog alert;
    
    private static BackgroundEngine mService;
    
    /**
     * The loading flag is fixed at construction, so showing the real rows needs a new adapter.
     */
    PreconfiguredAdapter(Activity context, ArrayList<ParseObject> results, boolean loading) {
		super(context, R.layout.settings_row, results);
		mContext = context;
		mSettings = results;
		mLoading = loading;	
    }

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		LayoutInflater inflator = mContext.getLayoutInflater();
		final View row = inflator.inflate(R.layout.preconfigured_row, parent, false);
		TextView txtTitle = (TextView) row.findViewById(R.id.preconfigured_title);
		final ImageView img = (ImageView)row.findViewById(R.id.preconfigured_icon);

		final View loadingrow = inflator.inflate(R.layout.loading_row, parent, false);

		// Position 0 never reads mSettings: it always shows the generic title and icon, even
		// though the list still has an element there.
		if (pos == 0) {
			txtTitle.setText(R.string.generic);
			img.setImageResource(R.drawable.generic200);
		} else {
			if(!mLoading){
				
				txtTitle.setText(mSettings.get(pos).getString("Name"));

				// The download is asynchronous; the final img reference lets the callback fill
				// this row's icon once the bytes arrive, and errors are only logged.
				ParseFile imageFile = ((ParseFile) mSettings.get(pos).get("logo"));
				imageFile.getDataInBackground(new GetDataCallback() {
					public void done(byte[] data, ParseException e) {
						if (e == null) {
							Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
							img.setImageBitmap(bitmap);
						} else {
							Log.v("Preconfigured", "There was a problem downloading the data.");
						}
					}
				});
			}
		}
		
		// For example, while loading, position 0 returns the generic row and position 3 returns
		// the loading row.
		if(mLoading){
			if(pos == 0){
				return row;
			}else{
				return loadingrow;
			}
		}else{
			return row;
		}
	}	
}
