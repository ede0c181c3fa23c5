/*
 * Exports the preset beat from the saved-beats dialog and checks the file that the share flow
 * hands on. download presses a format button on the only row, waits for the completion dialog,
 * accepts it, and then reads the file's bytes through the stream Uri of the ACTION_SEND intent
 * inside the chooser. The test checks the 44-byte WAV header field by field, the data length
 * implied by the loop time plus the tail, and that the render is audible. It then shows that
 * asking for MP3 gives the same WAV bytes, stored with a WAV MIME type.
 */
package com.ixledor.generatedapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowContentResolver;

public class ExportTest extends AppHarness {
    /** Taps a download button on the preset beat's row and returns the file the share intent carries. */
    private byte[] download(String button, String expectedName) throws Exception {
        click("📁 SAVED BEATS");
        AlertDialog library = dialog();
        // After the first launch the preset is the only beat, so the first matching button is on
        // its row.
        assertTrue(text(library.getWindow().getDecorView(), button).performClick());
        // The render finishes off the main thread; the wait ends once a dialog other than the
        // library is the latest one shown.
        waitFor(() -> {
            idle();
            return dialog() != library;
        });
        AlertDialog done = dialog();
        // The file name is the beat name with underscores in place of spaces, followed by the
        // tempo and the extension.
        text(done.getWindow().getDecorView(), "Audio file saved to:\nDownloads/Pocket808/" + expectedName);
        assertTrue(done.getButton(DialogInterface.BUTTON_POSITIVE).performClick());
        idle();

        // Accepting the dialog starts a chooser that wraps an ACTION_SEND intent.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    @Test
    public void wavDownloadOfThePresetIsAValidWavFileInDownloads() throws Exception {
        launch();
        byte[] wav = download("⬇ WAV", "Miami_1984_Electro_112BPM.wav");

        ByteBuffer header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(wav, 0, 4, StandardCharsets.US_ASCII));
        // The RIFF chunk size counts everything after its first eight bytes.
        assertEquals(wav.length - 8, header.getInt(4));
        assertEquals("WAVEfmt ", new String(wav, 8, 8, StandardCharsets.US_ASCII));
        assertEquals(16, header.getInt(16));
        assertEquals(1, header.getShort(20)); // PCM
        assertEquals(1, header.getShort(22)); // mono
        assertEquals(44100, header.getInt(24));
        // The byte rate is 44100 frames × 2 bytes for 16-bit mono, and each block is 2 bytes.
        assertEquals(88200, header.getInt(28));
        assertEquals(2, header.getShort(32));
        assertEquals(16, header.getShort(34));
        assertEquals("data", new String(wav, 36, 4, StandardCharsets.US_ASCII));
        int dataLength = header.getInt(40);
        // The data chunk follows the 44-byte header directly.
        assertEquals(wav.length - 44, dataLength);
        // Two passes of two bars at 112 BPM and the 1.2 s tail.
        long loopMs = (long) (2 * 4 * (60000.0 / 112));
        // At 112 BPM a beat is about 535.7 ms, so a two-bar loop truncates to 4285 ms. Two passes
        // plus the tail make 9770 ms, which is about 430,857 frames and twice that many bytes.
        assertEquals(2 * (int) ((2 * loopMs + 1200) / 1000.0 * 44100), dataLength);
        int loudest = 0;
        // Reading every 16-bit sample and requiring a peak over 10000 rules out a silent or
        // near-silent render.
        for (int i = 44; i < wav.length; i += 2) {
            loudest = Math.max(loudest, Math.abs(header.getShort(i)));
        }
        assertTrue(loudest > 10000);

        // No MP3 encoder exists here: the same WAV bytes are written as a WAV file.
        byte[] mp3 = download("⬇ MP3", "Miami_1984_Electro_112BPM.wav");
        assertArrayEquals(wav, mp3);
        List<ShadowContentResolver.InsertStatement> saved = shadowOf(activity.getContentResolver()).getInsertStatements();
        // The last insert belongs to the MP3 request, and it is stored as audio/x-wav.
        assertEquals("audio/x-wav", saved.get(saved.size() - 1).getContentValues().getAsString(MediaStore.MediaColumns.MIME_TYPE));
    }
}
