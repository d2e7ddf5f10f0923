/*
 * Stand-in for the Nokia UI API's DeviceControl, which no registry serves: the phone's vibra and
 * lights are not rebuilt, so these calls do nothing.
 */
package com.nokia.mid.ui;

public class DeviceControl {

    public static void startVibra(int frequency, long duration) {
    }

    public static void stopVibra() {
    }

    public static void flashLights(long duration) {
    }
}
