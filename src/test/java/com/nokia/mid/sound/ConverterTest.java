package com.nokia.mid.sound;

import static com.renverel.player.MediaTest.bits;
import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class ConverterTest {

    /**
     * Scale code 1 sounds like the default, so the first and last notes match.
     */
    @Test
    public void eachScaleHasItsOwnOctaveAndTheDefaultIsTheSecond() {
        // OTT: one sound of A quarter notes, at the default scale, then at scale codes 0 and 1
        String a = "001" + "1010" + "010" + "00";
        // Scale code 0 drops A an octave, to 440 Hz.
        byte[] ott = bits("00000000000000000000000" + "001" + "0000" + "00000001" + "00000" + "0000" + "00000101"
                          + a + "010" + "00" + a + "010" + "01" + a + "00000000");
        // A at 880, 440 and 880 Hz: notes 81, 69 and 81, at the default tempo 63 / 4
        assertArrayEquals(new byte[] {-2, 1, -3, 15, 81, 16, 69, 16, 81, 16}, new Converter(ott).getToneSequence());
    }
}
