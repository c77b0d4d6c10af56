/*
 * Places the camera screen's thirteen controls by screen shape and rotation, and passes window
 * insets on to each of them. Each control found under root gets its own
 * ConstraintLayoutViewAllocator. updateForScreenOrientation picks one of three layouts. The insets
 * listener set in the constructor and updateForUiVisibility both loop over the shared allocators
 * array. A new control therefore needs a field, an entry in allocators, and a placement in every
 * allocateItems method.
 */
package io.prover.swypeid.viewholder;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.ImageButton;
import android.widget.TextView;

import io.prover.cameralib.camera2.OrientationHelper;
import io.prover.swypeid.R;
import io.prover.swypeid.view.ConstraintLayoutViewAllocator;

public class ControlsAllocator {

    private final Activity activity;
    private final ViewGroup root;
    private final ConstraintLayoutViewAllocator<ImageButton> recordButton;
    private final ConstraintLayoutViewAllocator<View> settingsButton;
    private final ConstraintLayoutViewAllocator<ViewGroup> cameraControlsContainer;
    private final ConstraintLayoutViewAllocator<ViewGroup> templatePager;
    private final ConstraintLayoutViewAllocator<TextView> offerView;
    private final ConstraintLayoutViewAllocator<View> galleryButton;
    private final ConstraintLayoutViewAllocator<View> showTemplatesButton2;
    private final ConstraintLayoutViewAllocator<View> infoButton;
    private final ConstraintLayoutViewAllocator<View> gameButton;
    private final ConstraintLayoutViewAllocator<View> clapperboardButton;
    private final ConstraintLayoutViewAllocator<View> templatePagerIndicator;
    private final ConstraintLayoutViewAllocator<View> templateActorPagerIndicator;
    private final ConstraintLayoutViewAllocator<View> fpsView;
    /**
     * Holds the same thirteen helpers as the fields above, so that inset and visibility events can
     * reach every one of them in a single loop.
     */
    private final ConstraintLayoutViewAllocator[] allocators;
    /**
     * Height in dp at or above which the default layout is used whatever the orientation.
     */
    private final int MIN_HEIGHT_DP = 500;

    public ControlsAllocator(Activity activity, ViewGroup root) {
        this.activity = activity;
        this.root = root;
        this.recordButton = new ConstraintLayoutViewAllocator<>(root.findViewById(R.id.recordButton));
        this.settingsButton = new ConstraintLayoutViewAllocator<>(root.findViewById(R.id.settingsBtn));
        this.cameraControlsContainer = new ConstraintLayoutViewAllocator<>(root.findViewById(R.id.cameraControlsContainer));
        this.templatePager = new ConstraintLayoutViewAllocator<>(root.findViewById(R.id.template_pager));
        this.offerView = new ConstraintLayoutViewAllocator<>(root.findViewById(R.id.offer));
        this.galleryButton = new ConstraintLayoutViewAllocator<>(root.findViewById(R.id.galleryButton));
        this.showTemplatesButton2 = new ConstraintLayoutViewAllocator<>(root.findViewById(R.id.showTemplatesButton2));
        this.infoButton = new ConstraintLayoutViewAllocator<>(root.findViewById(R.id.infoButton));
        this.gameButton = new ConstraintLayoutViewAllocator<>(root.findViewById(R.id.gameButton));
        this.clapperboardButton = new ConstraintLayoutViewAllocator<>(root.findViewById(R.id.showClapperboardButton));
        this.templatePagerIndicator = new ConstraintLayoutViewAllocator<>(root.findViewById(R.id.indicator));
        this.templateActorPagerIndicator = new ConstraintLayoutViewAllocator<>(root.findViewById(R.id.templateActorPager));
        this.fpsView = new ConstraintLayoutViewAllocator<>(root.findViewById(R.id.fpsCounter));
        this.allocators = new ConstraintLayoutViewAllocator[]{
                recordButton,
                settingsButton,
                cameraControlsContainer,
                templatePager,
                offerView,
                galleryButton,
                showTemplatesButton2,
                infoButton,
                gameButton,
                clapperboardButton,
                templatePagerIndicator,
                templateActorPagerIndicator,
                fpsView
        };
        // Ten of the thirteen helpers animate with insets. settingsButton, infoButton and
        // cameraControlsContainer are left without it.
        recordButton.setHasInsetAnimation(true);
        gameButton.setHasInsetAnimation(true);
        galleryButton.setHasInsetAnimation(true);
        showTemplatesButton2.setHasInsetAnimation(true);
        clapperboardButton.setHasInsetAnimation(true);

        offerView.setHasInsetAnimation(true);

        templatePager.setHasInsetAnimation(true);

        templatePagerIndicator.setHasInsetAnimation(true);
        templateActorPagerIndicator.setHasInsetAnimation(true);
        fpsView.setHasInsetAnimation(true);

        // Only the two pager indicators set an inset animator gravity, BOTTOM; the others keep the
        // helper's default.
        templatePagerIndicator.setInsetAnimatorGravity(Gravity.BOTTOM);
        templateActorPagerIndicator.setInsetAnimatorGravity(Gravity.BOTTOM);

        // The listener takes over the root's own inset handling, so every inset dispatch reaches
        // all the helpers through onApplyWindowInsets.
        root.setOnApplyWindowInsetsListener((view, insets) -> ControlsAllocator.this.onApplyWindowInsets(view, insets));
    }

