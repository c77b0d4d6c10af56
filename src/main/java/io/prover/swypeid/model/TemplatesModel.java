/*
 * Keeps the current template, whether it is a test one, and the recording and swype-interface
 * flags, and derives from them whether the step pager shows. Each setter that can change that
 * result ends in updatePagerVisibility, which posts only when the derived value differs from the
 * last one posted, so listeners get transitions and never repeats. Setting a template or starting
 * a recording resets the page to 0. Page changes reported by the pager are posted as old and new
 * positions only when they differ. All three listener lists post through the handler given to the
 * constructor.
 */
package io.prover.swypeid.model;

import android.os.Handler;

import io.prover.common.model.ListenerList1;
import io.prover.common.model.ListenerList2Int;
import io.prover.swypeid.templates.Template;

/**
 * The template of shooting steps a mission follows. Its step pager is shown while a video with a
 * template is recorded and the swype code is not on screen, or all the time for a test template
 * (training); the pager reports the step the user is on.
 */
public class TemplatesModel {

    public interface OnTemplateSetListener {
        void onTemplateSet(Template template);
    }

    public interface OnTemplatePagerVisibilityChangeListener {
        void onTemplatePagerVisibilityChange(boolean visible);
    }

    public interface OnTemplatePageChangeListener {
        void onTemplatePageChange(int oldPosition, int newPosition);
    }

    public final ListenerList1<OnTemplateSetListener, Template> onTemplateSet;
    public final ListenerList1<OnTemplatePagerVisibilityChangeListener, Boolean> onTemplatePagerVisibilityChange;
    public final ListenerList2Int<OnTemplatePageChangeListener> onTemplatePageChange;

    private Template template;
    private boolean testTemplate;
    private boolean recording;
    private boolean swypeInterfaceVisible;
    /**
     * The last visibility posted; updatePagerVisibility compares against it to drop repeated
     * events.
     */
    private boolean pagerVisible;
    private int page;

    TemplatesModel(Handler handler) {
        onTemplateSet = new ListenerList1<>(handler, OnTemplateSetListener::onTemplateSet);
        onTemplatePagerVisibilityChange = new ListenerList1<>(handler, OnTemplatePagerVisibilityChangeListener::onTemplatePagerVisibilityChange);
        onTemplatePageChange = new ListenerList2Int<>(handler, OnTemplatePageChangeListener::onTemplatePageChange);
    }

    public void setTemplate(Template template) {
        set(template, false);
    }

    /**
     * A template whose pager is shown without recording; null hides it.
     */
    public void setTestTemplate(Template template) {
        set(template, true);
    }

    private void set(Template template, boolean test) {
        this.template = template;
        this.testTemplate = test;
        // The reset to page 0 posts no page-change event; a new template always starts on its
        // first step.
        page = 0;
        // Posted even for a null template, so listeners also learn when the template is cleared.
        onTemplateSet.postNotifyEvent(template);
        updatePagerVisibility();
    }

    /**
     * count is not used; reporting the same position again posts nothing.
     */
    public void onTemplatePageChanged(int position, int count) {
        int old = page;
        page = position;
        if (old != position) {
            onTemplatePageChange.postNotifyEvent(old, position);
        }
    }

    public boolean isTemplatePagerVisible() {
        return pagerVisible;
    }

    public boolean shouldShowTemplatesPager() {
        // && binds tighter than ||. A test template shows whatever the other flags are. A normal
        // template with recording true and the swype interface visible gives false, and it gives
        // true once the interface hides.
        return template != null && (testTemplate || recording && !swypeInterfaceVisible);
    }

    void setRecording(boolean recording) {
        this.recording = recording;
        // Only the start of a recording rewinds the steps; stopping keeps the page where it was.
        if (recording) {
            page = 0;
        }
        updatePagerVisibility();
    }

    void setSwypeInterfaceVisible(boolean visible) {
        swypeInterfaceVisible = visible;
        updatePagerVisibility();
    }

    private void updatePagerVisibility() {
        boolean visible = shouldShowTemplatesPager();
        if (visible != pagerVisible) {
            pagerVisible = visible;
            onTemplatePagerVisibilityChange.postNotifyEvent(visible);
        }
    }
}
