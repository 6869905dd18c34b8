package co.jalrizo.corelib;

/**
 * Ids of the events handled by the state machines; events travel in Intent extras, so only the
 * constant names matter.
 */
public enum EventId {
    // Connection state machine
    TIMER_EVENT,
    /**
     * Only the names travel, so constants can be reordered or inserted freely, but renaming one
     * means changing every sender and receiver of it at once.
     */
    DUMMY_EVENT_ID,
    EXIT,
    APPSTART,
    PUSH_REGISTER,
    PUSH_EXPIRY,
    TEXT_MESSAGE,
    PUSH_APPSTART,
    PUSH_CONNECT,
    BUSY_LAMP_SUBSCRIBE,
    NETWORK_CONNECTED,
    NETWORK_UNAVAIL,
    SHUTDOWN_EVENT,
    REG_DELAY_TIMER,

    // Registration state machine
    REGISTRATION,
    UNREGISTER,
    BACKGROUND_UNREGISTER,
    PROFILE_CHANGED,
    REG_INIT,
    SUBSCRIPTION,
    REGISTER_TIMER,
    UNREGISTER_TIMER,

    // Tunnel state machine
    TUNNEL_REGISTRATION,
    TUNNEL_REG_RESET,
    TUNNEL_REG_INIT,
    TUNNEL_REGISTER_RETRY,

    // Call state machine
    CALL_STATE,
    CALL_STATE_ALERT,
    INCOMING_CALL,
    INCOMING_CALLERID,
    REFER_CALL,
    OUTGOING_CALL,
    OUTGOING_2ND_CALL_BY_REFER,
    TELEPHONY_EVENT,
    CALL_TIMER,
    HOLD,
    MOBILEHOLD,
    UNHOLD,
    END_CALL,
    SPLIT_CALL,
    MERGE_CALL,
    DECLINE_CALL,
    ACCEPT_CALL,
    TRANSFER_CALL,
    TARGET_REFRESH,
    TOGGLE_CAMERA,
    SEND_VIDEO,
    REMOVE_VIDEO,
    ADD_VIDEO,
    UNMUTE,
    MUTE,
    DTMF_STOP,
    DTMF_DIGIT,
    DTMF_INFO,
    SHUTDOWN,

    // Storage
    DB_EVENT_ID;

}
