/*
 * An event carrying an EventId plus the id of the profile it concerns.
 */
package co.jalrizo.corelib;

public class RegMachineEvent extends SessionTalkEvent {
    private int mProfile;
    RegMachineEvent(EventId id, int profileId)
    {
        super(id);
        mProfile = profileId;
    }
    public int ProfileId()
    {
        return mProfile;
    }
}
