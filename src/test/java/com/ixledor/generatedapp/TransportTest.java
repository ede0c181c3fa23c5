/*
 * Drives the transport through the UI and through DrumSequencer. It covers recording with a
 * one-bar count-in, looped playback with the click, the stop, loop and click switches, undo and
 * clear, tempo and bar length, and playback of hits at the loop's edges. Sounds are counted from
 * the sound pool's playbacks of dry rock-kit samples, and hit counts are read from the status
 * line. Each take carries its own pass index, and undo uses it to remove the highest take.
 */
package com.ixledor.generatedapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class TransportTest extends AppHarness {
    /**
     * Metronome hits, summed over the accent and normal click samples.
     */
    private int clicks() {
        return pool.getPathPlaybacks(dryPath(DrumPiece.CLICK_ACCENT, KitSoundStyle.ROCK)).size()
                + pool.getPathPlaybacks(dryPath(DrumPiece.CLICK_NORMAL, KitSoundStyle.ROCK)).size();
    }

    private int snares() {
        return pool.getPathPlaybacks(dryPath(DrumPiece.SNARE, KitSoundStyle.ROCK)).size();
    }

    /**
     * Returns what follows the last "| " on the status line that starts with "KIT: [", such as "2
     * HITS".
     */
    private String hitCount() {
        String line2 = text("KIT: [").getText().toString();
        return line2.substring(line2.lastIndexOf("| ") + 2);
    }

    @Test
    public void recordCountsInOneBarThenStoresTouchesWithLoopTimeAndTake() {
        launch();
        long recAt = SystemClock.uptimeMillis();
        click("● REC / OVERDUB");
        text("● COUNTING...");
        assertEquals("● COUNT-IN", badge());
        // This kick falls in the count-in and is not recorded; only the two later hits are.
        tap(DrumPiece.KICK);
        // One bar of four clicks at 110 BPM: 2181 ms.
        run(recAt + 2100 - SystemClock.uptimeMillis());
        assertEquals(DrumSequencer.State.COUNT_IN, sequencer().getState());
        assertEquals(4, clicks());
        // Allows up to 150 ms more for the count-in to end.
        runUntil(() -> sequencer().getState() == DrumSequencer.State.RECORDING, 150);
        text("● OVERDUB ON");
        assertEquals("● OVERDUB", badge());

        run(200);
        long snareAt = SystemClock.uptimeMillis();
        tap(DrumPiece.SNARE);
        run(300);
        long kickAt = SystemClock.uptimeMillis();
        tap(DrumPiece.KICK);
        List<RecordedHit> hits = sequencer().getRecordedHits();
        assertEquals(2, hits.size());
        assertEquals(DrumPiece.SNARE, hits.get(0).getPiece());
        // The take starts a step or a frame before the test sees RECORDING.
        long first = hits.get(0).getTimestampMs();
        assertTrue(String.valueOf(first), first >= 200 && first <= 230);
        // The gap between the two hits matches the real gap between the taps within 5 ms.
        assertEquals(kickAt - snareAt, hits.get(1).getTimestampMs() - hits.get(0).getTimestampMs(), 5);
        assertEquals(1, hits.get(0).getPassIndex());
        assertEquals("2 HITS", hitCount());
        // The visualizer's private list holds one dot per recorded hit.
        List<?> dots = ReflectionHelpers.getField(find(SequencerVisualizerView.class), "recordedHits");
        assertEquals(2, dots.size());

        // The next pass of the loop is the next take.
        run(sequencer().getLoopDurationMs());
        tap(DrumPiece.SNARE);
        // The first take is pass 1 and this one is pass 2.
        assertEquals(2, sequencer().getRecordedHits().get(2).getPassIndex());
    }

    @Test
    public void playLoopsTheHitsWithTheClickAndStopsOrEndsWithoutLoop() {
        launch();
        // The bar button cycles 2, 4, 1 bars, so two clicks leave a one-bar loop of 2181 ms.
        click("2 BARS");
        click("4 BARS");
        text("1 BAR");
        startTake("● REC / OVERDUB");
        run(100);
        tap(DrumPiece.SNARE);
        click("■ STOP");
        assertEquals("■ READY", badge());

        // Clearing the played counts leaves only what playback plays.
        pool.clearPlayed();
        click("▶ PLAY");
        assertEquals("▶ PLAYING", badge());
        // Two passes of the 2181 ms loop, and into a third.
        run(4700);
        // The snare plays near 100, 2281 and 4462 ms. Clicks fall on each 545 ms beat from 0 to
        // 4363, nine in all.
        assertEquals(3, snares());
        assertEquals(9, clicks());
        click("■ STOP");
        text("▶ PLAY");
        int snaresWhenStopped = snares();
        run(500);
        assertEquals(snaresWhenStopped, snares());

        click("CLICK: ON");
        text("CLICK: OFF");
        pool.clearPlayed();
        click("▶ PLAY");
        run(1000);
        assertEquals(1, snares());
        assertEquals(0, clicks());
        click("■ STOP");

        click("LOOP: ON");
        text("LOOP: OFF");
        click("▶ PLAY");
        run(2500);
        // With loop off, playback ends by itself after the 2181 ms pass.
        assertEquals(DrumSequencer.State.STOPPED, sequencer().getState());
        text("▶ PLAY");
    }

    @Test
    public void undoRemovesTheLastTakeAndClearRemovesAll() {
        launch();
        startTake("● REC / OVERDUB");
        tap(DrumPiece.KICK);
        tap(DrumPiece.SNARE);
        // Ending the take this way leaves the transport playing, and the cowbell then goes into a
        // take of its own.
        click("● OVERDUB ON");
        assertEquals("▶ PLAYING", badge());
        startTake("● OVERDUB");
        tap(DrumPiece.COWBELL);
        assertEquals("3 HITS", hitCount());

        click("UNDO");
        List<RecordedHit> hits = sequencer().getRecordedHits();
        assertEquals(2, hits.size());
        assertEquals(DrumPiece.KICK, hits.get(0).getPiece());
        assertEquals("2 HITS", hitCount());

        click("CLEAR");
        assertEquals(0, sequencer().getHitCount());
        assertEquals("0 HITS", hitCount());
    }

    @Test
    public void tempoMovesByFiveWithinFortyAndTwoFortyAndBarsCycle() {
        launch();
        click("+");
        text("115 BPM");
        text("▶ POCKET-808 | 115 BPM");
        // Thirty more steps of 5 would pass 240, so the tempo stops there; fifty steps down stop
        // at 40.
        for (int i = 0; i < 30; i++) click("+");
        text("240 BPM");
        for (int i = 0; i < 50; i++) click("-");
        text("40 BPM");
        assertEquals(40, sequencer().getBpm());

        click("2 BARS");
        text("▶ POCKET-808 | 40 BPM | BAR 1/4");
        // At 40 BPM a beat is 1500 ms, so four bars of four beats are 24000 ms.
        assertEquals(4 * 4 * 1500, sequencer().getLoopDurationMs());
        assertEquals(4, (int) ReflectionHelpers.getField(find(SequencerVisualizerView.class), "totalBars"));
        click("4 BARS");
        assertEquals(4 * 1500, sequencer().getLoopDurationMs());
        click("1 BAR");
        text("2 BARS");
    }

    /**
     * Builds one hit per pass index given, each with the same piece, time and value 1f.
     */
    private static List<RecordedHit> hits(DrumPiece piece, long timestampMs, int... passes) {
        List<RecordedHit> hits = new ArrayList<>();
        for (int pass : passes) hits.add(new RecordedHit(piece, timestampMs, pass, 1f));
        return hits;
    }

    @Test
    public void undoRemovesTheHighestTakeWhereverItsHitsStand() {
        launch();
        DrumSequencer sequencer = sequencer();
        // With passes 2, 5, 3, 5, the first undo removes both pass-5 hits and the second removes
        // the pass-3 hit, leaving pass 2.
        sequencer.loadRecordedHits(hits(DrumPiece.KICK, 0, 2, 5, 3, 5));
        assertTrue(sequencer.undoLastTake());
        assertEquals(2, sequencer.getHitCount());
        assertTrue(sequencer.undoLastTake());
        assertEquals(2, sequencer.getRecordedHits().get(0).getPassIndex());

        // Hits with no take number above zero all go at once.
        sequencer.loadRecordedHits(hits(DrumPiece.KICK, 0, 0, 0));
        assertTrue(sequencer.undoLastTake());
        assertEquals(0, sequencer.getHitCount());
        // With no hits left, undo reports false.
        assertFalse(sequencer.undoLastTake());

        // A take recorded over loaded takes 1 and 2 is a take of its own.
        sequencer.loadRecordedHits(hits(DrumPiece.KICK, 0, 1, 2));
        startTake("● REC / OVERDUB");
        tap(DrumPiece.SNARE);
        click("UNDO");
        List<RecordedHit> left = sequencer.getRecordedHits();
        assertEquals(2, left.size());
        // The new snare took a pass above 2, so undo removed only it and kept both loaded hits.
        assertEquals(2, left.get(1).getPassIndex());
    }

    @Test
    public void hitsAtTheLoopStartAndEndPlayOnEveryPass() {
        launch();
        // 26 steps of 5 raise the tempo from 110 BPM to 240.
        for (int i = 0; i < 26; i++) click("+");
        click("2 BARS");
        click("4 BARS");
        // One bar at 240 BPM: a 1000 ms loop.
        List<RecordedHit> hits = hits(DrumPiece.SNARE, 0, 1);
        hits.addAll(hits(DrumPiece.KICK, 999, 1));
        sequencer().loadRecordedHits(hits);
        click("▶ PLAY");
        // In 2100 ms the snare at 0 plays at 0, 1000 and 2000 ms, and the kick at 999 plays at 999
        // and 1999 ms.
        run(2100);
        assertEquals(3, snares());
        assertEquals(2, pool.getPathPlaybacks(dryPath(DrumPiece.KICK, KitSoundStyle.ROCK)).size());
    }
}
