/*
 * Unlike Nokia's Sound, play here only sets a flag.
 */
package com.nokia.mid.sound;

/**
 * Stand-in for the Nokia Sound API, which no registry serves. A sound keeps its data and whether
 * it is playing; no tone is synthesised.
 */
public class Sound {
    public static final int FORMAT_TONE = 1;

    private byte[] data;
    private boolean playing;

    public Sound(byte[] data, int type) {
        this.data = data;
    }

    public void play(int loop) {
        playing = true;
    }

    public void stop() {
        playing = false;
    }
}
