/*
 * Arguments go unchecked here, unlike Nokia's startVibra.
 */
package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia UI API's DeviceControl, which no registry serves. The emulator has no
 * vibration motor, so vibrating does nothing.
 */
public class DeviceControl {

    public static void startVibra(int frequency, long duration) {
    }
}
