/*
 * Loops a bar-based pattern of recorded drum hits, playing metronome clicks and stored hits
 * through SoundEngine and recording new hits as time offsets into the loop. The start methods and
 * stop launch or end a single timing thread. That thread polls SystemClock.uptimeMillis every few
 * milliseconds, works out the loop position, beat and bar, and plays the hits that fall since its
 * last poll. Recorded hits live in one list guarded by hitsLock, which that thread shares with the
 * editing methods. Listener callbacks are posted to the main looper, and each start method calls
 * stop first so only one timing thread runs.
 */
package com.ixledor.generatedapp;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

/**
 * High-precision score clock and looper.
 * Runs a dedicated high-priority background timing thread for precision clock tracking.
 */
public final class DrumSequencer {

    /**
     * Receives progress and data changes; each method is invoked through mainHandler on the main
     * thread.
     */
    public interface SequencerListener {
        /**
         * During the count-in, currentTimeMs and loopDurationMs describe the count-in bar and
         * currentBar is 0; currentBeat runs 0 to 3 within a bar.
         */
        void onTick(long currentTimeMs, long loopDurationMs, int currentBeat, int currentBar, boolean isDownbeat);
        void onPlayHit(DrumPiece piece, float volume);
        void onStateChanged(State state, boolean isRecording, boolean loopEnabled);
        /**
         * Receives a snapshot copy of the hit list, not the live list.
         */
        void onHitsUpdated(List<RecordedHit> hits);
    }

    /**
     * COUNT_IN is set only by startRecord; the timing thread moves it to RECORDING after one bar
     * of clicks.
     */
    public enum State {
        STOPPED,
        COUNT_IN,
        PLAYING,
        RECORDING
    }

    /**
     * Subdivision counts grid steps per four beats, so one step is beatMs * 4 / subdivision: at
     * 110 BPM, 1/8T (12) gives 545.45 * 4 / 12 = 181.8 ms.
     */
    public enum QuantizeGrid {
        Q_QUARTER("1/4", 4),
        Q_EIGHTH("1/8", 8),
        Q_EIGHTH_TRIPLET("1/8T", 12),
        Q_SIXTEENTH("1/16", 16),
        Q_SIXTEENTH_TRIPLET("1/16T", 24),
        Q_THIRTY_SECOND("1/32", 32);

        private final String label;
        private final int subdivision;

        QuantizeGrid(String label, int subdivision) {
            this.label = label;
            this.subdivision = subdivision;
        }

        public String getLabel() {
            return label;
        }

        public int getSubdivision() {
            return subdivision;
        }

        /**
         * Cycles in declaration order, wrapping from Q_THIRTY_SECOND back to Q_QUARTER.
         */
        public QuantizeGrid next() {
            QuantizeGrid[] values = values();
            return values[(this.ordinal() + 1) % values.length];
        }
    }

    private final SoundEngine soundEngine;
    /**
     * Used to post listener callbacks and the loop-end stop onto the main thread.
     */
    private final Handler mainHandler;

    // Core Settings
    private int bpm = 110;
    /**
     * Loop length in bars, clamped to 1-8 by setBars; the timing loop rereads it on each poll, so
     * a change applies to the running loop.
     */
    private int bars = 2;
    /**
     * Fixed at four; the count-in lasts exactly one bar of this length.
     */
    private final int beatsPerBar = 4;
    /**
     * When false, plain playback stops at the first loop end; recording keeps looping regardless.
     */
    private boolean loopEnabled = true;
    private boolean clickEnabled = true;
    /**
     * Affects only hits recorded from now on; quantizeRecordedHits snaps existing hits using a
     * grid passed to it.
     */
    private boolean quantizeEnabled = false;
    private QuantizeGrid quantizeGrid = QuantizeGrid.Q_SIXTEENTH;

    // States
    private State state = State.STOPPED;
    /**
     * Marks the current run as a recording, so isRecording reports true during the count-in.
     */
    private boolean isRecordingMode = false;
    /**
     * Pass number stamped on new hits; totalPasses counts takes and feeds it, and undoLastTake
     * removes the highest pass.
     */
    private int currentPassIndex = 0;
    private int totalPasses = 0;

    // Data Buffers
    private final List<RecordedHit> recordedHits = new ArrayList<>();
    /**
     * Guards recordedHits, which the timing thread scans while the recording, loading and editing
     * methods change it.
     */
    private final Object hitsLock = new Object();

