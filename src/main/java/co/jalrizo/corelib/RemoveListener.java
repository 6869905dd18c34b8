/*
 * Callback interface whose single method onRemove receives one int argument.
 */
package co.jalrizo.corelib;

public interface RemoveListener {
	public void onRemove(int which);
}
