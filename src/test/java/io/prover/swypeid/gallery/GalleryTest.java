/*
 * Tests the gallery over the app's folder in DCIM. setUp places two plain videos and a zip holding
 * one video at fixed modification times, and registers both file providers. The first two tests
 * run on the full app: one signs in, records a proof video, then opens, plays and shares the
 * oldest item zipped; the other deletes selected items and checks the empty message. The rest
 * check ZipableFileProvider, UnzipFileProvider, reading a zip entry through ZipMediaDataSource and
 * that entry's thumbnail.
 */
package io.prover.swypeid.gallery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.recyclerview.widget.RecyclerView;

import io.prover.common.v1.zip.ZipMediaDataSource;
import io.prover.host.server.BackendServer;
import io.prover.swypeid.MainActivity;
import io.prover.swypeid.MainScreen;
import io.prover.swypeid.R;
import io.prover.swypeid.SwypeIdApplication;
import io.prover.swypeid.model.SwypeIdMission;
import io.prover.swypeid.provider.UnzipFileProvider;
import io.prover.swypeid.provider.ZipableFileProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import static org.robolectric.Shadows.shadowOf;

/** The gallery over DCIM/io.prover.swypeid: from the main screen record, list, open, share zipped; delete; and the two providers. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GalleryTest {
    /**
     * Authority of ZipableFileProvider, used both to register it and to build and parse its URIs.
     */
    private static final String PROVIDER = "io.prover.swypeid.provider";

    private Application app;
    private File dir;
    /**
     * Set only by the test that signs in; tearDown stops it only when set.
     */
    private BackendServer server;
    private final byte[] first = "first recorded video".getBytes();
    private final byte[] second = "second recorded video, a bit longer".getBytes();
    private final byte[] zipped = "video kept inside a zip".getBytes();

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        // As on a phone, DCIM lies in external storage (Robolectric starts them apart).
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        ShadowEnvironment.setExternalStorageDirectory(dcim.getParentFile().toPath());
        Robolectric.setupContentProvider(ZipableFileProvider.class, PROVIDER);
        Robolectric.setupContentProvider(UnzipFileProvider.class, "io.prover.swypeid.unzipProvider");
        dir = new File(dcim, app.getPackageName());
        dir.mkdirs();
        // Modification times of 1,000,000, 3,000,000 and 2,000,000 ms order the gallery newest
        // first: second.mp4, third.zip, first.mp4.
        write(new File(dir, "first.mp4"), first).setLastModified(1_000_000L);
        write(new File(dir, "second.mp4"), second).setLastModified(3_000_000L);
        zip(new File(dir, "third.zip"), "clips/third.mp4", zipped).setLastModified(2_000_000L);
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    @Config(application = SwypeIdApplication.class)
    public void fromTheMainScreenTheGalleryOpensAVideoAndSharesItZipped() throws IOException {
        server = MainScreen.signIn();
        // the newest video's frame, as the decoder gives it
        String newest = new File(dir, "second.mp4").getPath();
        // Size, duration and a blank 8×8 frame are registered for second.mp4, the newest file
        // before recording, so the gallery button can show its thumbnail as a circular drawable.
        ShadowMediaMetadataRetriever.addMetadata(newest, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "8");
        ShadowMediaMetadataRetriever.addMetadata(newest, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "8");
        ShadowMediaMetadataRetriever.addMetadata(newest, MediaMetadataRetriever.METADATA_KEY_DURATION, "0");
        ShadowMediaMetadataRetriever.addFrame(newest, 0, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        MainActivity main = MainScreen.open().get();
        ImageView button = main.findViewById(R.id.galleryButton);
        MainScreen.waitFor(() -> button.getDrawable() instanceof RoundedBitmapDrawable);
        assertTrue(((RoundedBitmapDrawable) button.getDrawable()).isCircular());
        // a proof video recorded here
        SwypeIdMission mission = MainScreen.mission(main);
        // The first click starts recording and followTheCode finishes the code at index 6; after a
        // second of uptime the second click stops it, and the wait ends when one VID_ file is in
        // the folder.
        main.findViewById(R.id.recordButton).performClick();
        MainScreen.waitFor(mission::isRecording);
        MainScreen.followTheCode(mission, 6);
        long started = SystemClock.uptimeMillis();
        MainScreen.waitFor(() -> SystemClock.uptimeMillis() > started + 1000);
        main.findViewById(R.id.recordButton).performClick();
        MainScreen.waitFor(() -> !mission.isRecording() && dir.list((d, name) -> name.startsWith("VID_")).length == 1);

        button.performClick();
        // The gallery is built from the intent the button started, so it opens with the same
        // extras.
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        RecyclerView list = gallery.findViewById(R.id.list);
        // newest first: the recording, second.mp4, the zip's entry, first.mp4; nothing else
        MainScreen.waitFor(() -> list.getAdapter().getItemCount() == 4 && list.findViewHolderForAdapterPosition(3) != null);
        list.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.imageView).performClick();
        Intent open = shadowOf(gallery).getNextStartedActivity();
        ShowVideoActivity activity = Robolectric.buildActivity(ShowVideoActivity.class, open).setup().get();
        assertEquals("first.mp4", activity.getActionBar().getTitle());
        activity.findViewById(R.id.playButton).performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        // Play hands the very URI the video screen was opened with to a viewing app.
        assertEquals(open.getData(), play.getData());

        // share, zipped: the chooser gets a zip whose entry is the file
        activity.findViewById(R.id.shareButton).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // Lets the posted share work run before the chooser intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The chooser wraps the send intent, which carries the stream; its subject swaps the .mp4
        // extension for .zip.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/zip", send.getType());
        assertEquals("first.zip", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The stream is a pipe, so it is read through readPiped; its first entry is named after
        // the file and holds the file's bytes.
        ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(readPiped(send.getParcelableExtra(Intent.EXTRA_STREAM))));
        assertEquals("first.mp4", in.getNextEntry().getName());
        assertArrayEquals(first, readAll(in));
    }

    @Test
    @Config(application = SwypeIdApplication.class)
    public void selectedVideosAreDeletedAndAnEmptyGallerySaysSo() {
        // Without a recording there are three items; the wait also needs all three rows bound
        // before they are clicked.
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        RecyclerView list = gallery.findViewById(R.id.list);
        MainScreen.waitFor(() -> list.getAdapter().getItemCount() == 3 && list.findViewHolderForAdapterPosition(2) != null);
        // A long click on row 0 shows deleteFab, and the check mark on row 1 adds it; rows 0 and 1
        // are second.mp4 and third.zip, which the wait expects gone, leaving first.mp4 as the only
        // item.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.imageView).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        View delete = gallery.findViewById(R.id.deleteFab);
        assertEquals(View.VISIBLE, delete.getVisibility());
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.checkMark).performClick();
        delete.performClick();
        MainScreen.waitFor(() -> !new File(dir, "third.zip").exists() && !new File(dir, "second.mp4").exists());
        assertEquals(1, list.getAdapter().getItemCount());
        assertTrue(new File(dir, "first.mp4").exists());

        // With the last file gone, a fresh gallery's list holds a single TextView child, the empty
        // message.
        new File(dir, "first.mp4").delete();
        gallery = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        RecyclerView empty = gallery.findViewById(R.id.list);
        MainScreen.waitFor(() -> empty.getChildCount() == 1 && empty.getChildAt(0) instanceof TextView);
        assertEquals("No videos yet", ((TextView) empty.getChildAt(0)).getText().toString());
    }

    @Test
    public void zipableProviderZipsOnlyForAMissingZip() throws IOException {
        ContentResolver resolver = app.getContentResolver();
        File clip = new File(dir, "clip.v2.mp4");
        write(clip, second);
        // With true, the URI stands for a zip of the file without any zip being written; the
        // cursor names it clip.zip, cutting the name at its first dot, and reports the plain
        // file's length.
        Uri zippedUri = ZipableFileProvider.getUriForFile(app, PROVIDER, clip, true);
        assertFalse(new File(clip.getPath() + ".zip").exists());
        try (Cursor c = resolver.query(zippedUri, null, null, null, null)) {
            c.moveToFirst();
            assertEquals("clip.zip", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(second.length, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }
        // A zip that is really on disk is served as it is, not zipped again.
        File archive = new File(dir, "third.zip");
        // With false, a real .zip is served unchanged, and parseFile maps the URI back to the same
        // file.
        Uri plain = ZipableFileProvider.getUriForFile(app, PROVIDER, archive, false);
        assertEquals(archive, ZipableFileProvider.parseFile(app, plain));
        assertArrayEquals(Files.readAllBytes(archive.toPath()), readAll(resolver.openInputStream(plain)));
    }

    @Test
    public void unzipProviderServesTheEntryNamedByFileOrElseTheArchive() throws IOException {
        ContentResolver resolver = app.getContentResolver();
        File archive = new File(dir, "third.zip");
        // The entry is named in the URI's query and served through a pipe; the cursor gives the
        // entry's last path part and its uncompressed length.
        Uri entry = UnzipFileProvider.getUri(app, archive, "clips/third.mp4");
        assertArrayEquals(zipped, readPiped(entry));
        try (Cursor c = resolver.query(entry, null, null, null, null)) {
            c.moveToFirst();
            assertEquals("third.mp4", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(zipped.length, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }
        // Clearing the query drops the entry name, and the provider then serves the whole archive.
        Uri noEntry = entry.buildUpon().clearQuery().build();
        assertArrayEquals(Files.readAllBytes(archive.toPath()), readAll(resolver.openInputStream(noEntry)));
    }

    @Test
    public void zipMediaDataSourceReadsAnywhereInTheEntry() throws IOException {
        // The source reads the zip's single entry at any offset: in "video kept inside a zip"
        // bytes 6 to 10 are "kept " and bytes 0 to 4 are "video", read in that order; reading at
        // the size returns -1.
        VideoFile video = new VideoFile(new File(dir, "third.zip"), app);
        try (ZipMediaDataSource source = video.getZippedMediaDataSource(app)) {
            assertEquals(zipped.length, source.getSize());
            byte[] buffer = new byte[5];
            assertEquals(5, source.readAt(6, buffer, 0, 5));
            assertEquals("kept ", new String(buffer));
            assertEquals(5, source.readAt(0, buffer, 0, 5));
            assertEquals("video", new String(buffer));
            assertEquals(-1, source.readAt(zipped.length, buffer, 0, 5));
        }
    }

    @Test
    public void aZippedVideosThumbnailIsAFrameOfItsEntry() throws IOException {
        VideoFile video = new VideoFile(new File(dir, "third.zip"), app);
        try (ZipMediaDataSource source = video.getZippedMediaDataSource(app)) {
            // The frame is registered under the DataSource made from the entry's source, so the
            // shadow retriever returns it when loadDrawable decodes that entry; the callback's
            // first bitmap must be non-null.
            ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(source), 0, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        }
        List<Bitmap> loaded = new ArrayList<>();
        video.loadDrawable(app, VideoFile.ThumbnailKind.MICRO_KIND, (from, kind, bitmap) -> loaded.add(bitmap));
        MainScreen.waitFor(() -> !loaded.isEmpty());
        assertNotNull(loaded.get(0));
    }

    private static File write(File file, byte[] data) throws IOException {
        Files.write(file.toPath(), data);
        return file;
    }

    /**
     * Writes one entry with the given path and bytes, and closes the stream so the zip is complete
     * before use.
     */
    private static File zip(File file, String entry, byte[] data) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            out.putNextEntry(new ZipEntry(entry));
            out.write(data);
        }
        return file;
    }

    /**
     * Robolectric's pipes are files whose reads don't wait for the writer, so the pool's tasks, the
     * one that fills the pipe among them, are let finish first.
     */
    private byte[] readPiped(Uri uri) throws IOException {
        // The loop spins until at least one pool task has completed since the open and every
        // submitted task has completed, or ten seconds pass; only then is the stream read to its
        // end.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long done = pool.getCompletedTaskCount();
        InputStream in = app.getContentResolver().openInputStream(uri);
        long deadline = System.currentTimeMillis() + 10_000;
        while ((pool.getCompletedTaskCount() == done || pool.getCompletedTaskCount() < pool.getTaskCount())
                && System.currentTimeMillis() < deadline) {
            Thread.yield();
        }
        return readAll(in);
    }

    /**
     * Reads to end of stream in 4 KB chunks and closes the stream, even when a read fails.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream is = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = is.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        }
    }
}
