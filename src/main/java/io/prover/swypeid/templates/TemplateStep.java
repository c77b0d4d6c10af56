package io.prover.swypeid.templates;

import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;

import androidx.annotation.Nullable;

import io.prover.swypeid.R;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One step of a translated template. An Action step may name the participant who acts
 * (participantN, -1 for none); Info and CameraSelection steps are notes shown in the details only.
 */
public class TemplateStep {
    public enum Type {
        Action,
        Info,
        CameraSelection
    }

    private static final Pattern PLACEHOLDER = Pattern.compile("\\{(\\d+)\\}");

    public final Type type;
    @Nullable
    public final String participant;
    public final int participantN;
    private final String text;
    private final List<String> participants;

    TemplateStep(JSONObject json, List<String> participants) throws JSONException {
        try {
            this.type = Type.valueOf(json.getString("type"));
        } catch (IllegalArgumentException e) {
            throw new JSONException("unknown step type " + json.getString("type"));
        }
        this.participantN = json.optInt("participant", -1);
        if (participantN >= participants.size()) {
            throw new JSONException("no participant " + participantN);
        }
        this.participant = participantN < 0 ? null : participants.get(participantN);
        this.text = json.getString("text");
        this.participants = participants;
    }

    TemplateStep(Type type, int participantN, String text, List<String> participants) {
        this.type = type;
        this.participantN = participantN;
        this.participant = participantN < 0 ? null : participants.get(participantN);
        this.text = text;
        this.participants = participants;
    }

    /**
     * The text with each {n} replaced by participant n's name in bold; a number without a
     * participant becomes "participant n".
     */
    public CharSequence formattedStepText(Resources resources) {
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        Matcher m = PLACEHOLDER.matcher(text);
        int last = 0;
        while (m.find()) {
            ssb.append(text, last, m.start());
            int n = Integer.parseInt(m.group(1));
            String name = n < participants.size() ? participants.get(n)
                    : resources.getString(R.string.templateParticipantN, n + 1);
            int start = ssb.length();
            ssb.append(name);
            ssb.setSpan(new StyleSpan(Typeface.BOLD), start, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            last = m.end();
        }
        ssb.append(text, last, text.length());
        return ssb;
    }
}
