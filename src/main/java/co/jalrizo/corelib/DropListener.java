package co.jalrizo.corelib;

/**
 * Callback carrying the positions an item was dragged from and dropped at.
 */
public interface DropListener {
	/**
	 * Positions where the drag started and ended. They may be equal.
	 */
	public void onDrop(int from, int to);
}
