// Stand-in for the phone's Nokia device API (com.nokia.mid.ui), which no registry serves.
// It is not the device: the emulator has no vibrator, so a vibration is accepted and does nothing.
package com.nokia.mid.ui;

public class DeviceControl {
    public static void startVibra(int frequency, long duration) {
    }
}
