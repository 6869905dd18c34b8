/*
 * Event carrying the text message it concerns, together with its event id.
 */
package co.jalrizo.corelib;

public class MessageEvent extends SessionTalkEvent {

	public TextMessage mMessage;

	MessageEvent(EventId eventId, TextMessage msg){
		super(eventId);
		mMessage = msg;
	}
}
