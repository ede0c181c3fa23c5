package com.ixledor.generatedapp;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;

public class QuantizeTest extends AppHarness {
    @Test
    public void gridButtonCyclesTheGridAndTheDisplayShowsIt() {
        launch();
        click("GRID: 1/16");
        text("GRID: 1/16T");
        text("QUANTIZE GRID SET TO: 1/16T");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        text("KIT: [ROCK] | DLY: [OFF] | REV: [ROOM 40%] | GRID: [1/16T] | 0 HITS");

        click("GRID: 1/16T");
        click("GRID: 1/32");
        click("GRID: 1/4");
        text("GRID: 1/8");
    }
}
