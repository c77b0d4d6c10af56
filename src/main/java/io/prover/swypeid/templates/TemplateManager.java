/*
 * Keeps the id of the most recently used template in the default shared preferences and loads
 * templates for callers. loadLatestUsedTemplate reports that template or null, and clears the
 * stored id when loading it fails. loadTemplates starts a background TemplatesLoader over the
 * "templates" files folder and the asset root and passes it the stored id to flag. It returns a
 * TemplatesLoaderTask that buffers results, so callbacks can be attached after loading has begun.
 * delete removes only non-asset templates that have a file path.
 */
package io.prover.swypeid.templates;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.annotation.Nullable;

import io.prover.swypeid.templates.TemplateLoader.TemplateLoadedCallback;
import io.prover.swypeid.templates.TemplatesLoader.TemplatesLoadedCallback;

import org.jetbrains.annotations.NotNull;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TemplateManager {
    private final Context context;
    private static final String KEY_LATEST_TEMPLATE = "latestUsedTemplate";

    public TemplateManager(Context context) {
        this.context = context;
    }

    public static void saveLatestTemplate(Context context, Template latestUsedTemplate) {
        // apply writes the id asynchronously, so a read straight after this call still sees the
        // new value in memory.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(KEY_LATEST_TEMPLATE, latestUsedTemplate.templateId)
                .apply();
    }

    public static void loadLatestUsedTemplate(Context context, TemplateLoadedCallback callback) {
        @Nullable String latestTemplate = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_LATEST_TEMPLATE, null);
        // Posting through the main looper delivers null results on the main thread, after this
        // method has returned, rather than inside the call.
        @NotNull Handler handler = new Handler(Looper.getMainLooper());
        if (latestTemplate == null) {
            handler.post(() -> callback.onTemplateLoaded(null));
        } else {
            // A successful load is reported through the callback handed to TemplateLoader; only
            // the error path is handled here.
            new TemplateLoader(context, latestTemplate, callback)
                    .onError((exception) -> {
                        // clear the bad id
                        PreferenceManager.getDefaultSharedPreferences(context).edit()
                                .remove(KEY_LATEST_TEMPLATE)
                                .apply();
                        // The stored id is cleared first, so later calls skip the failed load and
                        // report null straight away.
                        handler.post(() -> callback.onTemplateLoaded(null));
                    })
                    .execute();
        }
    }

    public TemplatesLoaderTask loadTemplates() {
        @Nullable String latestTemplate = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_LATEST_TEMPLATE, null);

        final TemplatesLoaderTask ret = new TemplatesLoaderTask();

        // An empty assets folder means the asset root. The thread pool executor lets this run
        // alongside other AsyncTasks instead of queueing on the serial default.
        new TemplatesLoader(context, "", "templates", ".phdt")
                .setLatestTemplateId(latestTemplate)
                .progress(ret::onLoaded)
                .done(ret::onDone)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // Returned before any template has loaded, so callers attach progress and done on it
        // afterwards.
        return ret;
    }

    public boolean delete(Template t) {
        // Asset templates are never deleted and report false.
        if (t.isAssets) return false;
        if (t.relativeFilePath != null) {
            // File.delete also returns false when the file is already missing.
            return new File(this.context.getFilesDir(), t.relativeFilePath).delete();
        }
        return false;
    }

    /**
     * Gathers each template the loader publishes, in publish order, and forwards it live to the
     * progress callback if one is set.
     */
    public static class TemplatesLoaderTask {
        private final List<Template> collector = new ArrayList<>();
        private TemplateLoadedCallback progressCallback;
        private TemplatesLoadedCallback resultCallback;
        boolean done = false;

        /**
         * A late subscriber first gets every template gathered so far, replayed in order, but only
         * while loading is still running. Unlike done, this does not return the task.
         */
        public void progress(TemplateLoadedCallback progressCallback) {
            this.progressCallback = progressCallback;
            if (progressCallback != null && !done) {
                for (Template template : collector) {
                    progressCallback.onTemplateLoaded(template);
                }
            }
        }

        public TemplatesLoaderTask done(TemplatesLoadedCallback resultCallback) {
            this.resultCallback = resultCallback;
            return this;
        }

        /**
         * Null templates are dropped and neither stored nor forwarded.
         */
        void onLoaded(Template template) {
            if (template != null) {
                collector.add(template);
                if (this.progressCallback != null) {
                    this.progressCallback.onTemplateLoaded(template);
                }
            }
        }

        /**
         * The loader's own list is ignored and the gathered one is reported instead; it starts
         * with the latest-used template and holds it only once. A result callback set after this
         * has run is never called.
         */
        void onDone(List<Template> ignore) {
            this.done = true;
            if (this.resultCallback != null) {
                this.resultCallback.onTemplatesLoaded(collector);
            }
        }
    }
}
