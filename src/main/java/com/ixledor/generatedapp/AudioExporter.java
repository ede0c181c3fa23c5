/*
 * Turns a saved beat into an audio file in the public Downloads area and can hand a file Uri to
 * the system share sheet. exportBeat works on a new background thread: renderBeatToPcm mixes the
 * beat's hits with reverb and echo into one channel of 16-bit samples, tryEncodeMp3 tries a
 * platform MP3 encoder when MP3 is asked for, WAV is written otherwise or as a fallback, and
 * saveToDownloads stores the bytes and reports through ExportCallback. The callback methods
 * therefore run on that background thread, not the UI thread. shareAudioFile is independent and
 * accepts a Uri such as the one passed to onSuccess.
 */
package com.ixledor.generatedapp;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.List;

public final class AudioExporter {

    /**
     * Only static methods are offered; the private constructor blocks instances.
     */
    private AudioExporter() {
    }

    /**
     * Receives the outcome of an export, called from the export thread; exportBeat and
     * saveToDownloads check it for null, so a null callback just means nothing is reported.
     */
    public interface ExportCallback {
        /**
         * On Android 10 and later localPath is a readable label under Downloads and publicUri a
         * content Uri; on older systems, or when the MediaStore insert returns null, they are an
         * absolute file path and a file Uri.
         */
        void onSuccess(String localPath, Uri publicUri);
        void onError(String message);
    }

