/*
 * Stand-in for the Nokia UI API's Sound, which no registry serves: the phone's speaker is not
 * rebuilt. It keeps the playing state that a player reads, and makes no noise.
 */
package com.nokia.mid.sound;

public class Sound {

    public static final int FORMAT_TONE = 1;
    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;

    private int state = SOUND_STOPPED;
    private boolean started;

    public Sound(byte[] data, int type) {
        if (data == null) {
            throw new IllegalArgumentException("no sound data");
        }
    }

    public void setGain(int gain) {
    }

    public void play(int loop) {
        started = true;
        state = SOUND_PLAYING;
    }

    public void stop() {
        state = SOUND_STOPPED;
    }

    public void resume() {
        if (started) {
            state = SOUND_PLAYING;
        }
    }

    public int getState() {
        return state;
    }
}
