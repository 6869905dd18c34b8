package co.jalrizo.corelib;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * One text message of a conversation. messageIds holds one engine message id per recipient;
 * messageErrors maps an id to true when sending it failed, false when it was delivered, and
 * messageCodes maps a failed id to its SIP code. The three lists start empty.
 */
public class TextMessage implements Serializable {
    /**
     * Fixed, so messages stored earlier still deserialize after compatible changes to this class.
     */
    static final long serialVersionUID = 1L;

    public String senderId;
    public Date date;
    public boolean incoming;
    public String messageText;
    public ArrayList<Long> messageIds = new ArrayList<Long>();
    public ArrayList<HashMap<Long, Boolean>> messageErrors = new ArrayList<HashMap<Long, Boolean>>();
    public ArrayList<HashMap<Long, Integer>> messageCodes = new ArrayList<HashMap<Long, Integer>>();

    public TextMessage() {
    }
}
