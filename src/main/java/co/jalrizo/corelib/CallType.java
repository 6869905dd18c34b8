/*
 * Call direction and outcome values, including second-line and answered-elsewhere.
 */
package co.jalrizo.corelib;

// Call Type [Direction/Status]
public enum CallType 
{
    OUTGOING,
    INCOMING,
    MISSED,
    SECOND_OUTGOING,
    SECOND_INCOMING,
    ANSWERED_ELSEWHERE
}
