/*
 * Feeds the gallery list from one mixed list of rows. A row is either a VideoFile or an Integer
 * layout id that stands for the loading or empty placeholder, and that layout id also serves as
 * view type and item id. A parallel boolean array holds one checkmark per adapter position. The
 * activity turns selection mode on at a starting position, reads the checked files, then removes
 * them. The list starts with the loading row, which setFiles replaces with the files or the empty
 * row.
 */
package io.prover.swypeid.gallery;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import io.prover.common.view.TypedViewHolder;
import io.prover.swypeid.R;
import io.prover.swypeid.model.VideoFileDataKeeper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GalleryRecyclerViewAdapter extends RecyclerView.Adapter<TypedViewHolder> {
    private final List<Object> items = new ArrayList<>();
    private boolean checkable;
    private boolean[] checkmarks;
    private GalleryVideoFileViewHolder.OnItemLongClickListener onItemLongClickedListener;
    /**
     * Null when VideoFileDataKeeper could not be built; holders then skip the verification lookup.
     */
    private final VideoFileDataKeeper keeper;

    public GalleryRecyclerViewAdapter() {
        setHasStableIds(true);
        items.add(R.layout.p_gallery_loading);

        // Sized for the single loading row; setFiles grows it but never shrinks it, so it stays at
        // least as long as the list.
        checkmarks = new boolean[1];
        VideoFileDataKeeper keeper = null;
        try {
            keeper = new VideoFileDataKeeper();
        } catch (NullPointerException ignored) {
        }
        this.keeper = keeper;
    }

    @Override
    public TypedViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case R.layout.p_gallery_loading:
            case R.layout.p_gallery_empty:
                return TypedViewHolder.inflate(parent, viewType);
            case R.layout.p_gallery_item:
                return new GalleryVideoFileViewHolder(parent, viewType, keeper)
                        .setVideoFileCheckChangedListener(this::onItemCheckChanged);
            default:
                return new GalleryVideoFileViewHolder(parent, viewType, keeper);
        }
    }

    private void onItemCheckChanged(VideoFile videoFile, int position, boolean checked) {
        // Indexed by adapter position, so it must stay in step with items.
        checkmarks[position] = checked;
    }

    public GalleryRecyclerViewAdapter setOnItemLongClickedListener(GalleryVideoFileViewHolder.OnItemLongClickListener listener) {
        this.onItemLongClickedListener = listener;
        // Rebinds the visible rows so they pick up the new listener.
        notifyDataSetChanged();
        return this;
    }

    @Override
    public int getItemViewType(int position) {
        Object item = items.get(position);
        if (item instanceof VideoFile) {
            return R.layout.p_gallery_item;
        } else if (item instanceof Integer) {
            return (int) item;
        } else {
            // Any other item kind maps to view type 0, which onCreateViewHolder builds as a video
            // holder.
            return 0;
        }
    }

    @Override
    public void onBindViewHolder(TypedViewHolder holder, int position) {
        if (holder instanceof GalleryVideoFileViewHolder) {
            final Object item = items.get(position);
            ((GalleryVideoFileViewHolder) holder)
                    .setOnLongClickListener(onItemLongClickedListener)
                    .setVideoFile((VideoFile) item, position, checkable, checkmarks[position]);
        }
    }

    public void setCheckable(boolean checkable, int position) {
        this.checkable = checkable;
        // Entering clears every mark and checks only the given position; leaving keeps the marks
        // as they are.
        if (checkable) {
            Arrays.fill(checkmarks, false);
            checkmarks[position] = true;
        }

        notifyDataSetChanged();
    }

    public void setFiles(List<VideoFile> files) {
        this.items.clear();
        if (files.size() > 0) {
            this.items.addAll(files);
        } else {
            this.items.add(R.layout.p_gallery_empty);
        }

        if (checkmarks.length < items.size()) {
            checkmarks = new boolean[items.size()];
        }
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        Object item = items.get(position);
        if (item instanceof VideoFile) {
            // A path hash for videos and the layout id for placeholders keep ids stable across
            // reloads, as setHasStableIds requires.
            return ((VideoFile) item).file.getPath().hashCode();
        } else if (item instanceof Integer) {
            return (int) item;
        } else {
            return -1;
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public boolean isCheckable() {
        return checkable;
    }

    public List<VideoFile> getFilesToDelete() {
        List<VideoFile> result = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (checkmarks[i]) {
                Object item = items.get(i);
                if (item instanceof VideoFile) {
                    result.add((VideoFile) item);
                }
            }
        }
        return result;
    }

    public void removeSelectedFiles() {
        // Walks backwards so removing an index does not shift rows still to be visited, e.g. marks
        // at 1 and 3 remove row 3, then row 1.
        for (int i = items.size() - 1; i >= 0; i--) {
            if (checkmarks[i]) {
                Object item = items.get(i);
                if (item instanceof VideoFile) {
                    items.remove(i);
                }
            }
        }
        // Marks are indexed by position, and positions just changed, so every mark is cleared.
        Arrays.fill(checkmarks, false);
        // An empty list gets the empty placeholder, so the list never has zero rows.
        if (items.size() == 0) {
            items.add(R.layout.p_gallery_empty);
        }

        notifyDataSetChanged();
    }
}
