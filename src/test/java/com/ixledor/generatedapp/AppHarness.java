package com.ixledor.generatedapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixledor.app_wsdrumkit1790342654511.MainActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app as the launcher does, with fresh process singletons, and drives it as a user
 * would: buttons, dialogs and pad touches.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingSoundPool.class)
public abstract class AppHarness {
    /** The ROOM reverb layer of every pad piece in every style. */
    static final int WET_LOADS = (DrumPiece.values().length - 2) * KitSoundStyle.values().length;
    /** Dry samples of every piece in every style, then the reverb layers. */
    static final int INITIAL_LOADS = DrumPiece.values().length * KitSoundStyle.values().length + WET_LOADS;

    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected SoundEngine engine;
    protected RecordingSoundPool pool;

    @Before
    public void forgetSingletons() {
        ReflectionHelpers.setStaticField(SoundEngine.class, "instance", null);
        ReflectionHelpers.setStaticField(BeatManager.class, "instance", null);
        RecordingSoundPool.latest = null;
    }

    @After
    public void closeApp() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /** Launches MainActivity and reports every sample the engine loads as loaded. */
    protected void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        engine = SoundEngine.getInstance(activity);
        pool = RecordingSoundPool.latest;
        // The engine files each sample id after SoundPool.load returns: the last one is waited for too.
        Map<?, ?> wetBank = ReflectionHelpers.getField(engine, "wetBank");
        waitFor(() -> pool.loadedPaths.size() >= INITIAL_LOADS && wetBank.size() >= WET_LOADS);
        for (String path : new ArrayList<>(pool.loadedPaths)) {
            pool.notifyPathLoaded(path, true);
        }
        idle();
        assertTrue(engine.isReady());
        pool.clearPlayed();
    }

    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            pause(10);
        }
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Moves the clock on in 5 ms steps until done holds, at most maxMs, giving the sequencer's
     * timing thread real time to see each step, and runs what falls due on the main looper. The
     * clock is read rather than counted, since drawing a frame moves it on too.
     */
    protected static void runUntil(BooleanSupplier done, long maxMs) {
        long end = SystemClock.uptimeMillis() + maxMs;
        while (SystemClock.uptimeMillis() < end && !done.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(5, end - SystemClock.uptimeMillis())));
            pause(6);
        }
        idle();
    }

    private static void pause(long realMs) {
        try {
            Thread.sleep(realMs);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Moves the clock on by ms and runs what falls due on the main looper. */
    protected static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    protected static void run(long ms) {
        runUntil(() -> false, ms);
    }

    /** The looper that AppView drives; read for what the screen does not spell out. */
    protected DrumSequencer sequencer() {
        return ReflectionHelpers.getField(find(AppView.class), "sequencer");
    }

    /** What the VFD's status badge reads. */
    protected String badge() {
        return ReflectionHelpers.<TextView>getField(find(AppView.class), "vfdStatusBadge").getText().toString();
    }

    /** The record button, read as recButton, then the clock runs through the count-in. */
    protected void startTake(String recButton) {
        click(recButton);
        assertEquals("● COUNT-IN", badge());
        runUntil(() -> sequencer().getState() == DrumSequencer.State.RECORDING, 5000);
        assertEquals("● OVERDUB", badge());
    }

    protected View root() {
        return activity.getWindow().getDecorView();
    }

    protected <T extends View> T find(Class<T> type) {
        return type.cast(findAll(root(), type::isInstance).get(0));
    }

    /** The first view of type under root whose text starts with prefix. */
    protected static <T extends TextView> T text(View root, Class<T> type, String prefix) {
        List<View> hits = findAll(root, v -> type.isInstance(v)
                && ((TextView) v).getText().toString().startsWith(prefix));
        assertTrue("no view reads " + prefix, !hits.isEmpty());
        return type.cast(hits.get(0));
    }

    protected static TextView text(View root, String prefix) {
        return text(root, TextView.class, prefix);
    }

    protected TextView text(String prefix) {
        return text(root(), prefix);
    }

    protected static void click(View root, String prefix) {
        assertTrue(text(root, Button.class, prefix).performClick());
        idle();
    }

    protected void click(String prefix) {
        click(root(), prefix);
    }

    static List<View> findAll(View view, Predicate<View> test) {
        List<View> out = new ArrayList<>();
        if (test.test(view)) out.add(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                out.addAll(findAll(group.getChildAt(i), test));
            }
        }
        return out;
    }

    protected DrumKitView kit() {
        return find(DrumKitView.class);
    }

    protected DrumKitView.MachinePad pad(DrumPiece piece) {
        for (DrumKitView.MachinePad pad : kit().getPads()) {
            if (pad.piece == piece) return pad;
        }
        throw new AssertionError("no pad for " + piece);
    }

    protected void touch(int action, DrumKitView.MachinePad pad) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, pad.bounds.centerX(), pad.bounds.centerY(), 0);
        kit().dispatchTouchEvent(event);
        event.recycle();
    }

    /** A finger down and up on the pad that carries piece. */
    protected void tap(DrumPiece piece) {
        pause(20); // the timing thread publishes the loop time of the clock as it stands
        DrumKitView.MachinePad pad = pad(piece);
        touch(MotionEvent.ACTION_DOWN, pad);
        touch(MotionEvent.ACTION_UP, pad);
        idle();
    }

    protected static AlertDialog dialog() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        return dialog;
    }

    /** The path of the dry sample that a pad in style plays. */
    protected String dryPath(DrumPiece piece, KitSoundStyle style) {
        String name = piece.name().toLowerCase() + "_" + style.name().toLowerCase();
        for (String path : pool.loadedPaths) {
            if (path.endsWith("/" + name)) return path;
        }
        throw new AssertionError("not loaded: " + name);
    }

    /** The path of the reverb layer of a pad's sample. */
    protected String wetPath(DrumPiece piece, KitSoundStyle style, ReverbMode mode) {
        return dryPath(piece, style) + mode.name().toLowerCase() + ".wav";
    }

    /** A finger down and up at fraction of the bar's track; returns the progress it set. */
    protected static int slide(SeekBar bar, float fraction) {
        float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        long now = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(now, now, action, x, bar.getHeight() / 2f, 0);
            bar.dispatchTouchEvent(event);
            event.recycle();
        }
        idle();
        return bar.getProgress();
    }

    /** A second engine, as the next start of the app makes, reading what the first one kept. */
    protected SoundEngine engineFromPrefs() {
        return ReflectionHelpers.callConstructor(SoundEngine.class,
                ReflectionHelpers.ClassParameter.from(Context.class, activity.getApplicationContext()));
    }
}
