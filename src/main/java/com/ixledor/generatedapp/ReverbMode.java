/*
 * Lists the reverb presets, each with a label and description, and steps through them in
 * declaration order.
 */
package com.ixledor.generatedapp;

/**
 * Reverb presets.
 */
public enum ReverbMode {
    OFF("OFF", "Dry Punch"),
    ROOM("ROOM", "Acoustic Room"),
    STUDIO("STUDIO", "Studio Ambiance"),
    GATED_80S("80s GATED", "Iconic Gated Snare");

    private final String displayName;
    private final String description;

    ReverbMode(String displayName, String description) {
        this.displayName = displayName;
        this.description = description;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Wraps from GATED_80S back to OFF.
     */
    public ReverbMode next() {
        ReverbMode[] all = ReverbMode.values();
        return all[(this.ordinal() + 1) % all.length];
    }
}
