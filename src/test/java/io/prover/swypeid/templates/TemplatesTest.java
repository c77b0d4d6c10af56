/*
 * Drives the template screens through Robolectric. From the main screen, a template is picked from
 * the list and its detail dialog, then recording must show its steps and participant bubbles only
 * after the swype code is followed. Other tests delete a user template after confirmation, import
 * a .phdt file through AddTemplateActivity, check which intents resolve to that activity, and
 * refuse a file that does not parse. Lists fill asynchronously, so rows are found by their shown
 * text with findRow only after idling the looper or waiting. Only the main screen test starts a
 * BackendServer, which tearDown stops.
 */
package io.prover.swypeid.templates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static io.prover.swypeid.templates.TemplateRulesTest.TEMPLATE;
import static io.prover.swypeid.templates.TemplateRulesTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import io.prover.host.server.BackendServer;
import io.prover.swypeid.MainActivity;
import io.prover.swypeid.MainScreen;
import io.prover.swypeid.R;
import io.prover.swypeid.SwypeIdApplication;
import io.prover.swypeid.model.SwypeIdMission;
import io.prover.swypeid.templates.bubble.BubbleNavigationLinearView;
import io.prover.swypeid.templates.fragment.SelectTemplateFragment;
import io.prover.swypeid.templates.fragment.ViewTemplateDialogFragment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Choosing a template on the main screen and following its steps, deleting one, and importing a template file. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TemplatesTest {
    /** Hosts the template list in the app's theme. */
    public static class HostActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // Sets the app theme before super.onCreate, so views inflated afterwards resolve its
            // attributes.
            setTheme(R.style.AppTheme);
            super.onCreate(savedInstanceState);
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Assigned only by the main screen test and null elsewhere, hence the null check in tearDown.
     */
    private BackendServer server;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Overrides the class-level plain Application, so this test runs with SwypeIdApplication.
     */
    @Test
    @Config(application = SwypeIdApplication.class)
    public void fromTheMainScreenAPickedTemplateShowsItsStepsAndActorsWhileRecording() throws Exception {
        server = MainScreen.signIn();
        // Stores parcel unboxing as latest used, so the list shows it in its own slot, as checked
        // below.
        TemplateManager.saveLatestTemplate(context, Template.open(context, "assets:parcel_unboxing.phdt"));
        MainActivity main = MainScreen.open().get();
        SwypeIdMission mission = MainScreen.mission(main);
        main.findViewById(R.id.showTemplatesButton2).performClick();
        idle();
        // SelectTemplateFragment is added under its class name as tag, which is how it is found
        // here.
        View listRoot = main.getFragmentManager().findFragmentByTag(SelectTemplateFragment.class.getName()).getView();
        // The list fills in over time, so the test waits until the bottom area is visible and a
        // built-in row has arrived.
        waitFor(() -> listRoot.findViewById(R.id.bottomContainer).getVisibility() == View.VISIBLE
                && findRow(listRoot.findViewById(R.id.list), "Car accident") != null);
        // the latest used one is marked at the bottom, not in the list
        assertEquals("Parcel unboxing", text(listRoot.findViewById(R.id.latestUsedTemplate), R.id.titleView));
        // The latest used template appears only in the bottom slot, not as a row of the list.
        assertNull(findRow(listRoot.findViewById(R.id.list), "Parcel unboxing"));

        findRow(listRoot.findViewById(R.id.list), "Car accident").performClick();
        idle();
        ViewTemplateDialogFragment details = (ViewTemplateDialogFragment) main.getFragmentManager()
                .findFragmentByTag(ViewTemplateDialogFragment.class.getName());
        // The details fill in asynchronously, so the title is awaited before the steps are read.
        waitFor(() -> "Car accident".equals(text(details.getView(), R.id.titleView)));
        RecyclerView steps = details.getView().findViewById(R.id.list);
        waitFor(() -> findRow(steps, "Driver films both cars from all four sides.") != null);
        // The participants line joins the names with a comma and a space.
        assertEquals("Driver, Other driver", text(steps, R.id.participantsList));
        details.getView().findViewById(R.id.selectScenarioButton).performClick();
        idle();
        // Choosing the scenario must close the detail dialog and leave no back stack entry.
        assertEquals(0, main.getFragmentManager().getBackStackEntryCount());

        // recording: the steps show once the swype code is followed and leaves the screen
        ViewPager pager = main.findViewById(R.id.template_pager);
        main.findViewById(R.id.recordButton).performClick();
        MainScreen.waitFor(mission::isRecording);
        // The steps stay hidden once recording starts; they appear only after the code has been
        // followed.
        assertEquals(View.GONE, pager.getVisibility());
        MainScreen.followTheCode(mission, 6);
        MainScreen.waitFor(() -> pager.getVisibility() == View.VISIBLE);
        // the four Action steps and the empty last page; the acting participant's bubble is lit
        assertEquals(5, pager.getAdapter().getCount());
        assertEquals("Driver films both cars from all four sides.", text(pager.getChildAt(0), R.id.stepText));
        BubbleNavigationLinearView bubbles = main.findViewById(R.id.templateActorPager);
        assertEquals(View.VISIBLE, bubbles.getVisibility());
        assertEquals("Other driver", bubbles.getToggleViewAt(1).getBubbleToggleItem().title);
        // The first step's actor is Driver, so bubble 0 is lit and bubble 1, Other driver, is not.
        assertTrue(bubbles.getToggleViewAt(0).isActive());
        assertFalse(bubbles.getToggleViewAt(1).isActive());
        // Page 2 is one of Other driver's steps, so the highlight moves to bubble 1.
        pager.setCurrentItem(2);
        idle();
        assertFalse(bubbles.getToggleViewAt(0).isActive());
        assertTrue(bubbles.getToggleViewAt(1).isActive());
        // Page 4 is the empty last page; with no actor there, bubble 1 goes dark.
        pager.setCurrentItem(4);
        idle();
        assertFalse(bubbles.getToggleViewAt(1).isActive());

        // Finishing hides the pager and records Car accident as latest used, replacing the parcel
        // unboxing entry stored at the start.
        mission.requestFinishRecording(false, false);
        MainScreen.waitFor(() -> !mission.isRecording() && pager.getVisibility() == View.GONE);
        assertEquals("assets:car_accident.phdt", latestUsed().templateId);
    }

    private Template latestUsed() {
        AtomicReference<Template> latest = new AtomicReference<>();
        // The callback runs after the looper turns; if it delivered null, waitFor would time out.
        TemplateManager.loadLatestUsedTemplate(context, latest::set);
        waitFor(() -> latest.get() != null);
        return latest.get();
    }

    @Test
    public void aUserTemplateIsDeletedFromTheListAfterConfirming() throws Exception {
        File file = new File(context.getFilesDir(), "templates/walk.phdt");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), TEMPLATE.getBytes(StandardCharsets.UTF_8));
        // HostActivity applies the app theme, so the dialog's views inflate with it.
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        SelectTemplateFragment fragment = SelectTemplateFragment.showDialog(activity.getFragmentManager(), null);
        idle();
        RecyclerView list = fragment.getView().findViewById(R.id.list);
        // the rows come one by one as they are read
        waitFor(() -> findRow(list, "Walk") != null && findRow(list, "Car accident") != null);
        // Built-in templates hide the delete button; only user files show it.
        assertEquals(View.GONE, findRow(list, "Car accident").findViewById(R.id.deleteTemplateButton).getVisibility());

        findRow(list, "Walk").findViewById(R.id.deleteTemplateButton).performClick();
        // The click only opens a confirmation; the file stays until the positive button is
        // pressed.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(file.exists());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(file.exists());
        // The row disappears from the open list without the dialog being reopened.
        assertNull(findRow(list, "Walk"));
    }

    @Test
    public void openingATemplateFileImportsItIntoTheTemplatesFolder() throws Exception {
        File file = new File(context.getCacheDir(), "walk.phdt");
        Files.write(file.toPath(), TEMPLATE.getBytes(StandardCharsets.UTF_8));
        // An explicit view intent with a file URI, the form a file manager passes.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file), context, AddTemplateActivity.class);
        AddTemplateActivity activity = Robolectric.buildActivity(AddTemplateActivity.class, view).setup().get();
        RecyclerView steps = activity.findViewById(R.id.list);
        // Reading the file and filling the step list run through the looper, so it is idled before
        // the checks.
        idle();
        assertEquals("Walk", text(steps, R.id.title));
        assertNotNull(findRow(steps, "Ann walks to the door."));

        // Adding copies the file byte for byte into templates/ under its own name, shows a toast
        // and finishes the activity.
        activity.findViewById(R.id.addScenarioButton).performClick();
        File saved = new File(context.getFilesDir(), "templates/walk.phdt");
        assertEquals(TEMPLATE, new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        assertEquals("Template saved", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        // The saved copy can then be opened by its files: id.
        assertEquals("Walk", Template.open(context, "files:templates/walk.phdt").templateForEn().title);
    }

    @Test
    public void filesFromDownloadAndMailAppsAreOfferedToTheImport() {
        // a content URI with no file name in it, and a file name with a second dot
        Intent download = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("content://com.android.providers.downloads.documents/document/42"), "application/octet-stream");
        Intent dotted = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("file:///sdcard/Download/garden.survey.phdt"), "application/octet-stream");
        // Both intents use the generic octet-stream type, so matching can't rely on a template
        // MIME type.
        for (Intent intent : new Intent[]{download, dotted}) {
            List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(intent, 0);
            // Exactly one activity must resolve, so the import is the only handler; the intent
            // text labels a failure.
            assertEquals(intent.toString(), 1, found.size());
            assertEquals(AddTemplateActivity.class.getName(), found.get(0).activityInfo.name);
        }
    }

    @Test
    public void aFileThatIsNotATemplateIsRefusedWithAMessage() throws Exception {
        File file = new File(context.getCacheDir(), "notes.phdt");
        // Valid JSON without translations, which the template parser refuses.
        Files.write(file.toPath(), "{\"title\": \"Notes\"}".getBytes(StandardCharsets.UTF_8));
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file), context, AddTemplateActivity.class);
        AddTemplateActivity activity = Robolectric.buildActivity(AddTemplateActivity.class, view).setup().get();

        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        // The error dialog shows the parse-error string; pressing the positive button finishes the
        // activity, and nothing is written under templates/.
        assertEquals(context.getString(R.string.errorParsingTemplate), shadowOf(error).getMessage().toString());
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
        assertFalse(new File(context.getFilesDir(), "templates/notes.phdt").exists());
    }

    /** The list row (direct child of the list) that shows the text. */
    static View findRow(RecyclerView list, String text) {
        // Only rows currently attached to the RecyclerView are searched; rows scrolled off or not
        // yet bound give null.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (contains(row, text)) return row;
        }
        return null;
    }

    private static boolean contains(View v, String text) {
        // A TextView matches only on exactly equal text; partial text does not count.
        if (v instanceof TextView) return text.equals(((TextView) v).getText().toString());
        // Walks nested groups depth first and stops at the first match.
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (contains(((ViewGroup) v).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    private static String text(View root, int id) {
        TextView v = root.findViewById(id);
        // Null when no such view exists yet, so waitFor conditions can poll before the view
        // appears.
        return v == null ? null : v.getText().toString();
    }

    static void idle() {
        // Runs only tasks already due on the main looper; unlike waitFor it neither advances the
        // clock nor waits for background threads.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
