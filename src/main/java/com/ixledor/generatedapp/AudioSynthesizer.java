/*
 * Renders drum-kit and metronome one-shots as 16-bit mono PCM at 44100 Hz, optionally derives a
 * reverb-only tail from them, and writes either result as a WAV file into a caller-chosen
 * directory. The file methods reuse an existing file longer than 100 bytes and only synthesize
 * otherwise. Synthesis goes from synthesizeDry, which switches on the piece, to a per-instrument
 * generator that picks a recipe by style. Each recipe advances oscillator phases sample by sample,
 * shapes them with exponential envelopes and usually tanh saturation, and stores them through
 * clampSample. The class keeps no mutable state, and every Random is built from a fixed seed, so
 * repeated calls give identical samples.
 */
package com.ixledor.generatedapp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

public final class AudioSynthesizer {
    /**
     * Used both as the time step of every generator and as the rate written into the WAV header;
     * durations are computed as SAMPLE_RATE times seconds, so changing it changes every sample
     * count.
     */
    public static final int SAMPLE_RATE = 44100;
    private static final double TWO_PI = Math.PI * 2.0;

    /**
     * Private constructor: everything is static, so instances are never needed.
     */
    private AudioSynthesizer() {
    }

    /**
     * Same as the three-argument form with the ROCK style.
     */
    public static File createDryWavFile(File dir, DrumPiece piece) throws IOException {
        return createDryWavFile(dir, piece, KitSoundStyle.ROCK);
    }

