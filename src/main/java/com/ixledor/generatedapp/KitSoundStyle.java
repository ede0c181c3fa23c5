/*
 * Lists the kit sound presets, each with a label and a short description, and cycles through them
 * in declaration order.
 */
package com.ixledor.generatedapp;

/**
 * Kit sound style presets.
 */
public enum KitSoundStyle {
    ROCK("ROCK", "Punchy birch kick, steel snare, raw acoustic power"),
    JAZZ("JAZZ", "Warm vintage maple bop kit, brush snare, dark acoustic cymbals"),
    POP("POP", "Crisp compressed radio snap, tight modern punch and shimmer"),
    SYNTH("SYNTH", "Iconic analog TR-808/909 synth drums and electronic transistors");

    private final String displayName;
    private final String description;

    KitSoundStyle(String displayName, String description) {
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
     * Wraps from SYNTH back to ROCK, so repeated calls visit all four presets.
     */
    public KitSoundStyle next() {
        KitSoundStyle[] all = KitSoundStyle.values();
        return all[(this.ordinal() + 1) % all.length];
    }
}
