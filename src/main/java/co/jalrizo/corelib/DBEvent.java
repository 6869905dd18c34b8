/*
 * Event that carries, along with its base event id, which stored data set to load or save:
 * profiles, preferences, favorites, call log, config or messages.
 */
package co.jalrizo.corelib;

public class DBEvent extends SessionTalkEvent
{
	public enum Operation {				// IO Engine Events
		LOAD_PROFILES,
		SAVE_PROFILES,
		LOAD_PREFERENCES,
		SAVE_PREFERENCES,
		LOAD_FAVORITES,
		SAVE_FAVORITES,
		LOAD_CALL_LOG,
		SAVE_CALL_LOG,
		LOAD_CONFIG,
		SAVE_CONFIG,
		LOAD_MESSAGES,
		SAVE_MESSAGES,
	}


	DBEvent(EventId eventId, Operation op)
	{
		super(eventId);
		mOperation = op;
	}
	
	public Operation GetOp()
	{
		return mOperation;
	}
	
	private Operation mOperation;
}
