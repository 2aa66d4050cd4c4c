// Stand-in for the phone's Nokia sound API (com.nokia.mid.sound), which no registry serves.
// It is not the device: it keeps the clip and whether it plays, and makes no sound.
package com.nokia.mid.sound;

public class Sound {
    public static final int FORMAT_TONE = 1;
    public static final int FORMAT_WAV = 5;

    private byte[] data;
    private boolean playing;

    public Sound(byte[] data, int type) {
        this.data = data;
    }

    /**
     * Ignores loop; Nokia's Sound repeats loop times.
     */
    public void play(int loop) {
        playing = data != null;
    }

    public void resume() {
        playing = data != null;
    }

    public void stop() {
        playing = false;
    }

    public void release() {
        playing = false;
        data = null;
    }
}
