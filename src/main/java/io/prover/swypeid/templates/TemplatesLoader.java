/*
 * Loads templates on a background thread and publishes each one as it is found. First comes the
 * latest-used template opened by id, then each template with the extension in the files folder,
 * then those in the assets folder. On the main thread, onProgressUpdate flags the first template
 * whose id matches the latest id and drops later ones with that id. The list finally handed to the
 * done callback holds files then assets, in scan order.
 */
package io.prover.swypeid.templates;

import android.content.Context;
import android.os.AsyncTask;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

public class TemplatesLoader extends AsyncTask<Object, Template, List<Template>> {
    public interface TemplatesLoadedCallback {
        void onTemplatesLoaded(List<Template> templates);
    }

    private final Context context;
    private TemplatesLoadedCallback callback;

    public final String assetsTemplatesFolder;
    public final String filesTemplatesFolder;
    public final String templateExtension;

    private String latestTemplateId;
    public TemplateLoader.TemplateLoadedCallback progressCallback;

    /**
     * Read and written only in onProgressUpdate, so the first matching template seen wins.
     */
    private volatile boolean latestTemplateAdded = false;

    public TemplatesLoader(Context context,
                           String assetsTemplatesFolder,
                           String filesTemplatesFolder,
                           String templateExtension) {
        // Only the application context is kept, not the one passed in.
        this.context = context.getApplicationContext();
        this.assetsTemplatesFolder = assetsTemplatesFolder;
        this.filesTemplatesFolder = filesTemplatesFolder;
        this.templateExtension = templateExtension;
    }

    public TemplatesLoader setLatestTemplateId(String latestTemplateId) {
        this.latestTemplateId = latestTemplateId;
        return this;
    }

    public TemplatesLoader progress(TemplateLoader.TemplateLoadedCallback progressCallback) {
        this.progressCallback = progressCallback;
        return this;
    }

    public TemplatesLoader done(TemplatesLoadedCallback callback) {
        this.callback = callback;
        return this;
    }

    @Nullable
    @Override
    protected List<Template> doInBackground(Object... objects) {
        List<Template> ret = new ArrayList<>();

        // If opening by id fails, the same template can still be flagged later when a folder scan
        // publishes it, because the added flag is still false then.
        if (this.latestTemplateId != null) {
            try {
                Template latestUsed = Template.open(this.context, this.latestTemplateId);
                publishProgress(latestUsed);
            } catch (Exception ignore) {
            }
        }

        final TemplatesLoader loader = this;

        List<Template> allTemplatesInFilesTemplates = Template.loadTemplates(this.context, false, this.filesTemplatesFolder, this.templateExtension,
                (template) -> loader.publishProgress(template));
        List<Template> builtinTemplates = Template.loadTemplates(this.context, true, this.assetsTemplatesFolder, this.templateExtension,
                (template) -> loader.publishProgress(template));

        // Add templates
        ret.addAll(allTemplatesInFilesTemplates);
        // File templates come before built-in ones in the final list, and the separately opened
        // latest template is not included.
        ret.addAll(builtinTemplates);

        return ret;
    }

    @Override
    protected void onProgressUpdate(Template... values) {
        if (values.length == 0) return;
        final Template t = values[0];
        // For example, with latest id "abc", the first "abc" published is flagged and forwarded,
        // and a second "abc" from a folder scan returns before reaching the callback.
        if (this.latestTemplateId != null && this.latestTemplateId.equals(t.templateId)) {
            if (this.latestTemplateAdded) {
                return;
            } else {
                t.setLatestUsedTemplate(true);
                this.latestTemplateAdded = true;
            }
        }
        if (this.progressCallback != null) {
            this.progressCallback.onTemplateLoaded(t);
        }
    }

    @Override
    protected void onPostExecute(List<Template> templates) {
        // The callback receives the scan list from doInBackground, not the deduplicated progress
        // order.
        if (this.callback != null) this.callback.onTemplatesLoaded(templates);
    }
}