    // Timing thread
    private Thread playbackThread;
    /**
     * Cleared by stop to end the timing loops; volatile so the timing thread sees the change.
     */
    private volatile boolean isRunning = false;
    /**
     * Written by the timing thread on each poll and read by recordHit to place a new hit in the
     * loop.
     */
    private volatile long currentPlaybackLoopTimeMs = 0;

    // Sequencer Listener
    private SequencerListener listener;

    public DrumSequencer(SoundEngine soundEngine) {
        this.soundEngine = soundEngine;
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.soundEngine.setBpm(bpm);
    }

    public void setListener(SequencerListener listener) {
        this.listener = listener;
    }

    public int getBpm() {
        return bpm;
    }

    public void setBpm(int bpm) {
        // Clamped to 40-240: 300 becomes 240 and 20 becomes 40. The timing loop rereads bpm on
        // every poll, so a running loop changes speed at once.
        this.bpm = Math.max(40, Math.min(240, bpm));
        if (soundEngine != null) {
            soundEngine.setBpm(this.bpm);
        }
    }

    public int getBars() {
        return bars;
    }

    public void setBars(int bars) {
        this.bars = Math.max(1, Math.min(8, bars));
    }

    public boolean isLoopEnabled() {
        return loopEnabled;
    }

    public void setLoopEnabled(boolean loopEnabled) {
        this.loopEnabled = loopEnabled;
        // Posts a state change because listeners receive loopEnabled together with the state.
        notifyStateChanged();
    }

    public boolean isClickEnabled() {
        return clickEnabled;
    }

    public void setClickEnabled(boolean clickEnabled) {
        this.clickEnabled = clickEnabled;
    }

    public boolean isQuantizeEnabled() {
        return quantizeEnabled;
    }

    public void setQuantizeEnabled(boolean quantizeEnabled) {
        this.quantizeEnabled = quantizeEnabled;
    }

    public QuantizeGrid getQuantizeGrid() {
        return quantizeGrid;
    }

    public void setQuantizeGrid(QuantizeGrid quantizeGrid) {
        if (quantizeGrid != null) {
            this.quantizeGrid = quantizeGrid;
        }
    }

    public State getState() {
        return state;
    }

    public boolean isRecording() {
        // Also true during a recording count-in, before any hit can be stored.
        return state == State.RECORDING || (state == State.COUNT_IN && isRecordingMode);
    }

    public long getLoopDurationMs() {
        double beatMs = 60000.0 / bpm;
        // Bars times four beats of 60000 / bpm ms, truncated: 110 BPM over 2 bars gives 545.45 * 8
        // = 4363 ms.
        return (long) (beatMs * (bars * beatsPerBar));
    }

    // Record a played hit time offset
    public void recordHit(DrumPiece piece, float volume) {
        // Hits are stored only in RECORDING; during count-in, playback or stop the call does
        // nothing.
        if (state == State.RECORDING) {
            long durationMs = getLoopDurationMs();
            // Keeps the modulo divisor positive.
            if (durationMs <= 0) durationMs = 1000;
            
            // Position comes from the last timing-thread poll, so it can trail real time by up to
            // one poll interval.
            long absoluteTimeInTrack = currentPlaybackLoopTimeMs % durationMs;

            // Apply active Quantization if enabled
            if (quantizeEnabled) {
                double beatMs = 60000.0 / bpm;
                // Grid steps per beat, for example 16 / 4 = 4 for 1/16.
                double gridStepBeats = quantizeGrid.getSubdivision() / 4.0;
                double gridStepMs = beatMs / gridStepBeats;

                // The step count is rounded, then the step's time. At 110 BPM 1/16, step 31 lands
                // at 31 * 136.36 = 4227. The modulo wraps a result at or past the loop end back
                // into the loop.
                long quantizedTime = Math.round(Math.round(absoluteTimeInTrack / gridStepMs) * gridStepMs);
                absoluteTimeInTrack = quantizedTime % durationMs;
            }

            // Stamped with the current pass so undoLastTake can remove the whole take.
            RecordedHit hit = new RecordedHit(piece, absoluteTimeInTrack, currentPassIndex, volume);
            synchronized (hitsLock) {
                recordedHits.add(hit);
            }
            // Posted outside the lock; notifyHitsUpdated takes its own copy under the lock.
            notifyHitsUpdated();
        }
    }

