package co.jalrizo.corelib;

import java.util.ArrayList;

/**
 * The forked calls of one INVITE: mGroup holds their call ids, primaryCall the one whose state
 * machine and display info are current.
 */
class CallGroup {
    ArrayList<Integer> mGroup = new ArrayList<Integer>();
    int primaryCall;
    int tagged;

    /**
     * mGroup starts empty; the primary id is not added here.
     */
    CallGroup(int primaryCall) {
        this.primaryCall = primaryCall;
    }
}
