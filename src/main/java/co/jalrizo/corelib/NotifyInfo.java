package co.jalrizo.corelib;

import java.io.Serializable;

/**
 * Notifyinfo class holds details such as voicemail uri and message information included in 
 * notify from SIP server
 *
 */
class NotifyInfo implements Serializable{
	/**
	 * Fields carry the voicemail details from a server notify; available starts false.
	 */
	String voicemail_uri;
	
	String new_messages;
	
	String old_messages;
	
	boolean available = false;
}
