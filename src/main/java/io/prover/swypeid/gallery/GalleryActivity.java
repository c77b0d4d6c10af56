/*
 * Shows the recorded videos as a list or grid and lets the user long-press a row to enter
 * selection mode, then delete the checked videos. GalleryManager loads the file list off the main
 * thread and hands it to the adapter on the main thread. Until then, a single-column list shows
 * the adapter's loading row. Deleting updates the adapter at once and removes the files on a pool
 * thread.
 */
package io.prover.swypeid.gallery;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.transition.TransitionManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.prover.common.util.ThrottleClick;
import io.prover.swypeid.R;
import io.prover.swypeid.util.VerticalGridSpacingDecoration;

import java.util.List;

public class GalleryActivity extends Activity {
    private GalleryManager galleryManager;
    private GalleryRecyclerViewAdapter adapter;
    private View deleteFab;
    private ViewGroup rootView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);
        galleryManager = new GalleryManager(this);
        deleteFab = findViewById(R.id.deleteFab);
        rootView = findViewById(R.id.root);

        RecyclerView recyclerView = findViewById(R.id.list);
        configureRecyclerView(recyclerView);
        adapter = new GalleryRecyclerViewAdapter()
                .setOnItemLongClickedListener(this::onVideoFileLongClicked);
        recyclerView.setAdapter(adapter);

        // Replaces the layout that was just configured, so the loading and empty placeholder rows
        // fill one column; the grid is set again only once files arrive.
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        galleryManager.loadFilesList(files -> {
            if (files.size() > 0) {
                configureRecyclerView(recyclerView);
            }
            adapter.setFiles(files);
        });

        deleteFab.setOnClickListener(new ThrottleClick(this::onDeleteButtonClick));
    }

    private void onDeleteButtonClick(View view) {
        TransitionManager.beginDelayedTransition(rootView);
        // The files must be collected before removeSelectedFiles runs, because that call clears
        // every checkmark.
        List<VideoFile> filesToDelete = adapter.getFilesToDelete();
        adapter.removeSelectedFiles();
        adapter.setCheckable(false, 0);
        deleteFab.setVisibility(View.GONE);

        // The rows are already gone from the list; the files are deleted afterwards on a pool
        // thread, so the UI does not wait for the disk work.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            long time = System.currentTimeMillis();
            for (VideoFile videoFile : filesToDelete) {
                videoFile.delete();
            }
            Log.d("proverSwypeId", "delete done in, ms: " + (System.currentTimeMillis() - time));
        });
    }

    private void onVideoFileLongClicked(VideoFile videoFile, int position) {
        TransitionManager.beginDelayedTransition(rootView);
        // Enters selection mode with the long-pressed row already checked.
        adapter.setCheckable(true, position);
        deleteFab.setVisibility(View.VISIBLE);
    }

    private void configureRecyclerView(RecyclerView recyclerView) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        float dpWidth = displayMetrics.widthPixels / displayMetrics.density;
        // One column per 160 dp of width, e.g. 411 dp gives 2 columns and a grid, while 300 dp
        // gives 1 and a plain list.
        int columns = (int) dpWidth / 160;
        if (columns == 1) {
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
        } else {
            recyclerView.setLayoutManager(new GridLayoutManager(this, columns));
        }
        // This method runs once in onCreate and again after loading, so the spacing decoration is
        // added only the first time.
        if (recyclerView.getItemDecorationCount() == 0) {
            recyclerView.addItemDecoration(new VerticalGridSpacingDecoration((int)
                    (getResources().getDisplayMetrics().density * 2)));
        }
    }


    @Override
    public void onBackPressed() {
        // Back first leaves selection mode and hides the delete button; only outside selection
        // mode does the activity close.
        if (adapter.isCheckable()) {
            TransitionManager.beginDelayedTransition(rootView);
            adapter.setCheckable(false, 0);
            deleteFab.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebinding every row requests durations, thumbnails and verification marks again.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
