package io.prover.swypeid.templates;

import android.graphics.drawable.Drawable;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One language of a template: title, participants' names, requirements and steps.
 */
public class TranslatedTemplate {
    public final String title;
    public final List<String> participants;
    public final List<String> requirements;
    public final List<TemplateStep> steps;
    @Nullable
    public final Drawable icon;
    public final Locale locale;

    TranslatedTemplate(JSONObject json, Locale locale, @Nullable Drawable icon) throws JSONException {
        this.locale = locale;
        this.icon = icon;
        this.title = json.getString("title");
        this.participants = strings(json.optJSONArray("participants"));
        this.requirements = strings(json.optJSONArray("requirements"));
        JSONArray stepsJson = json.getJSONArray("steps");
        List<TemplateStep> steps = new ArrayList<>();
        for (int i = 0; i < stepsJson.length(); i++) {
            steps.add(new TemplateStep(stepsJson.getJSONObject(i), participants));
        }
        this.steps = Collections.unmodifiableList(steps);
    }

    TranslatedTemplate(String title, Locale locale, List<TemplateStep> steps) {
        this.title = title;
        this.locale = locale;
        this.steps = Collections.unmodifiableList(steps);
        this.participants = Collections.emptyList();
        this.requirements = Collections.emptyList();
        this.icon = null;
    }

    private static List<String> strings(@Nullable JSONArray array) throws JSONException {
        List<String> ret = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                ret.add(array.getString(i));
            }
        }
        return Collections.unmodifiableList(ret);
    }
}
