/*
 * Imports a template file opened through an intent URI. The whole body is read as text and parsed
 * as JSON into a Template to preview its steps. A destination is chosen under the app's private
 * "templates" folder, and the original text is written there when the add button is pressed. The
 * destination comes from the source file name when it can be resolved, otherwise from the English
 * title; a canonical-path check rejects any destination outside that folder. Each failure shows a
 * dialog whose dismissal finishes the activity.
 */
package io.prover.swypeid.templates;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;
import android.widget.Toolbar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.recyclerview.widget.RecyclerView;

import io.prover.common.util.ThrottleClick;
import io.prover.common.util.UtilFile;
import io.prover.swypeid.R;
import io.prover.swypeid.templates.view.TemplateInfoRecyclerViewAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;

import org.json.JSONException;
import org.json.JSONObject;

public class AddTemplateActivity extends Activity {
    private static final String TAG = "io.prover.";
    private RecyclerView steps;
    private Template template;
    /**
     * The raw text as read, written out unchanged on save rather than re-serialised from the
     * parsed Template.
     */
    private String templateBodyString;
    /**
     * Assigned only after the destination passes the folder check.
     */
    File targetFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_template);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setActionBar(toolbar);
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
        this.steps = findViewById(R.id.list);
        findViewById(R.id.addScenarioButton).setOnClickListener(new ThrottleClick(this::addTheTemplate));
        Intent i = getIntent();
        Uri uri = i.getData();
        // Without data there is nothing to import, so the error dialog ends the activity.
        if (uri == null) {
            haltWithError(R.string.errorOpeningTemplate);
            return;
        }

        // The stream is closed by try-with-resources even when reading fails.
        try (InputStream is = getContentResolver().openInputStream(uri)) {
            templateBodyString = UtilFile.readFully(is);
        } catch (IOException e) {
            Log.e(TAG, "onCreate: ", e);
            haltWithError(R.string.errorReadingTemplate);
            return;
        }

        try {
            // Null when neither a file name nor a display name can be found for the URI.
            @Nullable String relPath = resolveFileRelPath(uri);
            this.template = new Template(new JSONObject(templateBodyString), getResources(), relPath, false);

            // The preview uses the translation for the current locale, while a generated file name
            // uses the English title.
            final TranslatedTemplate enTemplate = this.template.templateForCurrentLocale(getResources());
            final TemplateInfoRecyclerViewAdapter adapter = new TemplateInfoRecyclerViewAdapter(enTemplate, true);
            this.steps.setAdapter(adapter);

            // Only when the source name is unknown is a path built from the title and applied to
            // the template through rename.
            if (relPath == null) {
                relPath = createRelPathForTemplate(this.template);
                this.template = this.template.rename(relPath);
            }
            File candidate = new File(this.getFilesDir(), relPath);
            // For example, a display name of "../x.phdt" gives "templates/../x.phdt", which
            // canonicalises to filesDir/x.phdt and fails the prefix test, so the activity halts
            // before any write.
            if (!isInsideTemplatesFolder(candidate)) {
                haltWithError(R.string.errorSavingTemplate);
                return;
            }
            targetFile = candidate;
            // Parent folders are made up front, and the mkdirs result is ignored, so a failure
            // here only shows at save time as an IOException.
            if (!targetFile.getParentFile().exists()) {
                //noinspection ResultOfMethodCallIgnored
                targetFile.getParentFile().mkdirs();
            }
        } catch (JSONException e) {
            Log.e(TAG, "onCreate: ", e);
            haltWithError(R.string.errorParsingTemplate);
        }
    }

    private void addTheTemplate(View view) {
        // An existing file with the same name is not overwritten; UtilFile picks another name for
        // this file.
        if (targetFile.exists()) {
            targetFile = UtilFile.findSuitableFileName(targetFile);
        }
        boolean result = doSaveTemplate();
        // On failure the activity is left to haltWithError, whose dialog finishes it once
        // dismissed.
        if (result) {
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private boolean doSaveTemplate() {
        // Append is false, so the target is truncated. PrintWriter swallows write errors, so
        // checkError after flush is the only way to see them. Turning that into an IOException
        // lets one catch handle it together with a failed open.
        try (PrintWriter writer = new PrintWriter(new FileOutputStream(targetFile, false))) {
            writer.write(templateBodyString);
            writer.flush();
            if (writer.checkError()) {
                throw new IOException("Error writing template file");
            }
            Toast.makeText(this, R.string.templateSaved, Toast.LENGTH_SHORT).show();
            return true;
        } catch (IOException e) {
            Log.e(TAG, "addTheTemplate: ", e);
            haltWithError(R.string.errorSavingTemplate);
            return false;
        }
    }

    private boolean isInsideTemplatesFolder(File file) {
        try {
            // The trailing separator keeps a sibling such as "templatesX" from passing the prefix
            // test.
            String base = new File(this.getFilesDir(), "templates").getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            Log.e(TAG, "isInsideTemplatesFolder: ", e);
            // A path that cannot be resolved is treated as outside the folder, which blocks the
            // save.
            return false;
        }
    }

    private @Nullable String resolveFileRelPath(Uri uri) {
        @Nullable String filename = uri2filename(uri);
        return filename == null ? null : "templates" + File.separator + filename;
    }

    /**
     * Used when the template had no given relative path; builds one from the English title.
     */
    private String createRelPathForTemplate(Template template) {
        final TranslatedTemplate enTemplate = template.templateForEn();
        // The title is used verbatim, e.g. "Basic" becomes "templates/Basic.phdt"; the folder
        // check in onCreate still applies to the result.
        return "templates" + File.separator + enTemplate.title + ".phdt";
    }

    private @Nullable String uri2filename(Uri uri) {
        @Nullable String filename = null;
        String scheme = uri.getScheme();
        // For file URIs the last path segment is the name; schemes other than file and content
        // yield null.
        if ("file".equals(scheme)) {
            filename = uri.getLastPathSegment();
        } else if ("content".equals(scheme)) {
            // For content URIs the display name is read from the first row, and the cursor is
            // closed by try-with-resources.
            try (Cursor cursor = getContentResolver().query(uri, null, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int idx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    filename = cursor.getString(idx);
                }
            }
        }
        return filename;
    }

    /**
     * Both the OK button and any other dismissal finish the activity, so callers return right
     * after calling this.
     */
    private void haltWithError(@StringRes int messageRes) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.templateError)
                .setMessage(messageRes)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss())
                .setOnDismissListener((dialog) -> finish())
                .show();
    }
}
