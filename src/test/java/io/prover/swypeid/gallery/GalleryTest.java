package io.prover.swypeid.gallery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.OpenableColumns;

import io.prover.common.v1.zip.ZipMediaDataSource;
import io.prover.swypeid.provider.UnzipFileProvider;
import io.prover.swypeid.provider.ZipableFileProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import static org.robolectric.Shadows.shadowOf;

/** The gallery over DCIM/io.prover.swypeid: list, open, share zipped, and the two providers. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GalleryTest {
    private static final String PROVIDER = "io.prover.swypeid.provider";

    private Application app;
    private File dir;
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
        write(new File(dir, "first.mp4"), first).setLastModified(1_000_000L);
        write(new File(dir, "second.mp4"), second).setLastModified(3_000_000L);
        zip(new File(dir, "third.zip"), "clips/third.mp4", zipped).setLastModified(2_000_000L);
    }

    @Test
    public void galleryListsRecordingsAndZipOpensOneAndSharesItZipped() throws IOException {
        List<VideoFile> files = new GalleryManager(app).listVideoFiles();
        assertEquals(3, files.size());
        assertEquals("second.mp4", files.get(0).getName());
        assertTrue(files.get(1).isZipped());
        assertEquals("clips/third.mp4", files.get(1).getName());

        // A tap on a cell opens ShowVideoActivity with the file's URI.
        Intent open = new Intent(app, ShowVideoActivity.class).setData(files.get(2).getUri());
        ShowVideoActivity activity = Robolectric.buildActivity(ShowVideoActivity.class, open).setup().get();
        assertEquals("first.mp4", activity.getActionBar().getTitle());
        activity.findViewById(io.prover.swypeid.R.id.playButton).performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals(open.getData(), play.getData());

        // Sharing zipped hands on the URI VideoSharer.doShare(videoFile, true) sends.
        Uri shared = new VideoFile(activity, open.getData()).getUri(activity, true);
        assertEquals("first.zip", ZipableFileProvider.getExportFileName(files.get(2).file, true));
        ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(readPiped(shared)));
        assertEquals("first.mp4", in.getNextEntry().getName());
        assertArrayEquals(first, readAll(in));
    }

    @Test
    public void zipableProviderZipsOnlyForAMissingZip() throws IOException {
        ContentResolver resolver = app.getContentResolver();
        File clip = new File(dir, "clip.v2.mp4");
        write(clip, second);
        Uri zippedUri = ZipableFileProvider.getUriForFile(app, PROVIDER, clip, true);
        assertFalse(new File(clip.getPath() + ".zip").exists());
        try (Cursor c = resolver.query(zippedUri, null, null, null, null)) {
            c.moveToFirst();
            assertEquals("clip.zip", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(second.length, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }
        // A zip that is really on disk is served as it is, not zipped again.
        File archive = new File(dir, "third.zip");
        Uri plain = ZipableFileProvider.getUriForFile(app, PROVIDER, archive, false);
        assertEquals(archive, ZipableFileProvider.parseFile(app, plain));
        assertArrayEquals(Files.readAllBytes(archive.toPath()), readAll(resolver.openInputStream(plain)));
    }

    @Test
    public void unzipProviderServesTheEntryNamedByFileOrElseTheArchive() throws IOException {
        ContentResolver resolver = app.getContentResolver();
        File archive = new File(dir, "third.zip");
        Uri entry = UnzipFileProvider.getUri(app, archive, "clips/third.mp4");
        assertArrayEquals(zipped, readPiped(entry));
        try (Cursor c = resolver.query(entry, null, null, null, null)) {
            c.moveToFirst();
            assertEquals("third.mp4", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(zipped.length, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }
        Uri noEntry = entry.buildUpon().clearQuery().build();
        assertArrayEquals(Files.readAllBytes(archive.toPath()), readAll(resolver.openInputStream(noEntry)));
    }

    @Test
    public void zipMediaDataSourceReadsAnywhereInTheEntry() throws IOException {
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

    private static File write(File file, byte[] data) throws IOException {
        Files.write(file.toPath(), data);
        return file;
    }

    private static File zip(File file, String entry, byte[] data) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            out.putNextEntry(new ZipEntry(entry));
            out.write(data);
        }
        return file;
    }

    /**
     * Robolectric's pipes are files whose reads don't wait for the writer, so the pool thread
     * that fills the pipe is let finish first.
     */
    private byte[] readPiped(Uri uri) throws IOException {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long done = pool.getCompletedTaskCount();
        InputStream in = app.getContentResolver().openInputStream(uri);
        long deadline = System.currentTimeMillis() + 10_000;
        while (pool.getCompletedTaskCount() == done && System.currentTimeMillis() < deadline) {
            Thread.yield();
        }
        return readAll(in);
    }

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
