package co.jalrizo.corelib;

/**
 * Call states as shown on the call screen. The constants up to MOBILELOCALHOLD are in the order of
 * the native call-state codes (see CallControl.ConvertNativeToDisplayState); DISMISS is sent from
 * Java only, when the last call is removed.
 */
public enum CallDisplayState {
    /**
     * The position of each constant is the native code. Reordering or inserting anything before
     * MOBILELOCALHOLD shifts that mapping, so new constants go at the end only.
     */
    IDLE,
    ALERTING,
    RINGING,
    ACCEPTING,
    OTHERPROGRESS,
    ESTABLISHED,
    LOCALHOLD,
    REMOTEHOLD,
    INACTIVE,
    INCOMINGCALL,
    REJECTING,
    CALL_ENDING,
    CALL_ENDED,
    REFERRING,
    REFER_PROGRESSING,
    REFERRED,
    REFER_FAILED,
    FORWARDING,
    DONTCARE,
    REPLACEDCALL,
    CALLING,
    MOBILELOCALHOLD,
    DISMISS;

}
