/*
 * Fixed reply errors, each pairing a code from 1001 to 1007 with a short English description; the
 * servlets return these codes in their JSON failure replies.
 */
package com.ys.trgback;

public enum ErrorCode {
    ARGS_ILLEGAL(1001, "arguments illegal"),
    AUTH_FAILED(1002, "device auth failed"),
    DEVICE_NOT_FOUND(1003, "device not found"),
    ESTABLISH_TUNNEL_FAILED(1004, "establish tunnel failed"),
    TRIGGER_CONNECT_FAILED(1005, "trigger device connect failed"),
    DELIVERYFILE_NOT_FOUND(1006, "delivery file not found"),
    DEPLOY_TASK_FAILED(1007, "deploy file task failed");

    /**
     * Success replies use code 0, which no constant here takes.
     */
    private int code;
    private String desc;

    ErrorCode(int code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public int getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }
}
