/*
 * Draws a looping step grid for a drum sequencer. Callers push the playback position, transport
 * state and recorded hits through the three update methods, each of which stores fields and calls
 * invalidate so the next onDraw repaints. onDraw derives the active step from the fraction of the
 * loop elapsed, draws one rounded cell per step across all bars with a dot and beat labels, then
 * overlays each recorded hit as a dot placed by its timestamp.
 */
package com.ixledor.generatedapp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A step-grid visualizer for {@link DrumSequencer}.
 *
 * <p>Each bar is drawn as 16 step cells with the current playback step highlighted, and recorded
 * hits are plotted along the loop according to their timestamp.</p>
 */
public final class SequencerVisualizerView extends View {

    private long currentLoopTimeMs = 0L;
    private long loopDurationMs = 2_000L;
    private int currentBeat = 0;
    private int currentBar = 0;
    private int totalBars = 2;
    private boolean isDownbeat = false;
    private DrumSequencer.State state = DrumSequencer.State.STOPPED;
    private boolean isRecording = false;
    private final List<RecordedHit> recordedHits = new ArrayList<>();

    private final Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint stepPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint hitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SequencerVisualizerView(Context context) {
        super(context);
        init();
    }

    private void init() {
        textPaint.setColor(0xFF94A3B8);
        textPaint.setTextSize(sp(9.5f));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setFakeBoldText(true);
        strokePaint.setStyle(Paint.Style.STROKE);
    }

    /** Updates the active metronome position without allocating. */
    public void updateProgress(long timeMs, long durationMs, int beat, int bar, boolean downbeat) {
        currentLoopTimeMs = timeMs;
        // Clamping to at least 1 keeps the hit-ratio division in onDraw finite; a duration of 0
        // becomes 1.
        loopDurationMs = Math.max(1L, durationMs);
        currentBeat = beat;
        currentBar = bar;
        isDownbeat = downbeat;
        invalidate();
    }

    /** Updates recording/playback state and the displayed number of loop bars. */
    public void updateState(DrumSequencer.State state, boolean recording, int bars) {
        this.state = state;
        isRecording = recording;
        totalBars = bars;
        invalidate();
    }

    /** Copies the given hits into existing storage. */
    public void setRecordedHits(List<RecordedHit> hits) {
        // The list is cleared before copying, so passing null leaves no hits shown rather than
        // keeping the old ones.
        recordedHits.clear();
        if (hits != null) recordedHits.addAll(hits);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        // Before layout the size can be zero, so nothing is drawn.
        if (w <= 0 || h <= 0) return;
        bgPaint.setColor(0xFF14171E);
        canvas.drawRect(0f, 0f, w, h, bgPaint);
        strokePaint.setColor(0xFF262C38);
        strokePaint.setStrokeWidth(dp(1.2f));
        canvas.drawRect(0f, 0f, w, h, strokePaint);

        float hp = dp(8f);
        float stepAreaW = w - 2f * hp;
        // 16 steps per bar
        int totalSteps = totalBars * 16;
        int activeStep = -1;
        if (state != DrumSequencer.State.STOPPED && loopDurationMs > 0L) {
            // The active step is the loop fraction scaled to the step count, truncated: time 1500
            // of 2000 with 2 bars (32 steps) gives 0.75 × 32 = 24.
            activeStep = (int) ((double) currentLoopTimeMs / loopDurationMs * totalSteps);
            // At exactly the loop end the fraction is 1.0, giving 32 for 32 steps, so it is pulled
            // back to the last index, 31.
            if (activeStep >= totalSteps) activeStep = totalSteps - 1;
        }

        float stepW = stepAreaW / totalSteps;
        float stepY = dp(16f);
        float stepH = h - stepY - dp(5f);
        for (int i = 0; i < totalSteps; i++) {
            // Insetting both edges by 1dp leaves a 2dp gap between neighbouring cells.
            float x = hp + i * stepW + dp(1f);
            float right = hp + (i + 1) * stepW - dp(1f);
            float centerX = (x + right) * 0.5f;
            // The step index within its own bar picks the dot color in groups of four, so every
            // bar repeats the same four-color pattern.
            int beat = i % 16;
            int rawColor = beat < 4 ? 0xFFEF4444 : beat < 8 ? 0xFFF97316
                    : beat < 12 ? 0xFFEAB308 : 0xFFF8FAFC;
            boolean current = i == activeStep;
            RectF cell = new RectF(x, stepY, right, stepY + stepH);
            int cellColor = current ? 0xFF38BDF8 : isRecording ? 0xFF2A151C : 0xFF1E232E;
            stepPaint.setColor(cellColor);
            canvas.drawRoundRect(cell, dp(3f), dp(3f), stepPaint);

            float dot = Math.min(stepW * 0.35f, dp(3.5f));
            float dotY = stepY + dp(5f);
            int dotColor = current
                    ? (isRecording ? 0xFFEF4444 : 0xFF38BDF8)
                    : blendColors(rawColor, 0xFF000000, 0.65f);
            stepPaint.setColor(dotColor);
            canvas.drawCircle(centerX, dotY, dot, stepPaint);
            if (current) {
                strokePaint.setColor(isRecording ? 0x88EF4444 : 0x8838BDF8);
                strokePaint.setStrokeWidth(dp(2f));
                canvas.drawCircle(centerX, dotY, dot + dp(2f), strokePaint);
            }

            if (beat % 4 == 0) {
                // Labels count groups of four steps across all bars, so step 0 shows 1, step 4
                // shows 2 and step 16 (the start of bar two) shows 5.
                int beatNumber = i / 4 + 1;
                textPaint.setColor(0xFF94A3B8);
                textPaint.setTextSize(sp(8.5f));
                canvas.drawText(String.valueOf(beatNumber), centerX, dp(11f), textPaint);
            }
        }

        for (int i = 0; i < recordedHits.size(); i++) {
            RecordedHit hit = recordedHits.get(i);
            double timeRatio = (double) hit.getTimestampMs() / loopDurationMs;
            // Hits whose timestamp falls before zero or past the loop length are not drawn.
            if (timeRatio < 0.0 || timeRatio > 1.0) continue;
            hitPaint.setColor(hit.getPiece().getAccentColor());
            // A hit's x uses the same padded span as the cells, so a ratio of 0.5 lands at the
            // middle of the grid.
            canvas.drawCircle((float) timeRatio * stepAreaW + hp, stepY + stepH * 0.72f, dp(2.8f), hitPaint);
        }
    }

    /**
     * Each ARGB channel is interpolated linearly and truncated; with 0.65 toward black, red 239
     * becomes (int)(239 × 0.35) = 83.
     */
    private static int blendColors(int from, int to, float toFraction) {
        float fromFraction = 1f - toFraction;
        return Color.argb(
                (int) (Color.alpha(from) * fromFraction
                        + Color.alpha(to) * toFraction),
                (int) (Color.red(from) * fromFraction
                        + Color.red(to) * toFraction),
                (int) (Color.green(from) * fromFraction
                        + Color.green(to) * toFraction),
                (int) (Color.blue(from) * fromFraction
                        + Color.blue(to) * toFraction));
    }

    private int dp(float value) {
        // The result is rounded to whole pixels, so small values such as 1dp stay at least one
        // pixel on common densities.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private float sp(float value) {
        // Unlike dp, this keeps a fractional value, which text sizes accept directly.
        return value * getResources().getDisplayMetrics().scaledDensity;
    }
}
