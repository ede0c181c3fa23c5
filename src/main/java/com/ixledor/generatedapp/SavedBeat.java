/*
 * Holds one stored beat: its id, name, creation time, tempo, bar count, hit list, and reverb and
 * delay modes kept as names. Only the name can change after construction.
 */
package com.ixledor.generatedapp;

import java.util.ArrayList;
import java.util.List;

/**
 * Representation of a saved sequence/beat.
 */
public final class SavedBeat {
    private final String id;
    private String name;
    private final long createdAtMs;
    private final int bpm;
    private final int bars;
    private final List<RecordedHit> hits;
    private final String reverbMode; // Name of ReverbMode
    private final String delayMode; // Name of the delay mode

    public SavedBeat(String id, String name, long createdAtMs, int bpm, int bars, List<RecordedHit> hits, String reverbMode, String delayMode) {
        this.id = id;
        this.name = name;
        this.createdAtMs = createdAtMs;
        this.bpm = bpm;
        this.bars = bars;
        // Copies the given list so later changes to the caller's list do not affect this beat;
        // null gives an empty list.
        this.hits = hits != null ? new ArrayList<>(hits) : new ArrayList<>();
        // Missing modes default to ROOM reverb and OFF delay.
        this.reverbMode = reverbMode != null ? reverbMode : "ROOM";
        this.delayMode = delayMode != null ? delayMode : "OFF";
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getCreatedAtMs() {
        return createdAtMs;
    }

    public int getBpm() {
        return bpm;
    }

    public int getBars() {
        return bars;
    }

    /**
     * Returns the internal list itself, so changes made through it alter this beat.
     */
    public List<RecordedHit> getHits() {
        return hits;
    }

    public String getReverbMode() {
        return reverbMode;
    }

    public String getDelayMode() {
        return delayMode;
    }
}
