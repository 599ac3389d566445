/*
 * Plays ToneControl byte sequences through SoundAdapter to check the duration it computes, that
 * realize refuses malformed sequences, and how the player moves between states and loops.
 */
package com.renverel.adapter.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.ToneControl;

import org.junit.Test;

public class SoundAdapterTest {

    /**
     * The header sets tempo 30 and resolution 64, then block 0 is defined with one C4 of 16 units
     * and played, a silence of 8 is repeated twice, and the volume is set to 50.
     */
    static final byte[] TONES = {ToneControl.VERSION, 1, ToneControl.TEMPO, 30, ToneControl.RESOLUTION, 64,
                                 ToneControl.BLOCK_START, 0, ToneControl.C4, 16, ToneControl.BLOCK_END, 0,
                                 ToneControl.PLAY_BLOCK, 0, ToneControl.REPEAT, 2, ToneControl.SILENCE, 8,
                                 ToneControl.SET_VOLUME, 50};

    @Test
    public void toneSequencesHaveTheirTimingAndAreChecked() throws Exception {
        // 60000 / (30 x 64) ms a unit: the block's 16 units and twice 8 of silence
        SoundAdapter player = new SoundAdapter(TONES);
        player.realize();
        // 32 units at 31.25 ms each make 1000 ms, which getDuration reports in microseconds.
        assertEquals(1000000, player.getDuration());
        // Each must be refused by realize with either exception: one lacks the version header, one
        // plays block 3 that is never defined, one opens block 1 without closing it, and one uses
        // -20 as a code.
        byte[][] bad = {{1, 1}, {ToneControl.VERSION, 1, ToneControl.PLAY_BLOCK, 3},
                        {ToneControl.VERSION, 1, ToneControl.BLOCK_START, 1, ToneControl.C4, 8}, {ToneControl.VERSION, 1, -20, 1}};
        for (int i = 0; i < bad.length; i++) {
            try {
                new SoundAdapter(bad[i]).realize();
                fail("accepted sequence " + i);
            } catch (IllegalArgumentException expected) {
            } catch (javax.microedition.media.MediaException expected) {
            }
        }
    }

    @Test
    public void statesAndLoops() throws Exception {
        // An array, so that the anonymous listener can count into it.
        final int[] ends = new int[1];
        SoundAdapter player = new SoundAdapter(new byte[] {ToneControl.VERSION, 1, ToneControl.C4, 2});
        player.addPlayerListener(new PlayerListener() {
            public void playerUpdate(Player p, String event, Object data) {
                if (event.equals(END_OF_MEDIA)) ends[0]++;
            }
        });
        try {
            player.setLoopCount(0);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        player.setLoopCount(2);
        player.realize();
        assertEquals(Player.REALIZED, player.getState());
        player.start();
        assertEquals(Player.STARTED, player.getState());
        // Up to 300 waits of 10 ms for both ends; with a loop count of 2, each pass reports
        // END_OF_MEDIA.
        for (int i = 0; i < 300 && ends[0] < 2; i++) Thread.sleep(10);
        assertEquals(2, ends[0]);
        // After the last loop the player falls back to PREFETCHED rather than REALIZED.
        assertEquals(Player.PREFETCHED, player.getState());
        player.deallocate();
        assertEquals(Player.REALIZED, player.getState());
        player.close();
        assertEquals(Player.CLOSED, player.getState());
        try {
            player.start();
            fail();
        } catch (IllegalStateException expected) {
        }
    }
}
