package co.jalrizo.corelib;

import android.view.View;
import android.widget.ListView;

/**
 * Callbacks for the row being dragged in a DragNDropListView.
 */
public interface DragListener {
	public void onStartDrag(View itemView);
	public void onStopDrag(View itemView);
	/**
	 * Called on every move of a drag, with touch coordinates in the list.
	 */
	public void onDrag(int x, int y, ListView listView);
}
