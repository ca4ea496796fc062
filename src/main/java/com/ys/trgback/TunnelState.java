/*
 * Lists the lifecycle states of a tunnel, each paired with the lowercase string that getState
 * returns.
 */
package com.ys.trgback;

public enum TunnelState {
    UNUSED("unused"),
    PUNCH("punch"),
    CONNECTED("connected"),
    CLOSING("closing"),
    FAILED("failed");

    private String state;

    TunnelState(String state) {
        this.state = state;
    }

    public String getState() {
        return state;
    }
}