    // Apply Quantization Pass to existing recorded hits
    public int quantizeRecordedHits(int gridSubdivision) {
        // The old list is cleared and refilled while the lock is held, so the timing thread never
        // scans a half-snapped list.
        synchronized (hitsLock) {
            if (recordedHits.isEmpty()) {
                return 0;
            }
            double beatMs = 60000.0 / bpm;
            // The subdivision comes from the argument, not from quantizeGrid; 8 at 110 BPM gives
            // 272.73 ms steps.
            double gridStepMs = beatMs / (gridSubdivision / 4.0);
            long loopDurationMs = getLoopDurationMs();
            if (loopDurationMs <= 0) {
                return 0;
            }

            List<RecordedHit> newQuantizedHits = new ArrayList<>();
            for (int i = 0; i < recordedHits.size(); i++) {
                RecordedHit hit = recordedHits.get(i);
                // Reduced modulo the current loop length, so hits beyond a shortened loop fold
                // back into it.
                long currentTimeMs = hit.getTimestampMs() % loopDurationMs;
                
                // Quantize time to nearest step boundary
                long snappedTimeMs = Math.round(gridStepMs * Math.round(currentTimeMs / gridStepMs));
                // A hit that snaps onto the loop end goes to 0: 4300 ms in a 4363 ms loop at 1/8
                // rounds to step 16, and 16 * 272.73 = 4364, which becomes 0.
                if (snappedTimeMs >= loopDurationMs) {
                    snappedTimeMs = 0;
                }

                // Piece, pass and volume are kept; only the time changes.
                newQuantizedHits.add(new RecordedHit(hit.getPiece(), snappedTimeMs, hit.getPassIndex(), hit.getVolume()));
            }
            recordedHits.clear();
            recordedHits.addAll(newQuantizedHits);
        }
        notifyHitsUpdated();
        // Each old hit yields exactly one new hit, so this is the unchanged hit count; an empty
        // list returns 0 above.
        return recordedHits.size();
    }

    // Load Saved Hits
    public void loadRecordedHits(List<RecordedHit> savedHits) {
        // Replaces all current hits; a null list just clears them.
        synchronized (hitsLock) {
            recordedHits.clear();
            if (savedHits != null) {
                recordedHits.addAll(savedHits);
            }
            // Loaded hits count as at least one take, so the next recording is numbered above the
            // highest loaded pass. The loaded hits keep their own pass indices.
            totalPasses = 1;
            for (int i = 0; i < recordedHits.size(); i++) {
                totalPasses = Math.max(totalPasses, recordedHits.get(i).getPassIndex());
            }
        }
        // recordHit stores only in RECORDING, which is reached only through startRecord, and
        // startRecord sets a fresh pass number before any hit can use this value.
        currentPassIndex = 1;
        notifyHitsUpdated();
    }

    // Play start/stop
    public void startPlayback() {
        // A second call while playing leaves the running loop alone; from RECORDING or COUNT_IN it
        // restarts as plain playback from loop time 0.
        if (state == State.PLAYING) {
            return;
        }
        // Ends any running timing thread so only one thread drives the loop.
        stop(); // Reset active threads
        isRecordingMode = false;
        state = State.PLAYING;
        notifyStateChanged();
        startThread(false);
    }

    public void startRecord(boolean countIn) {
        stop(); // Stop currently active thread
        isRecordingMode = true;
        // Every new take gets the next pass number.
        totalPasses++;
        currentPassIndex = totalPasses;

        // With count-in, the thread clicks one bar first and switches to RECORDING itself.
        if (countIn) {
            state = State.COUNT_IN;
            notifyStateChanged();
            startThread(true);
        } else {
            state = State.RECORDING;
            notifyStateChanged();
            startThread(false);
        }
    }

    public void toggleRecord() {
        if (isRecording()) {
            // Stop recording, revert to playing/looping
            isRecordingMode = false;
            state = State.PLAYING;
            notifyStateChanged();
        } else {
            // Start a new take with count-in
            startRecord(true);
        }
    }

    public void togglePlayStop() {
        // Any other state stops, including recording and count-in.
        if (state == State.STOPPED) {
            startPlayback();
        } else {
            stop();
        }
    }

    public void stop() {
        isRunning = false;
        if (playbackThread != null) {
            // The interrupt wakes the thread from its sleep so it sees isRunning false sooner.
            playbackThread.interrupt();
            try {
                // Waits at most 300 ms; the reference is dropped afterwards whether or not the
                // thread has finished.
                playbackThread.join(300);
            } catch (InterruptedException ignored) {
            }
            playbackThread = null;
        }
        
        state = State.STOPPED;
        currentPlaybackLoopTimeMs = 0;
        notifyStateChanged();
        // Reports position, beat and bar as 0 to the listener.
        notifyTick(0, getLoopDurationMs(), 0, 0, false);
    }

