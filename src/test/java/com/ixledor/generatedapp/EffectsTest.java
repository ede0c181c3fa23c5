/*
 * Checks reverb, delay, the FX mixer and tap tempo by tapping the snare and reading
 * RecordingSoundPool's plays of its ROCK samples, dry and wet. Echo timing is measured with
 * advance, which moves the main looper's clock by an exact amount. nextReverb steps the REV button
 * one mode at a time and waits out the asynchronous load of each mode's wet samples. The mixer
 * test also renders a beat through AudioExporter to show that the delay dry level applies to
 * exports. The tap tempo tests rely on the time between clicks of TAP DELAY.
 */
package com.ixledor.generatedapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowSoundPool.Playback;

public class EffectsTest extends AppHarness {
    /**
     * ROCK is the kit at launch, so these are the dry snare plays.
     */
    private List<Playback> snares() {
        return pool.getPathPlaybacks(dryPath(DrumPiece.SNARE, KitSoundStyle.ROCK));
    }

    /**
     * Clicks the REV button, which stays disabled while the engine loads the next mode's wet
     * samples, and waits until it reads the next mode.
     */
    private void nextReverb(String from, String to) {
        // The button is found by its current label, which is why each step passes the mode it
        // expects to start from.
        Button rev = text(root(), Button.class, from);
        assertTrue(rev.performClick());
        assertEquals("REV: LOADING...", rev.getText().toString());
        assertFalse(rev.isEnabled());
        // Idling on each poll runs the main-looper posts that put the label back and enable the
        // button once loading ends.
        waitFor(() -> {
            idle();
            return rev.isEnabled();
        });
        assertEquals(to, rev.getText().toString());
    }

    @Test
    public void reverbModesLoadAndLayerWetSamples() {
        launch();
        tap(DrumPiece.SNARE);
        // With default levels the ROOM layer plays at a volume of 0.40.
        List<Playback> room = pool.getPathPlaybacks(wetPath(DrumPiece.SNARE, KitSoundStyle.ROCK, ReverbMode.ROOM));
        assertEquals(0.40f, room.get(0).leftVolume, 1e-6f);

        nextReverb("REV: ROOM", "REV: STUDIO");
        tap(DrumPiece.SNARE);
        assertTrue(pool.wasPathPlayed(wetPath(DrumPiece.SNARE, KitSoundStyle.ROCK, ReverbMode.STUDIO)));

        nextReverb("REV: STUDIO", "REV: 80s GATED");
        // The modes cycle ROOM, STUDIO, 80s GATED, OFF.
        nextReverb("REV: 80s GATED", "REV: OFF");
        // Plays are cleared so that only the tap made in OFF mode is counted: one dry play and no
        // wet layer of any mode.
        pool.clearPlayed();
        tap(DrumPiece.SNARE);
        assertEquals(1, snares().size());
        for (ReverbMode mode : new ReverbMode[] {ReverbMode.ROOM, ReverbMode.STUDIO, ReverbMode.GATED_80S}) {
            assertFalse(pool.wasPathPlayed(wetPath(DrumPiece.SNARE, KitSoundStyle.ROCK, mode)));
        }
    }

    @Test
    public void delayModesScheduleThreeQuieterEchoesAtTheModeStep() {
        launch();
        // The first DLY click selects TAP at 110 BPM; the second selects the 1/8 BEAT mode.
        click("DLY: OFF");
        text("DLY: TAP 110BPM");
        click("DLY: TAP");
        text("DLY: 1/8 BEAT");
        // 545 ms is one beat at 110 BPM (60000 / 110 ≈ 545.5), so the eighth-note step is half of
        // that, about 273 ms.
        text("KIT: [ROCK] | DLY: [1/8 BEAT 110BPM (545ms)]");

        tap(DrumPiece.SNARE);
        // An eighth note at 110 BPM: 273 ms.
        advance(272);
        // At 272 ms only the hit has played; the first echo is due at 273 ms.
        assertEquals(1, snares().size());
        advance(1);
        assertEquals(2, snares().size());
        // This brings the clock to 819 ms after the tap, covering the echoes at 546 ms and 819 ms
        // (two and three steps), for four plays in all.
        advance(546);
        List<Playback> plays = snares();
        assertEquals(4, plays.size());
        // The hit plays at unity and the echoes at 0.48, 0.22 and 0.09, each scaled by 0.45. All
        // of them are then scaled by the 0.85 that a full-volume pad also gets.
        float[] gains = {1f, 0.48f * 0.45f, 0.22f * 0.45f, 0.09f * 0.45f};
        for (int i = 0; i < 4; i++) {
            assertEquals(0.85f * gains[i], plays.get(i).leftVolume, 1e-6f);
        }
        // No fourth echo follows.
        advance(2000);
        assertEquals(4, snares().size());
    }

    @Test
    public void twoTapDelayTapsSetTheDelayTempoAndTurnDelayOnInTapMode() {
        launch();
        // A single tap sets no tempo, so the delay stays OFF.
        click("⏱ TAP DELAY");
        long first = SystemClock.uptimeMillis();
        text("DLY: OFF");
        advance(480);
        click("⏱ TAP DELAY");
        // The interval is read from the clock rather than taken as 480, because a click and its
        // idle can move the clock as well. At exactly 480 ms the tempo would be round(60000 / 480)
        // = 125 BPM.
        long interval = SystemClock.uptimeMillis() - first;
        int bpm = (int) Math.round(60000.0 / interval);
        text("DLY: TAP " + bpm + "BPM");
        text("⏱ TAP DELAY: " + bpm + " BPM (" + interval + "ms)");
        assertEquals(DelayMode.TAP, engine.getDelayMode());
        assertEquals(interval, engine.getDelayTapIntervalMs());

        tap(DrumPiece.SNARE);
        // In TAP mode the first echo falls exactly one tapped interval after the hit.
        advance(interval - 1);
        assertEquals(1, snares().size());
        advance(1);
        assertEquals(2, snares().size());
    }

