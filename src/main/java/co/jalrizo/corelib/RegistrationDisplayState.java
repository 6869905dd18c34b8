/*
 * Registration states shown for each account, including network unavailable and error states.
 */
package co.jalrizo.corelib;

public enum RegistrationDisplayState {
    NETWORK_UNAVAILABLE,
    NOT_REGISTERED,
    UNREGISTERING,
    REGISTER_ERROR,
    REGISTERED,
    REREGISTER,
    REGISTERING;

}
