/*
 * Serializable holder with public fields and no logic; enums and Date serialize natively, so every
 * field can be written as it is.
 */
package co.jalrizo.corelib;

import java.io.Serializable;
import java.util.Date;

/**
 * One entry of the call log, or one party of a message conversation.
 */
public class CallDetail implements Serializable {
    /**
     * Changing this value makes instances that were serialized earlier fail to deserialize.
     */
    static final long serialVersionUID = 1L;

    public String name;
    public String number;
    public String phonetype;
    public int contactId;
    public int profileId;
    public int callId;
    public String callIdtag;
    public CallType callType;
    public Date startdate;
    public Date endDate;
    public String endCallState;
    public String sipAccount;
    public String remoteUser;
    public String sipAddress;
    public boolean recordFile;
    public String recordFileName;
    public boolean forwarded;
    public String forwardNumber;

    public CallDetail() {
    }
}
