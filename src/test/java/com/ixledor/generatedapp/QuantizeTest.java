/*
 * Checks quantizing of recorded hits through the grid button and its status lines, the quantize
 * button, auto-snap during recording, and DrumSequencer's rounding called directly. Hits snap to
 * the nearest grid step, and a hit that rounds to the loop's length wraps to time 0.
 */
package com.ixledor.generatedapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class QuantizeTest extends AppHarness {
    @Test
    public void gridButtonCyclesTheGridAndTheDisplayShowsIt() {
        launch();
        click("GRID: 1/16");
        text("GRID: 1/16T");
        text("QUANTIZE GRID SET TO: 1/16T");
        // After 3000 ms the grid message gives way to the summary line, which shows the new grid.
        advance(3000);
        text("KIT: [ROCK] | DLY: [OFF] | REV: [ROOM 40%] | GRID: [1/16T] | 0 HITS");

        // The grid cycles 1/16, 1/16T, 1/32, 1/4, 1/8, and each click is matched by the label it
        // shows.
        click("GRID: 1/16T");
        click("GRID: 1/32");
        click("GRID: 1/4");
        text("GRID: 1/8");
    }

    private List<Long> times() {
        List<Long> times = new ArrayList<>();
        for (RecordedHit hit : sequencer().getRecordedHits()) times.add(hit.getTimestampMs());
        return times;
    }

    @Test
    public void quantizeMovesRecordedHitsOntoTheChosenGrid() {
        launch();
        click("GRID: 1/16");
        click("GRID: 1/16T");
        click("GRID: 1/32");
        startTake("● REC / OVERDUB");
        // The kick lands near 100 ms and the snare near 600 ms, so 100/545 rounds to step 0 and
        // 600/545 rounds to step 1.
        run(100);
        tap(DrumPiece.KICK);
        run(500);
        tap(DrumPiece.SNARE);

        click("⚡ QUANTIZE");
        text("✓ QUANTIZED 2 HITS TO 1/4!");
        // Quarter notes at 110 BPM are 545 ms apart.
        assertEquals(List.of(0L, 545L), times());
    }

    @Test
    public void autoSnapSnapsWhileRecordingAndWrapsTheLoopEndToTheStart() {
        launch();
        click("+");
        click("+");
        click("2 BARS");
        click("4 BARS");
        click("GRID: 1/16");
        click("GRID: 1/16T");
        click("GRID: 1/32");
        click("AUTO-SNAP: OFF");
        text("AUTO-SNAP: ON");
        // One bar at 120 BPM: a 2000 ms loop of 500 ms quarter notes.
        startTake("● REC / OVERDUB");
        // The kick near 800 ms is 1.6 steps in and snaps to 1000. The snare near 1850 ms rounds to
        // step 4, which is the 2000 ms loop end, so it wraps to 0.
        run(800);
        tap(DrumPiece.KICK);
        run(1050);
        tap(DrumPiece.SNARE);
        assertEquals(List.of(1000L, 0L), times());
    }

    @Test
    public void quantizeRoundsToTheNearestStepAndWrapsTheLoopEnd() {
        launch();
        DrumSequencer sequencer = sequencer();
        sequencer.setBpm(120);
        List<RecordedHit> hits = new ArrayList<>();
        for (long t : new long[] {62, 63, 3937, 3990}) {
            hits.add(new RecordedHit(DrumPiece.KICK, t, 1, 1f));
        }
        sequencer.loadRecordedHits(hits);
        // 1/16 steps of 125 ms in a 4000 ms loop.
        assertEquals(4, sequencer.quantizeRecordedHits(16));
        // 62 rounds down to 0 and 63 up to 125. 3937 is just under 31.5 steps, so it goes to 3875.
        // 3990 rounds to step 32, the loop end, and wraps to 0.
        assertEquals(List.of(0L, 125L, 3875L, 0L), times());

        // At 110 BPM a 1/16 step is 136.36 ms: step 31 is at 4227 ms, not 31 whole steps of 136.
        sequencer.setBpm(110);
        sequencer.loadRecordedHits(List.of(new RecordedHit(DrumPiece.KICK, 4220, 1, 1f)));
        sequencer.quantizeRecordedHits(16);
        assertEquals(List.of(4227L), times());

        // Auto-snap while recording lands on the same grid.
        double step = 60000.0 / 110 / 4;
        sequencer.setQuantizeEnabled(true);
        sequencer.startRecord(false);
        run(1000);
        sequencer.recordHit(DrumPiece.SNARE, 1f);
        sequencer.stop();
        // The kick loaded above stays as the first hit, so the new snare is at index 1.
        long snapped = times().get(1);
        assertTrue(String.valueOf(snapped), snapped > 500);
        // Rounding again to the nearest step must give the same time, so the hit sits on a whole
        // step of 136.36 ms.
        assertEquals(Math.round(Math.round(snapped / step) * step), snapped);
    }
}
