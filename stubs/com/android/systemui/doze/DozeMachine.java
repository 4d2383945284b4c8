/*
 * Stand-in for SystemUI's DozeMachine (SystemUI is not rebuilt here): the doze state machine, with
 * only the states and the two entry points that the module's hooks name.
 */
package com.android.systemui.doze;

import com.android.systemui.StandInSystemUi;

public class DozeMachine {
    public enum State {
        INITIALIZED, DOZE, DOZE_AOD, FINISH
    }

    public State mState = State.INITIALIZED;

    public void requestState(State requestedState) {
        StandInSystemUi.call(this, "transitionTo", requestedState, 0);
    }

    void transitionTo(State requestedState, int pulseReason) {
        mState = requestedState;
    }
}
