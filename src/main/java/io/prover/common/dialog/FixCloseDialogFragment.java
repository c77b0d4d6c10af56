package io.prover.common.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.annotation.StyleRes;

/**
 * A dialog fragment that lives on the back stack, so a close button's popBackStack() closes it
 * and a dialog shown over it can pop both. dismissNoBack() takes the dialog off the screen but
 * keeps its back-stack entry: when the entries above it are popped again, it shows itself again.
 */
public class FixCloseDialogFragment extends DialogFragment {

    protected final Handler handler = new Handler(Looper.getMainLooper());

    private int animationStyle;
    private int noAnimationStyle;
    private int backStackId = -1;
    private boolean hiddenNoBack;
    private boolean fullHeight;
    private FragmentManager fragmentManager;

    private final FragmentManager.OnBackStackChangedListener reshowOnTop = () -> {
        Dialog dialog = getDialog();
        if (!hiddenNoBack || dialog == null || fragmentManager == null) {
            return;
        }
        int count = fragmentManager.getBackStackEntryCount();
        if (count > 0 && fragmentManager.getBackStackEntryAt(count - 1).getId() == backStackId) {
            hiddenNoBack = false;
            dialog.getWindow().setWindowAnimations(animationStyle);
            dialog.show();
        }
    };

    /**
     * Shows the dialog as a new back-stack entry, with animationStyle's window animations;
     * noAnimationStyle is used when it is taken away by dismissNoBack(). Returns false, and shows
     * nothing, when the fragment manager can no longer commit (its state is saved) or a dialog of
     * this class is already shown, e.g. after a double tap. sender is the view that asked; it may
     * be null.
     */
    public boolean showFromView(FragmentManager fragmentManager, @Nullable View sender,
                                @StyleRes int animationStyle, @StyleRes int noAnimationStyle) {
        String tag = getClass().getName();
        if (fragmentManager.isDestroyed() || fragmentManager.findFragmentByTag(tag) != null) {
            return false;
        }
        this.animationStyle = animationStyle;
        this.noAnimationStyle = noAnimationStyle;
        try {
            backStackId = show(fragmentManager.beginTransaction().addToBackStack(tag), tag);
        } catch (IllegalStateException e) {
            // commit() after the activity saved its state
            return false;
        }
        this.fragmentManager = fragmentManager;
        fragmentManager.addOnBackStackChangedListener(reshowOnTop);
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            animationStyle = savedInstanceState.getInt("animationStyle");
            noAnimationStyle = savedInstanceState.getInt("noAnimationStyle");
            backStackId = savedInstanceState.getInt("backStackId", -1);
            hiddenNoBack = savedInstanceState.getBoolean("hiddenNoBack");
            if (backStackId != -1) {
                fragmentManager = getFragmentManager();
                fragmentManager.addOnBackStackChangedListener(reshowOnTop);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("animationStyle", animationStyle);
        outState.putInt("noAnimationStyle", noAnimationStyle);
        outState.putInt("backStackId", backStackId);
        outState.putBoolean("hiddenNoBack", hiddenNoBack);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().setWindowAnimations(hiddenNoBack ? noAnimationStyle : animationStyle);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // DialogFragment shows its dialog on every start; one taken away by dismissNoBack stays
        // away until its entry is on top again.
        if (hiddenNoBack && getDialog() != null) {
            getDialog().hide();
        }
        if (fullHeight) {
            applyFullHeight();
        }
    }

    /**
     * Takes the dialog off the screen at once, leaving its back-stack entry in place.
     */
    protected void dismissNoBack() {
        Dialog dialog = getDialog();
        if (dialog != null) {
            hiddenNoBack = true;
            dialog.getWindow().setWindowAnimations(noAnimationStyle);
            dialog.hide();
        }
    }

    /**
     * Makes the dialog window as high as the screen allows.
     */
    protected void setFullHeightDialog() {
        fullHeight = true;
        applyFullHeight();
    }

    private void applyFullHeight() {
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.getWindow().setLayout(dialog.getWindow().getAttributes().width,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public void onDestroyView() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        if (fragmentManager != null) {
            fragmentManager.removeOnBackStackChangedListener(reshowOnTop);
        }
        super.onDestroy();
    }
}
