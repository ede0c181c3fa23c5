/*
 * Checks how the kit's sound style is chosen and kept. The KIT button changes the global style,
 * the SOUNDS dialog sets a style for each pad, and the PAD MIXER sets each pad's volume. Results
 * are read from RecordingSoundPool plays and from a fresh engine built with engineFromPrefs, which
 * shows what was stored. row climbs from a label to its dialog row so that buttons and sliders can
 * be found in that row; lastVolume reads the newest play of a sample.
 */
package com.ixledor.generatedapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.SeekBar;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowSoundPool.Playback;

public class KitTest extends AppHarness {
    /** The row of a pad in the SOUNDS or PAD MIXER dialog, found by its label. */
    private static ViewGroup row(AlertDialog dialog, String label) {
        // The label's grandparent is the row that holds that pad's style buttons or slider.
        return (ViewGroup) text(dialog.getWindow().getDecorView(), label).getParent().getParent();
    }

    private float lastVolume(DrumPiece piece, KitSoundStyle style) {
        List<Playback> plays = pool.getPathPlaybacks(dryPath(piece, style));
        return plays.get(plays.size() - 1).leftVolume;
    }

    @Test
    public void kitButtonAndSoundsDialogChangeWhatPadsPlayAndKeepItInPreferences() {
        launch();
        // One click moves the global kit from ROCK to JAZZ.
        click("KIT: ROCK");
        text("KIT: JAZZ");
        for (DrumKitView.MachinePad pad : kit().getPads()) {
            tap(pad.piece);
            assertTrue(pad.piece.name(), pool.wasPathPlayed(dryPath(pad.piece, KitSoundStyle.JAZZ)));
        }

        click("🎨 SOUNDS");
        AlertDialog sounds = dialog();
        ViewGroup snareRow = row(sounds, "Snare [JAZZ]");
        // POP changes only the snare's style, and its row label updates to match.
        click(snareRow, "POP");
        text(snareRow, "Snare [POP]");
        // The choice is previewed at once.
        assertEquals(1, pool.getPathPlaybacks(dryPath(DrumPiece.SNARE, KitSoundStyle.POP)).size());
        tap(DrumPiece.SNARE);
        tap(DrumPiece.KICK);
        // The snare's POP sample has played twice, once for the preview and once for the tap. The
        // kick's JAZZ sample has also played twice, once in the loop above and once here.
        assertEquals(2, pool.getPathPlaybacks(dryPath(DrumPiece.SNARE, KitSoundStyle.POP)).size());
        assertEquals(2, pool.getPathPlaybacks(dryPath(DrumPiece.KICK, KitSoundStyle.JAZZ)).size());

        // A fresh engine reads the global style and each pad's own style back from preferences.
        SoundEngine next = engineFromPrefs();
        assertEquals(KitSoundStyle.JAZZ, next.getGlobalKitStyle());
        assertEquals(KitSoundStyle.POP, next.getPadStyle(DrumPiece.SNARE));
        assertEquals(KitSoundStyle.JAZZ, next.getPadStyle(DrumPiece.KICK));

        // The neutral button is labelled with the current global style, and pressing it sets every
        // pad back to that style.
        assertEquals("SET ALL TO JAZZ", sounds.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        assertTrue(sounds.getButton(DialogInterface.BUTTON_NEUTRAL).performClick());
        idle();
        tap(DrumPiece.SNARE);
        // Two JAZZ snare plays: the one from the loop above and this tap.
        assertEquals(2, pool.getPathPlaybacks(dryPath(DrumPiece.SNARE, KitSoundStyle.JAZZ)).size());
        assertEquals(KitSoundStyle.JAZZ, engineFromPrefs().getPadStyle(DrumPiece.SNARE));
    }

    @Test
    public void padMixerSliderSetsThePadVolumeAndResetAllRestoresIt() {
        launch();
        click("🔊 PAD MIXER");
        AlertDialog mixer = dialog();
        ViewGroup snareRow = row(mixer, "Snare (Snare Drum): 100%");
        // The slider is the row's second child. Position is turned into progress, so 0.3 of the
        // track may land one step either side of 30.
        int percent = slide((SeekBar) snareRow.getChildAt(1), 0.3f);
        assertEquals(30, percent, 1);
        text(snareRow, "Snare (Snare Drum): " + percent + "%");

        tap(DrumPiece.SNARE);
        tap(DrumPiece.KICK);
        // A pad plays at its mixer volume × 0.85, and the kick, left untouched, stays at 0.85.
        assertEquals(percent / 100f * 0.85f, lastVolume(DrumPiece.SNARE, KitSoundStyle.ROCK), 1e-6f);
        assertEquals(0.85f, lastVolume(DrumPiece.KICK, KitSoundStyle.ROCK), 1e-6f);
        assertEquals(percent / 100f, engineFromPrefs().getPadVolume(DrumPiece.SNARE), 1e-6f);

        // Reset All sets every pad back to 100% and stores that.
        assertTrue(mixer.getButton(DialogInterface.BUTTON_NEUTRAL).performClick());
        idle();
        tap(DrumPiece.SNARE);
        assertEquals(0.85f, lastVolume(DrumPiece.SNARE, KitSoundStyle.ROCK), 1e-6f);
        assertEquals(1f, engineFromPrefs().getPadVolume(DrumPiece.SNARE), 0f);
    }
}
