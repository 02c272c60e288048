// Stand-in for the phone's Nokia sound API (not served by any registry): it only remembers
// whether it was asked to play, and makes no sound.
package com.nokia.mid.sound;

public class Sound {
    public static final int FORMAT_TONE = 1;

    private boolean playing;

    /**
     * Data and type are dropped; Nokia's Sound prepares them for playing.
     */
    public Sound(byte[] data, int type) {
    }

    public void play(int loop) {
        playing = true;
    }

    public void stop() {
        playing = false;
    }
}
