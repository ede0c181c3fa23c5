/*
 * Launches the app once and checks the start-up screen: the app name in the action bar, the
 * display's first line and READY status with no hits, every toolbar button label, a laid-out
 * visualizer, and twelve distinct pads with a nonzero width.
 */
package com.ixledor.generatedapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixledor.app_wsdrumkit1790342654511.R;

import java.util.EnumSet;
import java.util.Set;

import org.junit.Test;

public class LaunchTest extends AppHarness {
    @Test
    public void launcherActivityShowsDisplayToolbarVisualizerAndTwelvePads() {
        launch();

        assertEquals("Pocket-808", activity.getString(R.string.app_name));
        assertEquals(activity.getString(R.string.app_name), activity.getActionBar().getTitle().toString());

        text("▶ POCKET-808 | 110 BPM | BAR 1/2 | BEAT 1");
        text("■ READY");
        // The middle of the status line varies, so only its start and end are checked.
        assertTrue(text("KIT: [ROCK]").getText().toString().endsWith("0 HITS"));
        for (String button : new String[] {"● REC / OVERDUB", "▶ PLAY", "⚡ QUANTIZE", "GRID: 1/16",
                "AUTO-SNAP: OFF", "⇄ MOVE PADS", "🎛 FX MIX", "🔊 PAD MIXER", "💾 SAVE BEAT",
                "📁 SAVED BEATS", "KIT: ROCK", "🎨 SOUNDS", "REV: ROOM", "DLY: OFF", "⏱ TAP DELAY",
                "LOOP: ON", "CLICK: ON", "-", "110 BPM", "+", "2 BARS", "UNDO", "CLEAR"}) {
            text(button);
        }
        assertTrue(find(SequencerVisualizerView.class).getHeight() > 0);

        Set<DrumPiece> pieces = EnumSet.noneOf(DrumPiece.class);
        for (DrumKitView.MachinePad pad : kit().getPads()) {
            assertTrue(pad.bounds.width() > 0);
            pieces.add(pad.piece);
        }
        // The pieces are collected in a set, so a repeated piece would make the count fall short
        // of 12.
        assertEquals(12, pieces.size());
    }
}
