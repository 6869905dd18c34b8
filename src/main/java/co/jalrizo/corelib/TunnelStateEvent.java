/*
 * Tunnel state-machine event that carries the profile ID it applies to.
 */
package co.jalrizo.corelib;

public class TunnelStateEvent extends SessionTalkEvent {
    private int mProfile;
    TunnelStateEvent(EventId id, int profile)
    {
    	super(id);
    	mProfile = profile;
    }
    public int ProfileId() {return mProfile;}
}
