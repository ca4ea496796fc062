/*
 * Enumerates the trigger events a device row can carry, each mapped to an integer code returned by
 * getCode.
 */
package com.ys.trgback;

public enum TriggerEvent {
    TRIGGER_NONE(0x0),
    TRIGGER_TUNNEL_ESTABLISH(0x1),
    TRIGGER_TUNNEL_CLOSING(0x2);

    private int code;

    TriggerEvent(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
