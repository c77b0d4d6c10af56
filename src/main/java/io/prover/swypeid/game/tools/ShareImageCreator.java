/*
 * Renders a game result into a fixed 1200 by 630 pixel bitmap for sharing. The constructor
 * inflates a detached frame layout once. setGameResult then picks the logo, the background
 * drawable and the message text from the result's mode and record flag. getImage measures, lays
 * out and draws that same view tree into a new ARGB bitmap, so setGameResult should be called
 * first or the image shows whatever the views currently hold.
 */
package io.prover.swypeid.game.tools;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import io.prover.swypeid.R;
import io.prover.swypeid.game.model.GameStatsCache;

public class ShareImageCreator {

    private final FrameLayout root;
    private final ImageView logoView;
    private final TextView messageView;

    public ShareImageCreator(Context context) {
        // Inflated with no parent, so the view is never attached to a window and has to be
        // measured and laid out by hand in getImage.
        root = ((FrameLayout) LayoutInflater.from(context).inflate(R.layout.v_share_image, null, false));
        logoView = root.findViewById(R.id.logoView);
        messageView = root.findViewById(R.id.message);
    }

    public void setGameResult(GameStatsCache.GameResults result) {
        int record = (result.isNewRecord) ? R.drawable.share_logo_record : R.drawable.share_logo;
        logoView.setImageResource(record);
        root.setBackgroundResource(getBackgroundResource(result));
        messageView.setText(getMessage(result));
    }

    public Bitmap getImage() {
        // EXACTLY specs force the frame layout to 1200 by 630 whatever sizes the layout file
        // declares, so the bitmap created from the measured size has those dimensions.
        int width = View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY);
        int height = View.MeasureSpec.makeMeasureSpec(630, View.MeasureSpec.EXACTLY);
        root.measure(width, height);
        root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());

        Bitmap bitmap = Bitmap.createBitmap(root.getMeasuredWidth(), root.getMeasuredHeight(),
                Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0x00000000);

        Canvas canvas = new Canvas(bitmap);
        Drawable bgDrawable = root.getBackground();
        // Without a background drawable the canvas is filled white first, so the shared image is
        // not left transparent.
        if (bgDrawable != null) {
            bgDrawable.draw(canvas);
        } else {
            canvas.drawColor(Color.WHITE);
        }
        root.draw(canvas);

        return bitmap;
    }

    private int getBackgroundResource(GameStatsCache.GameResults result) {
        // Modes not listed here fall through to the plain normal background after the switch, even
        // for a new record.
        switch (result.mode) {
            case InfiniteLengthIncreasingDifficulty:
                return result.isNewRecord?
                        R.drawable.share_infinite_increasing_record : R.drawable.share_infinite_increasing;
            case InfiniteLengthSwype:
                return result.isNewRecord?
                        R.drawable.share_infinite_record : R.drawable.share_infinite;
            case FixLengthSwype:
                return result.isNewRecord?
                        R.drawable.share_normal_record : R.drawable.share_normal;
        }
        return R.drawable.share_normal;
    }

    private String getMessage(GameStatsCache.GameResults result) {
        Resources resources = root.getResources();
        switch (result.mode) {
            case InfiniteLengthIncreasingDifficulty:
                // For both infinite modes the step count is passed twice: once to choose the
                // plural form and once as its format argument. A count of 5 picks the plural form
                // for 5 with 5 inserted into it, and the place among games fills the second slot.
                return resources.getString(
                        R.string.share_infinite_increasing,
                        resources.getQuantityString(R.plurals.swypes,
                                result.current.getStepCount(), result.current.getStepCount()),
                        result.current.getPlaceAmongGames());
            case InfiniteLengthSwype:
                return resources.getString(
                        R.string.share_infinite,
                        resources.getQuantityString(R.plurals.swypes,
                                result.current.getStepCount(), result.current.getStepCount()),
                        result.current.getPlaceAmongGames());
            case FixLengthSwype:
                return resources.getString(
                        R.string.share_normal,
                        result.current.getGameTime(),
                        result.current.getPlaceAmongGames());
            // Any other mode gets an empty message, which leaves the message view blank.
            default:
                return "";
        }
    }
}
