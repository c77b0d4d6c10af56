package io.prover.swypeid.templates;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.util.Consumer;

/**
 * Opens one template by its id in the background and hands it to the callback on the main thread.
 * When it cannot be opened, the error goes to the onError consumer if one is set, else the
 * callback gets null.
 */
public class TemplateLoader extends AsyncTask<Object, Object, Template> {
    public interface TemplateLoadedCallback {
        void onTemplateLoaded(@Nullable Template template);
    }

    private static final String TAG = "TemplateLoader";

    private final Context context;
    private final String templateId;
    private final TemplateLoadedCallback callback;
    private Consumer<Exception> errorCallback;
    private Exception error;

    public TemplateLoader(Context context, String templateId, TemplateLoadedCallback callback) {
        this.context = context.getApplicationContext();
        this.templateId = templateId;
        this.callback = callback;
    }

    public TemplateLoader onError(Consumer<Exception> errorCallback) {
        this.errorCallback = errorCallback;
        return this;
    }

    @Override
    protected Template doInBackground(Object... objects) {
        try {
            return Template.open(context, templateId);
        } catch (Exception e) {
            Log.w(TAG, "can't open template " + templateId, e);
            error = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(Template template) {
        if (error != null && errorCallback != null) {
            errorCallback.accept(error);
        } else {
            callback.onTemplateLoaded(template);
        }
    }
}