    @Test
    public void fxMixSlidersSetTheLevelsPlaybackUses() {
        launch();
        click("DLY: OFF");
        // The DLY click before this puts the delay in TAP mode, so the tap below has echoes to
        // measure.
        click("🎛 FX MIX");
        View mixer = dialog().getWindow().getDecorView();
        // The sliders are taken in layout order: reverb dry, reverb wet, delay dry, delay wet.
        List<View> bars = findAll(mixer, v -> v instanceof SeekBar);
        // slide returns the progress it actually set, and that value is what the labels and the
        // expected volumes use.
        int dry = slide((SeekBar) bars.get(0), 0.5f);
        int wet = slide((SeekBar) bars.get(1), 0.2f);
        int delayDry = slide((SeekBar) bars.get(2), 0.6f);
        int echo = slide((SeekBar) bars.get(3), 0.9f);
        text(mixer, "Reverb Dry: " + dry + "%");
        text(mixer, "Reverb Wet: " + wet + "%");
        text(mixer, "Delay Dry: " + delayDry + "%");
        text(mixer, "Delay Wet (Feedback Echo): " + echo + "%");
        assertEquals(dry / 100f, engine.getReverbDry(), 0f);

        // The pad volume scales the hit and its echoes once; the delay dry level only the hit.
        engine.setPadVolume(DrumPiece.SNARE, 0.5f);
        tap(DrumPiece.SNARE);
        advance(engine.getDelayTapIntervalMs());
        List<Playback> plays = snares();
        // The hit plays at pad volume × reverb dry × delay dry. The first echo plays at pad volume
        // × reverb dry × 0.48 × echo level, with no delay dry factor.
        assertEquals(0.5f * dry / 100f * delayDry / 100f, plays.get(0).leftVolume, 1e-6f);
        assertEquals(0.5f * dry / 100f * 0.48f * echo / 100f, plays.get(1).leftVolume, 1e-6f);
        List<Playback> room = pool.getPathPlaybacks(wetPath(DrumPiece.SNARE, KitSoundStyle.ROCK, ReverbMode.ROOM));
        // The wet ROOM layer is pad volume × wet level, with neither dry level.
        assertEquals(0.5f * wet / 100f, room.get(0).leftVolume, 1e-6f);
        // A new engine reads back the wet level, which shows that it is stored in preferences.
        assertEquals(wet / 100f, engineFromPrefs().getReverbWet(), 0f);

        // An export renders the hit at the delay dry level too: none before the first echo.
        engine.setDelayDry(0f);
        // A one-bar 120 BPM beat with a single snare at 0 ms, reverb OFF and an EIGHTH delay.
        SavedBeat beat = new SavedBeat("1", "Echo", 0, 120, 1,
                List.of(new RecordedHit(DrumPiece.SNARE, 0, 1, 1f)), "OFF", "EIGHTH");
        short[] pcm = AudioExporter.renderBeatToPcm(beat, engine, 1);
        // The first echo is an eighth note at the engine's delay tempo, 30000 / BPM ms, converted
        // to frames at 44100 Hz; at 120 BPM that would be 250 ms, or 11025 frames.
        int echoFrame = (int) (Math.round(30000.0 / engine.getDelayBpm()) * 44100 / 1000);
        // With the delay dry level at 0 the hit renders silent, so every frame before the echo is
        // zero.
        for (int i = 0; i < echoFrame; i++) assertEquals(0, pcm[i]);
        // A hundred frames into the echo the render is no longer silent.
        assertTrue(pcm[echoFrame + 100] != 0);
    }

    /** Taps the TAP DELAY button after each gap and returns the clock at each tap. */
    private long[] taps(long... gaps) {
        long[] at = new long[gaps.length];
        for (int i = 0; i < gaps.length; i++) {
            advance(gaps[i]);
            click("⏱ TAP DELAY");
            at[i] = SystemClock.uptimeMillis();
        }
        return at;
    }

    @Test
    public void tapTempoAveragesTheLastFourIntervalsClampsAndRestartsAfterAPause() {
        launch();
        // Seven taps give six intervals; only the last four count, so (500 + 600 + 700 + 800) / 4
        // = 650 ms on the clock as actually read.
        long[] at = taps(0, 300, 400, 500, 600, 700, 800);
        assertEquals((at[6] - at[2]) / 4, engine.getDelayTapIntervalMs());

        // A pause over 2.5 s starts again: the first tap keeps the interval, the second sets it.
        int before = engine.getDelayTapIntervalMs();
        // After the 2.6 s pause this tap starts a new run, and the interval stays what it was.
        at = taps(2600);
        assertEquals(before, engine.getDelayTapIntervalMs());
        // A 20 ms tap is clamped up to 75 ms, which is 300 BPM.
        at = taps(20);
        assertEquals(75, engine.getDelayTapIntervalMs());
        assertEquals(300, engine.getDelayBpm());

        // The 2.6 s gap starts another run, and the two 1.6 s intervals are clamped down to 1500
        // ms, which is 40 BPM.
        taps(2600, 1600, 1600);
        assertEquals(1500, engine.getDelayTapIntervalMs());
        assertEquals(40, engine.getDelayBpm());
    }
}
