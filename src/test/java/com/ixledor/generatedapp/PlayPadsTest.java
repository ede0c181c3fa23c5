/*
 * Touches drum pads through the test harness and checks what the sound pool recorded. A pad down
 * plays its rock-kit sample once and lights and animates the pad, and a closed hi-hat stops a
 * ringing open hi-hat.
 */
package com.ixledor.generatedapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowSoundPool.Playback;

public class PlayPadsTest extends AppHarness {
    @Test
    public void padTouchPlaysItsSampleAtPadVolumeAndLightsThePad() {
        launch();
        DrumKitView.MachinePad snare = pad(DrumPiece.SNARE);
        touch(MotionEvent.ACTION_DOWN, snare);

        // Only playbacks of the snare's dry rock sample are counted here.
        List<Playback> plays = pool.getPathPlaybacks(dryPath(DrumPiece.SNARE, KitSoundStyle.ROCK));
        assertEquals(1, plays.size());
        // Pad volume 1.0 at the default reverb dry level.
        assertEquals(0.85f, plays.get(0).leftVolume, 1e-6f);
        assertTrue(snare.isPressed);
        // A fresh hit sets the animation to exactly 1.0, hence the zero tolerance.
        assertEquals(1.0f, snare.hitAnim, 0f);

        touch(MotionEvent.ACTION_UP, snare);
        assertFalse(snare.isPressed);
    }

    @Test
    public void closedHiHatCutsARingingOpenHiHatOnce() {
        launch();
        tap(DrumPiece.HIHAT_OPEN);
        assertTrue(pool.stoppedStreams.isEmpty());

        tap(DrumPiece.HIHAT_CLOSED);
        // Its dry and its reverb stream.
        assertEquals(2, pool.stoppedStreams.size());
        assertTrue(pool.wasPathPlayed(dryPath(DrumPiece.HIHAT_CLOSED, KitSoundStyle.ROCK)));

        // A second closed hit stops nothing more, so the cut happens once per ringing open hi-hat.
        tap(DrumPiece.HIHAT_CLOSED);
        assertEquals(2, pool.stoppedStreams.size());
    }
}
