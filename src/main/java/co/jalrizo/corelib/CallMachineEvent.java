/*
 * An event carrying, besides its event id, the integer id of one call.
 */
package co.jalrizo.corelib;

public class CallMachineEvent extends SessionTalkEvent
{
    private int mCallId;

	CallMachineEvent(EventId eid, int callId)
	{
        super(eid);
        mCallId = callId;
	}

    public int CallId() { return mCallId; }
}
