/*
 * Lists every sound the kit and metronome can play, each carrying a display name, a subtitle and
 * an accent colour as a packed int, exposed through plain getters. DrumSequencer plays
 * CLICK_ACCENT and CLICK_NORMAL as its metronome and stores the other pieces in recorded hits.
 */
package com.ixledor.generatedapp;

/**
 * Representation of each drum sound component / instrument in the drum kit.
 */
public enum DrumPiece {
    KICK("Kick", "Bass Drum", 0xFFE11D48),
    SNARE("Snare", "Snare Drum", 0xFF3B82F6),
    HIHAT_CLOSED("Hi-Hat", "Closed", 0xFFEAB308),
    HIHAT_OPEN("Hi-Hat", "Open", 0xFFFACC15),
    HIHAT_PEDAL("Pedal", "HH Chick", 0xFFCA8A04),
    TOM_HIGH("High Tom", "10\" Rack Tom", 0xFF8B5CF6),
    TOM_MID("Mid Tom", "12\" Rack Tom", 0xFF6366F1),
    TOM_FLOOR("Floor Tom", "16\" Floor Tom", 0xFFA855F7),
    CRASH_1("Crash 1", "16\" Fast Crash", 0xFFF59E0B),
    CRASH_2("Crash 2", "18\" Heavy Crash", 0xFFD97706),
    RIDE("Ride", "20\" Medium Ride", 0xFF10B981),
    COWBELL("Cowbell", "Acoustic / 808", 0xFF14B8A6),
    /**
     * Sounded on beat 0 of each bar and of the count-in, while CLICK_NORMAL sounds on the other
     * beats.
     */
    CLICK_ACCENT("Click High", "Beat 1", 0xFF94A3B8),
    CLICK_NORMAL("Click Low", "Beat 2-4", 0xFF64748B);

    private final String displayName;
    private final String subTitle;
    private final int accentColor;

    DrumPiece(String displayName, String subTitle, int accentColor) {
        this.displayName = displayName;
        this.subTitle = subTitle;
        this.accentColor = accentColor;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public int getAccentColor() {
        return accentColor;
    }
}
