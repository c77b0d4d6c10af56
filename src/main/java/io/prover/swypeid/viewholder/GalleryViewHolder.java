/*
 * Shows a circular thumbnail of the newest recorded video on the gallery button, and opens
 * GalleryActivity on click. refreshImage loads the file list and asks for the first file's micro
 * thumbnail. If a thumbnail fails to load, onPreviewImageLoaded steps through filesList using
 * shownPos and hides the button when none remain. Recording start disables the button and makes it
 * transparent; recording stop or STATE_READY restores it. filesList must have been loaded by
 * refreshImage before a recording finishes, because the new file is inserted at its front.
 */
package io.prover.swypeid.viewholder;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import io.prover.common.util.ThrottleClick;
import io.prover.swypeid.R;
import io.prover.swypeid.gallery.GalleryActivity;
import io.prover.swypeid.gallery.GalleryManager;
import io.prover.swypeid.gallery.VideoFile;
import io.prover.swypeid.model.CameraRecordConfig;
import io.prover.swypeid.model.StopVideoRecordingInfo;
import io.prover.swypeid.model.SwypeIdMission;

import java.util.List;

public class GalleryViewHolder {

    private final SwypeIdMission mission;
    private final ImageView latestVideoPreview;
    private final GalleryManager manager;
    private final Activity activity;
    private final ViewGroup root;
    /**
     * Index in filesList of the file whose thumbnail is being tried or shown.
     */
    private int shownPos;
    private List<VideoFile> filesList;

    public GalleryViewHolder(SwypeIdMission mission, Activity activity, ViewGroup root) {
        this.mission = mission;
        this.activity = activity;
        this.root = root;
        this.manager = new GalleryManager(activity);
        this.latestVideoPreview = root.findViewById(R.id.galleryButton);

        mission.camera.onRecordingStart.add((config) -> { onVideoRecordingStart(config); });
        mission.camera.onRecordingStop.add((info) -> { onVideoRecordingDone(info); });
        mission.onControllerStateListener.add((oldState, newState) -> { onChangeMissionState(oldState, newState); });

        latestVideoPreview.setOnClickListener(new ThrottleClick(v -> {
            activity.startActivity(new Intent(activity, GalleryActivity.class));
        }));

    }

    /**
     * Resets shownPos to 0 on every reload. An empty list hides the button instead of loading
     * anything.
     */
    public void refreshImage() {
        manager.loadFilesList(filesList -> {
            this.filesList = filesList;
            shownPos = 0;
            if (filesList.size() > 0) {
                setVideoFile(filesList.get(0));
            } else {
                latestVideoPreview.setVisibility(View.GONE);
            }
        });
    }

    private void setVideoFile(VideoFile file) {
        // Thumbnail loading is asynchronous; the result arrives in onPreviewImageLoaded.
        file.loadDrawable(activity, VideoFile.ThumbnailKind.MICRO_KIND, (videoFile, index, bitmap) -> onPreviewImageLoaded(videoFile, bitmap));
    }

    private void onChangeMissionState(int oldState, int newState) {
        // Only STATE_READY turns the button back on; other states leave it as it is.
        if (newState == SwypeIdMission.STATE_READY) {
            latestVideoPreview.setEnabled(true);
            latestVideoPreview.setAlpha(1.0f);
        }
    }

    private void onVideoRecordingStart(CameraRecordConfig config) {
        latestVideoPreview.setEnabled(false);
        // Alpha 0 hides the button but keeps its space in the layout.
        latestVideoPreview.setAlpha(0);
    }

    private void onVideoRecordingDone(StopVideoRecordingInfo info) {
        // A null or zero-length file is skipped, but the button is re-enabled either way.
        if (info.file != null && info.file.length() > 0) {
            VideoFile file = new VideoFile(info.file, root.getContext());
            setVideoFile(file);
            this.filesList.add(0, file);
            this.shownPos = 0;
        }
        latestVideoPreview.setEnabled(true);
        latestVideoPreview.setAlpha(1.0f);
    }

    /**
     * Fallback example: for [a, b, c] with every bitmap null, shownPos goes 0 to 1 (load b), then
     * 1 to 2 (load c). At c, 2 < 2 fails, so the button is hidden.
     */
    private void onPreviewImageLoaded(VideoFile file, Bitmap bitmap) {
        if (bitmap != null) {
            RoundedBitmapDrawable d = RoundedBitmapDrawableFactory.create(activity.getResources(),
                    bitmap);
            d.setCircular(true);
            d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            latestVideoPreview.setImageDrawable(d);
            latestVideoPreview.setVisibility(View.VISIBLE);
        } else if (shownPos < filesList.size() - 1) {
            setVideoFile(filesList.get(++shownPos));
        } else {
            latestVideoPreview.setVisibility(View.GONE);
        }

    }

}
