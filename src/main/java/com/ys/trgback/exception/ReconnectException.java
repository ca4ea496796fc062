/*
 * Checked exception carrying only a message; ReconnectService.connect wraps I/O failures in it.
 */
package com.ys.trgback.exception;

public class ReconnectException extends Exception {

    public ReconnectException(String message) {
        super(message);
    }
}
