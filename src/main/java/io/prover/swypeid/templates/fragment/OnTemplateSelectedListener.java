/*
 * Receives the view that triggered a choice and the chosen template, which may be null.
 */
package io.prover.swypeid.templates.fragment;

import android.view.View;

import io.prover.swypeid.templates.Template;

public interface OnTemplateSelectedListener {
    void onTemplateSelected(View sender, Template selectedTemplate);
}
