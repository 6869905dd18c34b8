package co.jalrizo.corelib;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Rows of a DragNDropListView: the name in pair.first and a check box for pair.second. The
 * caller's list is edited in place, so reordering, removing and ticking change it directly.
 */
public class DragNDropAdapter extends BaseAdapter implements RemoveListener, DropListener {

    /**
     * Only index 0 of each array is used: one layout, one text view id and one check box id.
     */
    private int[] mIds;
    private int[] mLayouts;
    private int[] mCheckIds;
    private LayoutInflater mInflater;
    private ArrayList<SerializablePair> mContent;

    public DragNDropAdapter(Context context, int[] itemLayouts, int[] itemIDs, int[] checkIDs, ArrayList<SerializablePair> content) {
        mInflater = LayoutInflater.from(context);
        mIds = itemIDs;
        mLayouts = itemLayouts;
        mCheckIds = checkIDs;
        mContent = content;
    }

    public int getCount() {
        return mContent.size();
    }

    public SerializablePair getItem(int position) {
        return mContent.get(position);
    }

    public long getItemId(int position) {
        // The id is the position, so it follows a row's place, not its item.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(mLayouts[0], parent, false);
        }
        final SerializablePair pair = mContent.get(position);
        ((TextView) convertView.findViewById(mIds[0])).setText(pair.first);

        CheckBox check = (CheckBox) convertView.findViewById(mCheckIds[0]);
        // The listener is cleared first, because a recycled row would otherwise write this
        // row's state into the pair it showed before.
        check.setOnCheckedChangeListener(null);
        // A null second shows as unticked and stays null until the box is changed.
        check.setChecked(pair.second != null && pair.second);
        check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                // Writes straight into the caller's pair.
                pair.second = isChecked;
            }
        });
        return convertView;
    }

    public void onRemove(int which) {
        // The list is not notified of the change here.
        mContent.remove(which);
    }

    public void onDrop(int from, int to) {
        // The item always ends at index to. [A,B,C,D] with onDrop(0,2) gives [B,C,A,D];
        // onDrop(3,1) gives [A,D,B,C].
        SerializablePair temp = mContent.remove(from);
        mContent.add(to, temp);
    }
}
