/*
 * Declares a Control fed a tone sequence as one byte array through setSequence, with its tokens as
 * negative byte constants and C4 as 60.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

/**
 * Plays a monotonic tone sequence.
 */
public interface ToneControl extends Control {

    byte VERSION = -2;
    byte TEMPO = -3;
    byte RESOLUTION = -4;
    byte BLOCK_START = -5;
    byte BLOCK_END = -6;
    byte PLAY_BLOCK = -7;
    byte SET_VOLUME = -8;
    byte REPEAT = -9;
    byte C4 = 60;
    byte SILENCE = -1;

    void setSequence(byte[] sequence);
}
