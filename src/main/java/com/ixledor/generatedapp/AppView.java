/*
 * Builds the whole drum-machine screen in code and wires every control to a shared SoundEngine, a
 * DrumSequencer owned by this view and a BeatManager. Toolbar buttons and dialog sliders write
 * settings straight into the engine or sequencer, then call refreshVfdInfo or showVfdFeedback so
 * the two-line display and status badge show the change. The sequencer calls back through
 * SequencerListener to move the timeline, flash pads and relabel the transport buttons. Pad
 * touches arrive through DrumHitListener and are both played and passed to the sequencer. Saved
 * beats are snapshots of tempo, bars, hits and FX mode names that can be loaded back or rendered
 * to WAV or MP3 by AudioExporter, whose callbacks are posted to the main looper before any view is
 * touched.
 */
package com.ixledor.generatedapp;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * AppView — drum machine UI for Pocket 808.
 *
 * - VFD-style display with transport info, FX info and a status badge.
 * - Horizontally scrolling toolbar (Record, Play, Quantize, Quantize Grid, Auto-Snap, Move Pads, FX Mix, Pad Mixer,
 *   Save, Saved Beats, Kit Style, Sounds, Reverb, Delay, Tap Delay, Loop, Click, Tempo -/+, Bars, Undo, Clear).
 * - FX Mixer dialog with separate Dry/Wet controls for Reverb and Delay effects.
 * - "Save Beat" naming dialog and Saved Beats library.
 * - Audio export of beats as WAV/MP3 files.
 * - Pad rearrangement "Move Mode".
 */