    /**
     * Converts the display size to dp, truncating. The default layout is used unless the screen is
     * both lower than MIN_HEIGHT_DP and wider than it is tall. Example: 2280x1080 px at density
     * 2.75 gives 829x392 dp, and 392 < 500 and 392 < 829, so a landscape layout is chosen. The
     * same screen in portrait gives a height of 829 dp, so it gets the default layout. A 2560x1600
     * tablet at density 2 is 1280x800 dp and also gets the default layout.
     */
    public void updateForScreenOrientation() {
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        int widthDp = (int)(dm.widthPixels / dm.density);
        int heightDp = (int)(dm.heightPixels / dm.density);
        if (heightDp >= MIN_HEIGHT_DP || heightDp >= widthDp) {
            allocateItemsDefault();
            return;
        }
        // An angle of 90 puts the bottom controls at the right. Any other angle the helper returns
        // gives the left-hand layout.
        if (OrientationHelper.getRotationAngle(activity) == 90) {
            allocateItemsBottomAtRight();
        } else {
            allocateItemsBottomAtLeft();
        }
    }

    /**
     * Uses relative START/END gravity and marginRelative, so the sides swap in right-to-left
     * layouts. The record button sits at the bottom centre with a 24 margin on each side. The
     * pager and offer view are tied to it through their last allocate argument.
     */
    private void allocateItemsDefault() {
        cameraControlsContainer
                .allocate(Gravity.CENTER_VERTICAL|Gravity.END);

        recordButton
                .allocate(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL)
                .margin(24, 24, 24, 24);

        templatePager
                .allocate(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, null, recordButton)
                .paddingRelative(24, 0, 24, 0);

        offerView
                .allocate(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, null, recordButton);

        // The four side buttons are centred vertically on recordButton. Gallery and showTemplates
        // are placed against gameButton and clapperboardButton through the second argument, with
        // 12 between them.
        gameButton
                .allocate(Gravity.START)
                .centerVerticalTo(recordButton)
                .marginRelative(0, 0, 0, 0);
        galleryButton
                .allocate(Gravity.START, gameButton, null)
                .centerVerticalTo(recordButton)
                .marginRelative(12, 0, 0, 0);

        clapperboardButton
                .allocate(Gravity.END)
                .centerVerticalTo(recordButton)
                .marginRelative(0, 0, 0, 0);
        showTemplatesButton2
                .allocate(Gravity.END, clapperboardButton, null)
                .centerVerticalTo(recordButton)
                .marginRelative(0, 0, 12, 0);

        settingsButton
                .allocate(Gravity.TOP|Gravity.END);

        infoButton
                .allocate(Gravity.TOP|Gravity.START);
        fpsView
                .allocate(Gravity.BOTTOM|Gravity.START);
    }

