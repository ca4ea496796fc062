/*
 * Checked exception without message; findDeviceTunnelBySN throws it when the serial has no tunnel
 * row.
 */
package com.ys.trgback.exception;

public class DeviceTunnelNotFoundException extends Exception {
}