public final class AppView extends FrameLayout
        implements DrumSequencer.SequencerListener, DrumKitView.DrumHitListener {

    /**
     * Engine obtained through SoundEngine.getInstance, so kit style, FX modes, dry/wet levels and
     * pad volumes may already be set when this view is built; this class only reads and changes
     * that state.
     */
    private final SoundEngine       soundEngine;
    /**
     * Sequencer created by this view around the engine, with this view as its listener; it holds
     * tempo, bar count, quantize grid, recorded hits and transport state, and is stopped in
     * onDetachedFromWindow.
     */
    private final DrumSequencer     sequencer;
    /**
     * Obtained through BeatManager.getInstance; saveBeat, getSavedBeats and deleteBeat are the
     * only calls made on it here.
     */
    private final BeatManager       beatManager;
    /**
     * Bound to the main looper; used both to schedule the clearing of feedback messages and to
     * move export callbacks onto the main thread before they touch views.
     */
    private final Handler           mainHandler;

    /**
     * The pad board; besides taking touches, it is the target of preview animations fired from the
     * sound and mixer dialogs and of onPlayHit during playback.
     */
    private DrumKitView             drumKitView;
    private SequencerVisualizerView visualizerView;

    /**
     * Buttons kept as fields are the ones whose label or colour changes after creation; record and
     * play/stop are relabelled only in onStateChanged, never in their own click handlers.
     */
    private Button                  btnRecord;
    private Button                  btnPlayStop;
    private Button                  btnQuantize;
    private Button                  btnQuantGrid;
    private Button                  btnAutoSnap;
    private Button                  btnMovePads;

    private Button                  btnFxMix;
    private Button                  btnPadMixer;
    private Button                  btnSaveBeat;
    private Button                  btnBeatsLibrary;
    private Button                  btnKitStyle;
    private Button                  btnPadSounds;

    private Button                  btnReverb;
    private Button                  btnDelay;
    private Button                  btnTapDelay;
    private Button                  btnLoop;
    private Button                  btnClick;
    private Button                  btnBars;
    private Button                  btnUndo;
    private Button                  btnClear;
    /**
     * Tempo readout between the minus and plus buttons, rewritten by updateBpmText after every
     * tempo change or beat load.
     */
    private TextView                bpmText;

    /** Virtual 7-Segment / Dot-Matrix Display View components */
    private TextView                vfdLine1;
    /**
     * Second display line: either the FX and grid summary or, while vfdFeedbackMsg is set, a
     * temporary amber message.
     */
    private TextView                vfdLine2;
    /**
     * Badge whose text and colours follow the sequencer state passed to updateVfdDisplay.
     */
    private TextView                vfdStatusBadge;

    /** Active name of the currently loaded/editing beat */
    private String                  currentBeatName = "My 80s Groove";

    public AppView(@NonNull Context context) {
        super(context);
        setBackgroundColor(0xFF0D0F14);

        // The handler, engine, sequencer and beat manager have to exist before initViews, because
        // button labels built there read the engine and sequencer and the click handlers capture
        // these fields.
        mainHandler  = new Handler(Looper.getMainLooper());
        soundEngine  = SoundEngine.getInstance(context);
        sequencer    = new DrumSequencer(soundEngine);
        // Registers this view for tick, hit, state and hit-list callbacks, which drive the
        // timeline, pad flashes and display.
        sequencer.setListener(this);
        beatManager  = BeatManager.getInstance(context);

        initViews(context);

        // Must follow initViews because it writes into the display TextViews created there; it
        // replaces their placeholder texts with the live tempo, bar count and FX values and sets
        // the READY badge.
        updateVfdDisplay(DrumSequencer.State.STOPPED, 0, 0, false);
    }

    private void initViews(@NonNull Context context) {
        // Stacks four sections top to bottom in one vertical layout: the display panel, the
        // horizontally scrolling toolbar, a fixed 42 dp timeline and the pad board, which takes
        // all remaining height.
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);

        // 1. Virtual 7-Segment / Dot-Matrix VFD Display
        LinearLayout vfdPanel = new LinearLayout(context);
        vfdPanel.setOrientation(LinearLayout.VERTICAL);
        vfdPanel.setPadding(dp(12), dp(8), dp(12), dp(8));
        vfdPanel.setBackground(createVfdDrawable());

        LinearLayout vfdRow = new LinearLayout(context);
        vfdRow.setOrientation(LinearLayout.HORIZONTAL);
        vfdRow.setGravity(Gravity.CENTER_VERTICAL);

        vfdLine1 = new TextView(context);
        // Placeholder text only; the constructor's updateVfdDisplay call overwrites it before the
        // screen is first drawn.
        vfdLine1.setText("▶ POCKET-808  |  TEMPO: 110 BPM  |  BAR: 1/2  |  BEAT 1");
        vfdLine1.setTextColor(0xFF34D399);
        vfdLine1.setTextSize(11.5f);
        vfdLine1.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        vfdRow.addView(vfdLine1, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        vfdStatusBadge = new TextView(context);
        vfdStatusBadge.setText("● READY");
        vfdStatusBadge.setTextColor(0xFF22D3EE);
        vfdStatusBadge.setTextSize(10.5f);
        vfdStatusBadge.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        vfdStatusBadge.setPadding(dp(6), dp(2), dp(6), dp(2));
        vfdStatusBadge.setBackground(createBadgeDrawable(0xFF064E3B, 0xFF34D399));
        vfdRow.addView(vfdStatusBadge);

        vfdPanel.addView(vfdRow);

        vfdLine2 = new TextView(context);
        // Also a placeholder, replaced by the KIT/DLY/REV/GRID summary that updateVfdDisplay
        // builds.
        vfdLine2.setText("REV: [ROOM 40%] | DLY: [OFF] | GRID: [1/16] | 0 HITS");
        vfdLine2.setTextColor(0xFF6EE7B7);
        vfdLine2.setTextSize(10.5f);
        vfdLine2.setTypeface(Typeface.MONOSPACE);
        vfdLine2.setPadding(0, dp(4), 0, 0);
        vfdPanel.addView(vfdLine2);

        LinearLayout.LayoutParams vfdParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        vfdParams.setMargins(dp(8), dp(6), dp(8), dp(4));
        root.addView(vfdPanel, vfdParams);

        // 2. Transport & Options Toolbar (Horizontal Scroll View)
        HorizontalScrollView scrollView = new HorizontalScrollView(context);
        scrollView.setHorizontalScrollBarEnabled(false);
        scrollView.setBackgroundColor(0xFF161922);

        LinearLayout toolbar = new LinearLayout(context);
        toolbar.setOrientation(LinearLayout.HORIZONTAL);
        toolbar.setGravity(Gravity.CENTER_VERTICAL);
        toolbar.setPadding(dp(8), dp(5), dp(8), dp(5));

        // Buttons Group 1: Recording & Transport
        btnRecord = createRetroButton(context, "● REC / OVERDUB", 0xFFDC2626, 0xFF991B1B);
        // Record and play only ask the sequencer to toggle; their labels change later, in
        // onStateChanged, once the sequencer reports the new state.
        btnRecord.setOnClickListener(v -> sequencer.toggleRecord());
        toolbar.addView(btnRecord);

        btnPlayStop = createRetroButton(context, "▶ PLAY", 0xFF0284C7, 0xFF075985);
        btnPlayStop.setOnClickListener(v -> sequencer.togglePlayStop());
        toolbar.addView(btnPlayStop);

        btnQuantize = createRetroButton(context, "⚡ QUANTIZE", 0xFF7C3AED, 0xFF5B21B6);
        btnQuantize.setOnClickListener(v -> {
            // Snaps the recorded hits to the subdivision of the currently selected grid and puts
            // the count returned by the sequencer into the feedback line, together with the grid
            // label.
            int fixed = sequencer.quantizeRecordedHits(sequencer.getQuantizeGrid().getSubdivision());
            showVfdFeedback("✓ QUANTIZED " + fixed + " HITS TO " + sequencer.getQuantizeGrid().getLabel() + "!");
        });
        toolbar.addView(btnQuantize);

        btnQuantGrid = createRetroButton(context, "GRID: 1/16", 0xFF6D28D9, 0xFF4C1D95);
        btnQuantGrid.setOnClickListener(v -> {
            DrumSequencer.QuantizeGrid next = sequencer.getQuantizeGrid().next();
            sequencer.setQuantizeGrid(next);
            btnQuantGrid.setText("GRID: " + next.getLabel());
            showVfdFeedback("QUANTIZE GRID SET TO: " + next.getLabel());
            refreshVfdInfo();
        });
        toolbar.addView(btnQuantGrid);

        btnAutoSnap = createRetroButton(context, "AUTO-SNAP: OFF", 0xFF334155, 0xFF1E293B);
        btnAutoSnap.setOnClickListener(v -> {
            // Reads the current flag back from the sequencer instead of caching it, flips it, and
            // paints the button indigo when snapping is on and slate when it is off.
            boolean next = !sequencer.isQuantizeEnabled();
            sequencer.setQuantizeEnabled(next);
            btnAutoSnap.setText("AUTO-SNAP: " + (next ? "ON" : "OFF"));
            btnAutoSnap.setBackground(createButtonDrawable(next ? 0xFF6366F1 : 0xFF334155));
            refreshVfdInfo();
        });
        toolbar.addView(btnAutoSnap);

        btnMovePads = createRetroButton(context, "⇄ MOVE PADS", 0xFFD97706, 0xFFB45309);
        btnMovePads.setOnClickListener(v -> {
            // The label names the action the next tap performs: LOCK PADS while moving is active,
            // MOVE PADS while the layout is locked, with green and amber backgrounds to match.
            boolean nextMode = !drumKitView.isMoveMode();
            drumKitView.setMoveMode(nextMode);
            btnMovePads.setText(nextMode ? "✓ LOCK PADS" : "⇄ MOVE PADS");
            btnMovePads.setBackground(createButtonDrawable(nextMode ? 0xFF059669 : 0xFFD97706));
            if (nextMode) {
                showVfdFeedback("MOVE MODE: TAP 2 PADS TO SWAP OR DRAG THEM");
            } else {
                showVfdFeedback("PAD LAYOUT LOCKED & SAVED!");
            }
        });
        // Returning true consumes the long press, so Android does not also deliver a click that
        // would toggle move mode right after the layout is reset.
        btnMovePads.setOnLongClickListener(v -> {
            drumKitView.resetPadOrder();
            showVfdFeedback("PAD LAYOUT RESET TO DEFAULT");
            return true;
        });
        toolbar.addView(btnMovePads);

        btnFxMix = createRetroButton(context, "🎛 FX MIX", 0xFF0891B2, 0xFF0E7490);
        btnFxMix.setOnClickListener(v -> showFxMixerDialog(context));
        toolbar.addView(btnFxMix);

        btnPadMixer = createRetroButton(context, "🔊 PAD MIXER", 0xFF2563EB, 0xFF1D4ED8);
        btnPadMixer.setOnClickListener(v -> showPadMixerDialog(context));
        toolbar.addView(btnPadMixer);

        btnSaveBeat = createRetroButton(context, "💾 SAVE BEAT", 0xFF15803D, 0xFF166534);
        btnSaveBeat.setOnClickListener(v -> showSaveBeatDialog(context));
        toolbar.addView(btnSaveBeat);

        btnBeatsLibrary = createRetroButton(context, "📁 SAVED BEATS", 0xFF4338CA, 0xFF3730A3);
        btnBeatsLibrary.setOnClickListener(v -> showBeatsLibraryDialog(context));
        toolbar.addView(btnBeatsLibrary);

        btnKitStyle = createRetroButton(context, "KIT: " + soundEngine.getGlobalKitStyle().name(), 0xFF9333EA, 0xFF7E22CE);
        btnKitStyle.setOnClickListener(v -> {
            // Cycles the engine-wide kit style, then invalidates the pad board so it redraws, and
            // reports the style name with its description in the feedback line.
            KitSoundStyle next = soundEngine.getGlobalKitStyle().next();
            soundEngine.setGlobalKitStyle(next);
            btnKitStyle.setText("KIT: " + next.name());
            drumKitView.invalidate();
            showVfdFeedback("KIT STYLE: " + next.name() + " (" + next.getDescription() + ")");
            refreshVfdInfo();
        });
        toolbar.addView(btnKitStyle);

        btnPadSounds = createRetroButton(context, "🎨 SOUNDS", 0xFF7C3AED, 0xFF6D28D9);
        btnPadSounds.setOnClickListener(v -> showPadSoundsDialog(context));
        toolbar.addView(btnPadSounds);

        // Buttons Group 2: Effects & Tools
        btnReverb = createRetroButton(context, "REV: ROOM", 0xFF0D9488, 0xFF115E59);
        btnReverb.setOnClickListener(v -> {
            ReverbMode next = soundEngine.getReverbMode().next();
            // The button stays disabled and reads LOADING until the engine runs the completion
            // Runnable, which re-enables it and rebuilds the label and display from the engine's
            // new mode; a disabled button takes no further taps meanwhile.
            btnReverb.setEnabled(false);
            btnReverb.setText("REV: LOADING...");
            soundEngine.setReverbMode(next, new Runnable() {
                @Override public void run() {
                    btnReverb.setEnabled(true);
                    updateReverbButtonText();
                    refreshVfdInfo();
                }
            });
        });
        toolbar.addView(btnReverb);

        btnDelay = createRetroButton(context, "DELAY: OFF", 0xFF475569, 0xFF334155);
        btnDelay.setOnClickListener(v -> {
            // Delay modes change at once with no completion callback, unlike reverb, so the label
            // and display are refreshed straight after the call.
            DelayMode next = soundEngine.getDelayMode().next();
            soundEngine.setDelayMode(next);
            updateDelayButtonText();
            refreshVfdInfo();
        });
        toolbar.addView(btnDelay);

        btnTapDelay = createRetroButton(context, "⏱ TAP DELAY", 0xFF0284C7, 0xFF0369A1);
        btnTapDelay.setOnClickListener(v -> {
            // registerDelayTap returns the interval in milliseconds that the engine derived from
            // the taps; the tempo is then read back from the engine, so both numbers shown come
            // from the engine's own calculation.
            int interval = soundEngine.registerDelayTap();
            int bpm = soundEngine.getDelayBpm();
            updateDelayButtonText();
            showVfdFeedback("⏱ TAP DELAY: " + bpm + " BPM (" + interval + "ms)");
            refreshVfdInfo();
        });
        toolbar.addView(btnTapDelay);

        btnLoop = createRetroButton(context, "LOOP: ON", 0xFF16A34A, 0xFF15803D);
        btnLoop.setOnClickListener(v -> {
            // updateLoopButton reads the flag back from the sequencer, so the label shows the
            // value the sequencer kept rather than the one requested here.
            boolean next = !sequencer.isLoopEnabled();
            sequencer.setLoopEnabled(next);
            updateLoopButton();
        });
        toolbar.addView(btnLoop);

        btnClick = createRetroButton(context, "CLICK: ON", 0xFF475569, 0xFF334155);
        btnClick.setOnClickListener(v -> {
            // Same pattern as loop: toggle on the sequencer, then let updateClickButton read the
            // result back for the label and teal or slate colour.
            boolean next = !sequencer.isClickEnabled();
            sequencer.setClickEnabled(next);
            updateClickButton();
        });
        toolbar.addView(btnClick);

        // BPM Control
        LinearLayout bpmRow = new LinearLayout(context);
        bpmRow.setOrientation(LinearLayout.HORIZONTAL);
        bpmRow.setGravity(Gravity.CENTER_VERTICAL);
        bpmRow.setPadding(dp(4), 0, dp(4), 0);

        Button btnBpmDown = createMiniButton(context, "-");
        btnBpmDown.setOnClickListener(v -> {
            // Steps tempo by 5 BPM per tap; any lower or upper bound is left to setBpm. The label
            // and display read the tempo back afterwards, so one tap down from 110 shows 105 only
            // if the sequencer accepted it.
            sequencer.setBpm(sequencer.getBpm() - 5);
            updateBpmText();
            refreshVfdInfo();
        });
        bpmRow.addView(btnBpmDown);

        bpmText = new TextView(context);
        bpmText.setText(sequencer.getBpm() + " BPM");
        bpmText.setTextColor(0xFFF1F5F9);
        bpmText.setTextSize(11.5f);
        bpmText.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        bpmText.setPadding(dp(5), 0, dp(5), 0);
        bpmRow.addView(bpmText);

        Button btnBpmUp = createMiniButton(context, "+");
        btnBpmUp.setOnClickListener(v -> {
            sequencer.setBpm(sequencer.getBpm() + 5);
            updateBpmText();
            refreshVfdInfo();
        });
        bpmRow.addView(btnBpmUp);

        toolbar.addView(bpmRow);

        // Bar length configuration
        btnBars = createRetroButton(context, "2 BARS", 0xFF334155, 0xFF1E293B);
        btnBars.setOnClickListener(v -> {
            // Cycles the bar count 1, 2, 4, 1: a current value of 1 gives 2, 2 gives 4, and 4 or
            // any other value falls to the default 1. The label uses singular BAR only for 1, and
            // the timeline gets the new length with the current state and recording flag.
            int next = 1;
            if (sequencer.getBars() == 1) next = 2;
            else if (sequencer.getBars() == 2) next = 4;
            sequencer.setBars(next);
            btnBars.setText(next + (next == 1 ? " BAR" : " BARS"));
            visualizerView.updateState(sequencer.getState(), sequencer.isRecording(), next);
            refreshVfdInfo();
        });
        toolbar.addView(btnBars);

        btnUndo = createRetroButton(context, "UNDO", 0xFF475569, 0xFF334155);
        btnUndo.setOnClickListener(v -> sequencer.undoLastTake());
        toolbar.addView(btnUndo);

        btnClear = createRetroButton(context, "CLEAR", 0xFF7F1D1D, 0xFF991B1B);
        btnClear.setOnClickListener(v -> sequencer.clearAll());
        toolbar.addView(btnClear);

        scrollView.addView(toolbar);
        // The scroll view wraps the toolbar so the long row of buttons can be swiped sideways
        // while taking only its content height.
        root.addView(scrollView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // 3. Sequencer Visualizer Timeline
        visualizerView = new SequencerVisualizerView(context);
        // Fixed 42 dp height, so the pad board below is the only section that grows or shrinks
        // with the screen.
        root.addView(visualizerView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(42)));

        // 4. Digital Drum Kit Pad-Board
        drumKitView = new DrumKitView(context);
        drumKitView.setListener(this);
        // Zero height with weight 1 gives the pad board all vertical space left after the display,
        // toolbar and timeline.
        root.addView(drumKitView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        addView(root, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Syncs the reverb and delay labels with the engine, which may already hold modes other
        // than the placeholder texts REV: ROOM and DELAY: OFF.
        updateReverbButtonText();
        updateDelayButtonText();
    }

    // -----------------------------------------------------------------------
    //  Dialogs (Mixers, Save Beat, Saved Beats library)
    // -----------------------------------------------------------------------

    /** FX Mixer UI Dialog ("🎛 FX MIX") where user adjusts Dry & Wet in separate Sliders */
    private void showFxMixerDialog(@NonNull Context context) {
        // Every slider writes to the engine as it moves, so the changes are already applied when
        // the dialog closes; DONE has no listener and only dismisses it, and there is no cancel or
        // revert.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("🎛 FX MIXER (DRY / WET)");

        ScrollView scroll = new ScrollView(context);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(dp(16), dp(10), dp(16), dp(10));
        layout.setBackgroundColor(0xFF161922);

        // 1. Reverb Dry & Wet
        TextView revDryLabel = createDialogLabel(context, "Reverb Dry: " + Math.round(soundEngine.getReverbDry() * 100f) + "%");
        layout.addView(revDryLabel);
        SeekBar revDrySeek = createDialogSeekBar(context, Math.round(soundEngine.getReverbDry() * 100f));
        revDrySeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int p, boolean fromUser) {
                // The fromUser guard skips progress changes made in code, so only finger moves
                // write to the engine; a position of 40 becomes a reverb dry level of 0.4f.
                if (fromUser) {
                    soundEngine.setReverbDry(p / 100f);
                    revDryLabel.setText("Reverb Dry: " + p + "%");
                    refreshVfdInfo();
                }
            }
            @Override public void onStartTrackingTouch(SeekBar s) {}
            @Override public void onStopTrackingTouch(SeekBar s) {}
        });
        layout.addView(revDrySeek);

        TextView revWetLabel = createDialogLabel(context, "Reverb Wet: " + Math.round(soundEngine.getReverbWet() * 100f) + "%");
        layout.addView(revWetLabel);
        SeekBar revWetSeek = createDialogSeekBar(context, Math.round(soundEngine.getReverbWet() * 100f));
        revWetSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int p, boolean fromUser) {
                if (fromUser) {
                    soundEngine.setReverbWet(p / 100f);
                    revWetLabel.setText("Reverb Wet: " + p + "%");
                    refreshVfdInfo();
                }
            }
            @Override public void onStartTrackingTouch(SeekBar s) {}
            @Override public void onStopTrackingTouch(SeekBar s) {}
        });
        layout.addView(revWetSeek);

        // Divider
        View div1 = new View(context);
        div1.setBackgroundColor(0xFF334155);
        LinearLayout.LayoutParams divParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1));
        divParams.setMargins(0, dp(12), 0, dp(12));
        layout.addView(div1, divParams);

        // 2. Delay Dry & Wet
        TextView delDryLabel = createDialogLabel(context, "Delay Dry: " + Math.round(soundEngine.getDelayDry() * 100f) + "%");
        layout.addView(delDryLabel);
        SeekBar delDrySeek = createDialogSeekBar(context, Math.round(soundEngine.getDelayDry() * 100f));
        delDrySeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int p, boolean fromUser) {
                if (fromUser) {
                    soundEngine.setDelayDry(p / 100f);
                    delDryLabel.setText("Delay Dry: " + p + "%");
                    refreshVfdInfo();
                }
            }
            @Override public void onStartTrackingTouch(SeekBar s) {}
            @Override public void onStopTrackingTouch(SeekBar s) {}
        });
        layout.addView(delDrySeek);

        TextView delWetLabel = createDialogLabel(context, "Delay Wet (Feedback Echo): " + Math.round(soundEngine.getDelayWet() * 100f) + "%");
        layout.addView(delWetLabel);
        SeekBar delWetSeek = createDialogSeekBar(context, Math.round(soundEngine.getDelayWet() * 100f));
        delWetSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int p, boolean fromUser) {
                if (fromUser) {
                    soundEngine.setDelayWet(p / 100f);
                    delWetLabel.setText("Delay Wet (Feedback Echo): " + p + "%");
                    refreshVfdInfo();
                }
            }
            @Override public void onStartTrackingTouch(SeekBar s) {}
            @Override public void onStopTrackingTouch(SeekBar s) {}
        });
        layout.addView(delWetSeek);

        // Tap Delay Tempo controls
        View div2 = new View(context);
        div2.setBackgroundColor(0xFF334155);
        LinearLayout.LayoutParams div2Params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1));
        div2Params.setMargins(0, dp(12), 0, dp(12));
        layout.addView(div2, div2Params);

        // Shows the delay tempo together with the tap interval in milliseconds as the engine
        // reports them when the dialog opens.
        TextView bpmDelLabel = createDialogLabel(context, "Delay Tempo: " + soundEngine.getDelayBpm() + " BPM (" + soundEngine.getDelayTapIntervalMs() + " ms)");
        layout.addView(bpmDelLabel);
        SeekBar bpmDelSeek = new SeekBar(context);
        bpmDelSeek.setMax(260); // range from 40 BPM to 300 BPM
        // Converts tempo to slider position by subtracting the 40 BPM floor, so 120 BPM sits at
        // 80; Math.max keeps a tempo below 40 at position 0, and a SeekBar clamps any value above
        // its 260 maximum.
        bpmDelSeek.setProgress(Math.max(0, soundEngine.getDelayBpm() - 40));
        bpmDelSeek.setPadding(dp(4), dp(4), dp(4), dp(4));
        bpmDelSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int p, boolean fromUser) {
                if (fromUser) {
                    // Inverse of the mapping above: position 80 gives 120 BPM. The interval in the
                    // label is read back from the engine after setDelayBpm, so the milliseconds
                    // figure is the engine's own conversion.
                    int bpm = p + 40;
                    soundEngine.setDelayBpm(bpm);
                    bpmDelLabel.setText("Delay Tempo: " + bpm + " BPM (" + soundEngine.getDelayTapIntervalMs() + " ms)");
                    refreshVfdInfo();
                }
            }
            @Override public void onStartTrackingTouch(SeekBar s) {}
            @Override public void onStopTrackingTouch(SeekBar s) {}
        });
        layout.addView(bpmDelSeek);

        // This local button has the same name as the toolbar field; a tap here updates the slider,
        // the label, the toolbar delay button and the display together.
        Button btnTapDelay = createRetroButton(context, "⏱ TAP TO SET DELAY TEMPO", 0xFF0284C7, 0xFF0369A1);
        btnTapDelay.setOnClickListener(v -> {
            int interval = soundEngine.registerDelayTap();
            int bpm = soundEngine.getDelayBpm();
            // Moving the slider from code reports fromUser as false, so the listener above does
            // not call setDelayBpm a second time on top of the tap result.
            bpmDelSeek.setProgress(Math.max(0, bpm - 40));
            bpmDelLabel.setText("Delay Tempo: " + bpm + " BPM (" + interval + " ms)");
            updateDelayButtonText();
            showVfdFeedback("⏱ TAP DELAY: " + bpm + " BPM (" + interval + "ms)");
            refreshVfdInfo();
        });
        layout.addView(btnTapDelay);

        scroll.addView(layout);
        builder.setView(scroll);
        builder.setPositiveButton("DONE", null);
        builder.show();
    }

    /** Individual Drum Pad Sounds Dialog */
    private void showPadSoundsDialog(@NonNull Context context) {
        // Builds one card per drum piece with its current style and a TEST button, followed by one
        // button for each KitSoundStyle value; choosing a style applies it to that piece only and
        // previews the sound.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("🎨 DRUM SOUND OPTIONS (4 STYLES)");

        ScrollView scroll = new ScrollView(context);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(dp(12), dp(8), dp(12), dp(8));
        layout.setBackgroundColor(0xFF141720);

        TextView hint = new TextView(context);
        hint.setText("Select sound style for each drum pad (Rock, Jazz, Pop, Synth):");
        hint.setTextColor(0xFF94A3B8);
        hint.setTextSize(11f);
        hint.setPadding(dp(4), dp(4), dp(4), dp(8));
        layout.addView(hint);

        DrumPiece[] pieces = DrumPiece.values();
        for (int i = 0; i < pieces.length; i++) {
            final DrumPiece piece = pieces[i];
            // Metronome click sounds are not drum pads
            if (piece == DrumPiece.CLICK_ACCENT || piece == DrumPiece.CLICK_NORMAL) continue;

            // Each card is a vertical block on a rounded dark background with 4 dp vertical
            // margins separating it from its neighbours.
            LinearLayout padRow = new LinearLayout(context);
            padRow.setOrientation(LinearLayout.VERTICAL);
            padRow.setPadding(dp(8), dp(6), dp(8), dp(6));
            padRow.setBackground(createButtonDrawable(0xFF1E232F));
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            rowParams.setMargins(0, dp(4), 0, dp(4));
            padRow.setLayoutParams(rowParams);

            LinearLayout labelRow = new LinearLayout(context);
            labelRow.setOrientation(LinearLayout.HORIZONTAL);
            labelRow.setGravity(Gravity.CENTER_VERTICAL);

            final TextView padLabel = new TextView(context);
            KitSoundStyle style = soundEngine.getPadStyle(piece);
            padLabel.setText(piece.getDisplayName() + " [" + style.name() + "]");
            padLabel.setTextColor(piece.getAccentColor());
            padLabel.setTextSize(12.5f);
            padLabel.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
            labelRow.addView(padLabel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

            Button testPad = createMiniButton(context, "TEST");
            testPad.setOnClickListener(v -> {
                // Plays at velocity 1.0 and flashes the pad directly, without going through
                // onDrumHit, so the preview is never passed to the sequencer as a hit.
                soundEngine.play(piece, 1.0f);
                drumKitView.triggerPadAnimation(piece);
            });
            labelRow.addView(testPad);
            padRow.addView(labelRow);

            // Choice buttons row
            LinearLayout buttonsRow = new LinearLayout(context);
            buttonsRow.setOrientation(LinearLayout.HORIZONTAL);
            buttonsRow.setPadding(0, dp(6), 0, dp(2));

            KitSoundStyle[] styles = KitSoundStyle.values();
            // Each card keeps its own array of style buttons so a click can repaint every button
            // in that card, leaving only the chosen style indigo and the rest slate.
            final Button[] stylesBtnArray = new Button[styles.length];

            for (int j = 0; j < styles.length; j++) {
                final KitSoundStyle targetStyle = styles[j];
                Button btn = createMiniButton(context, targetStyle.name());
                stylesBtnArray[j] = btn;
                LinearLayout.LayoutParams bParams = new LinearLayout.LayoutParams(0, dp(30), 1f);
                btn.setLayoutParams(bParams);
                // Initial highlight compares against the piece's style read when the dialog
                // opened; the weight of 1 splits the row's width evenly between the style buttons.
                btn.setBackground(createButtonDrawable(style == targetStyle ? 0xFF6366F1 : 0xFF334155));
                btn.setOnClickListener(v -> {
                    // Sets the style for this one piece, then updates its bracketed label,
                    // repaints the card's buttons, redraws the pad board and plays the new sound
                    // once as a preview.
                    soundEngine.setPadStyle(piece, targetStyle);
                    padLabel.setText(piece.getDisplayName() + " [" + targetStyle.name() + "]");
                    for (int k = 0; k < styles.length; k++) {
                        stylesBtnArray[k].setBackground(createButtonDrawable(styles[k] == targetStyle ? 0xFF6366F1 : 0xFF334155));
                    }
                    drumKitView.invalidate();
                    // Play the newly selected sound to preview it!
                    soundEngine.play(piece, 1.0f);
                    drumKitView.triggerPadAnimation(piece);
                    showVfdFeedback(piece.getDisplayName() + " SET TO: " + targetStyle.name());
                });
                buttonsRow.addView(btn);
            }
            padRow.addView(buttonsRow);
            layout.addView(padRow);
        }

        scroll.addView(layout);
        builder.setView(scroll);
        builder.setPositiveButton("DONE", null);
        // The neutral button's label is built once with the global style at opening time; pressing
        // it passes that current global style back into setGlobalKitStyle and redraws the pad
        // board.
        builder.setNeutralButton("SET ALL TO " + soundEngine.getGlobalKitStyle().name(), (dialog, which) -> {
            soundEngine.setGlobalKitStyle(soundEngine.getGlobalKitStyle());
            drumKitView.invalidate();
            showVfdFeedback("ALL PADS SET TO " + soundEngine.getGlobalKitStyle().name());
        });
        builder.show();
    }

    /** Individual Pad Volume Mixers UI Dialog */
    private void showPadMixerDialog(@NonNull Context context) {
        // One slider per drum piece, skipping the metronome clicks as the sound dialog does; each
        // slider sets that piece's volume in the engine as it moves.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("🔊 PAD VOLUME MIXER");

        ScrollView scroll = new ScrollView(context);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(dp(14), dp(8), dp(14), dp(8));
        layout.setBackgroundColor(0xFF141720);

        DrumPiece[] pieces = DrumPiece.values();
        for (int i = 0; i < pieces.length; i++) {
            final DrumPiece piece = pieces[i];
            if (piece == DrumPiece.CLICK_ACCENT || piece == DrumPiece.CLICK_NORMAL) continue;

            LinearLayout padRow = new LinearLayout(context);
            padRow.setOrientation(LinearLayout.VERTICAL);
            padRow.setPadding(0, dp(6), 0, dp(6));

            LinearLayout labelRow = new LinearLayout(context);
            labelRow.setOrientation(LinearLayout.HORIZONTAL);
            labelRow.setGravity(Gravity.CENTER_VERTICAL);

            final TextView padLabel = new TextView(context);
            // Current pad volume as a whole percent, used both for the label and as the slider's
            // starting position; a volume of 0.8 shows 80%.
            int currentVol = Math.round(soundEngine.getPadVolume(piece) * 100f);
            padLabel.setText(piece.getDisplayName() + " (" + piece.getSubTitle() + "): " + currentVol + "%");
            padLabel.setTextColor(piece.getAccentColor());
            padLabel.setTextSize(12.5f);
            padLabel.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
            labelRow.addView(padLabel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

            Button testPad = createMiniButton(context, "TEST");
            testPad.setOnClickListener(v -> {
                soundEngine.play(piece, 1.0f);
                drumKitView.triggerPadAnimation(piece);
            });
            labelRow.addView(testPad);
            padRow.addView(labelRow);

            SeekBar volSeek = createDialogSeekBar(context, currentVol);
            volSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override public void onProgressChanged(SeekBar s, int p, boolean fromUser) {
                    if (fromUser) {
                        // Writes the volume on every user move, so 75 percent becomes 0.75f;
                        // unlike the FX sliders it does not refresh the display, which shows no
                        // per-pad volume.
                        soundEngine.setPadVolume(piece, p / 100f);
                        padLabel.setText(piece.getDisplayName() + " (" + piece.getSubTitle() + "): " + p + "%");
                    }
                }
                @Override public void onStartTrackingTouch(SeekBar s) {}
                @Override public void onStopTrackingTouch(SeekBar s) {}
            });
            padRow.addView(volSeek);
            layout.addView(padRow);
        }

        scroll.addView(layout);
        builder.setView(scroll);
        builder.setPositiveButton("DONE", null);
        // The neutral button closes the dialog and calls resetAllPadVolumes on the engine; the
        // feedback text repeats the 100% that the button label states.
        builder.setNeutralButton("RESET ALL (100%)", (dialog, which) -> {
            soundEngine.resetAllPadVolumes();
            showVfdFeedback("ALL PAD VOLUMES RESET TO 100%");
        });
        builder.show();
    }

    /** Dialog triggered when clicking "💾 SAVE BEAT" button. */
    private void showSaveBeatDialog(@NonNull Context context) {
        // Shows the current tempo, bar count and hit count above a single-line name field; saving
        // snapshots the live sequencer and engine into a new SavedBeat.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("💾 SAVE BEAT & NAME IT");

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(dp(16), dp(12), dp(16), dp(12));
        layout.setBackgroundColor(0xFF161922);

        TextView statsLabel = new TextView(context);
        statsLabel.setText("Tempo: " + sequencer.getBpm() + " BPM | Bars: " + sequencer.getBars() + " | Hits: " + sequencer.getHitCount());
        statsLabel.setTextColor(0xFF34D399);
        statsLabel.setTextSize(12f);
        statsLabel.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        statsLabel.setPadding(0, 0, 0, dp(10));
        layout.addView(statsLabel);

        TextView nameLabel = new TextView(context);
        nameLabel.setText("Beat Name:");
        nameLabel.setTextColor(0xFFF1F5F9);
        nameLabel.setTextSize(12f);
        layout.addView(nameLabel);

        EditText nameInput = new EditText(context);
        // Prefilled with the working name, which starts as My 80s Groove and follows the last save
        // or load.
        nameInput.setText(currentBeatName);
        nameInput.setSingleLine(true);
        nameInput.setTextColor(0xFFFFFFFF);
        nameInput.setBackground(createButtonDrawable(0xFF1E293B));
        nameInput.setPadding(dp(10), dp(10), dp(10), dp(10));
        layout.addView(nameInput);

        builder.setView(layout);
        builder.setPositiveButton("SAVE BEAT", (dialog, which) -> {
            // Trims the entry first, so an input of only spaces ends up empty and is replaced by
            // Untitled Beat.
            String name = nameInput.getText().toString().trim();
            if (name.isEmpty()) {
                name = "Untitled Beat";
            }
            // Becomes the working name, so the next save dialog is prefilled with it and the
            // current-beat download is named after it.
            currentBeatName = name;

            // Build the beat snapshot and persist it
            String beatId = "beat_" + System.currentTimeMillis();
            // Reverb and delay modes are stored by enum name; loadBeatIntoSequencer turns them
            // back into enum values with valueOf.
            SavedBeat savedBeat = new SavedBeat(
                    beatId,
                    name,
                    System.currentTimeMillis(),
                    sequencer.getBpm(),
                    sequencer.getBars(),
                    sequencer.getRecordedHits(),
                    soundEngine.getReverbMode().name(),
                    soundEngine.getDelayMode().name()
            );
            // Persists the snapshot through BeatManager; the feedback and toast that follow
            // confirm it with the chosen name and the sequencer's hit count.
            beatManager.saveBeat(savedBeat);
            showVfdFeedback("✓ SAVED BEAT: \"" + name + "\" (" + sequencer.getHitCount() + " HITS)");
            Toast.makeText(context, "Beat \"" + name + "\" saved successfully!", Toast.LENGTH_SHORT).show();
        });
        builder.setNegativeButton("CANCEL", null);
        builder.show();
    }

    /** Show Saved Beats Library with loading & WAV/MP3 Export actions */
    private void showBeatsLibraryDialog(@NonNull Context context) {
        // The list is read once when the dialog opens; the title count and every row below are
        // built from this same list.
        List<SavedBeat> saves = beatManager.getSavedBeats();

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("📁 SAVED BEATS & EXPORT (" + saves.size() + ")");

        ScrollView scroll = new ScrollView(context);
        LinearLayout mainLayout = new LinearLayout(context);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setPadding(dp(12), dp(8), dp(12), dp(8));
        mainLayout.setBackgroundColor(0xFF12151D);

        // Export the current working beat directly as MP3
        Button btnDownloadCurrent = createRetroButton(context, "⬇ DOWNLOAD CURRENT BEAT (MP3)", 0xFF059669, 0xFF047857);
        // Builds a throwaway SavedBeat from the live sequencer and engine with a curr_ id; it goes
        // only to the exporter as MP3, never to BeatManager, so it does not appear among the saved
        // beats.
        btnDownloadCurrent.setOnClickListener(v -> {
            SavedBeat tempBeat = new SavedBeat(
                    "curr_" + System.currentTimeMillis(),
                    currentBeatName,
                    System.currentTimeMillis(),
                    sequencer.getBpm(),
                    sequencer.getBars(),
                    sequencer.getRecordedHits(),
                    soundEngine.getReverbMode().name(),
                    soundEngine.getDelayMode().name()
            );
            exportBeatAudio(context, tempBeat, true);
        });
        mainLayout.addView(btnDownloadCurrent, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(40)));

        // With no saved beats the dialog still offers the current-beat download above a short hint
        // text.
        if (saves.isEmpty()) {
            TextView empty = new TextView(context);
            empty.setText("No saved beats yet. Create a beat and tap 'SAVE BEAT'!");
            empty.setTextColor(0xFF94A3B8);
            empty.setPadding(dp(10), dp(20), dp(10), dp(20));
            mainLayout.addView(empty);
        } else {
            // Creation times are shown as abbreviated month, day and 24-hour time, using the
            // device's default locale.
            SimpleDateFormat sdf = new SimpleDateFormat("MMM d, HH:mm", Locale.getDefault());
            for (int i = 0; i < saves.size(); i++) {
                final SavedBeat sb = saves.get(i);

                LinearLayout beatRow = new LinearLayout(context);
                beatRow.setOrientation(LinearLayout.VERTICAL);
                beatRow.setPadding(dp(10), dp(8), dp(10), dp(8));
                beatRow.setBackground(createButtonDrawable(0xFF1E232F));
                LinearLayout.LayoutParams bParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                bParams.setMargins(0, dp(6), 0, dp(6));
                beatRow.setLayoutParams(bParams);

                TextView beatName = new TextView(context);
                beatName.setText(sb.getName());
                beatName.setTextColor(0xFF38BDF8);
                beatName.setTextSize(13.5f);
                beatName.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
                beatRow.addView(beatName);

                TextView beatStats = new TextView(context);
                // Stats come from the saved snapshot itself, so they show the tempo, bars and hit
                // count at save time rather than the live sequencer's values.
                beatStats.setText(sb.getBpm() + " BPM | " + sb.getBars() + " Bars | " + sb.getHits().size() + " Hits | " + sdf.format(new Date(sb.getCreatedAtMs())));
                beatStats.setTextColor(0xFF94A3B8);
                beatStats.setTextSize(10.5f);
                beatRow.addView(beatStats);

                LinearLayout actionsRow = new LinearLayout(context);
                actionsRow.setOrientation(LinearLayout.HORIZONTAL);
                actionsRow.setPadding(0, dp(6), 0, 0);

                Button loadBtn = createMiniButton(context, "LOAD");
                LinearLayout.LayoutParams ldp = new LinearLayout.LayoutParams(0, dp(32), 1f);
                loadBtn.setLayoutParams(ldp);
                // Loading replaces the live beat and FX modes; the dialog itself stays open.
                loadBtn.setOnClickListener(v -> loadBeatIntoSequencer(sb));
                actionsRow.addView(loadBtn);

                Button mp3Btn = createMiniButton(context, "⬇ MP3");
                LinearLayout.LayoutParams ldpMp3 = new LinearLayout.LayoutParams(0, dp(32), 1f);
                mp3Btn.setLayoutParams(ldpMp3);
                mp3Btn.setBackground(createButtonDrawable(0xFF0D9488));
                // true selects MP3 for exportBeatAudio, while the WAV button below passes false.
                mp3Btn.setOnClickListener(v -> exportBeatAudio(context, sb, true));
                actionsRow.addView(mp3Btn);

                Button wavBtn = createMiniButton(context, "⬇ WAV");
                LinearLayout.LayoutParams ldpWav = new LinearLayout.LayoutParams(0, dp(32), 1f);
                wavBtn.setLayoutParams(ldpWav);
                wavBtn.setBackground(createButtonDrawable(0xFF475569));
                wavBtn.setOnClickListener(v -> exportBeatAudio(context, sb, false));
                actionsRow.addView(wavBtn);

                Button deleteBtn = createMiniButton(context, "DEL");
                LinearLayout.LayoutParams ldp2 = new LinearLayout.LayoutParams(0, dp(32), 0.8f);
                deleteBtn.setLayoutParams(ldp2);
                deleteBtn.setBackground(createButtonDrawable(0xFF7F1D1D));
                deleteBtn.setOnClickListener(v -> {
                    // Removes the beat by its id through BeatManager and confirms with a toast
                    // naming it.
                    beatManager.deleteBeat(sb.getId());
                    Toast.makeText(context, "Deleted \"" + sb.getName() + "\"", Toast.LENGTH_SHORT).show();
                });
                actionsRow.addView(deleteBtn);

                beatRow.addView(actionsRow);
                mainLayout.addView(beatRow);
            }
        }

        scroll.addView(mainLayout);
        builder.setView(scroll);
        builder.setPositiveButton("CLOSE", null);
        builder.show();
    }

    /** Loads a SavedBeat into the sequencer and applies its saved FX settings */
    private void loadBeatIntoSequencer(@NonNull SavedBeat beat) {
        // Stops the transport first, then replaces tempo, bar count and hits, so the loaded beat
        // starts from a stopped sequencer.
        sequencer.stop();
        currentBeatName = beat.getName();
        sequencer.setBpm(beat.getBpm());
        sequencer.setBars(beat.getBars());
        sequencer.loadRecordedHits(beat.getHits());

        // Apply saved FX settings
        try {
            // valueOf throws for a name that is not a constant of the enum, or for a null name;
            // the catch then keeps the engine's current mode and the button label, and the rest of
            // the load still runs.
            ReverbMode rm = ReverbMode.valueOf(beat.getReverbMode());
            // A null completion callback is passed; unlike the toolbar button, nothing is
            // disabled, and the label is rebuilt at once from whatever getReverbMode returns.
            soundEngine.setReverbMode(rm, null);
            updateReverbButtonText();
        } catch (Exception ignored) {}

        try {
            DelayMode dm = DelayMode.valueOf(beat.getDelayMode());
            soundEngine.setDelayMode(dm);
            updateDelayButtonText();
        } catch (Exception ignored) {}

        // The bars label, tempo label and timeline are updated here directly, as the bars button
        // does after its own setBars call.
        btnBars.setText(beat.getBars() + (beat.getBars() == 1 ? " BAR" : " BARS"));
        updateBpmText();
        visualizerView.updateState(sequencer.getState(), sequencer.isRecording(), beat.getBars());
        // Hands the saved hit list straight to the timeline so it shows the loaded pattern.
        visualizerView.setRecordedHits(beat.getHits());

        showVfdFeedback("✓ LOADED BEAT: \"" + beat.getName() + "\" (" + beat.getHits().size() + " HITS)");
    }

    /** Renders the beat to an audio file via AudioExporter and offers to share it */
    private void exportBeatAudio(@NonNull Context context, @NonNull SavedBeat beat, boolean asMp3) {
        // The feedback and toast appear before rendering begins; the result arrives later through
        // ExportCallback.
        showVfdFeedback("RENDERING AUDIO FILE...");
        Toast.makeText(context, "Rendering & saving audio to Downloads...", Toast.LENGTH_SHORT).show();

        // Both callback methods post their work to mainHandler, so the display, toasts and dialogs
        // are touched on the main thread whatever thread the exporter reports from.
        AudioExporter.exportBeat(context, beat, soundEngine, asMp3, new AudioExporter.ExportCallback() {
            @Override
            public void onSuccess(final String filePath, final Uri fileUri) {
                mainHandler.post(new Runnable() {
                    @Override public void run() {
                        showVfdFeedback("✓ DOWNLOADED TO: " + filePath);
                        Toast.makeText(context, "✓ Beat audio downloaded to Downloads!", Toast.LENGTH_LONG).show();

                        // Show AlertDialog with option to Share or Open!
                        AlertDialog.Builder b = new AlertDialog.Builder(context);
                        b.setTitle("✓ DOWNLOAD COMPLETE");
                        b.setMessage("Audio file saved to:\n" + filePath + "\n\nWould you like to share or open it?");
                        // Shares or opens the exported file through its Uri, passing the beat's
                        // name along.
                        b.setPositiveButton("SHARE / OPEN", (dialog, which) -> {
                            AudioExporter.shareAudioFile(context, fileUri, beat.getName());
                        });
                        b.setNegativeButton("OK", null);
                        b.show();
                    }
                });
            }

            @Override
            public void onError(final String errorMsg) {
                mainHandler.post(new Runnable() {
                    @Override public void run() {
                        showVfdFeedback("ERROR: " + errorMsg);
                        Toast.makeText(context, errorMsg, Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
    }

    /**
     * Shared label style for dialog rows: light bold monospace text with a little space above and
     * below.
     */
    private TextView createDialogLabel(@NonNull Context context, @NonNull String text) {
        TextView t = new TextView(context);
        t.setText(text);
        t.setTextColor(0xFFF1F5F9);
        t.setTextSize(12f);
        t.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        t.setPadding(0, dp(6), 0, dp(2));
        return t;
    }

    /**
     * Sliders span 0 to 100 so a position reads directly as a percent of the engine's 0 to 1
     * levels.
     */
    private SeekBar createDialogSeekBar(@NonNull Context context, int progress) {
        SeekBar s = new SeekBar(context);
        s.setMax(100);
        s.setProgress(progress);
        s.setPadding(dp(4), dp(4), dp(4), dp(4));
        return s;
    }

    // -----------------------------------------------------------------------
    //  Virtual LCD Logic Helper
    // -----------------------------------------------------------------------
    private String vfdFeedbackMsg = null;
    /**
     * Pending task that clears the current feedback message; kept so a newer message can cancel it
     * before it fires.
     */
    private Runnable clearFeedbackRunnable = null;

    private void showVfdFeedback(@NonNull String msg) {
        vfdFeedbackMsg = msg;
        refreshVfdInfo();

        if (clearFeedbackRunnable != null) {
            mainHandler.removeCallbacks(clearFeedbackRunnable);
        }
        clearFeedbackRunnable = new Runnable() {
            @Override public void run() {
                vfdFeedbackMsg = null;
                refreshVfdInfo();
            }
        };
        mainHandler.postDelayed(clearFeedbackRunnable, 3000);
    }

    private void updateBpmText() {
        bpmText.setText(sequencer.getBpm() + " BPM");
    }

    /**
     * Green when loop is on, slate when off, read back from the sequencer rather than from the
     * toggle handler.
     */
    private void updateLoopButton() {
        boolean loopOn = sequencer.isLoopEnabled();
        btnLoop.setText("LOOP: " + (loopOn ? "ON" : "OFF"));
        btnLoop.setBackground(createButtonDrawable(loopOn ? 0xFF16A34A : 0xFF334155));
    }

    /**
     * Teal when the metronome click is on, slate when off.
     */
    private void updateClickButton() {
        boolean clkOn = sequencer.isClickEnabled();
        btnClick.setText("CLICK: " + (clkOn ? "ON" : "OFF"));
        btnClick.setBackground(createButtonDrawable(clkOn ? 0xFF0D9488 : 0xFF334155));
    }

    /**
     * Label uses the mode's display name; the background is slate only for OFF and teal for every
     * other mode.
     */
    private void updateReverbButtonText() {
        ReverbMode mode = soundEngine.getReverbMode();
        btnReverb.setText("REV: " + mode.getDisplayName());
        int bg = (mode == ReverbMode.OFF) ? 0xFF334155 : 0xFF0D9488;
        btnReverb.setBackground(createButtonDrawable(bg));
    }

    private void updateDelayButtonText() {
        DelayMode mode = soundEngine.getDelayMode();
        // TAP mode shows the tapped tempo instead of the display name, for example DLY: TAP
        // 120BPM; the background is slate only when delay is OFF.
        if (mode == DelayMode.TAP) {
            btnDelay.setText("DLY: TAP " + soundEngine.getDelayBpm() + "BPM");
        } else {
            btnDelay.setText("DLY: " + mode.getDisplayName());
        }
        int bg = (mode == DelayMode.OFF) ? 0xFF334155 : 0xFF2563EB;
        btnDelay.setBackground(createButtonDrawable(bg));
    }

    private void refreshVfdInfo() {
        updateVfdDisplay(sequencer.getState(), 0, 0, false);
    }

    private void updateVfdDisplay(@NonNull DrumSequencer.State state, int currentBeat, int bar, boolean isDownbeat) {
        // 1. Build Line 1 (Transport info)
        String line1 = "▶ POCKET-808 | " + sequencer.getBpm() + " BPM | BAR " + (bar + 1) + "/" + sequencer.getBars() + " | BEAT " + (currentBeat + 1);
        vfdLine1.setText(line1);

        // 2. Build Line 2 (Effect parameters) OR temporary custom feedback messages
        if (vfdFeedbackMsg != null) {
            vfdLine2.setText(vfdFeedbackMsg);
            vfdLine2.setTextColor(0xFFFBBF24); // Amber alert
        } else {
            String styleStr = soundEngine.getGlobalKitStyle().name();
            // The reverb percentage in the summary is the wet level, for example ROOM with wet 0.4
            // appears as 40%.
            String revStr = soundEngine.getReverbMode().getDisplayName() + " " + Math.round(soundEngine.getReverbWet() * 100f) + "%";
            // The tempo and interval suffix is appended only when delay is not OFF, so OFF reads
            // DLY: [OFF] while any other mode adds its BPM and interval in ms.
            String delStr = soundEngine.getDelayMode().getDisplayName() +
                    ((soundEngine.getDelayMode() == DelayMode.OFF) ? "" : (" " + soundEngine.getDelayBpm() + "BPM (" + soundEngine.getDelayTapIntervalMs() + "ms)"));
            String gridStr = sequencer.getQuantizeGrid().getLabel();
            int hits = sequencer.getHitCount();

            // Singular HIT only for exactly one hit; 0 and 2 or more read HITS.
            String line2 = "KIT: [" + styleStr + "] | DLY: [" + delStr + "] | REV: [" + revStr + "] | GRID: [" + gridStr + "] | " + hits + (hits == 1 ? " HIT" : " HITS");
            vfdLine2.setText(line2);
            vfdLine2.setTextColor(0xFF6EE7B7);
        }

        // 3. Build Badge
        if (state == DrumSequencer.State.COUNT_IN) {
            vfdStatusBadge.setText("● COUNT-IN");
            vfdStatusBadge.setTextColor(0xFFF59E0B);
            vfdStatusBadge.setBackground(createBadgeDrawable(0xFF451A03, 0xFFF59E0B));
        } else if (state == DrumSequencer.State.RECORDING) {
            vfdStatusBadge.setText("● OVERDUB");
            vfdStatusBadge.setTextColor(0xFFEF4444);
            vfdStatusBadge.setBackground(createBadgeDrawable(0xFF450A0A, 0xFFEF4444));
        } else if (state == DrumSequencer.State.PLAYING) {
            vfdStatusBadge.setText("▶ PLAYING");
            vfdStatusBadge.setTextColor(0xFF22C55E);
            vfdStatusBadge.setBackground(createBadgeDrawable(0xFF052E16, 0xFF22C55E));
        } else {
            // STOPPED and any state not matched by the branches above show the READY badge.
            vfdStatusBadge.setText("■ READY");
            vfdStatusBadge.setTextColor(0xFF38BDF8);
            vfdStatusBadge.setBackground(createBadgeDrawable(0xFF082F49, 0xFF38BDF8));
        }
    }

    // -----------------------------------------------------------------------
    //  DrumKitView.DrumHitListener
    // -----------------------------------------------------------------------

    @Override
    public void onDrumHit(@NonNull DrumPiece piece, float velocity) {
        // Plays the touch immediately at the velocity the pad board measured, then passes the same
        // piece and velocity to the sequencer, which decides what to keep.
        soundEngine.play(piece, velocity);
        sequencer.recordHit(piece, velocity);
    }

    @Override
    public void onPadOrderChanged() {
        // Called by the pad board after pads are swapped or dragged; it only shows a feedback
        // message.
        showVfdFeedback("PAD ORDER UPDATED & SAVED");
    }

    // -----------------------------------------------------------------------
    //  DrumSequencer.SequencerListener
    // -----------------------------------------------------------------------

    @Override
    public void onTick(long currentTimeMs, long loopDurationMs, int beatIndex, int barIndex, boolean isDownbeat) {
        // Drives both the timeline progress and the display's bar and beat readout from the same
        // tick values.
        visualizerView.updateProgress(currentTimeMs, loopDurationMs, beatIndex, barIndex, isDownbeat);
        updateVfdDisplay(sequencer.getState(), beatIndex, barIndex, isDownbeat);
    }

    @Override
    public void onPlayHit(@NonNull DrumPiece piece, float velocity) {
        // Only flashes the pad for a hit the sequencer plays back; no sound is started here.
        drumKitView.triggerPadAnimation(piece);
    }

    @Override
    public void onStateChanged(@NonNull DrumSequencer.State state, boolean isRecording,
                                boolean loopEnabled) {
        // Every non-stopped state turns the play button into STOP; the record button reads
        // COUNTING during count-in, OVERDUB ON while recording and OVERDUB while playing, and the
        // stopped state restores both default labels. The display is reset to bar 1, beat 1.
        visualizerView.updateState(state, isRecording, sequencer.getBars());
        updateVfdDisplay(state, 0, 0, false);
        if (state == DrumSequencer.State.COUNT_IN) {
            btnRecord.setText("● COUNTING...");
            btnRecord.setBackground(createButtonDrawable(0xFFDC2626));
            btnPlayStop.setText("■ STOP");
        } else if (state == DrumSequencer.State.RECORDING) {
            btnRecord.setText("● OVERDUB ON");
            btnRecord.setBackground(createButtonDrawable(0xFFB91C1C));
            btnPlayStop.setText("■ STOP");
        } else if (state == DrumSequencer.State.PLAYING) {
            btnRecord.setText("● OVERDUB");
            btnRecord.setBackground(createButtonDrawable(0xFFDC2626));
            btnPlayStop.setText("■ STOP");
        } else {
            btnRecord.setText("● REC / OVERDUB");
            btnRecord.setBackground(createButtonDrawable(0xFFDC2626));
            btnPlayStop.setText("▶ PLAY");
        }
    }

    @Override
    public void onHitsUpdated(@NonNull List<RecordedHit> hits) {
        // Refreshes the timeline with the new hit list and the display, whose hit count comes from
        // the sequencer.
        visualizerView.setRecordedHits(hits);
        refreshVfdInfo();
    }

    // -----------------------------------------------------------------------
    //  Retro Widgets Helpers
    // -----------------------------------------------------------------------

    private Button createRetroButton(@NonNull Context context, String text, int bgColor, int borderColor) {
        // Fixed 36 dp height with wrap-content width and 3 dp side margins; the fill comes from
        // bgColor through createButtonDrawable.
        Button b = new Button(context);
        b.setText(text);
        b.setTextColor(0xFFFFFFFF);
        b.setTextSize(10.5f);
        b.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        b.setPadding(dp(10), dp(5), dp(10), dp(5));
        b.setBackground(createButtonDrawable(bgColor));
        b.setMinimumHeight(dp(36));
        b.setMinWidth(dp(44));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dp(36));
        p.setMargins(dp(3), dp(2), dp(3), dp(2));
        b.setLayoutParams(p);
        return b;
    }

    private Button createMiniButton(@NonNull Context context, String text) {
        // Smaller 30 dp slate button used for TEST, style choices, library actions and the tempo
        // steps; callers often replace its layout params or background.
        Button b = new Button(context);
        b.setText(text);
        b.setTextColor(0xFFFFFFFF);
        b.setTextSize(11f);
        b.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        b.setPadding(dp(6), dp(2), dp(6), dp(2));
        b.setBackground(createButtonDrawable(0xFF334155));
        b.setMinimumHeight(dp(30));
        b.setMinWidth(dp(30));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dp(30));
        p.setMargins(dp(2), dp(2), dp(2), dp(2));
        b.setLayoutParams(p);
        return b;
    }

    private GradientDrawable createButtonDrawable(int color) {
        // Rounded 6 dp rectangle in the given colour with a 1 dp translucent white outline; a new
        // drawable is made on every call, so buttons never share one.
        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.RECTANGLE);
        gd.setCornerRadius(dp(6));
        gd.setColor(color);
        gd.setStroke(dp(1), 0x33FFFFFF);
        return gd;
    }

    private GradientDrawable createBadgeDrawable(int color, int borderColor) {
        // Rounded 8 dp rectangle whose outline colour is passed in, letting each badge state pair
        // a dark fill with a bright border.
        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.RECTANGLE);
        gd.setCornerRadius(dp(8));
        gd.setColor(color);
        gd.setStroke(dp(1), borderColor);
        return gd;
    }

    private GradientDrawable createVfdDrawable() {
        // Background for the display panel: rounded 8 dp with a 1.5 dp outline.
        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.RECTANGLE);
        gd.setCornerRadius(dp(8));
        gd.setColor(0xFF041C1A); // dark VFD background
        gd.setStroke(dp(1.5f), 0xFF0D5E56); // slightly glowing frame
        return gd;
    }

    private int dp(float dp) {
        // Converts density-independent pixels to whole pixels; at a density of 2.75, dp(12) gives
        // 33 and dp(1.5f) gives 4.125, rounded to 4.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Calls the superclass first, then stops the sequencer so playback does not continue after
        // the view leaves its window.
        super.onDetachedFromWindow();
        if (sequencer != null) {
            sequencer.stop();
        }
    }
}
