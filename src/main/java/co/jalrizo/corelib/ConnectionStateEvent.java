/*
 * Event type for the connection state machine, built from an EventId alone.
 */
package co.jalrizo.corelib;

public class ConnectionStateEvent extends SessionTalkEvent{
	ConnectionStateEvent(EventId id)
	{
		super(id);
	}

    private int mProfile;

}
