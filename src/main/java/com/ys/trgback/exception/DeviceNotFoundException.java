/*
 * Checked exception without message; findDeviceBySN throws it when the serial lookup returns no
 * rows.
 */
package com.ys.trgback.exception;

public class DeviceNotFoundException extends Exception {
}
