/*
 * Four call modes as plain constants with no fields, in the order NORMAL, INCALL, RINGING,
 * COMMUNICATION.
 */
package co.jalrizo.corelib;

enum IncallMode {
    NORMAL,
    INCALL,
    RINGING,
    COMMUNICATION
};
