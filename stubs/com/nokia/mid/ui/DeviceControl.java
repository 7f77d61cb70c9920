/*
 * Stand-in for the Nokia UI API's DeviceControl: there is no vibra motor here, so a buzz is
 * only reported on standard output.
 */
package com.nokia.mid.ui;

public class DeviceControl {

    /**
     * Only prints; the frequency is ignored and never range-checked, unlike the Nokia API.
     */
    public static void startVibra(int frequency, long duration) {
        System.out.println("vibra " + duration + " ms");
    }

    public static void stopVibra() {
    }
}
