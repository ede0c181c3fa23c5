/*
 * Lists the echo modes with a short label and a description; saved beats store the constant names,
 * which the exporter looks up with valueOf, and an unknown name exports without delay.
 */
package com.ixledor.generatedapp;

public enum DelayMode {
    OFF("OFF", "No Echo"),
    TAP("TAP", "Custom Tapped Delay"),
    EIGHTH("1/8 BEAT", "Tempo Synced 8th"),
    SIXTEENTH("1/16 BEAT", "Rapid 16th Echo"),
    DOTTED("DOTTED 8th", "Polyrhythmic Echo"),
    SLAPBACK("SLAPBACK", "Vintage 85ms Tape");

    private final String displayName;
    private final String description;

    DelayMode(String displayName, String description) {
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
     * Cycles in declaration order and wraps around, so SLAPBACK.next() is OFF.
     */
    public DelayMode next() {
        DelayMode[] values = values();
        return values[(ordinal() + 1) % values.length];
    }
}
