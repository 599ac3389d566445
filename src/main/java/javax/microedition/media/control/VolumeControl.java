package javax.microedition.media.control;

import javax.microedition.media.Control;

/**
 * Sets the output volume, from 0 to 100.
 */
public interface VolumeControl extends Control {

    void setMute(boolean mute);

    boolean isMuted();

    /**
     * Returns the level actually set, within 0..100.
     */
    int setLevel(int level);

    int getLevel();
}