    public void clearAll() {
        synchronized (hitsLock) {
            recordedHits.clear();
        }
        // Pass numbering starts over, so the next take is pass 1.
        totalPasses = 0;
        currentPassIndex = 0;
        notifyHitsUpdated();
    }

    public boolean undoLastTake() {
        synchronized (hitsLock) {
            if (recordedHits.isEmpty()) {
                return false;
            }
            // Find max pass index
            int maxPass = -1;
            for (int i = 0; i < recordedHits.size(); i++) {
                int p = recordedHits.get(i).getPassIndex();
                if (p > maxPass) {
                    maxPass = p;
                }
            }
            
            // When no hit has a pass above 0, every hit is removed.
            if (maxPass <= 0) {
                recordedHits.clear();
            } else {
                // Remove recorded hits from last pass index
                for (int i = recordedHits.size() - 1; i >= 0; i--) {
                    if (recordedHits.get(i).getPassIndex() == maxPass) {
                        recordedHits.remove(i);
                    }
                }
            }
        }
        notifyHitsUpdated();
        return true;
    }

    /**
     * Returns a copy, so callers can read it while the timing thread works.
     */
    public List<RecordedHit> getRecordedHits() {
        synchronized (hitsLock) {
            return new ArrayList<>(recordedHits);
        }
    }

    public int getHitCount() {
        synchronized (hitsLock) {
            return recordedHits.size();
        }
    }

    // High-priority Timing Loop
    private void startThread(final boolean countIn) {
        isRunning = true;
        playbackThread = new Thread(new Runnable() {
            @Override
            public void run() {
                double beatMs = 60000.0 / bpm;
                // One bar from the bpm at thread start: 545.45 * 4 = 2181 ms at 110 BPM.
                long countInDurationMs = (long) (beatMs * beatsPerBar);
                
                if (countIn) {
                    long startMs = SystemClock.uptimeMillis();
                    int lastCountBeat = -1;
                    while (isRunning && (SystemClock.uptimeMillis() - startMs) < countInDurationMs) {
                        long now = SystemClock.uptimeMillis();
                        long elapsed = now - startMs;
                        // Beat index inside the count-in: 1200 ms elapsed at 110 BPM is beat 2.
                        int beatNum = (int) (elapsed / beatMs);
                        
                        // Clicks once per new beat, with an accent on beat 0.
                        if (beatNum != lastCountBeat && beatNum < beatsPerBar) {
                            lastCountBeat = beatNum;
                            boolean isDownBeat = (beatNum == 0);
                            soundEngine.play(isDownBeat ? DrumPiece.CLICK_ACCENT : DrumPiece.CLICK_NORMAL, 1.0f);
                            notifyTick(elapsed, countInDurationMs, beatNum, 0, isDownBeat);
                        }
                        
                        try {
                            // Polls every 4 ms; an interrupt from stop ends the thread.
                            Thread.sleep(4);
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                    // A stop during the count-in ends the thread here, before the loop starts.
                    if (!isRunning) return;
                    
                    // Recording begins at loop time 0 straight after the count-in bar.
                    state = State.RECORDING;
                    notifyStateChanged();
                }

                // Loop time is measured from here, so the first poll is at position 0.
                long startTimeMs = SystemClock.uptimeMillis();
                // -1 lets the first interval include hits stamped at 0.
                long lastPlaybackTimeMs = -1;
                // -1 forces a tick and click on the first beat.
                int lastBeatNum = -1;

                while (isRunning) {
                    long now = SystemClock.uptimeMillis();
                    // Recomputed on every poll so bpm and bars changes take effect in the running
                    // loop.
                    beatMs = 60000.0 / bpm;
                    long durationMs = getLoopDurationMs();
                    if (durationMs <= 0) {
                        durationMs = 1000;
                    }

                    long absoluteElapsedMs = now - startTimeMs;
                    long loopTimeMs = absoluteElapsedMs % durationMs;
                    currentPlaybackLoopTimeMs = loopTimeMs;

                    // Detection of wrap-around stop if looping is disabled
                    if (absoluteElapsedMs >= durationMs && lastPlaybackTimeMs > loopTimeMs) {
                        // Hits after the last sample before the loop end are played now.
                        playHitsInInterval(lastPlaybackTimeMs, durationMs);
                        // Only plain playback stops; recording keeps looping. stop runs on the
                        // main thread, and this thread returns at once so it does no more work on
                        // the loop.
                        if (!loopEnabled && state == State.PLAYING) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    stop();
                                }
                            });
                            return;
                        }
                        // Reset looper offset for the new loop
                        startTimeMs = now - loopTimeMs;
                        // Resetting both makes the next interval start at -1, so hits at 0 play,
                        // and re-clicks the first beat of the new cycle.
                        lastPlaybackTimeMs = -1;
                        lastBeatNum = -1;
                        
                        // Increase recording pass index when loop completes
                        if (state == State.RECORDING) {
                            // Each new loop cycle while recording is a new take, so undo removes
                            // only the last cycle.
                            totalPasses++;
                            currentPassIndex = totalPasses;
                        }
                    }

                    // Beat index in the loop: at 110 BPM, 2200 ms / 545.45 = 4, which is bar 1,
                    // beat 0 and a downbeat; 2000 ms gives beat 3 of bar 0.
                    int totalBeatsInLoop = (int) (loopTimeMs / beatMs);
                    int currentBeatInBar = totalBeatsInLoop % beatsPerBar;
                    int currentBar = totalBeatsInLoop / beatsPerBar;
                    boolean isDownBeat = (totalBeatsInLoop % beatsPerBar == 0);

                    // 1. Play Metronomic Click
                    if (totalBeatsInLoop != lastBeatNum) {
                        lastBeatNum = totalBeatsInLoop;
                        // The click always sounds while recording, even with clickEnabled off.
                        if (clickEnabled || state == State.RECORDING) {
                            soundEngine.play(isDownBeat ? DrumPiece.CLICK_ACCENT : DrumPiece.CLICK_NORMAL, 0.85f);
                        }
                        notifyTick(loopTimeMs, durationMs, currentBeatInBar, currentBar, isDownBeat);
                    }

                    // 2. Play Recorded Score Hits within (lastPlaybackTimeMs, loopTimeMs] interval
                    playHitsInInterval(lastPlaybackTimeMs, loopTimeMs);

                    lastPlaybackTimeMs = loopTimeMs;

                    try {
                        // The 5 ms poll sets the timing resolution; an interrupt ends the loop.
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }
        });
        // Maximum priority asks the scheduler to favour this thread so polls stay close to their
        // interval.
        playbackThread.setPriority(Thread.MAX_PRIORITY);
        playbackThread.start();
    }

