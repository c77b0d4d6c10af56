/*
 * Shows a QR code built from an order result inside a layout, and reveals or hides the layout with
 * a clip that grows from or shrinks to its centre. The constructor finds the child views and
 * builds one animator that both show and hide reuse. setCode renders the bitmap and sets the
 * message text. show runs the animator forward, hide runs it in reverse, and the end listener sets
 * the final visibility from the fraction reached.
 */
package io.prover.clapperboard.view;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import io.nayuki.qrcodegen.QrCode;
import io.prover.common.R;
import io.prover.common.transport.IQrCodeOrderResult;
import io.prover.common.util.BigIntegers;
import io.prover.common.util.SimpleAnimatorListener;

public class QrCodeViewHolder {

    private final ConstraintLayout root;
    private final ImageView qrCodeImage;
    private final View generatedBy;
    private final View proverLogo;
    private final ValueAnimator mShowAnimator;
    private final TextView originalText;

    public QrCodeViewHolder(ConstraintLayout root) {
        this.root = root;
        qrCodeImage = root.findViewById(R.id.qrCodeImage);
        generatedBy = root.findViewById(R.id.generatedBy);
        proverLogo = root.findViewById(R.id.proverLogo);
        originalText = root.findViewById(R.id.originalText);
        mShowAnimator = createShowAnimator(root, new Handler(Looper.getMainLooper()));
    }

    /**
     * Clip example: a 200x100 view at value 0.5 gives half sizes 51 and 26, so the clip is
     * (49,24)-(151,76). At value 0 the added 1 still leaves a 2x2 clip at the centre.
     */
    private static ValueAnimator createShowAnimator(View view, Handler handler) {
        Rect clipRect = new Rect();
        ValueAnimator showAnimator = ValueAnimator
                .ofFloat(0f, 1.f)
                .setDuration(400);
        showAnimator.addUpdateListener((animation) -> {
            float value = ((float) animation.getAnimatedValue());
            int halfWidth = view.getWidth() / 2;
            int halfHeight = view.getHeight() / 2;
            int halfClipWidth = 1 + (int) (halfWidth * value);
            int halfClipHeight = 1 + (int) (halfHeight * value);
            clipRect.set(
                    halfWidth - halfClipWidth,
                    halfHeight - halfClipHeight,
                    halfWidth + halfClipWidth,
                    halfHeight + halfClipHeight
            );
            view.setClipBounds(clipRect);
        });

        showAnimator.addListener(new SimpleAnimatorListener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // A reversed run ends near fraction 0, so the view becomes GONE. A forward run
                // ends at 1, so it stays VISIBLE. The change is posted to the main-looper handler.
                boolean gone = showAnimator.getAnimatedFraction() < 0.5f;
                handler.post(() -> view.setVisibility(gone? View.GONE: View.VISIBLE));
            }
        });
        return showAnimator;
    }

    public void setCode(IQrCodeOrderResult qrCodeOrderResult) {
        originalText.setText(qrCodeOrderResult.getMessage());
        // The bytes are read as an unsigned big integer and written in base 10, which gives the
        // digits-only text that numeric encoding needs.
        QrCode qrCode = QrCode.encodeNumeric(
                BigIntegers.fromUnsignedByteArray(qrCodeOrderResult.getQrCodeBytes()).toString(10),
                QrCode.Ecc.QUARTILE);
        DisplayMetrics dm = root.getResources().getDisplayMetrics();

        int marginDimen = 16;
        // 16 dp is converted to pixels, for example 32 px at density 2.
        int margin = (int) (marginDimen * dm.density);
        int squareSize = Math.min(dm.widthPixels, dm.heightPixels) - 2 * margin;
        // Integer division. For example, with 1016 px and 41 modules the scale is 24 px per
        // module, and the leftover pixels are dropped.
        int moduleScale = squareSize / qrCode.size;
        VectorDrawableCompat logo = VectorDrawableCompat.create(root.getResources(), R.drawable.ic_prover_qrcode, null);
        logo.setBounds(0, 0, logo.getIntrinsicWidth(), logo.getIntrinsicHeight());
        Bitmap qrImage = qrCode.toImage(moduleScale, 0, Bitmap.Config.ARGB_8888, logo, null);
        qrCodeImage.setImageBitmap(qrImage);
    }

    public void show() {
        // The view is made visible before the animator starts, so the clip updates act on a shown
        // view.
        root.setVisibility(View.VISIBLE);
        mShowAnimator.start();
    }


    public void hide() {
        // If the view is already hidden, reversing is skipped.
        if (root.getVisibility() != View.VISIBLE) {
            return;
        }
        mShowAnimator.reverse();
    }


}
