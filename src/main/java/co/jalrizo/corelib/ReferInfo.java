/*
 * Holds the refer-to and referred-by strings given to the constructor along with a call id; only
 * the call id can be changed afterwards, through SetCallId.
 */
package co.jalrizo.corelib;

public class ReferInfo {
    private String mReferTo;
    private String mReferredBy;
    int mCallId;
    ReferInfo(String referTo, String referedBy, int callid)
    {
        mReferTo = referTo;
        mReferredBy = referedBy;
        mCallId = callid;
    }
    public String ReferTo()
    {
        return mReferTo;
    }
    public String ReferredBy()
    {
        return mReferredBy;
    }
    int CallId()
    {
        return mCallId;
    }
    void SetCallId(int id)
    {
        mCallId = id;
    }

}
