package io.prover.swypeid.templates;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;

import io.prover.common.util.UtilFile;
import io.prover.swypeid.util.SvgDrawable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A shooting template (.phdt file, JSON): an optional SVG icon and one translation per locale.
 * <pre>
 * {"icon": "&lt;svg ...&gt;...&lt;/svg&gt;",
 *  "translations": {"en": {"title": "...", "participants": ["A", "B"], "requirements": ["..."],
 *      "steps": [{"type": "Info" | "CameraSelection" | "Action", "participant": 0, "text": "{1} ..."}]}}}
 * </pre>
 * "participant" (Action steps) is an index into participants; {n} in a text stands for the name
 * of participant n. The id is the file's place: "assets:" or "files:" and the path relative to the
 * assets root or to the app's files folder.
 */
public class Template {
    private static final String TAG = "Template";
    private static final String ID_ASSETS = "assets:";
    private static final String ID_FILES = "files:";
    private static final String ID_RESOURCES = "resources:";

    public final String templateId;
    public final boolean isAssets;
    @Nullable
    public final String relativeFilePath;
    public final List<TranslatedTemplate> templates;
    @Nullable
    private final Drawable drawable;
    private boolean latestUsedTemplate;

    public Template(JSONObject json, Resources resources, @Nullable String relPath, boolean isAssets) throws JSONException {
        this.isAssets = isAssets;
        this.relativeFilePath = relPath;
        this.templateId = relPath == null ? null : composeTemplateId(relPath, isAssets);
        String icon = json.optString("icon", null);
        if (icon != null) {
            try {
                drawable = new SvgDrawable(SVG.getFromString(icon), resources.getDisplayMetrics().density);
            } catch (SVGParseException e) {
                throw new JSONException("icon: " + e.getMessage());
            }
        } else {
            drawable = null;
        }
        JSONObject translations = json.getJSONObject("translations");
        List<TranslatedTemplate> list = new ArrayList<>();
        for (Iterator<String> it = translations.keys(); it.hasNext(); ) {
            String locale = it.next();
            list.add(new TranslatedTemplate(translations.getJSONObject(locale), Locale.forLanguageTag(locale), drawable));
        }
        if (list.isEmpty()) {
            throw new JSONException("no translations");
        }
        this.templates = Collections.unmodifiableList(list);
    }

    private Template(String templateId, boolean isAssets, @Nullable String relPath, List<TranslatedTemplate> templates, @Nullable Drawable drawable) {
        this.templateId = templateId;
        this.isAssets = isAssets;
        this.relativeFilePath = relPath;
        this.templates = templates;
        this.drawable = drawable;
    }

    public static String composeTemplateId(String relPath, boolean isAssets) {
        return (isAssets ? ID_ASSETS : ID_FILES) + relPath;
    }

    /**
     * Reads the template that templateId names, from the assets or from the files folder.
     */
    public static Template open(Context context, String templateId) throws IOException, JSONException {
        boolean isAssets = templateId.startsWith(ID_ASSETS);
        if (!isAssets && !templateId.startsWith(ID_FILES)) {
            throw new FileNotFoundException(templateId);
        }
        String relPath = templateId.substring((isAssets ? ID_ASSETS : ID_FILES).length());
        try (InputStream is = isAssets ? context.getAssets().open(relPath)
                : new FileInputStream(new File(context.getFilesDir(), relPath))) {
            return new Template(new JSONObject(UtilFile.readFully(is)), context.getResources(), relPath, isAssets);
        }
    }

    /**
     * Reads every file with the extension directly in folder (of the assets or of the files
     * folder), in name order; a file that is not a template is skipped. Each template also goes
     * to callback as it is read.
     */
    public static List<Template> loadTemplates(Context context, boolean isAssets, String folder, String extension,
                                               @Nullable TemplateLoader.TemplateLoadedCallback callback) {
        List<Template> ret = new ArrayList<>();
        String[] names;
        try {
            names = isAssets ? context.getAssets().list(folder) : new File(context.getFilesDir(), folder).list();
        } catch (IOException e) {
            names = null;
        }
        if (names == null) {
            return ret;
        }
        Arrays.sort(names);
        for (String name : names) {
            // entries of subfolders (a listing may give them as paths) are not read
            if (!name.endsWith(extension) || name.contains("/")) {
                continue;
            }
            String relPath = folder.isEmpty() ? name : folder + "/" + name;
            try {
                Template template = open(context, composeTemplateId(relPath, isAssets));
                ret.add(template);
                if (callback != null) {
                    callback.onTemplateLoaded(template);
                }
            } catch (IOException | JSONException e) {
                Log.w(TAG, "not a template: " + relPath, e);
            }
        }
        return ret;
    }

    /**
     * A template of Action steps without participants, in the current locale, from string
     * resources; title 0 leaves the title empty.
     */
    public static Template composeFromResources(Context context, String id, @StringRes int title, @StringRes int... steps) {
        Resources res = context.getResources();
        List<TemplateStep> stepList = new ArrayList<>();
        for (int step : steps) {
            stepList.add(new TemplateStep(TemplateStep.Type.Action, -1, res.getString(step), Collections.emptyList()));
        }
        TranslatedTemplate translated = new TranslatedTemplate(title == 0 ? "" : res.getString(title),
                res.getConfiguration().locale, stepList);
        return new Template(ID_RESOURCES + id, true, null, Collections.singletonList(translated), null);
    }

    /**
     * The translation in the language of the resources' locale, else the English one.
     */
    public TranslatedTemplate templateForCurrentLocale(Resources resources) {
        String language = resources.getConfiguration().locale.getLanguage();
        for (TranslatedTemplate t : templates) {
            if (t.locale.getLanguage().equals(language)) {
                return t;
            }
        }
        return templateForEn();
    }

    /**
     * The English translation, else the first one.
     */
    public TranslatedTemplate templateForEn() {
        for (TranslatedTemplate t : templates) {
            if (t.locale.getLanguage().equals(Locale.ENGLISH.getLanguage())) {
                return t;
            }
        }
        return templates.get(0);
    }

    /**
     * The same template as a user template at relPath (under the files folder).
     */
    public Template rename(String relPath) {
        return new Template(composeTemplateId(relPath, false), false, relPath, templates, drawable);
    }

    public boolean isLatestUsedTemplate() {
        return latestUsedTemplate;
    }

    public void setLatestUsedTemplate(boolean latestUsedTemplate) {
        this.latestUsedTemplate = latestUsedTemplate;
    }

    @Nullable
    public Drawable getDrawable() {
        return drawable;
    }
}
