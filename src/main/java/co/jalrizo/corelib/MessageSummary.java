/*
 * Serializable record of one conversation: recipients, sending profile, messages and unread count;
 * profile 0 means none chosen yet.
 */
package co.jalrizo.corelib;

import java.io.Serializable;
import java.util.ArrayList;

public class MessageSummary implements Serializable {
	
	static final long serialVersionUID = -4726230178200297383L;
	
	public ArrayList<CallDetail> callDetailList;
	public int profile;
	public ArrayList<TextMessage> messageList;
	public int newMsgCnt;

    public MessageSummary(){profile = 0;}
}