    /**
     * The name is the lowercase piece and style names joined by an underscore, e.g. KICK with JAZZ
     * gives "kick_jazz". An existing file longer than 100 bytes is returned as is without reading
     * it; an absent or shorter file is synthesized and overwritten.
     */
    public static File createDryWavFile(File dir, DrumPiece piece, KitSoundStyle style) throws IOException {
        File file = new File(dir, piece.name().toLowerCase() + "_" + style.name().toLowerCase());
        if (!file.exists() || file.length() <= 100L) {
            short[] pcm = synthesizeDry(piece, style);
            byte[] wav = encodeWav(pcm, SAMPLE_RATE);
            // The stream is closed in the finally block even if write throws; a failure while
            // closing is swallowed, but a failure while writing still propagates as IOException.
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(wav);
                out.flush();
            } finally {
                try { out.close(); } catch (IOException ignored) {}
            }
        }
        return file;
    }


    /**
     * Delegates with ROCK, so OFF still yields null here.
     */
    public static File createWetWavFile(File dir, DrumPiece piece, ReverbMode mode) throws IOException {
        return createWetWavFile(dir, piece, KitSoundStyle.ROCK, mode);
    }

    /**
     * Returns null for OFF, so callers must null-check. Otherwise the file holds only the reverb
     * tail with no dry signal, and the dry sound is synthesized again rather than read from its
     * file. The name joins style and mode without a separator, e.g. SNARE, POP, ROOM gives
     * "snare_poproom.wav"; the same 100-byte reuse rule applies.
     */
    public static File createWetWavFile(File dir, DrumPiece piece, KitSoundStyle style, ReverbMode mode) throws IOException {
        if (mode == ReverbMode.OFF) {
            return null;
        }
        File file = new File(dir, piece.name().toLowerCase() + "_" + style.name().toLowerCase() + mode.name().toLowerCase() + ".wav");
        if (!file.exists() || file.length() <= 100L) {
            short[] dry = synthesizeDry(piece, style);
            short[] wet = synthesizePureWetReverb(dry, mode);
            byte[] wav = encodeWav(wet, SAMPLE_RATE);
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(wav);
                out.flush();
            } finally {
                try { out.close(); } catch (IOException ignored) {}
            }
        }
        return file;
    }


    public static short[] synthesizeDry(DrumPiece piece) {
        return synthesizeDry(piece, KitSoundStyle.ROCK);
    }

    /**
     * A null style falls back to ROCK; a null piece makes the enum switch throw
     * NullPointerException. The click pieces ignore the style, and the default branch catches
     * CLICK_NORMAL and any piece not listed.
     */
    public static short[] synthesizeDry(DrumPiece piece, KitSoundStyle style) {
        if (style == null) style = KitSoundStyle.ROCK;
        switch (piece) {
            case KICK:
                return synthesizeKick(style);
            case SNARE:
                return synthesizeSnare(style);
            case HIHAT_CLOSED:
                return synthesizeHiHatClosed(style);
            case HIHAT_OPEN:
                return synthesizeHiHatOpen(style);
            case HIHAT_PEDAL:
                return synthesizeHiHatPedal(style);
            case TOM_HIGH:
                // Tom arguments are start pitch, settled pitch, length in seconds and decay rate
                // per second; lower toms start lower, ring longer and fade more slowly.
                return synthesizeTom(style, 220.0, 145.0, 0.40, 7.5);
            case TOM_MID:
                return synthesizeTom(style, 165.0, 105.0, 0.50, 6.2);
            case TOM_FLOOR:
                return synthesizeTom(style, 115.0, 68.0, 0.65, 5.0);
            case CRASH_1:
                // Crash arguments are length in seconds, high-pass cutoff, decay rate and a scale
                // that multiplies the partial frequencies and also seeds the noise, so the two
                // crashes get different noise.
                return synthesizeCrashCymbal(style, 1.3, 2600.0, 2.7, 1.05);
            case CRASH_2:
                return synthesizeCrashCymbal(style, 1.7, 2100.0, 2.2, 0.88);
            case RIDE:
                return synthesizeRide(style);
            case COWBELL:
                return synthesizeCowbell(style);
            case CLICK_ACCENT:
                return synthesizeClick(1600.0, 0.025);
            case CLICK_NORMAL:
            default:
                return synthesizeClick(1000.0, 0.025);
        }
    }

    /**
     * ROCK and any style without its own case take the rock recipe.
     */
    private static short[] synthesizeCowbell(KitSoundStyle style) {
        switch (style) {
            case SYNTH:
                return synthesizeSynthCowbell808();
            case POP:
                return synthesizePopStudioCowbell();
            case JAZZ:
                return synthesizeJazzMamboCowbell();
            case ROCK:
            default:
                return synthesizeRockCowbell();
        }
    }

    /**
     * Two square waves at 540 and 800 Hz are averaged and run through a biquad band-pass centred
     * on 720 Hz with Q 3.2 (alpha = sin(w0) / (2Q), numerator alpha, 0, -alpha). Length is 0.22 s,
     * i.e. 9702 samples.
     */
    private static short[] synthesizeSynthCowbell808() {
        int count = (int) (SAMPLE_RATE * 0.22);
        short[] data = new short[count];
        double fundamental = 540.0;
        double fifth = 800.0;
        double phase1 = 0.0;
        double phase2 = 0.0;
        // Example: w0 = 2π·720 / 44100 ≈ 0.1026 rad per sample.
        double w0 = TWO_PI * 720.0 / SAMPLE_RATE;
        double alpha = Math.sin(w0) / (2.0 * 3.2);
        double cosw0 = Math.cos(w0);
        double b0 = alpha;
        double b1 = 0.0;
        double b2 = -alpha;
        double a0 = 1.0 + alpha;
        double a1 = -2.0 * cosw0;
        double a2 = 1.0 - alpha;
        double x1 = 0.0;
        double x2 = 0.0;
        double y1 = 0.0;
        double y2 = 0.0;

        // Each loop computes the output from the current input, the two previous inputs and the
        // two previous outputs, with every coefficient divided by a0.
        for (int i = 0; i < count; i++) {
            double t = i / (double) SAMPLE_RATE;
            phase1 += TWO_PI * fundamental / SAMPLE_RATE;
            phase2 += TWO_PI * fifth / SAMPLE_RATE;
            // The square is the sign of the sine, with zero counted as +1.
            double square1 = Math.sin(phase1) >= 0.0 ? 1.0 : -1.0;
            double square2 = Math.sin(phase2) >= 0.0 ? 1.0 : -1.0;
            double x0 = (square1 + square2) * 0.5;
            double bandpassed = (b0 / a0) * x0 + (b1 / a0) * x1 + (b2 / a0) * x2 - (a1 / a0) * y1 - (a2 / a0) * y2;
            // These shifts must run after the output is computed; moving them earlier would feed
            // the current sample back in as its own history.
            x2 = x1;
            x1 = x0;
            y2 = y1;
            y1 = bandpassed;
            // The envelope starts at exactly 1.0 (0.75 + 0.25); the 85/s part dies within a few
            // milliseconds and leaves the slower 26/s body.
            double env = 0.75 * Math.exp(-t * 26.0) + 0.25 * Math.exp(-t * 85.0);
            // tanh keeps the value in (-1, 1), so multiplied by 31500 it stays inside the short
            // range.
            double sample = Math.tanh(bandpassed * env * 2.8);
            data[i] = clampSample(sample * 31500.0);
        }
        return data;
    }

    /**
     * Three sines at 562, 845 and 1710 Hz weighted 0.55, 0.35 and 0.10 (summing to 1.0), plus a
     * noise click; 0.32 s gives 14112 samples.
     */
    private static short[] synthesizeRockCowbell() {
        int count = (int) (SAMPLE_RATE * 0.32);
        short[] data = new short[count];
        double fundamental = 562.0;
        double fifth = 845.0;
        double air = 1710.0;
        double phase1 = 0.0;
        double phase2 = 0.0;
        double phase3 = 0.0;
        Random random = new Random(562845L);
        for (int i = 0; i < count; i++) {
            double t = i / (double) SAMPLE_RATE;
            phase1 += TWO_PI * fundamental / SAMPLE_RATE;
            phase2 += TWO_PI * fifth / SAMPLE_RATE;
            phase3 += TWO_PI * air / SAMPLE_RATE;
            double metal = Math.sin(phase1) * 0.55 + Math.sin(phase2) * 0.35 + Math.sin(phase3) * 0.10;
            // The click covers t below 7 ms, i.e. i from 0 to 308, and fades linearly from 0.7 to
            // 0.
            double attackClick = t < 0.007 ? (random.nextDouble() * 2.0 - 1.0) * 0.7 * (1.0 - t / 0.007) : 0.0;
            // At the last sample (t ≈ 0.32) exp(-14.5·0.32) ≈ 0.0097, so the tail ends near 1% of
            // the peak.
            double env = Math.exp(-t * 14.5);
            double sample = Math.tanh((metal + attackClick) * env * 1.8);
            data[i] = clampSample(sample * 31000.0);
        }
        return data;
    }

    /**
     * Two sines at 585 and 875 Hz plus a 1200 Hz stick tick over the first 9 ms.
     */
    private static short[] synthesizeJazzMamboCowbell() {
        int count = (int) (SAMPLE_RATE * 0.28);
        short[] data = new short[count];
        double fundamental = 585.0;
        double fifth = 875.0;
        double phase1 = 0.0;
        double phase2 = 0.0;
        for (int i = 0; i < count; i++) {
            double t = i / (double) SAMPLE_RATE;
            phase1 += TWO_PI * fundamental / SAMPLE_RATE;
            phase2 += TWO_PI * fifth / SAMPLE_RATE;
            double bell = Math.sin(phase1) * 0.62 + Math.sin(phase2) * 0.38;
            // The tick has a constant frequency, so it is computed straight from t instead of an
            // accumulated phase.
            double stickClick = t < 0.009 ? Math.sin(TWO_PI * 1200.0 * t) * 0.45 * (1.0 - t / 0.009) : 0.0;
            double env = Math.exp(-t * 18.0);
            double sample = Math.tanh((bell + stickClick) * env * 1.4);
            data[i] = clampSample(sample * 30000.0);
        }
        return data;
    }

    /**
     * Its attack is a 0.6 offset that falls linearly to zero over 5 ms rather than noise, so no
     * Random is needed.
     */
    private static short[] synthesizePopStudioCowbell() {
        int count = (int) (SAMPLE_RATE * 0.20);
        short[] data = new short[count];
        double fundamental = 610.0;
        double fifth = 920.0;
        double phase1 = 0.0;
        double phase2 = 0.0;
        for (int i = 0; i < count; i++) {
            double t = i / (double) SAMPLE_RATE;
            phase1 += TWO_PI * fundamental / SAMPLE_RATE;
            phase2 += TWO_PI * fifth / SAMPLE_RATE;
            double bell = Math.sin(phase1) * 0.58 + Math.sin(phase2) * 0.42;
            double attackClick = t < 0.005 ? 0.6 * (1.0 - t / 0.005) : 0.0;
            double env = Math.exp(-t * 22.0);
            double sample = Math.tanh((bell + attackClick) * env * 1.6);
            data[i] = clampSample(sample * 31500.0);
        }
        return data;
    }

    /**
     * Each kick recipe sweeps a sine downward: frequency = base + sweep·exp(-t·rate), accumulated
     * into phase so the pitch glide has no jumps. Example SYNTH: 125 Hz at t = 0, and 38 +
     * 87·exp(-2.2) ≈ 47.6 Hz at t = 0.1 s.
     */
    private static short[] synthesizeKick(KitSoundStyle style) {
        short[] data;
        if (style == KitSoundStyle.SYNTH) {
            data = new short[(int) (0.46 * SAMPLE_RATE)];
            double phase = 0.0;
            for (int i = 0; i < data.length; i++) {
                double t = i / (double) SAMPLE_RATE;
                double freq = 38.0 + 87.0 * Math.exp(-t * 22.0);
                phase += TWO_PI * freq / SAMPLE_RATE;
                double sample = Math.sin(phase) * Math.exp(-t * 6.2);
                // Deep 808 boom with slight techno pressure.
                data[i] = clampSample(Math.tanh(sample * 1.6) * 32000.0);
            }
            return data;
        }
        if (style == KitSoundStyle.JAZZ) {
            data = new short[(int) (0.35 * SAMPLE_RATE)];
            double phase = 0.0;
            for (int i = 0; i < data.length; i++) {
                double t = i / (double) SAMPLE_RATE;
                double freq = 50.0 + 60.0 * Math.exp(-t * 20.0);
                phase += TWO_PI * freq / SAMPLE_RATE;
                double sample = Math.sin(phase) * Math.exp(-t * 7.0);
                data[i] = clampSample(Math.tanh(sample * 1.3) * 31000.0);
            }
            return data;
        }
        if (style == KitSoundStyle.POP) {
            data = new short[(int) (0.28 * SAMPLE_RATE)];
            Random random = new Random(103L);
            double phase = 0.0;
            for (int i = 0; i < data.length; i++) {
                double t = i / (double) SAMPLE_RATE;
                double freq = 48.0 + 117.0 * Math.exp(-t * 35.0);
                phase += TWO_PI * freq / SAMPLE_RATE;
                double body = Math.sin(phase);
                // A noise burst at up to ±0.8 fades out over 5 ms on top of the 165 to 48 Hz
                // sweep.
                double click = t < 0.005 ? (random.nextDouble() * 2.0 - 1.0) * 0.80 * (1.0 - t / 0.005) : 0.0;
                double sample = (body + click) * Math.exp(-t * 11.0);
                data[i] = clampSample(Math.tanh(sample * 1.7) * 32000.0);
            }
            return data;
        }
        // ROCK and any other style: 0.38 s (16758 samples), sweeping from 145 Hz toward 44 Hz with
        // a 7 ms noise click.
        data = new short[(int) (0.38 * SAMPLE_RATE)];
        Random random = new Random(101L);
        double phase = 0.0;
        for (int i = 0; i < data.length; i++) {
            double t = i / (double) SAMPLE_RATE;
            double freq = 44.0 + 101.0 * Math.exp(-t * 28.0);
            phase += TWO_PI * freq / SAMPLE_RATE;
            double body = Math.sin(phase);
            double click = t < 0.007 ? (1.0 - t / 0.007) * ((random.nextDouble() * 2.0 - 1.0) * 0.60) : 0.0;
            double sample = (body + click) * Math.exp(-t * 8.5);
            data[i] = clampSample(Math.tanh(sample * 1.5) * 32000.0);
        }
        return data;
    }

    /**
     * The SYNTH snare mixes two fixed tones (180 and 330 Hz) that fade at 30/s with white noise
     * that fades at 14/s, weighted 0.45 to 0.55.
     */
    private static short[] synthesizeSnare(KitSoundStyle style) {
        short[] data;
        if (style == KitSoundStyle.SYNTH) {
            data = new short[(int) (0.26 * SAMPLE_RATE)];
            Random random = new Random(808L);
            double p1 = 0.0;
            double p2 = 0.0;
            for (int i = 0; i < data.length; i++) {
                double t = i / (double) SAMPLE_RATE;
                p1 += TWO_PI * 180.0 / SAMPLE_RATE;
                p2 += TWO_PI * 330.0 / SAMPLE_RATE;
                double tonal = (Math.sin(p1) + Math.sin(p2) * 0.5) * Math.exp(-t * 30.0);
                double noise = random.nextDouble() * 2.0 - 1.0;
                double sample = tonal * 0.45 + noise * Math.exp(-t * 14.0) * 0.55;
                data[i] = clampSample(Math.tanh(sample * 1.8) * 31500.0);
            }
            return data;
        }
        if (style == KitSoundStyle.JAZZ) {
            data = new short[(int) (0.28 * SAMPLE_RATE)];
            Random random = new Random(203L);
            double phase = 0.0;
            for (int i = 0; i < data.length; i++) {
                double t = i / (double) SAMPLE_RATE;
                double freq = 155.0 + 35.0 * Math.exp(-t * 25.0);
                phase += TWO_PI * freq / SAMPLE_RATE;
                double tonal = Math.sin(phase) * Math.exp(-t * 14.0);
                double noise = random.nextDouble() * 2.0 - 1.0;
                double sample = tonal * 0.52 + noise * Math.exp(-t * 12.0) * 0.48;
                data[i] = clampSample(Math.tanh(sample * 1.3) * 30000.0);
            }
            return data;
        }
        if (style == KitSoundStyle.POP) {
            data = new short[(int) (0.24 * SAMPLE_RATE)];
            Random random = new Random(204L);
            double phase = 0.0;
            for (int i = 0; i < data.length; i++) {
                double t = i / (double) SAMPLE_RATE;
                double freq = 205.0 + 55.0 * Math.exp(-t * 42.0);
                phase += TWO_PI * freq / SAMPLE_RATE;
                double tonal = Math.sin(phase) * Math.exp(-t * 22.0) * 0.35;
                double noise = random.nextDouble() * 2.0 - 1.0;
                // A 0.8 offset fading over 4 ms gives the pop snare its clap-like front edge.
                double clap = t < 0.004 ? 0.8 * (1.0 - t / 0.004) : 0.0;
                double sample = tonal + noise * Math.exp(-t * 14.0) * 0.65 + clap;
                data[i] = clampSample(Math.tanh(sample * 1.6) * 31500.0);
            }
            return data;
        }
        // ROCK and any other style: a tone sweeping from 220 Hz toward 175 Hz plus noise through a
        // one-pole high-pass, y[n] = α·(y[n-1] + x[n] - x[n-1]) with α = RC / (RC + dt).
        data = new short[(int) (0.32 * SAMPLE_RATE)];
        Random random = new Random(202L);
        double phase = 0.0;
        double previousNoise = 0.0;
        double filtered = 0.0;
        double rc = 1.0 / (TWO_PI * 1800.0);
        double dt = 1.0 / SAMPLE_RATE;
        // With a 1800 Hz cutoff, RC ≈ 8.84e-5 s and dt ≈ 2.27e-5 s, so α ≈ 0.80.
        double snappyAlpha = rc / (rc + dt);

        for (int i = 0; i < data.length; i++) {
            double t = i / (double) SAMPLE_RATE;
            double freq = 175.0 + 45.0 * Math.exp(-t * 35.0);
            phase += TWO_PI * freq / SAMPLE_RATE;
            double tonal = Math.sin(phase) * Math.exp(-t * 18.0);

            double noise = random.nextDouble() * 2.0 - 1.0;
            filtered = snappyAlpha * (filtered + noise - previousNoise);
            // The previous input must be stored only after the filter has used it.
            previousNoise = noise;

            double oneShotEnv = Math.exp(-t * 9.5);
            // During the first 5 ms this draws a second random number per sample, so the noise fed
            // to the filter afterwards is shifted in the seeded sequence; changing this window
            // changes the whole noise tail.
            double sharpCrack = t < 0.005 ? (random.nextDouble() * 2.0 - 1.0) * 0.80 * (1.0 - t / 0.005) : 0.0;
            // The crack is added outside oneShotEnv, so it keeps its own linear fade.
            double sample = sharpCrack + (oneShotEnv * (0.58 * filtered) + 0.42 * tonal);
            data[i] = clampSample(Math.tanh(sample * 1.4) * 31000.0);
        }
        return data;
    }

    /**
     * Acoustic arguments are length, high-pass cutoff, decay rate and brightness; SYNTH uses
     * square-wave partials instead.
     */
    private static short[] synthesizeHiHatClosed(KitSoundStyle style) {
        if (style == KitSoundStyle.SYNTH) {
            return synthesizeTransistorHiHat(0.050, 70.0);
        }
        if (style == KitSoundStyle.JAZZ) {
            return synthesizeAcousticHiHat(0.065, 5200.0, 55.0, 0.88);
        }
        if (style == KitSoundStyle.POP) {
            return synthesizeAcousticHiHat(0.060, 7500.0, 68.0, 1.15);
        }
        return synthesizeAcousticHiHat(0.075, 6500.0, 65.0, 1.0);
    }

    /**
     * Open hats use the same recipes as closed ones with far longer lengths and decay rates near
     * 7/s instead of 55 to 70/s.
     */
    private static short[] synthesizeHiHatOpen(KitSoundStyle style) {
        if (style == KitSoundStyle.SYNTH) {
            return synthesizeTransistorHiHat(0.450, 7.5);
        }
        if (style == KitSoundStyle.JAZZ) {
            return synthesizeAcousticHiHat(0.500, 4800.0, 7.5, 0.90);
        }
        if (style == KitSoundStyle.POP) {
            return synthesizeAcousticHiHat(0.550, 6800.0, 7.0, 1.15);
        }
        return synthesizeAcousticHiHat(0.650, 5500.0, 6.5, 1.0);
    }

    /**
     * Six square waves of ±0.16 each sum to at most ±0.96, then decay and tanh. Example: the
     * closed setting of 0.050 s gives 2205 samples; the open 0.450 s gives 19845.
     */
    private static short[] synthesizeTransistorHiHat(double durationSec, double decay) {
        int count = (int) (SAMPLE_RATE * durationSec);
        short[] data = new short[count];
        double[] metallic = new double[] { 245.0, 306.0, 368.0, 412.0, 540.0, 800.0 };
        double[] phases = new double[metallic.length];
        for (int i = 0; i < count; i++) {
            double t = i / (double) SAMPLE_RATE;
            double square = 0.0;
            for (int h = 0; h < metallic.length; h++) {
                phases[h] += TWO_PI * metallic[h] / SAMPLE_RATE;
                square += Math.sin(phases[h]) >= 0.0 ? 0.16 : -0.16;
            }
            // Sum of metallic square-wave partials, 808 style.
            double sample = Math.tanh(square * Math.exp(-t * decay) * 2.5);
            data[i] = clampSample(sample * 30000.0);
        }
        return data;
    }


    /**
     * Every call starts from seed 303, so closed and open hats share the same noise sequence.
     * Brightness scales the three partials, e.g. 1.15 moves 4200 Hz to 4830 Hz and 8900 Hz to
     * 10235 Hz.
     */
    private static short[] synthesizeAcousticHiHat(double durationSec, double highpassHz, double decay, double brightness) {
        int count = (int) (SAMPLE_RATE * durationSec);
        short[] data = new short[count];
        Random random = new Random(303L);
        double previousNoise = 0.0;
        double filtered = 0.0;
        double rc = 1.0 / (TWO_PI * highpassHz);
        double dt = 1.0 / SAMPLE_RATE;
        double alpha = rc / (rc + dt);
        // Inharmonic upper cymbal partials make it read as metal, not random wind.
        double p1 = 0.0, p2 = 0.0, p3 = 0.0;
        for (int i = 0; i < count; i++) {
            double t = i / (double) SAMPLE_RATE;
            p1 += TWO_PI * (4200.0 * brightness) / SAMPLE_RATE;
            p2 += TWO_PI * (6750.0 * brightness) / SAMPLE_RATE;
            p3 += TWO_PI * (8900.0 * brightness) / SAMPLE_RATE;
            double partials = (Math.sin(p1) + Math.sin(p2) + Math.sin(p3)) / 3.0;
            double noise = partials * 0.35 + (random.nextDouble() * 2.0 - 1.0) * 0.65;
            filtered = alpha * (filtered + noise - previousNoise);
            previousNoise = noise;
            // This recipe has no tanh stage; any value past the short range is limited by
            // clampSample.
            data[i] = clampSample(filtered * Math.exp(-t * decay) * 30000.0);
        }
        return data;
    }

    /**
     * Style picks each setting: SYNTH is shorter (0.065 s) with a 60 Hz thud, POP raises the
     * cutoff to 4800 Hz, and JAZZ lowers each partial by 1000 Hz. Example JAZZ: 3969 samples,
     * cutoff 4200 Hz, partials 3850, 6210 and 8480 Hz.
     */
    private static short[] synthesizeHiHatPedal(KitSoundStyle style) {
        int count = (int) (((style == KitSoundStyle.SYNTH) ? 0.065 : 0.090) * SAMPLE_RATE);
        short[] data = new short[count];
        Random random = new Random(9192L);
        double previousNoise = 0.0;
        double filtered = 0.0;
        double rc = 1.0 / (TWO_PI * ((style == KitSoundStyle.POP) ? 4800.0 : 4200.0));
        double dt = 1.0 / SAMPLE_RATE;
        double alpha = rc / (rc + dt);
        double f1 = (style == KitSoundStyle.JAZZ) ? 3850.0 : 4850.0;
        double f2 = (style == KitSoundStyle.JAZZ) ? 6210.0 : 7210.0;
        double f3 = (style == KitSoundStyle.JAZZ) ? 8480.0 : 9480.0;
        double p1 = 0.0, p2 = 0.0, p3 = 0.0;
        double pSnap = 0.0;
        double snapFreq = (style == KitSoundStyle.SYNTH) ? 60.0 : 95.0;
        for (int i = 0; i < count; i++) {
            double t = i / (double) SAMPLE_RATE;
            p1 += TWO_PI * f1 / SAMPLE_RATE;
            p2 += TWO_PI * f2 / SAMPLE_RATE;
            p3 += TWO_PI * f3 / SAMPLE_RATE;
            double partials = (Math.sin(p1) + Math.sin(p2) + Math.sin(p3)) / 3.0;
            double noise = partials * 0.40 + (random.nextDouble() * 2.0 - 1.0) * 0.60;
            filtered = alpha * (filtered + noise - previousNoise);
            previousNoise = noise;
            double shortEnv = Math.exp(-t * (style == KitSoundStyle.SYNTH ? 65.0 : 52.0));
            // A tiny low pedal thud under the noise.
            pSnap += TWO_PI * snapFreq / SAMPLE_RATE;
            // The thud fades at 90/s, so by the 0.09 s end it is near exp(-8.1), almost silent.
            double thud = Math.sin(pSnap) * Math.exp(-t * 90.0) * 0.35;
            double sample = filtered * shortEnv * 0.85 + thud;
            data[i] = clampSample(Math.tanh(sample * 1.6) * 31000.0);
        }
        return data;
    }

    /**
     * Style changes only the local copies of the arguments. Example ROCK TOM_FLOOR: 28665 samples,
     * starting at 115 Hz, settling toward 68 Hz, decaying at 5/s.
     */
    private static short[] synthesizeTom(KitSoundStyle style, double startFreq, double endFreq, double durationSec, double decay) {
        short[] data;
        if (style == KitSoundStyle.SYNTH) {
            data = new short[(int) (SAMPLE_RATE * (0.90 * durationSec))];
            double phase = 0.0;
            for (int i = 0; i < data.length; i++) {
                double t = i / (double) SAMPLE_RATE;
                // SYNTH starts the sweep at twice startFreq: TOM_HIGH begins at 145 + (440 - 145)
                // = 440 Hz and settles toward 145 Hz, over 90% of the length with a 10% faster
                // decay.
                double freq = endFreq + (startFreq * 2.0 - endFreq) * Math.exp(-t * 24.0);
                phase += TWO_PI * freq / SAMPLE_RATE;
                double sample = Math.sin(phase) * Math.exp(-t * (1.10 * decay));
                data[i] = clampSample(Math.tanh(sample * 1.6) * 31500.0);
            }
            return data;
        }
        // POP decays 30% faster and JAZZ 15% slower than ROCK; the multiplier must be applied
        // before the loop reads decay.
        if (style == KitSoundStyle.POP) { decay *= 1.30; }
        if (style == KitSoundStyle.JAZZ) { decay *= 0.85; }
        data = new short[(int) (SAMPLE_RATE * durationSec)];
        double phase = 0.0;
        double overtonePhase = 0.0;
        for (int i = 0; i < data.length; i++) {
            double t = i / (double) SAMPLE_RATE;
            double freq = endFreq + (startFreq - endFreq) * Math.exp(-t * 18.0);
            phase += TWO_PI * freq / SAMPLE_RATE;
            // The overtone follows the swept pitch at a fixed 1.55 ratio.
            overtonePhase += TWO_PI * (freq * 1.55) / SAMPLE_RATE;
            double drum = Math.sin(phase) + 0.35 * Math.sin(overtonePhase);
            double thud = t < 0.006 ? 0.40 * (1.0 - t / 0.006) : 0.0;
            double sample = Math.exp(-t * decay) * (drum + thud);
            data[i] = clampSample(Math.tanh(sample * 1.3) * 31000.0);
        }
        return data;
    }

    /**
     * SYNTH multiplies seeded noise by a 3400 Hz sine and fades it 20% faster over 80% of the
     * length.
     */
    private static short[] synthesizeCrashCymbal(KitSoundStyle style, double durationSec, double highpassHz, double decay, double scale) {
        short[] data;
        if (style == KitSoundStyle.SYNTH) {
            data = new short[(int) (SAMPLE_RATE * (0.80 * durationSec))];
            Random random = new Random(777L);
            double noisePhase = 0.0;
            for (int i = 0; i < data.length; i++) {
                double t = i / (double) SAMPLE_RATE;
                noisePhase += TWO_PI * 3400.0 / SAMPLE_RATE;
                double random1 = random.nextDouble() * 2.0 - 1.0;
                double synthTexture = random1 * Math.sin(noisePhase);
                data[i] = clampSample(Math.tanh(synthTexture * Math.exp(-t * (1.20 * decay)) * 1.5) * 30000.0);
            }
            return data;
        }
        // Other styles only move the high-pass cutoff: POP ×1.2 (2600 Hz becomes 3120 Hz) and JAZZ
        // ×0.85.
        if (style == KitSoundStyle.POP) { highpassHz *= 1.20; }
        if (style == KitSoundStyle.JAZZ) { highpassHz *= 0.85; }
        data = new short[(int) (SAMPLE_RATE * durationSec)];
        Random random = new Random((long) (1000.0 * scale));
        double previousNoise = 0.0;
        double filtered = 0.0;
        double rc = 1.0 / (TWO_PI * highpassHz);
        double dt = 1.0 / SAMPLE_RATE;
        double alpha = rc / (rc + dt);

        double p1 = 0.0, p2 = 0.0, p3 = 0.0, p4 = 0.0, p5 = 0.0;
        // Scale shifts the partials; CRASH_1 at 1.05 gives 546, 871.5, 1302, 1869 and 3097.5 Hz.
        double f1 = 520.0 * scale;
        double f2 = 830.0 * scale;
        double f3 = 1240.0 * scale;
        double f4 = 1780.0 * scale;
        double f5 = 2950.0 * scale;

        for (int i = 0; i < data.length; i++) {
            double t = i / (double) SAMPLE_RATE;

            p1 += TWO_PI * f1 / SAMPLE_RATE;
            p2 += TWO_PI * f2 / SAMPLE_RATE;
            p3 += TWO_PI * f3 / SAMPLE_RATE;
            p4 += TWO_PI * f4 / SAMPLE_RATE;
            p5 += TWO_PI * f5 / SAMPLE_RATE;

            double metallic =
                    (Math.sin(p1) + Math.sin(p2) + Math.sin(p3) + Math.sin(p4) + Math.sin(p5)) * 0.20;

            double random1 = random.nextDouble() * 2.0 - 1.0;

            // Cymbal character: 30% metallic partials, 70% noise, through a one-pole high-pass.
            double noise = metallic * 0.3 + random1 * 0.7;
            filtered = alpha * (filtered + noise - previousNoise);
            previousNoise = noise;

            double env = Math.exp(-t * decay);

            // No tanh here; clampSample limits any peak past the short range.
            data[i] = clampSample(filtered * env * 28000.0);
        }

        return data;
    }

    /**
     * SYNTH rings 4150 Hz against 6820 Hz by multiplication, giving sum and difference tones; JAZZ
     * and POP sum two lower sines with hiss. ROCK and any other style fall through to the tinny
     * ride.
     */
    private static short[] synthesizeRide(KitSoundStyle style) {
        if (style == KitSoundStyle.SYNTH) {
            int count = (int) (SAMPLE_RATE * 1.10);
            short[] data = new short[count];
            Random random = new Random(8081L);
            double p1 = 0.0, p2 = 0.0;
            for (int i = 0; i < count; i++) {
                double t = i / (double) SAMPLE_RATE;
                p1 += TWO_PI * 4150.0 / SAMPLE_RATE;
                p2 += TWO_PI * 6820.0 / SAMPLE_RATE;
                double texture = Math.sin(p1) * Math.sin(p2);
                double noise = random.nextDouble() * 2.0 - 1.0;
                data[i] = clampSample(Math.tanh((texture * 0.5 + noise * 0.5) * Math.exp(-t * 3.8) * 1.5) * 31000.0);
            }
            return data;
        }
        if (style == KitSoundStyle.JAZZ) {
            int count = (int) (SAMPLE_RATE * 1.40);
            short[] data = new short[count];
            Random random = new Random(9982L);
            double p1 = 0.0, p2 = 0.0;
            for (int i = 0; i < count; i++) {
                double t = i / (double) SAMPLE_RATE;
                p1 += TWO_PI * 850.0 / SAMPLE_RATE;
                p2 += TWO_PI * 2100.0 / SAMPLE_RATE;
                double wood = Math.sin(p1) * 0.35 + Math.sin(p2) * 0.25;
                double hiss = (random.nextDouble() * 2.0 - 1.0) * 0.40;
                data[i] = clampSample(Math.tanh((wood + hiss) * Math.exp(-t * 2.8) * 1.4) * 30000.0);
            }
            return data;
        }
        if (style == KitSoundStyle.POP) {
            int count = (int) (SAMPLE_RATE * 1.25);
            short[] data = new short[count];
            Random random = new Random(5541L);
            double p1 = 0.0, p2 = 0.0;
            for (int i = 0; i < count; i++) {
                double t = i / (double) SAMPLE_RATE;
                p1 += TWO_PI * 1220.0 / SAMPLE_RATE;
                p2 += TWO_PI * 5400.0 / SAMPLE_RATE;
                double bell = Math.sin(p1) * 0.40 + Math.sin(p2) * 0.30;
                double air = (random.nextDouble() * 2.0 - 1.0) * 0.30;
                data[i] = clampSample(Math.tanh((bell + air) * Math.exp(-t * 3.5) * 1.5) * 31000.0);
            }
            return data;
        }
        return synthesizeTinnyRide();
    }

    // Default ride: a bright bed of upper bell partials with a ring-modulated shimmer, high-passed twice.
    private static short[] synthesizeTinnyRide() {
        int count = (int) (SAMPLE_RATE * 1.35);
        short[] data = new short[count];
        Random random = new Random(80817L);

        // Upper bell partials.
        double[] partialHz = new double[] { 3280.0, 4890.0, 6140.0, 7820.0, 9650.0, 11400.0 };
        double[] phases = new double[partialHz.length];

        double mod1 = 0.0;
        double mod2 = 0.0;
        double previousBody = 0.0;
        double firstHp = 0.0;
        double previousFirstHp = 0.0;
        double secondHp = 0.0;

        // A 3500 Hz cutoff gives α ≈ 0.667 for both high-pass stages.
        double rc = 1.0 / (TWO_PI * 3500.0);
        double dt = 1.0 / SAMPLE_RATE;
        double alpha = rc / (rc + dt);

        for (int i = 0; i < count; i++) {
            double t = i / (double) SAMPLE_RATE;

            double bellBank = 0.0;
            for (int p = 0; p < partialHz.length; p++) {
                phases[p] += TWO_PI * partialHz[p] / SAMPLE_RATE;
                bellBank += Math.sin(phases[p]);
            }
            bellBank = bellBank / partialHz.length;

            // Simple ring-modulated shimmer layered under the bed.
            mod1 += TWO_PI * 4317.0 / SAMPLE_RATE;
            mod2 += TWO_PI * 6891.0 / SAMPLE_RATE;
            double shimmer = Math.sin(mod1) * Math.sin(mod2);

            // A short noisy tip over the first 10 ms, outside the master envelope.
            double randomTick = t < 0.010 ? (1.0 - t / 0.010) * (random.nextDouble() * 2.0 - 1.0) * 0.90 : 0.0;

            double noise = random.nextDouble() * 2.0 - 1.0;
            double composite = bellBank * 0.35 + shimmer * 0.35 + noise * 0.30;
            double masterEnv = Math.exp(-t * 3.4);
            // The tick, scaled by 0.45, is added outside masterEnv, so only its own linear fade
            // applies.
            double body = randomTick * 0.45 + composite * masterEnv;

            // Two cascaded one-pole high-pass stages.
            firstHp = alpha * (firstHp + body - previousBody);
            // The second stage must read previousFirstHp before it is updated, and both stored
            // inputs are updated only after both stages run.
            secondHp = alpha * (secondHp + firstHp - previousFirstHp);
            previousFirstHp = firstHp;
            previousBody = body;

            // Slight 18 Hz amplitude wobble, kept very small.
            double multShimmer = 1.0 + 0.08 * Math.sin(TWO_PI * 18.0 * t);
            double out = secondHp * multShimmer;
            data[i] = clampSample(Math.tanh(out * 1.5) * 31500.0);
        }
        return data;
    }

    /**
     * A sine at the given frequency fading at 140/s; 0.025 s gives 1102 samples, ending near
     * exp(-3.5) ≈ 3% of the peak.
     */
    private static short[] synthesizeClick(double freq, double durationSec) {
        int count = (int) (SAMPLE_RATE * durationSec);
        short[] data = new short[count];
        double phase = 0.0;
        for (int i = 0; i < count; i++) {
            double t = i / (double) SAMPLE_RATE;
            phase += TWO_PI * freq / SAMPLE_RATE;
            double sample = Math.sin(phase) * Math.exp(-t * 140.0);
            data[i] = clampSample(sample * 28000.0);
        }
        return data;
    }

    // Renders only the wet reverb signal; the dry input is not mixed in.
    public static short[] synthesizePureWetReverb(short[] data, ReverbMode mode) {
        // Null or OFF returns an empty array rather than null.
        if (mode == null || mode == ReverbMode.OFF) {
            return new short[0];
        }

        int length = data.length;
        boolean gated = mode == ReverbMode.GATED_80S;

        // Tail length and comb feedback per mode.
        int baseDelay;
        double feedback;
        // ROOM adds 13230 samples of tail with feedback 0.65, STUDIO 22050 with 0.76, and
        // GATED_80S or any other mode 9702 with 0.88.
        if (mode == ReverbMode.ROOM) {
            baseDelay = (int) (SAMPLE_RATE * 0.30);
            feedback = 0.65;
        } else if (mode == ReverbMode.STUDIO) {
            baseDelay = (int) (SAMPLE_RATE * 0.50);
            feedback = 0.76;
        } else {
            baseDelay = (int) (SAMPLE_RATE * 0.22);
            feedback = 0.88;
        }

        // Example: a ROCK kick (16758 samples) with ROOM gives 29988 samples. Gated output is
        // capped at 8820 samples (0.2 s), so input past that point is dropped.
        int tailLength = length + baseDelay;
        if (gated) {
            tailLength = Math.min(tailLength, (int) (SAMPLE_RATE * 0.20));
        }

        double[] in = new double[tailLength];
        // The tailLength bound matters only when gating cut the array; the rest of the array stays
        // zero so the combs can ring out.
        for (int i = 0; i < length && i < tailLength; i++) {
            // Dividing by 32768 maps the short range onto [-1, 1).
            in[i] = data[i] / 32768.0;
        }

        // Parallel feedback combs with slightly different lengths.
        int[] delays = new int[]{1116, 1356, 1422, 1617};
        double[][] buffers = new double[4][];
        for (int i = 0; i < 4; i++) buffers[i] = new double[delays[i]];
        int[] indexes = new int[4];
        double[] combOut = new double[tailLength];

        for (int i = 0; i < tailLength; i++) {
            double x = in[i];
            double sum = 0.0;
            for (int c = 0; c < 4; c++) {
                int d = delays[c];
                int idx = indexes[c];
                double y = buffers[c][idx];
                buffers[c][idx] = x + y * feedback;
                indexes[c] = (idx + 1) % d;
                sum += y;
            }
            // Averaging the four combs keeps their sum near the input level.
            combOut[i] = sum * 0.25;
        }

        // Short allpasses add diffusion.
        int[] apDelays = new int[]{225, 75};
        for (int stage = 0; stage < 2; stage++) {
            int d = apDelays[stage];
            double[] buffer = new double[d];
            int idx = 0;
            double[] out = new double[tailLength];
            for (int i = 0; i < tailLength; i++) {
                double x = combOut[i];
                double bufOut = buffer[idx];
                double y = -0.5 * x + bufOut;
                buffer[idx] = x + bufOut * 0.5;
                idx = (idx + 1) % d;
                out[i] = y;
            }
            combOut = out;
        }

        // Gain stays at unity up to 0.15 s (6615 samples), then falls linearly to zero by 0.175 s,
        // so with the 0.2 s cap the last 25 ms are silent.
        if (gated) {
            double gateStart = 0.15;
            double gateFade = 0.025;
            for (int i = 0; i < combOut.length; i++) {
                double t = i / (double) SAMPLE_RATE;
                if (t > gateStart) {
                    if (t < gateStart + gateFade) {
                        combOut[i] = (1.0 - (t - gateStart) / gateFade) * combOut[i];
                    } else {
                        combOut[i] = 0.0;
                    }
                }
            }
        }

        short[] wet = new short[tailLength];
        for (int i = 0; i < tailLength; i++) {
            // tanh with drive 1.6 bounds the tail before scaling, so it stays inside the short
            // range.
            wet[i] = clampSample(Math.tanh(combOut[i] * 1.6) * 31500.0);
        }
        return wet;
    }

    /**
     * Little-endian byte order, as RIFF requires.
     */
    private static byte[] intToByteArray(int value) {
        return new byte[]{(byte) (value & 0xff), (byte) ((value >> 8) & 0xff), (byte) ((value >> 16) & 0xff), (byte) ((value >> 24) & 0xff)};
    }

    /**
     * Values outside the short range are limited before rounding; e.g. 40000.0 becomes 32767 and
     * -1.4 becomes -1.
     */
    private static short clampSample(double value) {
        if (value > Short.MAX_VALUE) return Short.MAX_VALUE;
        if (value < Short.MIN_VALUE) return Short.MIN_VALUE;
        return (short) Math.round(value);
    }

    /**
     * Writes a 44-byte header: RIFF size (36 + data bytes, the file size minus 8), a 16-byte PCM
     * fmt chunk with 1 channel, the rate, byte rate rate·2, block align 2 and 16 bits, then the
     * data chunk. Example: 9702 samples give 19404 data bytes, a RIFF size of 19440 and 19448
     * bytes in all.
     */
    public static byte[] encodeWav(short[] data, int sampleRate) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int sampleCount = data.length;
        int dataLength = sampleCount * 2;
        int chunkSize = 36 + dataLength;

        out.write(new byte[]{'R', 'I', 'F', 'F'});
        out.write(intToByteArray(chunkSize));
        out.write(new byte[]{'W', 'A', 'V', 'E'});
        out.write(new byte[]{'f', 'm', 't', ' '});
        out.write(intToByteArray(16));
        out.write(shortToByteArray((short) 1));
        out.write(shortToByteArray((short) 1));
        out.write(intToByteArray(sampleRate));
        out.write(intToByteArray(sampleRate * 1 * 2));
        out.write(shortToByteArray((short) 2));
        out.write(shortToByteArray((short) 16));
        out.write(new byte[]{'d', 'a', 't', 'a'});
        out.write(intToByteArray(dataLength));

        byte[] pcmBytes = new byte[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            short value = data[i];
            // Low byte first; masking after the shift keeps the sign extension of negative samples
            // out of the byte.
            pcmBytes[i * 2] = (byte) (value & 0xff);
            pcmBytes[i * 2 + 1] = (byte) ((value >> 8) & 0xff);
        }
        out.write(pcmBytes);
        return out.toByteArray();
    }

    /**
     * Two bytes, low byte first, for the 16-bit header fields.
     */
    private static byte[] shortToByteArray(short value) {
                return new byte[]{(byte)(value & 0xff), (byte)((value >> 8) & 0xff)};
    }
}
