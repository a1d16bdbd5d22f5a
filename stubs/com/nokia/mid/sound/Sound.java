// Plain stand-in for the Nokia device sound API (com.nokia.mid.sound.Sound), which no
// package registry serves. It makes no audio output: it keeps the data it is given and
// reports its state (playing after play, stopped after stop), nothing more.
package com.nokia.mid.sound;

public class Sound {
    public static final int FORMAT_TONE = 1;
    public static final int FORMAT_WAV = 5;

    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;
    public static final int SOUND_UNINITIALIZED = 3;

    private byte[] data;
    private int type;
    private int state;
    private int gain = 255;

    public Sound(byte[] data, int type) {
        this.data = data;
        this.type = type;
        this.state = data == null ? SOUND_UNINITIALIZED : SOUND_STOPPED;
    }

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

    public void setGain(int gain) {
        this.gain = gain < 0 ? 0 : gain > 255 ? 255 : gain;
    }

    public int getGain() {
        return gain;
    }

    public void release() {
        data = null;
        state = SOUND_UNINITIALIZED;
    }
}
