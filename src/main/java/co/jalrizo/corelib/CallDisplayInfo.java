package co.jalrizo.corelib;

import android.telecom.Connection;

import java.util.Date;

/**
 * Live state of one call, kept in SessionTalkApp.CallDisplayList() by call id and shown on the
 * call screen.
 */
public class CallDisplayInfo {
    public int callId;
    // May be a push id of the profile; SharedSettings.GetProfile resolves either.
    public int profileId;
    public int pushOrigProfId;
    public boolean pushCall;
    public String callIdTag;
    public boolean useThisProfile;

    public CallDisplayState state;
    public String stateString;
    public int code;
    public String statusText;
    public CallType callDirection;
    public String endCallState;
    public boolean establishedState;
    public boolean remoteringing;

    public String calledPartyString;
    public String dialledNumber;
    public String phonelabel;
    public int contactId;
    public String accountName;
    public String username;
    public String remoteUser;
    public String sipAddress;
    public Date startDate;
    public Date endDate;

    // Call timer and record timer
    public int count;
    /**
     * Read by CallScreen.Duration, for example hours 1, minutes 2, seconds 3 show "1:02:03".
     */
    public int seconds;
    public int minutes;
    public int hours;
    public int recordCount;
    public int recordSeconds;
    public int recordMinutes;
    public int recordHours;
    public boolean recording;
    public boolean recordBtnActive;
    public boolean mp3File;
    public String mp3FileName;

    public String codecDisplayrecv;
    public String codecDisplaysend;
    public int recvrate;
    public int sendrate;

    public boolean videoActive;
    public boolean sendingVideo;
    public boolean videoEnabled;
    public boolean offerVideo;
    public boolean autoSpeaker;

    public boolean answeredElsewhere;
    public boolean forwarded;
    public String forwardNumber;
    public int referrerCallId;

    // Telecom connection of the call, null when none is set.
    public Connection connection;

    public CallDisplayInfo() {
    }
}
