/*
 * Covers the Template model built from JSON. It checks that the translation follows the resources'
 * locale, falling back to English, and that templateId carries a files: or assets: prefix. It also
 * checks that step texts get participant names in bold and that malformed files are refused with
 * JSONException. TemplateManager's ordering and deletion and TemplateLoader's callbacks deliver
 * results asynchronously, so the shared waitFor helper drives the main looper until they arrive.
 * TemplatesTest reuses waitFor and TEMPLATE.
 */
package io.prover.swypeid.templates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.StyleSpan;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The template file layout, translations, step texts, and loading by id and by folder. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TemplateRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void theTranslationFollowsTheLocaleElseEnglish() throws Exception {
        // With false as the last argument, the given path becomes a files: id, as the last
        // assertion shows.
        Template t = new Template(new JSONObject("{\"translations\": {"
                + "\"de\": {\"title\": \"Spaziergang\", \"steps\": []},"
                + "\"en\": {\"title\": \"Walk\", \"steps\": []}}}"), context.getResources(), "templates/w.phdt", false);
        // The German locale matches the de entry; French has no entry, so the English one is used.
        assertEquals("Spaziergang", t.templateForCurrentLocale(resources(Locale.GERMANY)).title);
        assertEquals("Walk", t.templateForCurrentLocale(resources(Locale.FRENCH)).title);
        assertEquals("files:templates/w.phdt", t.templateId);
    }

    @Test
    public void stepTextsNameTheParticipants() throws Exception {
        // templateForEn picks the English translation whatever the device locale is.
        TranslatedTemplate t = Template.open(context, "assets:flat_handover.phdt").templateForEn();
        TemplateStep handover = t.steps.get(t.steps.size() - 1);
        assertEquals(TemplateStep.Type.Action, handover.type);
        assertEquals("Landlord", handover.participant);
        // formattedStepText swaps each {n} placeholder for a participant name and bolds every
        // inserted name, giving two spans for the two names here.
        CharSequence text = handover.formattedStepText(context.getResources());
        assertEquals("Landlord hands the keys to Tenant.", text.toString());
        StyleSpan[] bold = ((Spanned) text).getSpans(0, text.length(), StyleSpan.class);
        assertEquals(2, bold.length);
        assertEquals(Typeface.BOLD, bold[0].getStyle());
        assertEquals("Tenant", text.subSequence(((Spanned) text).getSpanStart(bold[1]), ((Spanned) text).getSpanEnd(bold[1])).toString());

        // The JSON has no participant field, so participantN is -1. {0} becomes the first
        // participant's name and {2}, past the list, falls back to the 1-based label, giving
        // "participant 3".
        TemplateStep unknown = new TemplateStep(new JSONObject("{\"type\": \"Info\", \"text\": \"{0} and {2}\"}"), t.participants);
        assertEquals(-1, unknown.participantN);
        assertEquals("Landlord and participant 3", unknown.formattedStepText(context.getResources()).toString());
    }

    @Test
    public void filesThatAreNotTemplatesAreRefused() {
        // Each string breaks one rule: no translations, empty translations, an unknown step type,
        // participant index 1 with a single participant, and an icon that is not SVG.
        String[] bad = {
                "{\"title\": \"Walk\"}",
                "{\"translations\": {}}",
                "{\"translations\": {\"en\": {\"title\": \"Walk\", \"steps\": [{\"type\": \"Dance\", \"text\": \"x\"}]}}}",
                "{\"translations\": {\"en\": {\"title\": \"Walk\", \"participants\": [\"Ann\"],"
                        + " \"steps\": [{\"type\": \"Action\", \"participant\": 1, \"text\": \"x\"}]}}}",
                "{\"icon\": \"not svg\", \"translations\": {\"en\": {\"title\": \"Walk\", \"steps\": []}}}",
        };
        for (String json : bad) {
            try {
                // Refusal must surface as JSONException; any other exception escapes the catch and
                // fails the test.
                new Template(new JSONObject(json), context.getResources(), null, false);
                fail("accepted " + json);
            } catch (JSONException expected) {
                // refused
            }
        }
    }

    @Test
    public void theLatestUsedTemplateComesFirstOnceAndMarkedThenUserThenBuiltinOnes() throws Exception {
        File walk = new File(context.getFilesDir(), "templates/walk.phdt");
        walk.getParentFile().mkdirs();
        Files.write(walk.toPath(), TEMPLATE.getBytes(StandardCharsets.UTF_8));
        // A second file in the folder that is not valid JSON; it must be left out of the list
        // without stopping the load.
        Files.write(new File(walk.getParentFile(), "notes.phdt").toPath(), "notes".getBytes(StandardCharsets.UTF_8));
        TemplateManager manager = new TemplateManager(context);
        // Marks a built-in template as latest used before loading, so the list puts it first.
        TemplateManager.saveLatestTemplate(context, Template.open(context, "assets:flat_handover.phdt"));

        AtomicReference<List<Template>> loaded = new AtomicReference<>();
        // The list is delivered through done from another turn of the looper, hence the
        // AtomicReference and the wait.
        manager.loadTemplates().done(loaded::set);
        waitFor(() -> loaded.get() != null);
        List<String> ids = new ArrayList<>();
        for (Template t : loaded.get()) ids.add(t.templateId);
        // Order: latest used first, then user files, then the remaining built-ins; the latest used
        // one is not repeated among the built-ins, and notes.phdt is absent.
        assertEquals("[assets:flat_handover.phdt, files:templates/walk.phdt, assets:car_accident.phdt, "
                + "assets:parcel_unboxing.phdt]", ids.toString());
        assertTrue(loaded.get().get(0).isLatestUsedTemplate());
        assertFalse(loaded.get().get(1).isLatestUsedTemplate());

        // delete returns false for a built-in asset and leaves it, but removes a user file and
        // returns true.
        assertFalse(manager.delete(loaded.get().get(0)));
        assertTrue(manager.delete(loaded.get().get(1)));
        assertFalse(walk.exists());
    }

    @Test
    public void aTemplateThatCannotBeOpenedGoesToTheErrorHandlerElseToTheCallbackAsNull() {
        AtomicReference<Template> training = new AtomicReference<>();
        // composeTemplateId with true yields an id for the bundled training template, whose
        // English version has three steps.
        new TemplateLoader(context, Template.composeTemplateId("training/training.phdt", true), training::set).execute();
        waitFor(() -> training.get() != null);
        assertEquals(3, training.get().templateForEn().steps.size());

        AtomicReference<Exception> error = new AtomicReference<>();
        // With onError set, a missing file reaches the handler as FileNotFoundException and the
        // callback must never run.
        new TemplateLoader(context, "files:templates/gone.phdt", t -> fail("loaded")).onError(error::set).execute();
        waitFor(() -> error.get() != null);
        assertTrue(error.get() instanceof FileNotFoundException);

        List<Template> none = new ArrayList<>();
        // Without onError the same failure reaches the callback as a single null.
        new TemplateLoader(context, "files:templates/gone.phdt", none::add).execute();
        waitFor(() -> none.size() == 1);
        assertNull(none.get(0));
    }

    private Resources resources(Locale locale) {
        // Copies the current configuration so that only the locale differs.
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(locale);
        return context.createConfigurationContext(config).getResources();
    }

    /**
     * The smallest valid template used here: one English translation, one participant, and one
     * Action step whose {0} becomes "Ann". TemplatesTest writes it to disk and compares saved
     * bytes with it.
     */
    static final String TEMPLATE = "{\"translations\": {\"en\": {\"title\": \"Walk\", \"participants\": [\"Ann\"],"
            + " \"steps\": [{\"type\": \"Action\", \"participant\": 0, \"text\": \"{0} walks to the door.\"}]}}}";

    /** Runs the main looper (its delayed messages too) until the condition holds; loaders run meanwhile. */
    static void waitFor(BooleanSupplier condition) {
        // Ten-second limit. Each round advances the looper clock by 100 ms so delayed posts fire,
        // then sleeps 10 ms so loader threads can post their results.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt becomes a test failure rather than being swallowed.
                throw new AssertionError(e);
            }
        }
    }
}
