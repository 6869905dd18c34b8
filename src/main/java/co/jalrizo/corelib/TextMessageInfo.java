/*
 * Holds one incoming text with the address of record, user and display name of both the remote and
 * the local side. It is Serializable so it can be passed whole; the no-argument constructor leaves
 * every field null.
 */
package co.jalrizo.corelib;

import java.io.Serializable;

/**
 * An incoming SIP MESSAGE as delivered by the engine or by a push message.
 */
public class TextMessageInfo implements Serializable {
    static final long serialVersionUID = 1L;

    public String mText;
    public String mRemoteAor;
    public String mRemoteUser;
    public String mRemoteDisplayName;
    public String mLocalAor;
    public String mLocalUser;
    public String mLocalDisplayName;

    public TextMessageInfo() {
    }

    /**
     * Arguments fill the fields in order: text, then the three remote values, then the three local
     * ones.
     */
    public TextMessageInfo(String text, String remoteAor, String remoteUser, String remoteDisplayName,
                           String localAor, String localUser, String localDisplayName) {
        mText = text;
        mRemoteAor = remoteAor;
        mRemoteUser = remoteUser;
        mRemoteDisplayName = remoteDisplayName;
        mLocalAor = localAor;
        mLocalUser = localUser;
        mLocalDisplayName = localDisplayName;
    }
}
