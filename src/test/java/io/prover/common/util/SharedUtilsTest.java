/*
 * Unit tests for small shared helpers, run under Robolectric so the Android graphics and view
 * classes work off-device. The helpers are the Base64 codec, GeoTag's Base64 packing, UtilFile's
 * free-name search, the Throttle wrapper and CheckableImageButton. Each test is self-contained.
 * The only shared state is the TemporaryFolder rule, which gives every test a fresh empty
 * directory. Throttle timing is driven by ShadowSystemClock, so it does not depend on wall-clock
 * time.
 */
package io.prover.common.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import io.prover.common.transport.model.GeoTag;
import io.prover.common.view.CheckableImageButton;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SharedUtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void base64MatchesTheStandardEncodingBothWays() {
        // A fixed seed keeps the random inputs the same on every run, so a failure can be
        // reproduced.
        Random random = new Random(1);
        // Lengths 0 to 39 cover every remainder modulo 3, so encodings with no padding, one '='
        // and two '=' are all compared against java.util.Base64, including the empty array.
        for (int length = 0; length < 40; length++) {
            byte[] data = new byte[length];
            random.nextBytes(data);
            String expected = java.util.Base64.getEncoder().encodeToString(data);
            assertEquals(expected, Base64.encodeBase64(data));
            assertArrayEquals(data, Base64.decode(expected));
        }
        // The table's byte order is the alphabet itself, so this pins the index-to-character
        // mapping that encoding relies on.
        assertEquals("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/",
                new String(Base64.getBase64BytesTable()));
    }

    @Test
    public void geoTagSurvivesItsBase64Packing() {
        GeoTag tag = new GeoTag(37.785987, -122.4064, GeoTag.GeoType.GPS);
        GeoTag back = GeoTag.decodeBase64(tag.packBase64());
        // A tolerance of 1e-7 degrees means the packing may round, but it keeps the six to seven
        // decimals given to the constructor.
        assertEquals(37.785987, back.latitude, 1e-7);
        assertEquals(-122.4064, back.longitude, 1e-7);
        assertEquals(GeoTag.GeoType.GPS, back.type);
    }

    @Test
    public void findSuitableFileNameNumbersPastExistingFiles() throws Exception {
        File free = new File(tmp.getRoot(), "trip.phdt");
        // When nothing exists at the path, the same File comes back unchanged.
        assertEquals(free, UtilFile.findSuitableFileName(free));

        tmp.newFile("trip.phdt");
        tmp.newFile("trip_1.phdt");
        // With trip.phdt and trip_1.phdt taken, the search keeps counting and inserts _2 before
        // the extension.
        assertEquals(new File(tmp.getRoot(), "trip_2.phdt"), UtilFile.findSuitableFileName(free));

        tmp.newFile("notes");
        // A name with no extension gets the _N suffix appended at the end.
        assertEquals(new File(tmp.getRoot(), "notes_1"),
                UtilFile.findSuitableFileName(new File(tmp.getRoot(), "notes")));
    }

    @Test
    public void throttleDropsRunsWithinTheInterval() {
        int[] runs = {0};
        Throttle throttle = new Throttle(() -> runs[0]++);
        throttle.run();
        throttle.run();
        // The first run at 0 ms goes through. The repeat at 0 ms and the call at 499 ms are both
        // dropped.
        ShadowSystemClock.advanceBy(Duration.ofMillis(499));
        throttle.run();
        assertEquals(1, runs[0]);

        // At exactly 500 ms after the first run the window has passed, so the run goes through and
        // the count reaches 2.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        throttle.run();
        assertEquals(2, runs[0]);
    }

    @Test
    public void checkableImageButtonTogglesOnClickAndDrivesAStateChecked() {
        CheckableImageButton button = new CheckableImageButton(RuntimeEnvironment.getApplication(), null);
        ColorDrawable on = new ColorDrawable(0xFFFFD600);
        StateListDrawable selector = new StateListDrawable();
        selector.addState(new int[]{android.R.attr.state_checked}, on);
        selector.addState(new int[0], new ColorDrawable(0xFF9E9E9E));
        button.setImageDrawable(selector);
        List<Boolean> heard = new ArrayList<>();
        button.setOnCheckedChangeListener((b, isChecked) -> heard.add(isChecked));

        button.performClick();
        // The click has already checked the button, so setChecked(true) changes nothing and must
        // not notify the listener again; heard stays at a single true.
        button.setChecked(true);
        assertEquals(List.of(true), heard);
        // The checked state reaches the StateListDrawable, which therefore selects the drawable
        // registered for state_checked.
        assertEquals(on, button.getDrawable().getCurrent());

        // A second click toggles the button back off, reports false, and lets the selector fall
        // back to the default state entry.
        button.performClick();
        assertEquals(List.of(true, false), heard);
        assertEquals(0xFF9E9E9E, ((ColorDrawable) button.getDrawable().getCurrent()).getColor());
    }
}
