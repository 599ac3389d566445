package com.nokia.mid.sound;

/**
 * Told when a Sound starts or stops playing.
 */
public interface SoundListener {

    /**
     * Event tells which change happened to sound.
     */
    void soundStateChanged(Sound sound, int event);
}
