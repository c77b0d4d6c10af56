/*
 * Feeds a ViewPager with one page per Action step of a template, plus a trailing null page when
 * showEmptyPlaceholder is set. Each instantiated page is a TemplateStepPageHolder, which serves as
 * the page key. It is kept in a position-indexed map until destroyItem drops it, so getViewHeight
 * can report heights only for pages that currently exist.
 */
package io.prover.swypeid.templates.view;

import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import io.prover.swypeid.templates.TemplateStep;
import io.prover.swypeid.templates.TranslatedTemplate;
import io.prover.swypeid.templates.view.holder.TemplateStepPageHolder;

import java.util.ArrayList;
import java.util.List;

public class TemplateStepsPagerAdapter extends PagerAdapter {
    private final List<TemplateStep> steps = new ArrayList<>();
    private final SparseArray<TemplateStepPageHolder> viewHolders = new SparseArray<>();

    public TemplateStepsPagerAdapter(TranslatedTemplate template, boolean showEmptyPlaceholder) {
        // Only Action steps become pages; CameraSelection and Info steps are skipped.
        for (TemplateStep step : template.steps) {
            switch (step.type) {
                case CameraSelection:
                case Info:
                    break;

                case Action:
                    steps.add(step);
                    break;
            }
        }

        if (showEmptyPlaceholder) {
            // A null step marks the placeholder page; getItem and setStep receive null at that
            // position.
            steps.add(null);
        }
    }

    @Override
    public int getCount() {
        return steps.size();
    }

    public TemplateStep getItem(int position) {
        return steps.get(position);
    }

    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        TemplateStepPageHolder holder = TemplateStepPageHolder.inflate(container);
        holder.setStep(steps.get(position));
        // Stored so getViewHeight can reach live pages; the holder itself is the key object
        // ViewPager passes back to isViewFromObject and destroyItem.
        viewHolders.put(position, holder);
        return holder;
    }

    @Override
    public boolean isViewFromObject(View view, Object obj) {
        return obj instanceof TemplateStepPageHolder && ((TemplateStepPageHolder) obj).root == view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        if (object instanceof TemplateStepPageHolder) {
            container.removeView(((TemplateStepPageHolder) object).root);
            // Dropping the entry makes getViewHeight return 0 for pages that have been destroyed.
            viewHolders.remove(position);
        }
    }

    public int getViewHeight(int position) {
        TemplateStepPageHolder holder = viewHolders.get(position);
        // Returns 0 for a position with no live page, including one that was never instantiated.
        return holder == null ? 0 : holder.getViewHeight();
    }
}
