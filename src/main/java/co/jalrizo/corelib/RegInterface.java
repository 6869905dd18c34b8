/*
 * Callbacks for a profile's registration display state, with or without a call id, and for account
 * changes.
 */
package co.jalrizo.corelib;

public interface RegInterface {
	public void SyncUpdateRegState(RegistrationDisplayState mrdisp, int profileId);
	
	public void SyncUpdateRegState(RegistrationDisplayState mrdisp, int profileId, int callid);
	public void receivedAccountChanged(int profileId);

}
