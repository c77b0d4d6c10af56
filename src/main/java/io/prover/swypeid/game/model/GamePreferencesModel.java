package io.prover.swypeid.game.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;

import io.prover.cameralib.camera2.Size;
import io.prover.swypeid.model.PreferencesModel;

import java.util.Collections;
import java.util.List;

public class GamePreferencesModel extends PreferencesModel {

    public GamePreferencesModel(Context context) {
        super(context);
    }

    /**
     * @return suggestion for preferred video resolution. May return null if unknown.
     */
    @Override
    public Size getPreferredSize(String cameraId) {

        // The saved per-camera choice always wins over a computed suggestion. The "game_" prefix
        // keeps these keys apart from other keys in the same preferences.
        Size preferredSize = Size.fromPreferences(preferences(), "game_resX" + cameraId, "game_resY" + cameraId);
        if (preferredSize != null) {
            return preferredSize;
        }

        List<Size> availableSizes = getAvailableCameraSizes(cameraId);
        if (availableSizes == null) {
            return null;
        }

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        Size screenSize = new Size(metrics.widthPixels, metrics.heightPixels);
        // The screen size is turned to the orientation of the camera list so that ratios are
        // compared like with like.
        screenSize = screenSize.toOrientation(Size.listOrientation(availableSizes));

        Collections.sort(availableSizes, new Size.CameraSizeRatioComparator(screenSize.ratio));

        // Trying to find things FullHD or lower
        for (Size suggestedSize: availableSizes) {
            // Both sides must be under 1920, so 1920x1080 is skipped. The list is sorted by ratio,
            // so the first hit is the closest-ratio size that fits.
            if (suggestedSize.width < 1920 && suggestedSize.height < 1920) {
                return suggestedSize;
            }
        }

        // If not found - use resolution with minimal aspect ratio difference
        return availableSizes.get(0);

    }

    /**
     * Saves preferred size, if differs from previous one
     */
    @Override
    public void savePreferredSize(String cameraId, Size size) {
        SharedPreferences sharedPreferences = preferences();

        String keyX = "game_resX"+cameraId;
        String keyY = "game_resY"+cameraId;


        Size oldPreferred = Size.fromPreferences(sharedPreferences, keyX, keyY);
        // A rotated copy of the stored size, such as 1080x1920 against 1920x1080, counts as equal
        // and is not written again.
        if (!size.equalsIgnoringRotation(oldPreferred)) {
            // Save only if it does not matches what it was before
            SharedPreferences.Editor editor = sharedPreferences.edit();
            size.saveToPreferences(editor, keyX, keyY);
            editor.apply();
        }
    }

    @Override
    public void reloadPreferences() {
        super.reloadPreferences();
        // After every reload, a visualHintMode of 0 is replaced by 1 in the game.
        if (visualHintMode==0) {
            visualHintMode=1;
        }
    }
}
