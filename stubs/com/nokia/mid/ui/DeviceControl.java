// Stand-in for the phone's Nokia device API (com.nokia.mid.ui), which no registry serves.
// It is not the device: the emulator has no vibrator, so a vibration is only kept as the last
// length asked for (milliseconds), where a run can see it.
package com.nokia.mid.ui;

public class DeviceControl {
    public static long lastDuration;

    /**
     * Ignores frequency, which Nokia's range-checks.
     */
    public static void startVibra(int frequency, long duration) {
        lastDuration = duration;
    }
}
