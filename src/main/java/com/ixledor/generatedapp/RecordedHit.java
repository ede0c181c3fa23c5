package com.ixledor.generatedapp;

/**
 * Representation of a recorded drum hit during score looper play/recording.
 */
public final class RecordedHit {
    /**
     * Immutable. timestampMs is the offset inside the loop, and passIndex is the take number that
     * undoLastTake removes by.
     */
    private final DrumPiece piece;
    private final long timestampMs; // Time offset within the loop
    private final int passIndex; // Overdub pass identifier
    private final float volume; // Hit volume

    public RecordedHit(DrumPiece piece, long timestampMs, int passIndex, float volume) {
        this.piece = piece;
        this.timestampMs = timestampMs;
        this.passIndex = passIndex;
        this.volume = volume;
    }

    public DrumPiece getPiece() {
        return piece;
    }

    public long getTimestampMs() {
        return timestampMs;
    }

    public int getPassIndex() {
        return passIndex;
    }

    public float getVolume() {
        return volume;
    }
}
