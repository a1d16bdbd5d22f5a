// Plain stand-in for the Nokia device sound API (com.nokia.mid.sound.Sound), which no
// package registry serves. It makes no audio output: it keeps the data it is given and
// reports its state (playing after play, stopped after stop), nothing more.
package com.nokia.mid.sound;

public class Sound {
    public static final int FORMAT_TONE = 1;

    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;
    public static final int SOUND_UNINITIALIZED = 3;

    private byte[] data;
    private int state;

    public Sound(byte[] data, int type) {
        this.data = data;
        this.state = data == null ? SOUND_UNINITIALIZED : SOUND_STOPPED;
    }

    /**
     * loops is ignored and the state stays playing until stop, whereas the Nokia API plays the
     * sound loops times and then stops.
     */
    public void play(int loops) {
        if (state != SOUND_UNINITIALIZED) {
            state = SOUND_PLAYING;
        }
    }

    public void stop() {
        if (state == SOUND_PLAYING) {
            state = SOUND_STOPPED;
        }
    }

    public int getState() {
        return state;
    }
}
