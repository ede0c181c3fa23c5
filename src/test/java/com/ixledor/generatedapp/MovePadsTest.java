/*
 * Checks pad reordering. MOVE PADS enters move mode, where two taps or a drag swap two pads. The
 * order is stored under the pad_order key of the pocket808_pad_layout preferences, and a long
 * press restores the default. order reads the pieces in the order getPads returns them. restart
 * builds a new MainActivity while the engine and beat manager from launch stay in place, so only
 * the activity is rebuilt. The second test writes bad saved orders straight into preferences and
 * checks what a start makes of them.
 */
package com.ixledor.generatedapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.MotionEvent;

import com.ixledor.app_wsdrumkit1790342654511.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class MovePadsTest extends AppHarness {
    /**
     * The order the pads take when nothing has been saved.
     */
    private static final DrumPiece[] DEFAULT_ORDER = {
        DrumPiece.CRASH_1, DrumPiece.CRASH_2, DrumPiece.RIDE, DrumPiece.HIHAT_PEDAL,
        DrumPiece.TOM_HIGH, DrumPiece.TOM_MID, DrumPiece.TOM_FLOOR, DrumPiece.HIHAT_CLOSED,
        DrumPiece.KICK, DrumPiece.SNARE, DrumPiece.HIHAT_OPEN, DrumPiece.COWBELL};

    private DrumPiece[] order() {
        DrumKitView.MachinePad[] pads = kit().getPads();
        DrumPiece[] order = new DrumPiece[pads.length];
        for (int i = 0; i < pads.length; i++) order[i] = pads[i].piece;
        return order;
    }

    /** The app started again: a new MainActivity, as after a restart. */
    private void restart() {
        // The field is reassigned, so the teardown after each test destroys the new activity and
        // not the old one.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
    }

    @Test
    public void movePadsSwapsByTapsOrDragAndLongPressRestoresTheOrderWhichSurvivesARestart() {
        launch();
        assertArrayEquals(DEFAULT_ORDER, order());
        click("⇄ MOVE PADS");
        text("✓ LOCK PADS");

        // In move mode the two tapped pads trade slots: CRASH_1 moves from slot 0 to slot 8 and
        // KICK from slot 8 to slot 0.
        tap(DrumPiece.CRASH_1);
        tap(DrumPiece.KICK);
        assertEquals(DrumPiece.KICK, order()[0]);
        assertEquals(DrumPiece.CRASH_1, order()[8]);
        text("PAD ORDER UPDATED & SAVED");
        // Pads do not play while they are being moved.
        assertTrue(pool.getPathPlaybacks(dryPath(DrumPiece.KICK, KitSoundStyle.ROCK)).isEmpty());

        DrumKitView.MachinePad ride = pad(DrumPiece.RIDE);
        // A drag from CRASH_2 that ends on RIDE swaps slots 1 and 2.
        touch(MotionEvent.ACTION_DOWN, pad(DrumPiece.CRASH_2));
        touch(MotionEvent.ACTION_MOVE, ride);
        touch(MotionEvent.ACTION_UP, ride);
        assertEquals(DrumPiece.RIDE, order()[1]);
        assertEquals(DrumPiece.CRASH_2, order()[2]);
        click("✓ LOCK PADS");
        text("⇄ MOVE PADS");
        DrumPiece[] moved = order();

        restart();
        assertArrayEquals(moved, order());

        // A long press on the move button restores the default order and stores it, so it survives
        // the restart below.
        assertTrue(text("⇄ MOVE PADS").performLongClick());
        idle();
        assertArrayEquals(DEFAULT_ORDER, order());
        restart();
        assertArrayEquals(DEFAULT_ORDER, order());
    }

    @Test
    public void aSavedOrderOfAnotherLengthIsIgnoredAndAnUnknownNameKeepsItsSlot() {
        // A stored list of two names does not match the twelve pads and is ignored.
        RuntimeEnvironment.getApplication().getSharedPreferences("pocket808_pad_layout", Context.MODE_PRIVATE)
                .edit().putString("pad_order", "KICK,SNARE").commit();
        launch();
        assertArrayEquals(DEFAULT_ORDER, order());

        // Twelve names: an unknown one, CLICK_ACCENT, then the default slots 9 down to 0 in
        // reverse.
        StringBuilder saved = new StringBuilder("BOGUS,CLICK_ACCENT");
        for (int i = 9; i >= 0; i--) saved.append(',').append(DEFAULT_ORDER[i].name());
        activity.getSharedPreferences("pocket808_pad_layout", Context.MODE_PRIVATE)
                .edit().putString("pad_order", saved.toString()).commit();
        restart();
        DrumPiece[] order = order();
        // The unknown name keeps slot 0's default piece. Slot 1 ends up as COWBELL, the one pad
        // piece missing from the stored list. The other slots follow the stored names.
        assertEquals(DrumPiece.CRASH_1, order[0]);
        assertEquals(DrumPiece.COWBELL, order[1]);
        for (int i = 2; i < 12; i++) assertEquals(DEFAULT_ORDER[11 - i], order[i]);
    }
}
