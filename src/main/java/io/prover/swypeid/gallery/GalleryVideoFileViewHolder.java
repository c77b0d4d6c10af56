/*
 * Binds one gallery row: a thumbnail loaded with Glide, the video's duration, an optional pair of
 * check widgets and a colored dot for a stored verification result. setVideoFile starts the
 * duration and verification lookups, which answer later. Each answer is applied only if the holder
 * is still bound to the same VideoFile, because recycled holders are rebound to other files. A tap
 * opens the video in ShowVideoActivity. Long presses and check changes go to listeners set by the
 * adapter, along with the position saved at bind time.
 */
package io.prover.swypeid.gallery;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import io.prover.common.util.ThrottleClick;
import io.prover.common.v1.transport.api2.verification.responce.VerificationResultReply;
import io.prover.common.view.CheckableImageButton;
import io.prover.common.view.TypedViewHolder;
import io.prover.swypeid.R;
import io.prover.swypeid.greendao.model.VideoFileData;
import io.prover.swypeid.model.VideoFileDataKeeper;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class GalleryVideoFileViewHolder extends TypedViewHolder {
    private final ImageView imageView;
    private final TextView infoView;
    private int position;
    private VideoFile videoFile;
    private final View checkedStateView;
    private OnItemLongClickListener onLongClickListener;
    private OnVideoFileCheckChangedListener videoFileCheckChangedListener;
    private final CheckableImageButton checkBorder;
    private final CheckBox checkMark;
    private final VideoFileDataKeeper videoDataKeeper;
    private GradientDrawable stateDrawable = null;

    private static final int COLOR_FINE = 0xff7ed321;
    private static final int COLOR_BAD = 0xffe31e24;
    private static final int COLOR_NORM = 0xfff8e71c;

    public GalleryVideoFileViewHolder(ViewGroup parent, int layoutResId, VideoFileDataKeeper videoDataKeeper) {
        // Always inflates the item layout; layoutResId only becomes the holder's type.
        super(inflateView(parent, R.layout.p_gallery_item), layoutResId);
        this.videoDataKeeper = videoDataKeeper;
        imageView = itemView.findViewById(R.id.imageView);
        infoView = itemView.findViewById(R.id.infoView);
        checkBorder = itemView.findViewById(R.id.checkBorder);
        checkMark = itemView.findViewById(R.id.checkMark);
        checkedStateView = itemView.findViewById(R.id.checkedState);
        // Both widgets share one handler, so toggling either one brings the other to the same
        // state.
        checkBorder.setOnCheckedChangeListener((btn, checked) -> onCheckChanged(checked));
        checkMark.setOnCheckedChangeListener((btn, checked) -> onCheckChanged(checked));

        imageView.setOnClickListener(new ThrottleClick(this::openVideo));
        imageView.setOnLongClickListener(this::onLongClick);
    }

    private boolean onLongClick(View view) {
        if (onLongClickListener != null) {
            onLongClickListener.onItemLongClick(videoFile, position);
        }
        // Returning true consumes the long press, so the tap handler does not also run.
        return true;
    }

    private void onCheckChanged(boolean checked) {
        checkMark.setChecked(checked);
        checkBorder.setChecked(checked);

        if (videoFileCheckChangedListener != null) {
            // The reported state is read back from checkBorder after both widgets were set.
            videoFileCheckChangedListener.onVideoFileCheckChanged(videoFile, position, checkBorder.isChecked());
        }
    }

    private void openVideo(View view) {
        // Ignored while no file is bound; otherwise the file's Uri is passed to the player as the
        // intent data.
        if (videoFile != null) {
            Context context = imageView.getContext();
            Intent intent = new Intent(context, ShowVideoActivity.class);
            intent.setData(videoFile.getUri());
            context.startActivity(intent);
        }
    }

    public GalleryVideoFileViewHolder setVideoFileCheckChangedListener(OnVideoFileCheckChangedListener listener) {
        this.videoFileCheckChangedListener = listener;
        return this;
    }

    public GalleryVideoFileViewHolder setOnLongClickListener(OnItemLongClickListener listener) {
        this.onLongClickListener = listener;
        return this;
    }

    public void setVideoFile(VideoFile videoFile, int position, boolean showCheckBox, boolean isChecked) {
        this.videoFile = videoFile;
        this.position = position;
        // Hidden on every bind, so a recycled holder does not show the previous file's mark before
        // this file's result arrives.
        checkedStateView.setVisibility(View.GONE);
        // A null file clears the image and text and hides both check widgets.
        if (videoFile == null) {
            imageView.setImageDrawable(null);
            infoView.setText("");
            checkBorder.setVisibility(View.GONE);
            checkMark.setVisibility(View.GONE);
        } else {
            checkBorder.setVisibility(showCheckBox ? View.VISIBLE : View.GONE);
            checkMark.setVisibility(showCheckBox ? View.VISIBLE : View.GONE);
            checkBorder.setChecked(isChecked);

            videoFile.getDuration(imageView.getContext(), this::onGotDuration);
            // If the background is animatable, it runs as a loading animation until Glide reports
            // success or failure.
            Drawable bgDr = imageView.getBackground();
            if (bgDr instanceof Animatable) {
                ((Animatable) bgDr).start();
            }

            RequestListener<Drawable> requestListener = new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    if (bgDr instanceof Animatable) {
                        ((Animatable) bgDr).stop();
                    }
                    // Returning false leaves Glide's own handling in place, so Glide still sets
                    // the result itself.
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    if (bgDr instanceof Animatable) {
                        ((Animatable) bgDr).stop();
                    }
                    return false;
                }
            };
            // Zipped videos load without a reduced pass; plain files first show a thumbnail at 0.2
            // of full size. Both cache the decoded result on disk as WEBP.
            if (videoFile.isZipped()) {
                Glide.with(imageView)
                        .load(videoFile.getUri())
                        .encodeFormat(Bitmap.CompressFormat.WEBP)
                        .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                        .listener(requestListener)
                        .into(imageView);
            } else {
                Glide.with(imageView)
                        .load(videoFile.getUri())
                        .thumbnail(0.2f)
                        .encodeFormat(Bitmap.CompressFormat.WEBP)
                        .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                        .listener(requestListener)
                        .into(imageView);
            }

            // Skipped when the adapter could not build a data keeper.
            if (videoDataKeeper != null) {
                videoDataKeeper.findFileDataAsync(videoFile, this::onVideoDataLoaded);
            }
        }
    }

    private void onVideoDataLoaded(VideoFile videoFile, VideoFileData videoFileData) {
        // Drops answers for a file this holder no longer shows.
        if (videoFile.equals(this.videoFile)) {
            if (videoFileData != null && videoFileData.getVerificationResult() != null) {
                // Created once per holder and recolored on each result.
                if (stateDrawable == null) {
                    stateDrawable = new GradientDrawable();
                    stateDrawable.setShape(GradientDrawable.OVAL);
                }

                checkedStateView.setBackground(stateDrawable);

                try {
                    JSONObject jsonObject = new JSONObject(videoFileData.getVerificationResult());
                    VerificationResultReply result = new VerificationResultReply(jsonObject, true);
                    // Statuses other than these two leave the dot hidden.
                    switch (result.status) {
                        case NothingFound:
                            stateDrawable.setColor(COLOR_BAD);
                            checkedStateView.setVisibility(View.VISIBLE);
                            break;
                        case FoundInBlockchain:
                            // FoundInBlockchain shows COLOR_FINE when every check passes. It shows
                            // COLOR_BAD when there is no clapperboard code info and a needed swype
                            // code was not found, and COLOR_NORM otherwise.
                            if (result.isAllFine()) {
                                stateDrawable.setColor(COLOR_FINE);
                            } else if (result.clapperboardCodeInfo == null && result.isSwypeCodeNeeded() && !result.isSwypeCodeFound()) {
                                stateDrawable.setColor(COLOR_BAD);
                            } else {
                                stateDrawable.setColor(COLOR_NORM);
                            }

                            checkedStateView.setVisibility(View.VISIBLE);
                            break;
                    }


                } catch (JSONException e) {
                    // A malformed result is only logged, and the dot stays hidden.
                    Log.e("proverSwypeId", "onVideoDataLoaded: ", e);
                }
            }
        }
    }

    private void onGotDuration(VideoFile videoFile, long durationMs) {
        // Drops a duration meant for a file this holder no longer shows.
        if (videoFile.equals(this.videoFile)) {
            // E.g. 3725000 ms gives 3725 s, 62 min and 1 h, shown as 1:02:05; 75000 ms gives 0 h
            // and is shown as 01:15.
            long seconds = durationMs / 1000L;
            long minutes = seconds / 60L;
            long hours = minutes / 60L;
            long sVal = seconds % 60;
            long mVal = minutes % 60;
            if (hours == 0) {
                infoView.setText(String.format(Locale.getDefault(), "%02d:%02d", mVal, sVal));
            } else {
                infoView.setText(String.format(Locale.getDefault(), "%d:%02d:%02d", hours, mVal, sVal));
            }
        }
    }

    public interface OnItemLongClickListener {
        void onItemLongClick(VideoFile videoFile, int position);
    }

    public interface OnVideoFileCheckChangedListener {
        void onVideoFileCheckChanged(VideoFile videoFile, int position, boolean checked);
    }
}
