package co.jalrizo.corelib;

/**
 * Last registration error of an account (AccountInfo.regerror); nothing assigns one yet, the
 * error codes travel as plain ints in Events.Registration.
 */
public class SipError {
}
