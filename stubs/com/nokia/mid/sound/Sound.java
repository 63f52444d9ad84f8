// Stand-in for the Nokia UI API's Sound, which no registry serves. The phone's speaker is a device: this
// keeps the sound's state and plays nothing, so a single play is over at once and only a looping one
// stays playing until stop().
package com.nokia.mid.sound;

public class Sound {

    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;

    private int state = SOUND_STOPPED;

    public Sound(byte[] data, int type) {
    }

    /** loop 0 plays forever, n plays n times. */
    public void play(int loop) {
        state = loop == 0 ? SOUND_PLAYING : SOUND_STOPPED;
    }

    public void stop() {
        state = SOUND_STOPPED;
    }

    public int getState() {
        return state;
    }

    /** Nothing is heard, so the volume changes nothing. */
    public void setGain(int gain) {
    }
}