    /**
     * Landscape layout with the record button centred on the left edge. It uses absolute
     * LEFT/RIGHT, so placement follows the physical side, not the layout direction.
     */
    private void allocateItemsBottomAtLeft() {
        cameraControlsContainer
                .allocate(Gravity.CENTER_VERTICAL|Gravity.RIGHT);

        recordButton
                .allocate(Gravity.CENTER_VERTICAL|Gravity.LEFT)
                .margin(16,0,0,0);

        // The larger horizontal padding (88) is on the record button's side.
        // allocateItemsBottomAtRight mirrors this as 56/88.
        templatePager
                .allocate(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL)
                .padding(88, 0, 56, 0);

        // Centred vertically on galleryButton, which is placed just below it, so both sit on one
        // line near the bottom.
        offerView
                .allocate(Gravity.CENTER_HORIZONTAL)
                .centerVerticalTo(galleryButton);

        galleryButton
                .allocate(Gravity.BOTTOM)
                .centerHorizontalTo(recordButton)
                .margin(0, 0, 0, 16);
        showTemplatesButton2
                .allocate(Gravity.TOP|Gravity.LEFT)
                .margin(16, 16, 0, 0);

        clapperboardButton
                .allocate(Gravity.LEFT, showTemplatesButton2, null)
                .centerVerticalTo(showTemplatesButton2)
                .margin(12, 0, 0, 0);

        // Settings and info move to the right corners, opposite the record button.
        settingsButton
                .allocate(Gravity.BOTTOM|Gravity.RIGHT);

        gameButton
                .allocate(Gravity.TOP|Gravity.LEFT, galleryButton, null)
                .centerVerticalTo(galleryButton)
                .margin(12, 0,0,0);

        infoButton
                .allocate(Gravity.TOP|Gravity.RIGHT);
        fpsView
                .allocate(Gravity.BOTTOM|Gravity.START);
    }

    /**
     * Mirror image of allocateItemsBottomAtLeft: every LEFT becomes RIGHT, and the margins and
     * padding swap sides.
     */
    private void allocateItemsBottomAtRight() {
        cameraControlsContainer
                .allocate(Gravity.CENTER_VERTICAL|Gravity.LEFT);

        recordButton
                .allocate(Gravity.CENTER_VERTICAL|Gravity.RIGHT)
            .margin(0,0,16,0);

        templatePager
                .allocate(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL)
                .padding(56, 0, 88, 0);

        offerView
                .allocate(Gravity.CENTER_HORIZONTAL)
                .centerVerticalTo(galleryButton);

        galleryButton
                .allocate(Gravity.BOTTOM)
                .centerHorizontalTo(recordButton)
                .margin(0, 0, 0, 16);
        showTemplatesButton2
                .allocate(Gravity.TOP|Gravity.RIGHT)
                .margin(0, 16, 16, 0);
        clapperboardButton
                .allocate(Gravity.RIGHT, showTemplatesButton2, null)
                .centerVerticalTo(showTemplatesButton2)
                .margin(0, 0, 12, 0);
        settingsButton
                .allocate(Gravity.BOTTOM|Gravity.LEFT);
        gameButton
                .allocate(Gravity.TOP|Gravity.RIGHT, galleryButton, null)
                .centerVerticalTo(galleryButton)
                .margin(0, 0,12,0);
        infoButton
                .allocate(Gravity.TOP|Gravity.LEFT);
        fpsView
                .allocate(Gravity.BOTTOM|Gravity.START);
    }

    /**
     * hasBottom is true only when neither HIDE_NAVIGATION nor FULLSCREEN is set. In that case a
     * fresh insets pass is requested, which reaches the helpers through onApplyWindowInsets.
     * Otherwise each helper is told directly. Example: flags holding only FULLSCREEN give
     * hasBottom false, so all thirteen helpers receive false.
     */
    public void updateForUiVisibility(int systemUiVisibility) {
        boolean hasBottom = (systemUiVisibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0
                && (systemUiVisibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0;
        if (hasBottom) {
            root.requestApplyInsets();
            return;
        }
        // This loop is reached only when hasBottom is false, so it always passes false.
        for (ConstraintLayoutViewAllocator allocator: allocators) {
            allocator.updateForUiVisibility(hasBottom);
        }
    }

    /**
     * Every helper sees the same insets object. It is returned unconsumed, so dispatch goes on to
     * the root's children.
     */
    private WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
        for (ConstraintLayoutViewAllocator allocator: allocators) {
            allocator.onApplyWindowInsets(insets);
        }
        return insets;
    }
}
