/*
 * Groups an account's registration display state with a SipError and voicemail NotifyInfo.
 */
package co.jalrizo.corelib;

public class AccountInfo {
    public RegistrationDisplayState state;
    SipError regerror;
    NotifyInfo voicemail_info;
}
