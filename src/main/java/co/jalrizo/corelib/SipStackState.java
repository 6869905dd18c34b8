package co.jalrizo.corelib;

/**
 * States of the native SIP stack as RegistrationControl drives it: shut down, user agent created,
 * connection started.
 */
public enum SipStackState {
    SIP_STACK_SHUTDOWN,
    SIP_STACK_CREATED,
    SIP_STACK_RUNNING;

}
