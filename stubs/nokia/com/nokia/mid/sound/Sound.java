/*
 * Stand-in for the Nokia UI API's Sound, which no package registry serves: the members the
 * game calls. It plays nothing.
 */
package com.nokia.mid.sound;

public class Sound {
    public Sound(byte[] data, int type) {
    }

    public void setGain(int gain) {
    }

    public void play(int loop) {
    }

    public void stop() {
    }
}
