/*
 * Checked exception without message or fields; createDeviceTunnel declares it in its throws
 * clause.
 */
package com.ys.trgback.exception;

public class DeviceCreateTunnelFailedException extends Exception {
}