    /**
     * Returns at once; rendering, encoding and saving happen on a new thread, and the result
     * arrives only through the callback.
     */
    public static void exportBeat(
            final Context context,
            final SavedBeat beat,
            final SoundEngine soundEngine,
            final boolean isMp3,
            final ExportCallback callback) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Rendering uses two passes of the loop; any exception from rendering, naming or
                // encoding lands in the catch below and goes to onError, while save errors are
                // reported inside saveToDownloads.
                try {
                    // 1. Synthesize PCM data
                    short[] pcm = renderBeatToPcm(beat, soundEngine, 2);

                    // 2. Formatting file metadata & properties
                    String safeName = beat.getName().replaceAll("[^a-zA-Z0-9_\\-\\s]", "").trim();
                    // Characters other than letters, digits, underscore, hyphen and whitespace are
                    // stripped and the ends trimmed, e.g. "My Beat #1!" becomes "My Beat 1"; a
                    // name made only of stripped characters falls back to DrumBeat.
                    if (safeName.isEmpty()) {
                        safeName = "DrumBeat";
                    }
                    // Only plain spaces become underscores, so "My Beat 1" gives "My_Beat_1"; tabs
                    // or other whitespace kept by the filter stay as they are.
                    safeName = safeName.replace(" ", "_");

                    String extension = isMp3 ? ".mp3" : ".wav";
                    String mimeType = isMp3 ? "audio/mpeg" : "audio/x-wav";

                    // 3. Encode data
                    byte[] fileData = null;
                    if (isMp3) {
                        fileData = tryEncodeMp3(pcm, AudioSynthesizer.SAMPLE_RATE);
                        // A null result (no encoder, or encoder error) or 500 bytes or less counts
                        // as a failed MP3 encode, and the same PCM is saved as a WAV file instead.
                        if (fileData == null || fileData.length <= 500) {
                            fileData = AudioSynthesizer.encodeWav(pcm, AudioSynthesizer.SAMPLE_RATE);
                            extension = ".wav";
                            mimeType = "audio/x-wav";
                        }
                    } else {
                        fileData = AudioSynthesizer.encodeWav(pcm, AudioSynthesizer.SAMPLE_RATE);
                    }
                    // Example: "My Beat #1!" at 120 BPM saved as WAV gives My_Beat_1_120BPM.wav;
                    // the extension reflects an MP3-to-WAV fallback because it is reassigned
                    // above.
                    final String filename = safeName + "_" + beat.getBpm() + "BPM" + extension;

                    // 4. Save to MediaStore / Public Storage
                    saveToDownloads(context, filename, mimeType, fileData, callback);
                } catch (Exception e) {
                    e.printStackTrace();
                    if (callback != null) {
                        callback.onError("Export failed: " + e.getMessage());
                    }
                }
            }
        }).start();
    }

    /**
     * Mixes the beat offline into a buffer of doubles, then soft-clips it to shorts. Each pass
     * repeats every hit shifted by one loop length, and 1.2 s of extra room lets reverb and echo
     * tails ring out. Pad volume, pad style and wet/dry levels come from soundEngine; with a null
     * engine every pad uses full volume, the ROCK style and the default levels below.
     */
    public static short[] renderBeatToPcm(SavedBeat beat, SoundEngine soundEngine, int passes) {
        int bpm = beat.getBpm();
        // Loop length is bars × 4 beats × ms per beat, e.g. 2 bars at 120 BPM gives 2 × 4 × 500 =
        // 4000 ms; hit timestamps are offsets inside this loop.
        long loopDurationMs = (long) (beat.getBars() * 4 * (60000.0 / bpm));
        // A zero or negative result, for instance from zero bars, falls back to a 2-second loop.
        if (loopDurationMs <= 0) {
            loopDurationMs = 2000;
        }

        // Buffer duration for export (all loop passes + 1.2s wet tail decay)
        int totalFrames = (int) ((passes * loopDurationMs + 1200) / 1000.0 * AudioSynthesizer.SAMPLE_RATE);
        // With 2 passes of a 4000 ms loop the buffer covers (8000 + 1200) / 1000 = 9.2 s, i.e. 9.2
        // × SAMPLE_RATE frames; samples that would land past the end are dropped by the bounds
        // checks in the mix loops.
        double[] workBuffer = new double[totalFrames];

        List<RecordedHit> hits = beat.getHits();

        // Stored mode names that are null or not a constant of the enum leave the effect OFF
        // instead of failing the export; the same holds for the delay mode below.
        ReverbMode reverb = ReverbMode.OFF;
        try {
            reverb = ReverbMode.valueOf(beat.getReverbMode());
        } catch (Exception ignore) {}

        DelayMode delay = DelayMode.OFF;
        try {
            delay = DelayMode.valueOf(beat.getDelayMode());
        } catch (Exception ignore) {}

        // Dry vs wet levels
        float reverbDry = 0.85f;
        float reverbWet = 0.40f;
        float delayDry = 1.0f;
        float delayWet = 0.45f;
        // The engine's current mixer levels replace the defaults above, so the export uses the
        // same dry/wet balance the engine holds.
        if (soundEngine != null) {
            reverbDry = soundEngine.getReverbDry();
            reverbWet = soundEngine.getReverbWet();
            delayDry = soundEngine.getDelayDry();
            delayWet = soundEngine.getDelayWet();
        }

        for (int pass = 0; pass < passes; pass++) {
            long baseOffsetMs = pass * loopDurationMs;

            for (int hitIdx = 0; hitIdx < hits.size(); hitIdx++) {
                RecordedHit hit = hits.get(hitIdx);
                DrumPiece piece = hit.getPiece();
                long hitTimeMs = baseOffsetMs + hit.getTimestampMs();
                // Milliseconds to frame index, truncated; the multiplication is done in long
                // before dividing, so small timestamps are not lost to integer rounding.
                int startFrame = (int) (hitTimeMs * AudioSynthesizer.SAMPLE_RATE / 1000);

                float padVol = soundEngine != null ? soundEngine.getPadVolume(piece) : 1.0f;
                // The level of a hit is pad volume times the recorded hit volume, e.g. 0.8 × 0.9 =
                // 0.72.
                float hitGain = padVol * hit.getVolume();

                // The sound is synthesized per hit from the pad's current style, so changing a
                // pad's style changes how every hit of that pad is exported.
                KitSoundStyle style = soundEngine != null ? soundEngine.getPadStyle(piece) : KitSoundStyle.ROCK;
                
                // 1. Synthesize Pure DRY Hit
                short[] drySample = AudioSynthesizer.synthesizeDry(piece, style);

                // Mix DRY to workBuffer
                float dryGain = hitGain * reverbDry * (delay != DelayMode.OFF ? delayDry : 1.0f);
                // The dry level is always scaled by reverbDry, even with reverb OFF, and
                // additionally by delayDry only while a delay mode is active. Samples are
                // normalized to about ±1 by dividing by 32768 and summed, so overlapping hits can
                // exceed 1 before the soft clip.
                for (int i = 0; i < drySample.length && startFrame + i < totalFrames; i++) {
                    workBuffer[startFrame + i] += (drySample[i] / 32768.0) * dryGain;
                }

                // 2. Mix REVERB (if active)
                if (reverb != ReverbMode.OFF && reverbWet > 0.01f) {
                    short[] reverbTail = AudioSynthesizer.synthesizePureWetReverb(drySample, reverb);
                    float reverbGain = hitGain * reverbWet;
                    for (int i = 0; i < reverbTail.length && startFrame + i < totalFrames; i++) {
                        workBuffer[startFrame + i] += (reverbTail[i] / 32768.0) * reverbGain;
                    }
                }

                // 3. Mix DELAY (if active)
                if (delay != DelayMode.OFF && delayWet > 0.01f) {
                    // 120 ms applies only to a mode without a branch below; every current non-OFF
                    // constant has one.
                    long delayIntervalMs = 120; // Default fallback
                    // Delay tempo comes from the engine when there is one, otherwise from the
                    // beat's own BPM.
                    int dbpm = soundEngine != null ? soundEngine.getDelayBpm() : bpm;

                    // At 120 BPM the intervals are EIGHTH 30000 / 120 = 250 ms, SIXTEENTH 125 ms
                    // and DOTTED 375 ms; TAP uses the engine's tapped interval, or one beat (500
                    // ms) without an engine; SLAPBACK is a fixed 85 ms.
                    if (delay == DelayMode.TAP) {
                        delayIntervalMs = soundEngine != null ? soundEngine.getDelayTapIntervalMs() : Math.round(60000.0 / dbpm);
                    } else if (delay == DelayMode.EIGHTH) {
                        delayIntervalMs = Math.round(30000.0 / dbpm);
                    } else if (delay == DelayMode.SIXTEENTH) {
                        delayIntervalMs = Math.round(15000.0 / dbpm);
                    } else if (delay == DelayMode.DOTTED) {
                        delayIntervalMs = Math.round(45000.0 / dbpm);
                    } else if (delay == DelayMode.SLAPBACK) {
                        delayIntervalMs = 85;
                    }

                    // Loop 3 delay repetitions
                    float[] feedbackStrengths = new float[]{
                            delayWet * 0.48f,
                            delayWet * 0.22f,
                            delayWet * 0.09f
                    };

                    // Three echoes of the dry sample land 1, 2 and 3 intervals after the hit at
                    // 0.48, 0.22 and 0.09 times delayWet, e.g. delayWet 0.45 gives about 0.216,
                    // 0.099 and 0.041. Echoes of late hits can fall into the next pass or the tail
                    // region.
                    for (int echo = 1; echo <= 3; echo++) {
                        long echoTimeMs = hitTimeMs + (echo * delayIntervalMs);
                        int echoStartFrame = (int) (echoTimeMs * AudioSynthesizer.SAMPLE_RATE / 1000);
                        float echoGain = hitGain * feedbackStrengths[echo - 1];

                        for (int i = 0; i < drySample.length && echoStartFrame + i < totalFrames; i++) {
                            workBuffer[echoStartFrame + i] += (drySample[i] / 32768.0) * echoGain;
                        }
                    }
                }
            }
        }

        // Soft clip and cast back to short
        short[] finalBuffer = new short[totalFrames];
        // tanh keeps every value strictly inside ±31500, so the clamp only guards the cast; a
        // summed value of 1.0 maps to tanh(1.15) × 31500 ≈ 25760, and quiet values are scaled by
        // about 1.15 × 31500 / 32768 ≈ 1.1.
        for (int i = 0; i < totalFrames; i++) {
            double sampleVal = workBuffer[i];
            sampleVal = Math.tanh(sampleVal * 1.15) * 31500.0;
            sampleVal = Math.max(-32768.0, Math.min(32767.0, sampleVal));
            finalBuffer[i] = (short) Math.round(sampleVal);
        }

        return finalBuffer;
    }

    /**
     * Returns encoded MP3 bytes, or null when no encoder lists audio/mpeg or anything throws. PCM
     * is pushed through MediaCodec's buffer arrays as little-endian 16-bit samples while output is
     * drained in the same loop, until an output buffer carries the end-of-stream flag.
     */
    private static byte[] tryEncodeMp3(short[] pcm, int sampleRate) {
        MediaCodec encoder = null;
        try {
            String mimeType = null;
            int numCodecs = MediaCodecList.getCodecCount();
            // Scans every codec for an encoder listing audio/mpeg, ignoring case; only whether one
            // exists matters here, since createEncoderByType picks the actual codec.
            for (int i = 0; i < numCodecs; i++) {
                MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
                if (!info.isEncoder()) {
                    continue;
                }
                String[] types = info.getSupportedTypes();
                for (int j = 0; j < types.length; j++) {
                    if (types[j].equalsIgnoreCase("audio/mpeg")) {
                        mimeType = "audio/mpeg";
                        break;
                    }
                }
                if (mimeType != null) {
                    break;
                }
            }

            if (mimeType == null) {
                return null; // MP3 encoder not supported
            }

            // Mono at the given rate and 192 kbps; one channel matches the single-channel PCM that
            // renderBeatToPcm produces.
            MediaFormat format = MediaFormat.createAudioFormat(mimeType, sampleRate, 1);
            format.setInteger(MediaFormat.KEY_BIT_RATE, 192000);
            format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 1);
            format.setInteger(MediaFormat.KEY_SAMPLE_RATE, sampleRate);

            encoder = MediaCodec.createEncoderByType(mimeType);
            encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            encoder.start();

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            ByteBuffer[] inputBuffers = encoder.getInputBuffers();
            ByteBuffer[] outputBuffers = encoder.getOutputBuffers();

            boolean done = false;
            boolean inputDone = false;
            int pcmIndex = 0;

            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

            while (!done) {
                if (!inputDone) {
                    // Waits up to 10 ms (the timeout is in microseconds); a negative index means
                    // no input buffer was free and the loop goes on to drain output.
                    int inputBufferIndex = encoder.dequeueInputBuffer(10000);
                    if (inputBufferIndex >= 0) {
                        ByteBuffer buffer = inputBuffers[inputBufferIndex];
                        buffer.clear();

                        // Each input buffer takes as many whole samples as fit at 2 bytes each,
                        // e.g. an 8192-byte buffer holds 4096 samples.
                        int samplesToRead = Math.min(pcm.length - pcmIndex, buffer.remaining() / 2);
                        for (int i = 0; i < samplesToRead; i++) {
                            short val = pcm[pcmIndex++];
                            buffer.put((byte) (val & 0xFF)); // little-endian
                            buffer.put((byte) ((val >> 8) & 0xFF));
                        }

                        // The buffer holding the last sample is queued with END_OF_STREAM; with
                        // empty PCM the first buffer is queued empty with that flag. Every
                        // presentation time is 0.
                        if (pcmIndex >= pcm.length) {
                            encoder.queueInputBuffer(inputBufferIndex, 0, samplesToRead * 2, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            encoder.queueInputBuffer(inputBufferIndex, 0, samplesToRead * 2, 0, 0);
                        }
                    }
                }

                // Output is drained on every iteration, even before input is finished, so the
                // encoder is not left waiting for its output buffers to be freed; negative status
                // codes other than buffers-changed, such as try-again-later or format-changed, are
                // ignored.
                int outputBufferIndex = encoder.dequeueOutputBuffer(bufferInfo, 10000);
                if (outputBufferIndex >= 0) {
                    ByteBuffer outBuffer = outputBuffers[outputBufferIndex];
                    byte[] outBytes = new byte[bufferInfo.size];
                    outBuffer.get(outBytes);
                    outputStream.write(outBytes);
                    encoder.releaseOutputBuffer(outputBufferIndex, false);

                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        done = true;
                    }
                } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    outputBuffers = encoder.getOutputBuffers();
                }
            }

            encoder.stop();
            encoder.release();
            return outputStream.toByteArray();

        } catch (Exception e) {
            // Encoder failures are ignored once the codec is released; the caller falls back to WAV
            if (encoder != null) {
                encoder.release();
            }
            return null;
        }
    }

    /**
     * Writes the bytes into a Downloads subfolder and reports the location through the callback;
     * any exception is printed and passed to onError with its message.
     */
    private static void saveToDownloads(Context context, String filename, String mimeType, byte[] data, ExportCallback callback) {
        try {
            String publicPath = null;
            Uri fileUri = null;

            // On Android 10 (API 29) and later the file is added through MediaStore with a
            // relative path, so no direct file access is needed; the reported path is a readable
            // label, not a filesystem path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentResolver resolver = context.getContentResolver();
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, filename);
                values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/Pocket808");

                // A null Uri from insert leaves fileUri null, which sends the write to the legacy
                // branch below.
                fileUri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                if (fileUri != null) {
                    try (OutputStream outStream = resolver.openOutputStream(fileUri)) {
                        if (outStream != null) {
                            outStream.write(data);
                            outStream.flush();
                        }
                    }
                    publicPath = "Downloads/Pocket808/" + filename;
                }
            }

            if (fileUri == null) {
                // Legacy public Downloads folder, also used when the MediaStore insert fails
                File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                File appDir = new File(downloadsDir, "Pocket808");
                // The result of mkdirs is not checked; if the folder still cannot be created,
                // opening the FileOutputStream throws and onError reports it.
                if (!appDir.exists()) {
                    appDir.mkdirs();
                }
                File outFile = new File(appDir, filename);
                try (FileOutputStream fos = new FileOutputStream(outFile)) {
                    fos.write(data);
                    fos.flush();
                }

                publicPath = outFile.getAbsolutePath();
                fileUri = Uri.fromFile(outFile);
            }

            if (callback != null) {
                callback.onSuccess(publicPath, fileUri);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onError("Could not save to Downloads: " + e.getMessage());
            }
        }
    }

    /**
     * Opens the system chooser to send one audio file; a null Uri returns without doing anything.
     */
    public static void shareAudioFile(Context context, Uri fileUri, String beatName) {
        if (fileUri == null) {
            return;
        }

        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("audio/*");
            intent.putExtra(Intent.EXTRA_STREAM, fileUri);
            intent.putExtra(Intent.EXTRA_SUBJECT, "Pocket-808 Drum Beat: " + beatName);
            // The read grant lets the receiving app open a content Uri it could not otherwise
            // read.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            Intent chooser = Intent.createChooser(intent, "Share Beat Audio");
            // NEW_TASK lets the chooser start from any Context, not only an Activity.
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(chooser);
        } catch (Exception e) {
            // Failures such as no matching activity are shown as a short toast instead of
            // propagating.
            Toast.makeText(context, "Could not open share: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
}