    private void playHitsInInterval(long lastMs, long currentMs) {
        // Created only when a hit matches, so polls with nothing to play allocate nothing.
        List<RecordedHit> toPlay = null;
        synchronized (hitsLock) {
            if (recordedHits.isEmpty()) {
                return;
            }
            
            for (int i = 0; i < recordedHits.size(); i++) {
                RecordedHit hit = recordedHits.get(i);
                long hitTime = hit.getTimestampMs();
                
                // Forward interval check
                if (hitTime > lastMs && hitTime <= currentMs) {
                    if (toPlay == null) {
                        toPlay = new ArrayList<>();
                    }
                    toPlay.add(hit);
                }
            }
        }

        // Sounds and callbacks run after the lock is released, so the lock is held only for the
        // scan.
        if (toPlay != null) {
            for (int i = 0; i < toPlay.size(); i++) {
                RecordedHit hit = toPlay.get(i);
                soundEngine.play(hit.getPiece(), hit.getVolume());
                notifyPlayHit(hit.getPiece(), hit.getVolume());
            }
        }
    }

    private void notifyTick(final long currentLoopTimeMs, final long loopDurationMs, final int currentBeat, final int currentBar, final boolean isDownbeat) {
        // Checked before posting to skip the post, and again on the main thread because the
        // listener may change in between.
        if (listener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onTick(currentLoopTimeMs, loopDurationMs, currentBeat, currentBar, isDownbeat);
                    }
                }
            });
        }
    }

    private void notifyPlayHit(final DrumPiece piece, final float volume) {
        if (listener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onPlayHit(piece, volume);
                    }
                }
            });
        }
    }

    private void notifyStateChanged() {
        if (listener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        // state, isRecording and loopEnabled are read when the post runs, not when
                        // it was made.
                        listener.onStateChanged(state, isRecording(), loopEnabled);
                    }
                }
            });
        }
    }

    private void notifyHitsUpdated() {
        if (listener != null) {
            // The snapshot is taken now under hitsLock, so the listener gets the list as it was at
            // this call.
            final List<RecordedHit> copy = getRecordedHits();
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onHitsUpdated(copy);
                    }
                }
            });
        }
    }
}
