/*
 * Plays synthesized drum samples through one shared SoundPool. Each hit can be layered with a
 * reverb copy and with delay echoes posted to the main thread. Construction restores pad volumes,
 * per-pad kit styles, effect mix levels and delay timing from SharedPreferences, then builds the
 * pool. It then starts a thread that writes a dry WAV for every piece and style pair through
 * AudioSynthesizer, loads each one, and then loads the wet files for the current reverb mode. Load
 * callbacks count down the initial loads; at zero the engine becomes ready and notifies its
 * listener on the main thread.
 */
package com.ixledor.generatedapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class SoundEngine {
    /**
     * Process-wide instance, created and read only inside the synchronized getInstance.
     */
    private static SoundEngine instance;
    
    private SoundPool soundPool;
    /**
     * Dry sample ids keyed by "PIECE_STYLE", plus a bare "PIECE" key holding the ROCK sample as a
     * fallback. It is written from loader threads and read from play, hence the concurrent map.
     */
    private final Map<String, Integer> dryBank = new ConcurrentHashMap<>();
    /**
     * Reverb sample ids keyed by "MODE_PIECE_STYLE"; the two click pieces are never given wet
     * entries.
     */
    private final Map<String, Integer> wetBank = new ConcurrentHashMap<>();
    /**
     * Filled for every piece by loadSavedSettings, so getPadVolume's 1.0 default only covers a
     * null piece.
     */
    private final Map<DrumPiece, Float> padVolumes = new EnumMap<>(DrumPiece.class);
    private final Map<DrumPiece, KitSoundStyle> padStyles = new EnumMap<>(DrumPiece.class);
    
    private volatile KitSoundStyle globalKitStyle = KitSoundStyle.ROCK;
    private volatile ReverbMode currentReverbMode = ReverbMode.ROOM;
    private volatile DelayMode currentDelayMode = DelayMode.OFF;
    /**
     * Transport tempo, kept in 40–240 by setBpm; the note-value delay modes derive their echo
     * spacing from it.
     */
    private volatile int currentBpm = 110;

    private volatile int delayBpm = 110;
    /**
     * 545 ms is 60000 / 110 rounded down, one beat at the default delay tempo of 110.
     */
    private volatile int delayTapIntervalMs = 545;
    /**
     * Ring buffer of the last five tap times, indexed by tapCount % 5. tapCount keeps growing past
     * five, so the modulo wraps it.
     */
    private final long[] tapTimestamps = new long[5];
    private int tapCount = 0;
    
    /**
     * Scales every dry hit, even when the reverb mode is OFF.
     */
    private volatile float reverbDry = 0.85f;
    private volatile float reverbWet = 0.40f;
    private volatile float delayDry = 1.0f;
    private volatile float delayWet = 0.45f;
    
    private final Context context;
    private final Handler mainHandler;
    /**
     * Number of initial dry loads still outstanding; the load listener turns the engine ready when
     * it reaches zero.
     */
    private final AtomicInteger pendingInitialLoads = new AtomicInteger(0);
    private volatile boolean isReady = false;
    
    /**
     * Streams of the latest open hi-hat hit, kept so a closed or pedal hi-hat can cut it off; 0
     * means nothing to stop.
     */
    private int lastOpenHiHatDryStreamId = 0;
    private int lastOpenHiHatWetStreamId = 0;
    
    private final SharedPreferences prefs;

    public static synchronized SoundEngine getInstance(Context context) {
        if (instance == null) {
            // The application context is kept so the long-lived singleton does not hold on to an
            // Activity.
            instance = new SoundEngine(context.getApplicationContext());
        }
        return instance;
    }

    private SoundEngine(Context context) {
        this.context = context;
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.prefs = context.getSharedPreferences("pocket808_sound_prefs", Context.MODE_PRIVATE);
        loadSavedSettings();
        // The pool and its load listener must exist before startInitialLoad, because the loader
        // thread calls soundPool.load and the completions are counted by that listener.
        initSoundPool();
        startInitialLoad();
    }
    
    private void loadSavedSettings() {
        for (DrumPiece piece : DrumPiece.values()) {
            float vol = prefs.getFloat("vol_" + piece.name(), 1.0f);
            // Stored volumes are clamped on read, so a stored 1.3 becomes 1.0.
            padVolumes.put(piece, Math.max(0.0f, Math.min(1.0f, vol)));
        }
        String styleName = prefs.getString("global_kit_style", KitSoundStyle.ROCK.name());
        try {
            // valueOf throws for an unknown name, and the catch falls back to ROCK.
            globalKitStyle = KitSoundStyle.valueOf(styleName);
        } catch (Exception e) {
            globalKitStyle = KitSoundStyle.ROCK;
        }
        for (DrumPiece piece : DrumPiece.values()) {
            // A pad with no saved style inherits the global style just restored.
            String pName = prefs.getString("style_" + piece.name(), globalKitStyle.name());
            try {
                padStyles.put(piece, KitSoundStyle.valueOf(pName));
            } catch (Exception e) {
                padStyles.put(piece, globalKitStyle);
            }
        }
        // Effect levels are read as stored, without the 0–1 clamp the setters apply.
        reverbDry = prefs.getFloat("fx_rev_dry", 0.85f);
        reverbWet = prefs.getFloat("fx_rev_wet", 0.40f);
        delayDry = prefs.getFloat("fx_dly_dry", 1.0f);
        delayWet = prefs.getFloat("fx_dly_wet", 0.45f);
        delayBpm = prefs.getInt("delay_bpm", 110);
        delayTapIntervalMs = prefs.getInt("delay_interval_ms", 545);
    }

    public void saveFxMix() {
        // apply() writes asynchronously, so callers on the UI thread do not block on disk.
        prefs.edit()
                .putFloat("fx_rev_dry", reverbDry)
                .putFloat("fx_rev_wet", reverbWet)
                .putFloat("fx_dly_dry", delayDry)
                .putFloat("fx_dly_wet", delayWet)
                .apply();
    }

    public void saveDelayPrefs() {
        prefs.edit()
                .putInt("delay_bpm", delayBpm)
                .putInt("delay_interval_ms", delayTapIntervalMs)
                .apply();
    }

    public KitSoundStyle getGlobalKitStyle() {
        return globalKitStyle;
    }

    /**
     * Replaces every per-pad style with the new one and persists all of them in a single edit,
     * then loads any piece and style pair missing from dryBank.
     */
    public void setGlobalKitStyle(KitSoundStyle style) {
        if (style != null) {
            this.globalKitStyle = style;
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("global_kit_style", style.name());
            for (DrumPiece piece : DrumPiece.values()) {
                padStyles.put(piece, style);
                editor.putString("style_" + piece.name(), style.name());
            }
            editor.apply();
            ensureSamplesLoadedForActiveKit();
        }
    }

    public KitSoundStyle getPadStyle(DrumPiece piece) {
        KitSoundStyle s = padStyles.get(piece);
        return s != null ? s : globalKitStyle;
    }

    /**
     * Changes one pad only. The sample is loaded on a new thread only if dryBank has no entry for
     * this pair yet.
     */
    public void setPadStyle(DrumPiece piece, KitSoundStyle style) {
        if (piece != null && style != null) {
            padStyles.put(piece, style);
            prefs.edit().putString("style_" + piece.name(), style.name()).apply();
            ensureSampleLoadedForPiece(piece, style);
        }
    }

    /**
     * Synchronized because the tap buffer and tapCount are not volatile. Taps at 0, 500 and 1000
     * ms give tapCount 3 and two intervals of 500. The average is 500 ms, which gives delayBpm
     * 120, and 500 is returned.
     */
    public synchronized int registerDelayTap() {
        long now = SystemClock.uptimeMillis();
        
        // A pause longer than 2.5 s starts a new tap sequence
        if (tapCount > 0) {
            // The previous tap sits at index (tapCount - 1) % 5. A gap over 2500 ms resets the
            // count, so this tap becomes the first of a new sequence.
            long lastTapTime = tapTimestamps[(tapCount - 1) % 5];
            if (now - lastTapTime > 2500) {
                tapCount = 0;
            }
        }
        
        tapTimestamps[tapCount % 5] = now;
        tapCount++;
        
        if (tapCount >= 2) {
            // Average over the last (up to 4) intervals in the ring buffer
            int numIntervals = Math.min(tapCount - 1, 4);
            long totalInterval = 0;
            
            for (int i = 0; i < numIntervals; i++) {
                // Walks backwards in pairs of neighbouring taps; with the buffer holding five taps
                // at most four intervals exist.
                int idxCurrent = (tapCount - 1 - i) % 5;
                int idxPrevious = (tapCount - 2 - i) % 5;
                totalInterval += (tapTimestamps[idxCurrent] - tapTimestamps[idxPrevious]);
            }
            
            long avgInterval = totalInterval / numIntervals;
            // Clamping to 75–1500 ms puts the raw tempo between 40 and 800; the 300 cap below then
            // trims fast tapping, so 100 ms taps give 100 ms but 300 bpm.
            if (avgInterval < 75) avgInterval = 75;
            if (avgInterval > 1500) avgInterval = 1500;
            
            delayTapIntervalMs = (int) avgInterval;
            int calcBpm = (int) Math.round(60000.0 / avgInterval);
            delayBpm = Math.max(40, Math.min(300, calcBpm));
            
            // Tapping a tempo while delay is OFF turns on TAP mode; other modes keep running.
            if (currentDelayMode == DelayMode.OFF) {
                currentDelayMode = DelayMode.TAP;
            }
            saveDelayPrefs();
        }
        
        // With a single tap this is the previous interval, unchanged.
        return delayTapIntervalMs;
    }

    public int getDelayBpm() {
        return delayBpm;
    }

    /**
     * Clamps to 40–300 and derives the interval, e.g. 120 bpm gives 500 ms and 300 bpm gives 200
     * ms.
     */
    public void setDelayBpm(int bpm) {
        this.delayBpm = Math.max(40, Math.min(300, bpm));
        this.delayTapIntervalMs = (int) Math.round(60000.0 / this.delayBpm);
        saveDelayPrefs();
    }

    public int getDelayTapIntervalMs() {
        return delayTapIntervalMs;
    }

    /**
     * Interval wins over tempo: 100 ms maps to 600 bpm, which is then capped at 300, so the two
     * values can disagree.
     */
    public void setDelayTapIntervalMs(int intervalMs) {
        this.delayTapIntervalMs = Math.max(75, Math.min(1500, intervalMs));
        this.delayBpm = (int) Math.round(60000.0 / this.delayTapIntervalMs);
        this.delayBpm = Math.max(40, Math.min(300, this.delayBpm));
        saveDelayPrefs();
    }

    public float getPadVolume(DrumPiece piece) {
        Float vol = padVolumes.get(piece);
        return vol != null ? vol : 1.0f;
    }

    public void setPadVolume(DrumPiece piece, float volume) {
        // Volume is clamped to 0–1 and saved at once.
        float v = Math.max(0.0f, Math.min(1.0f, volume));
        padVolumes.put(piece, v);
        prefs.edit().putFloat("vol_" + piece.name(), v).apply();
    }
    
    /**
     * Back to full volume for every pad, written in one editor.
     */
    public void resetAllPadVolumes() {
        SharedPreferences.Editor editor = prefs.edit();
        for (DrumPiece piece : DrumPiece.values()) {
            padVolumes.put(piece, 1.0f);
            editor.putFloat("vol_" + piece.name(), 1.0f);
        }
        editor.apply();
    }

    public float getReverbDry() {
        return reverbDry;
    }

    public void setReverbDry(float level) {
        this.reverbDry = Math.max(0.0f, Math.min(1.0f, level));
        saveFxMix();
    }

    public float getReverbWet() {
        return reverbWet;
    }

    public void setReverbWet(float level) {
        this.reverbWet = Math.max(0.0f, Math.min(1.0f, level));
        saveFxMix();
    }

    public float getDelayDry() {
        return delayDry;
    }

    public void setDelayDry(float level) {
        this.delayDry = Math.max(0.0f, Math.min(1.0f, level));
        saveFxMix();
    }

    public float getDelayWet() {
        return delayWet;
    }

    public void setDelayWet(float level) {
        this.delayWet = Math.max(0.0f, Math.min(1.0f, level));
        saveFxMix();
    }

    public interface ReadyListener {
        void onSoundEngineReady();
    }

    private ReadyListener readyListener;

    /**
     * Calls back at once on the caller's thread if the engine is already ready, so a listener set
     * after loading still hears about it.
     */
    public void setReadyListener(ReadyListener listener) {
        this.readyListener = listener;
        if (isReady && readyListener != null) {
            readyListener.onSoundEngineReady();
        }
    }

    public boolean isReady() {
        return isReady;
    }

    public ReverbMode getReverbMode() {
        return currentReverbMode;
    }

    public DelayMode getDelayMode() {
        return currentDelayMode;
    }

    public void setDelayMode(DelayMode mode) {
        // Null is treated as OFF.
        this.currentDelayMode = (mode != null) ? mode : DelayMode.OFF;
    }

    /**
     * In TAP mode delayBpm keeps the tapped tempo, and when OFF it is left alone. Other modes copy
     * the transport tempo into delayBpm, though their echo spacing comes from currentBpm directly.
     */
    public void setBpm(int bpm) {
        this.currentBpm = Math.max(40, Math.min(240, bpm));
        if (currentDelayMode != DelayMode.TAP && currentDelayMode != DelayMode.OFF) {
            this.delayBpm = this.currentBpm;
        }
    }

    /**
     * The new mode takes effect immediately. Until its wet samples are loaded, play finds no
     * wetBank entry and skips the reverb layer. onLoaded runs on the main thread in both branches.
     */
    public void setReverbMode(ReverbMode mode, Runnable onLoaded) {
        if (mode != null) {
            currentReverbMode = mode;
            if (mode == ReverbMode.OFF) {
                if (onLoaded != null) {
                    mainHandler.post(onLoaded);
                }
            } else {
                loadWetBank(mode, onLoaded);
            }
        }
    }

    private void initSoundPool() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AudioAttributes attrs = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            // 48 streams allow dry, wet and echo layers of many hits to overlap before SoundPool
            // starts dropping streams.
            soundPool = new SoundPool.Builder()
                    .setMaxStreams(48)
                    .setAudioAttributes(attrs)
                    .build();
        } else {
            soundPool = new SoundPool(48, AudioManager.STREAM_MUSIC, 0);
        }
        
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool pool, int sampleId, int status) {
                // Status 0 means the sample loaded; failed loads do not count down here.
                if (status == 0) {
                    // The guard stops loads after startup, such as later wet or style loads, from
                    // driving the counter below zero or firing the listener again.
                    if (pendingInitialLoads.get() > 0) {
                        int remaining = pendingInitialLoads.decrementAndGet();
                        if (remaining <= 0) {
                            isReady = true;
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (readyListener != null) {
                                        readyListener.onSoundEngineReady();
                                    }
                                }
                            });
                        }
                    }
                }
            }
        });
    }

    private void startInitialLoad() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    File tempDir = new File(context.getCacheDir(), "drum_samples");
                    if (!tempDir.exists()) {
                        tempDir.mkdirs();
                    }
                    
                    DrumPiece[] pieces = DrumPiece.values();
                    KitSoundStyle[] styles = KitSoundStyle.values();
                    // The counter is set before any load starts so that early completions cannot
                    // see zero too soon.
                    int totalSamplesToLoad = pieces.length * styles.length;
                    pendingInitialLoads.set(totalSamplesToLoad);
                    
                    for (int s = 0; s < styles.length; s++) {
                        KitSoundStyle style = styles[s];
                        for (int p = 0; p < pieces.length; p++) {
                            DrumPiece piece = pieces[p];
                            try {
                                File wavFile = AudioSynthesizer.createDryWavFile(tempDir, piece, style);
                                if (soundPool != null) {
                                    // load returns an id at once while decoding continues in the
                                    // background; the completion arrives through the listener.
                                    int sid = soundPool.load(wavFile.getAbsolutePath(), 1);
                                    String kitKey = piece.name() + "_" + style.name();
                                    dryBank.put(kitKey, sid);
                                    
                                    // ROCK samples also serve as the style-less fallback
                                    if (style == KitSoundStyle.ROCK) {
                                        dryBank.put(piece.name(), sid);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                // A piece whose synthesis throws will never report completion, so
                                // it is counted off here to let the counter still reach zero.
                                pendingInitialLoads.decrementAndGet();
                            }
                        }
                    }
                    
                    // Wet samples come after all dry ones, for the mode current at this point
                    // (ROOM unless changed since construction).
                    loadWetBankSync(tempDir, currentReverbMode);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Runs on its own thread because synthesis writes files. It only fills pairs missing from
     * dryBank, and each pad's own style is used via getPadStyle.
     */
    private void ensureSamplesLoadedForActiveKit() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    File tempDir = new File(context.getCacheDir(), "drum_samples");
                    DrumPiece[] pieces = DrumPiece.values();
                    
                    for (int p = 0; p < pieces.length; p++) {
                        DrumPiece piece = pieces[p];
                        KitSoundStyle style = getPadStyle(piece);
                        String key = piece.name() + "_" + style.name();
                        
                        if (!dryBank.containsKey(key)) {
                            File wavFile = AudioSynthesizer.createDryWavFile(tempDir, piece, style);
                            if (soundPool != null) {
                                int sid = soundPool.load(wavFile.getAbsolutePath(), 1);
                                dryBank.put(key, sid);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private void ensureSampleLoadedForPiece(final DrumPiece piece, final KitSoundStyle style) {
        // The key is checked on the calling thread, so two quick calls for the same pair can both
        // start a loader before either has stored its id.
        final String key = piece.name() + "_" + style.name();
        if (!dryBank.containsKey(key)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        File tempDir = new File(context.getCacheDir(), "drum_samples");
                        File wavFile = AudioSynthesizer.createDryWavFile(tempDir, piece, style);
                        if (soundPool != null) {
                            int sid = soundPool.load(wavFile.getAbsolutePath(), 1);
                            dryBank.put(key, sid);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    /**
     * Runs on the caller's thread. It loads every style for the mode, not only the active kit, and
     * skips keys already in wetBank, so switching back to a mode reloads nothing. A sample that
     * throws is skipped and the loop carries on.
     */
    private void loadWetBankSync(File tempDir, ReverbMode mode) {
        if (mode == ReverbMode.OFF) {
            return;
        }
        
        DrumPiece[] pieces = DrumPiece.values();
        KitSoundStyle[] styles = KitSoundStyle.values();
        
        for (int s = 0; s < styles.length; s++) {
            KitSoundStyle style = styles[s];
            for (int p = 0; p < pieces.length; p++) {
                DrumPiece piece = pieces[p];
                if (piece != DrumPiece.CLICK_ACCENT && piece != DrumPiece.CLICK_NORMAL) {
                    String wetKey = mode.name() + "_" + piece.name() + "_" + style.name();
                    if (!wetBank.containsKey(wetKey)) {
                        try {
                            File wavFile = AudioSynthesizer.createWetWavFile(tempDir, piece, style, mode);
                            // A null file from the synthesizer leaves that key out of wetBank, so
                            // play skips the reverb layer for it.
                            if (wavFile != null && soundPool != null) {
                                int sid = soundPool.load(wavFile.getAbsolutePath(), 1);
                                wetBank.put(wetKey, sid);
                            }
                        } catch (Exception e) {
                        }
                    }
                }
            }
        }
    }

    private void loadWetBank(final ReverbMode mode, final Runnable onLoaded) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    File tempDir = new File(context.getCacheDir(), "drum_samples");
                    // onLoaded is posted only if loading finishes without an exception escaping.
                    loadWetBankSync(tempDir, mode);
                    if (onLoaded != null) {
                        mainHandler.post(onLoaded);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public int play(DrumPiece piece) {
        return play(piece, 1.0f);
    }

    public int play(DrumPiece piece, float baseVolume) {
        return playInternal(piece, baseVolume, false);
    }

    /**
     * Returns the dry stream id, or 0 when nothing was played or the engine is not ready. isRepeat
     * marks echo hits so they neither add dry-delay scaling nor schedule echoes of their own.
     */
    private int playInternal(DrumPiece piece, float baseVolume, boolean isRepeat) {
        int activeStreamId = 0;
        if (!isReady || soundPool == null) {
            return activeStreamId;
        }
        
        if (piece == DrumPiece.HIHAT_CLOSED || piece == DrumPiece.HIHAT_PEDAL) {
            // Choking before playback means a closed or pedal hit cuts the ringing open hi-hat,
            // including its reverb stream.
            chokeHiHat();
        }
        
        float targetVol = getPadVolume(piece);
        float clickGain = Math.max(0.0f, Math.min(1.0f, baseVolume));
        // A base volume of 0.8 on a pad set to 0.5 gives 0.4.
        float combinedVol = clickGain * targetVol;
        
        if (piece == DrumPiece.CLICK_ACCENT || piece == DrumPiece.CLICK_NORMAL) {
            // Clicks use the bare-name key, which only the ROCK pass fills, so a click always uses
            // its ROCK sample whatever the pad style is.
            Integer dryId = dryBank.get(piece.name());
            if (dryId != null && dryId != 0) {
                activeStreamId = soundPool.play(dryId, combinedVol, combinedVol, 1, 0, 1.0f);
            }
        } else {
            KitSoundStyle activeStyle = getPadStyle(piece);
            String dryKey = piece.name() + "_" + activeStyle.name();
            Integer dryId = dryBank.get(dryKey);
            // Missing style samples fall back to the ROCK sample of the same piece.
            if (dryId == null) {
                dryId = dryBank.get(piece.name());
            }
            
            // The delay mode is read once, so the hit's delay dry level and its echoes agree. The
            // delay dry level scales the hit itself, not its echoes.
            boolean delayedHit = !isRepeat && currentDelayMode != DelayMode.OFF;
            // With combined 0.4, reverbDry 0.85 and delayDry 1.0 this is 0.34; echoes pass
            // isRepeat, so delayDry is not applied to them.
            float dryVol = combinedVol * reverbDry * (delayedHit ? delayDry : 1.0f);
            // Levels at or below 0.005 skip playback and save a stream.
            if (dryVol > 0.005f && dryId != null && dryId != 0) {
                activeStreamId = soundPool.play(dryId, dryVol, dryVol, 1, 0, 1.0f);
                if (piece == DrumPiece.HIHAT_OPEN) {
                    lastOpenHiHatDryStreamId = activeStreamId;
                }
            }
            
            if (currentReverbMode != ReverbMode.OFF && reverbWet > 0.005f) {
                String wetKey = currentReverbMode.name() + "_" + piece.name() + "_" + activeStyle.name();
                Integer wetId = wetBank.get(wetKey);
                if (wetId != null && wetId != 0) {
                    // Wet level uses reverbWet alone, without reverbDry or delayDry, so the reverb
                    // tail keeps its level when the dry hit is turned down.
                    float wetVol = combinedVol * reverbWet;
                    int wetStreamId = soundPool.play(wetId, wetVol, wetVol, 1, 0, 1.0f);
                    if (piece == DrumPiece.HIHAT_OPEN) {
                        lastOpenHiHatWetStreamId = wetStreamId;
                    }
                }
            }
            
            if (delayedHit && delayWet > 0.005f) {
                // clickGain is passed rather than combinedVol because each echo re-enters
                // playInternal, which applies the pad volume again.
                scheduleDelayRepeats(piece, clickGain);
            }
        }
        return activeStreamId;
    }

    private void scheduleDelayRepeats(final DrumPiece piece, final float baseVolume) {
        // EIGHTH, SIXTEENTH and DOTTED follow the transport tempo; only TAP uses delayBpm, and TAP
        // spacing comes from the tap interval directly.
        int activeBpm = (currentDelayMode == DelayMode.TAP) ? delayBpm : currentBpm;
        long delayStep = 0;
        
        switch (currentDelayMode) {
            case TAP:
                delayStep = delayTapIntervalMs;
                break;
            case EIGHTH:
                // At 120 bpm an eighth is 250 ms, a sixteenth 125 ms and a dotted eighth 375 ms.
                delayStep = Math.round(30000.0 / activeBpm);
                break;
            case SIXTEENTH:
                delayStep = Math.round(15000.0 / activeBpm);
                break;
            case DOTTED:
                delayStep = Math.round(45000.0 / activeBpm);
                break;
            case SLAPBACK:
                delayStep = 85;
                break;
            default:
                return;
        }
        
        // A 20 ms floor stops extreme tempos from stacking the echoes on top of the hit.
        if (delayStep < 20) {
            delayStep = 20;
        }
        
        // The wet level is captured now, so changing it mid-tail does not alter echoes already
        // scheduled.
        final float scale = delayWet;
        
        // Three decaying echoes at one, two and three delay steps
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Echo gains fall from 0.48 to 0.22 to 0.09. With clickGain 1 and delayWet 0.45
                // the first echo enters playInternal at 0.216, before the pad volume and reverbDry
                // are applied. Each echo also gets its own reverb layer.
                playInternal(piece, baseVolume * 0.48f * scale, true);
            }
        }, delayStep);
        
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                playInternal(piece, baseVolume * 0.22f * scale, true);
            }
        }, delayStep * 2);
        
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                playInternal(piece, baseVolume * 0.09f * scale, true);
            }
        }, delayStep * 3);
    }

    /**
     * Stops the tracked open hi-hat streams and clears their ids, so a second choke does nothing.
     */
    public void chokeHiHat() {
        if (soundPool != null) {
            if (lastOpenHiHatDryStreamId != 0) {
                soundPool.stop(lastOpenHiHatDryStreamId);
                lastOpenHiHatDryStreamId = 0;
            }
            if (lastOpenHiHatWetStreamId != 0) {
                soundPool.stop(lastOpenHiHatWetStreamId);
                lastOpenHiHatWetStreamId = 0;
            }
        }
    }

    public void release() {
        // Afterwards every play returns 0 because soundPool is null, and getInstance keeps
        // returning this same engine.
        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }
    }
}
