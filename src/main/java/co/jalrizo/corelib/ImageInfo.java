/*
 * Serializable record of profile, contact, call and busy-lamp fields. The fixed serialVersionUID
 * lets stored instances deserialize as long as the fields stay compatible.
 */
package co.jalrizo.corelib;

import java.io.Serializable;

public class ImageInfo implements Serializable {

    public int ProfileId;

    public String domain;
    public String displayName;
    public String state;
    public String error;
    public String from;

    public String contactId;

    public String local;
    public String remote;
    public String callType;

    public String number;
    public String entity;
    public String blfAccount;

    public boolean BusyLamp;

    static final long serialVersionUID = -144174766625040264L;
}
