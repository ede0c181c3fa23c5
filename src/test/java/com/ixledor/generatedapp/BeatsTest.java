/*
 * Covers saving, listing, loading and deleting beats, both through the UI and through the
 * saved_beats.json file in the app's files directory. Tests seed the file with writeBeats before
 * launch, check it afterwards with savedJson, and use readBack to parse it as a later start of the
 * app would. saveAs drives the save dialog: its name field, then its positive button. The first
 * test depends on the preset being written at the first launch. The last test never launches the
 * activity and only exercises parsing.
 */
package com.ixledor.generatedapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

public class BeatsTest extends AppHarness {
    private static File beatsFile() {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "saved_beats.json");
    }

    private static JSONArray savedJson() throws Exception {
        return new JSONArray(new String(Files.readAllBytes(beatsFile().toPath()), StandardCharsets.UTF_8));
    }

    private static void writeBeats(String json) throws Exception {
        Files.write(beatsFile().toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    /** A BeatManager as the next start of the app makes, reading the file. */
    private static List<SavedBeat> readBack() {
        // The constructor is called directly rather than through the shared instance, so this list
        // is built the way a fresh start builds it, separately from the BeatManager the running
        // app holds.
        return ReflectionHelpers.<BeatManager>callConstructor(BeatManager.class,
                ReflectionHelpers.ClassParameter.from(android.content.Context.class,
                        RuntimeEnvironment.getApplication())).getSavedBeats();
    }

    private void saveAs(String name) {
        click("💾 SAVE BEAT");
        AlertDialog save = dialog();
        // The name field is taken to be the first EditText in the dialog's view tree.
        EditText input = (EditText) findAll(save.getWindow().getDecorView(), v -> v instanceof EditText).get(0);
        input.setText(name);
        assertTrue(save.getButton(DialogInterface.BUTTON_POSITIVE).performClick());
        idle();
    }

    @Test
    public void saveBeatWritesTheNamedBeatAfterThePresetOfTheFirstStart() throws Exception {
        // With no beats file yet, launching writes one entry: the preset with its 26 hits.
        launch();
        JSONArray seeded = savedJson();
        assertEquals(1, seeded.length());
        assertEquals("Miami 1984 Electro", seeded.getJSONObject(0).getString("name"));
        assertEquals(26, seeded.getJSONObject(0).getJSONArray("hits").length());

        // One "+" moves the tempo from the launch default to the 115 BPM checked below, "2 BARS"
        // switches to 4 bars, and the first DLY click selects TAP; reverb keeps its ROOM default.
        click("+");
        click("2 BARS");
        click("DLY: OFF");
        // After the count-in the sequencer is recording, so these two taps become the beat's two
        // hits.
        startTake("● REC / OVERDUB");
        tap(DrumPiece.KICK);
        tap(DrumPiece.SNARE);
        // The spaces around the name are dropped both in the confirmation and in the file.
        saveAs("  Night Drive ");
        text("✓ SAVED BEAT: \"Night Drive\" (2 HITS)");

        // The new beat is put ahead of the preset, so it sits at index 0.
        JSONObject beat = savedJson().getJSONObject(0);
        assertEquals("Night Drive", beat.getString("name"));
        assertEquals(115, beat.getInt("bpm"));
        assertEquals(4, beat.getInt("bars"));
        assertEquals("ROOM", beat.getString("reverbMode"));
        assertEquals("TAP", beat.getString("delayMode"));
        JSONArray hits = beat.getJSONArray("hits");
        assertEquals("KICK", hits.getJSONObject(0).getString("piece"));
        assertEquals("SNARE", hits.getJSONObject(1).getString("piece"));
        // Both hits fall in the first pass of the take, so passIndex is 1.
        assertEquals(1, hits.getJSONObject(1).getInt("passIndex"));
        assertEquals(sequencer().getRecordedHits().get(1).getTimestampMs(), hits.getJSONObject(1).getLong("timestampMs"));

        // A name that is only blank is saved as "Untitled Beat", again at the front, so the file
        // now lists newest first: Untitled, Night Drive, then the preset.
        saveAs(" ");
        List<SavedBeat> beats = readBack();
        assertEquals(3, beats.size());
        assertEquals("Untitled Beat", beats.get(0).getName());
        assertEquals("Night Drive", beats.get(1).getName());
        assertEquals(sequencer().getRecordedHits().get(1).getTimestampMs(), beats.get(1).getHits().get(1).getTimestampMs());
        assertEquals(DrumPiece.SNARE, beats.get(1).getHits().get(1).getPiece());
        assertEquals("Miami 1984 Electro", beats.get(2).getName());
    }

    @Test
    public void savedBeatsListsLoadsAndDeletesBeats() throws Exception {
        // Two beats are written before launch. The second leaves out createdAtMs and both effect
        // modes, and it has no hits.
        writeBeats("[{\"id\":\"b1\",\"name\":\"Slow Jam\",\"createdAtMs\":0,\"bpm\":90,\"bars\":1,"
                + "\"reverbMode\":\"OFF\",\"delayMode\":\"DOTTED\",\"hits\":["
                + "{\"piece\":\"KICK\",\"timestampMs\":0,\"passIndex\":1,\"volume\":1.0},"
                + "{\"piece\":\"COWBELL\",\"timestampMs\":667,\"passIndex\":1,\"volume\":0.5}]},"
                + "{\"id\":\"b2\",\"name\":\"Fast One\",\"bpm\":180,\"bars\":4,\"hits\":[]}]");
        launch();
        click("📁 SAVED BEATS");
        AlertDialog library = dialog();
        View list = library.getWindow().getDecorView();
        // The dialog title carries the number of beats.
        text(list, "📁 SAVED BEATS & EXPORT (2)");
        text(list, "Fast One");
        // The row is the parent of the name label, and the searches below stay inside it so that
        // LOAD and DEL act on "Slow Jam" and not on the other row.
        View row = (View) text(list, "Slow Jam").getParent();
        // Only the start of the summary is matched; what follows the last bar is not checked.
        text(row, "90 BPM | 1 Bars | 2 Hits | ");

        // Loading sets the tempo, the bar count, the hits and both effect modes; the DOTTED delay
        // mode is shown as "DOTTED 8th".
        click(row, "LOAD");
        DrumSequencer sequencer = sequencer();
        assertEquals(90, sequencer.getBpm());
        assertEquals(1, sequencer.getBars());
        assertEquals(2, sequencer.getHitCount());
        assertEquals(667, sequencer.getRecordedHits().get(1).getTimestampMs());
        text("90 BPM");
        text("1 BAR");
        text("REV: OFF");
        text("DLY: DOTTED 8th");
        text("✓ LOADED BEAT: \"Slow Jam\" (2 HITS)");

        // DEL rewrites the file while the dialog is still open; the count in the title is read
        // again only after the dialog is opened afresh.
        click(row, "DEL");
        assertEquals(1, savedJson().length());
        assertEquals("Fast One", savedJson().getJSONObject(0).getString("name"));
        library.dismiss();
        click("📁 SAVED BEATS");
        text(dialog().getWindow().getDecorView(), "📁 SAVED BEATS & EXPORT (1)");
    }

    @Test
    public void aBrokenFileKeepsWhatParsedAndAnUnreadableOneGivesThePreset() throws Exception {
        // The first entry gives just an id, a name and one hit; the second element is a plain
        // string, not an object, and is dropped without losing the first.
        writeBeats("[{\"id\":\"ok\",\"name\":\"Kept\",\"hits\":[{\"piece\":\"TRIANGLE\",\"timestampMs\":5}]},"
                + "\"not a beat\"]");
        List<SavedBeat> beats = readBack();
        assertEquals(1, beats.size());
        SavedBeat kept = beats.get(0);
        assertEquals("Kept", kept.getName());
        // Fields left out take defaults: 110 BPM, 2 bars, ROOM reverb, delay OFF. The hit reads
        // back as KICK, pass 1, at full volume.
        assertEquals(110, kept.getBpm());
        assertEquals(2, kept.getBars());
        assertEquals("ROOM", kept.getReverbMode());
        assertEquals("OFF", kept.getDelayMode());
        RecordedHit hit = kept.getHits().get(0);
        assertEquals(DrumPiece.KICK, hit.getPiece());
        assertEquals(1, hit.getPassIndex());
        assertEquals(1.0f, hit.getVolume(), 0f);

        // When the file is not JSON at all, only the preset is returned, and the file is rewritten
        // to hold it.
        writeBeats("{ this is not json");
        beats = readBack();
        assertEquals(1, beats.size());
        assertEquals("preset_electro_80s", beats.get(0).getId());
        assertEquals("Miami 1984 Electro", savedJson().getJSONObject(0).getString("name"));
    }
}
