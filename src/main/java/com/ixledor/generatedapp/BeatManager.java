/*
 * Keeps the list of saved beats in memory and mirrors it to a JSON array in the app's private
 * files directory. One shared instance loads the file when first created; each later save or
 * delete edits the in-memory list and then rewrites the whole file. When the file is missing or
 * empty, or unreadable with nothing parsed, a built-in two-bar preset beat is added and written.
 * Public methods are synchronized on the instance, so callers on different threads work on one
 * consistent list.
 */
package com.ixledor.generatedapp;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BeatManager {

    /**
     * Process-wide single instance, created lazily by getInstance.
     */
    private static BeatManager instance;
    private final File storageFile;
    private final Context context;
    private final List<SavedBeat> cachedBeats = new ArrayList<>();

    /**
     * Only the application context is kept, so the instance does not hold on to whatever Activity
     * first asked for it; the first call reads the file on the calling thread.
     */
    public static synchronized BeatManager getInstance(Context ctx) {
        if (instance == null) {
            instance = new BeatManager(ctx.getApplicationContext());
        }
        return instance;
    }

    private BeatManager(Context ctx) {
        this.context = ctx;
        this.storageFile = new File(ctx.getFilesDir(), "saved_beats.json");
        loadFromFile();
    }

    /**
     * Returns a copy, so callers can change the returned list without touching the cache; the
     * SavedBeat objects themselves are shared.
     */
    public synchronized List<SavedBeat> getSavedBeats() {
        return new ArrayList<>(cachedBeats);
    }

    /**
     * A beat whose id is already stored replaces that entry at the same position; a new id goes to
     * the front. The file is rewritten either way.
     */
    public synchronized void saveBeat(SavedBeat beat) {
        boolean replaced = false;
        for (int i = 0; i < cachedBeats.size(); i++) {
            if (cachedBeats.get(i).getId().equals(beat.getId())) {
                cachedBeats.set(i, beat);
                replaced = true;
                break;
            }
        }
        if (!replaced) {
            cachedBeats.add(0, beat); // Most recent first
        }
        writeToFile();
    }

    /**
     * Removes the first beat with this id and returns true, rewriting the file only in that case;
     * an unknown id changes nothing and returns false.
     */
    public synchronized boolean deleteBeat(String beatId) {
        boolean removed = false;
        for (int i = 0; i < cachedBeats.size(); i++) {
            if (cachedBeats.get(i).getId().equals(beatId)) {
                cachedBeats.remove(i);
                removed = true;
                break;
            }
        }
        if (removed) {
            writeToFile();
        }
        return removed;
    }

    /**
     * Serializes every cached beat with all its hits and overwrites the file. Errors are printed
     * and swallowed, so after a failed write the in-memory list is ahead of the file.
     */
    private void writeToFile() {
        FileOutputStream fos = null;
        try {
            JSONArray array = new JSONArray();
            for (int i = 0; i < cachedBeats.size(); i++) {
                SavedBeat b = cachedBeats.get(i);
                JSONObject obj = new JSONObject();
                obj.put("id", b.getId());
                obj.put("name", b.getName());
                obj.put("createdAtMs", b.getCreatedAtMs());
                obj.put("bpm", b.getBpm());
                obj.put("bars", b.getBars());
                obj.put("reverbMode", b.getReverbMode());
                obj.put("delayMode", b.getDelayMode());

                JSONArray hitsArray = new JSONArray();
                List<RecordedHit> hits = b.getHits();
                for (int j = 0; j < hits.size(); j++) {
                    RecordedHit h = hits.get(j);
                    JSONObject hObj = new JSONObject();
                    // Pieces are stored by enum name, so renaming a DrumPiece constant makes older
                    // files load that hit as KICK.
                    hObj.put("piece", h.getPiece().name());
                    hObj.put("timestampMs", h.getTimestampMs());
                    hObj.put("passIndex", h.getPassIndex());
                    hObj.put("volume", h.getVolume());
                    hitsArray.put(hObj);
                }
                obj.put("hits", hitsArray);
                array.put(obj);
            }

            fos = new FileOutputStream(storageFile);
            String jsonString = array.toString();
            fos.write(jsonString.getBytes(StandardCharsets.UTF_8));
            fos.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (Exception ignore) {}
        }
    }

    /**
     * Rebuilds cachedBeats from the file; missing keys take the defaults below, e.g. 110 BPM, 2
     * bars, ROOM reverb, delay OFF, hit volume 1.0.
     */
    private void loadFromFile() {
        cachedBeats.clear();
        // A missing or zero-length file is treated as a first run: the preset is added and saved,
        // and nothing is parsed.
        if (!storageFile.exists() || storageFile.length() == 0) {
            addDefaultPresetBeat();
            return;
        }

        FileInputStream fis = null;
        try {
            fis = new FileInputStream(storageFile);
            BufferedReader reader = new BufferedReader(new InputStreamReader(fis, StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            String line;
            // readLine drops line breaks, which does not matter because JSON ignores whitespace
            // between tokens.
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            reader.close();

            JSONArray array = new JSONArray(sb.toString());
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                // Missing ids are built from the current millisecond time.
                String id = obj.optString("id", "beat_" + System.currentTimeMillis());
                String name = obj.optString("name", "Untitled Beat");
                long createdAtMs = obj.optLong("createdAtMs", System.currentTimeMillis());
                int bpm = obj.optInt("bpm", 110);
                int bars = obj.optInt("bars", 2);
                String reverbMode = obj.optString("reverbMode", "ROOM");
                String delayMode = obj.optString("delayMode", "OFF");

                List<RecordedHit> list = new ArrayList<>();
                JSONArray hitsArray = obj.optJSONArray("hits");
                if (hitsArray != null) {
                    for (int j = 0; j < hitsArray.length(); j++) {
                        JSONObject hObj = hitsArray.getJSONObject(j);
                        String pieceName = hObj.optString("piece");
                        DrumPiece piece;
                        try {
                            // Unknown or missing piece names load as KICK instead of dropping the
                            // hit.
                            piece = DrumPiece.valueOf(pieceName);
                        } catch (Exception ignore) {
                            piece = DrumPiece.KICK;
                        }
                        long timestampMs = hObj.optLong("timestampMs", 0L);
                        int passIndex = hObj.optInt("passIndex", 1);
                        float volume = (float) hObj.optDouble("volume", 1.0);

                        list.add(new RecordedHit(piece, timestampMs, passIndex, volume));
                    }
                }
                cachedBeats.add(new SavedBeat(id, name, createdAtMs, bpm, bars, list, reverbMode, delayMode));
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Ensure at least the preset beat is present
            if (cachedBeats.isEmpty()) {
                addDefaultPresetBeat();
            }
        }
    }

    /**
     * Builds a fixed two-bar pattern at 112 BPM on a 16th-note grid, appends it to the cache and
     * saves the file.
     */
    private void addDefaultPresetBeat() {
        // Miami 1984 groove pattern (2 bars @ 112 BPM), positions in 16th-note steps

        List<RecordedHit> presetHits = new ArrayList<>();
        // One 16th step at 112 BPM is 60000 / 112 / 4 ≈ 133.93 ms, so step 4 rounds to 536 ms and
        // step 7 (937.5 ms) rounds to 938 ms.
        double stepMs = (60000.0 / 112.0) / 4.0;

        // Bar 1 Loop
        presetHits.add(new RecordedHit(DrumPiece.KICK, 0L, 1, 1.0f));
        presetHits.add(new RecordedHit(DrumPiece.RIDE, 0L, 1, 0.85f));
        presetHits.add(new RecordedHit(DrumPiece.HIHAT_CLOSED, Math.round(2 * stepMs), 1, 0.75f));

        presetHits.add(new RecordedHit(DrumPiece.SNARE, Math.round(4 * stepMs), 1, 1.0f));
        presetHits.add(new RecordedHit(DrumPiece.RIDE, Math.round(4 * stepMs), 1, 0.85f));
        presetHits.add(new RecordedHit(DrumPiece.HIHAT_PEDAL, Math.round(6 * stepMs), 1, 0.9f));

        presetHits.add(new RecordedHit(DrumPiece.KICK, Math.round(7 * stepMs), 1, 0.95f));

        presetHits.add(new RecordedHit(DrumPiece.KICK, Math.round(8 * stepMs), 1, 1.0f));
        presetHits.add(new RecordedHit(DrumPiece.RIDE, Math.round(8 * stepMs), 1, 0.85f));
        presetHits.add(new RecordedHit(DrumPiece.HIHAT_CLOSED, Math.round(10 * stepMs), 1, 0.75f));

        presetHits.add(new RecordedHit(DrumPiece.SNARE, Math.round(12 * stepMs), 1, 1.0f));
        presetHits.add(new RecordedHit(DrumPiece.RIDE, Math.round(12 * stepMs), 1, 0.85f));
        presetHits.add(new RecordedHit(DrumPiece.HIHAT_OPEN, Math.round(14 * stepMs), 1, 0.9f));
        presetHits.add(new RecordedHit(DrumPiece.HIHAT_PEDAL, Math.round(15 * stepMs), 1, 0.85f));

        // Bar 2 Loop (Offset by 16 steps)
        double barMs = 16 * stepMs;
        // The second bar starts 16 steps in, at about 2142.86 ms; its step 12 is 28 steps, exactly
        // 3750 ms.
        presetHits.add(new RecordedHit(DrumPiece.KICK, Math.round(barMs + 0 * stepMs), 1, 1.0f));
        presetHits.add(new RecordedHit(DrumPiece.RIDE, Math.round(barMs + 0 * stepMs), 1, 0.85f));
        presetHits.add(new RecordedHit(DrumPiece.HIHAT_CLOSED, Math.round(barMs + 2 * stepMs), 1, 0.75f));

        presetHits.add(new RecordedHit(DrumPiece.SNARE, Math.round(barMs + 4 * stepMs), 1, 1.0f));
        presetHits.add(new RecordedHit(DrumPiece.RIDE, Math.round(barMs + 4 * stepMs), 1, 0.85f));
        presetHits.add(new RecordedHit(DrumPiece.TOM_HIGH, Math.round(barMs + 6 * stepMs), 1, 0.9f));
        presetHits.add(new RecordedHit(DrumPiece.TOM_MID, Math.round(barMs + 7 * stepMs), 1, 0.9f));

        presetHits.add(new RecordedHit(DrumPiece.KICK, Math.round(barMs + 8 * stepMs), 1, 1.0f));
        presetHits.add(new RecordedHit(DrumPiece.TOM_FLOOR, Math.round(barMs + 10 * stepMs), 1, 0.95f));

        presetHits.add(new RecordedHit(DrumPiece.SNARE, Math.round(barMs + 12 * stepMs), 1, 1.0f));
        presetHits.add(new RecordedHit(DrumPiece.CRASH_1, Math.round(barMs + 12 * stepMs), 1, 0.95f));
        presetHits.add(new RecordedHit(DrumPiece.HIHAT_PEDAL, Math.round(barMs + 14 * stepMs), 1, 0.85f));

        // The fixed id means saving a beat with this same id replaces the preset entry instead of
        // adding a second one.
        SavedBeat defaultBeat = new SavedBeat(
                "preset_electro_80s",
                "Miami 1984 Electro",
                System.currentTimeMillis(),
                112,
                2,
                presetHits,
                "ROOM",
                "OFF"
        );

        cachedBeats.add(defaultBeat);
        // Writing at once means the next launch finds a non-empty file and skips the preset unless
        // that file fails to parse.
        writeToFile();
    }
}
