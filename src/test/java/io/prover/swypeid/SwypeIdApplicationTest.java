/*
 * Tests the app object under Robolectric. One test saves and queries a video record in its local
 * database and checks Glide has a loader from ZipMediaDataSource to Bitmap. The other points the
 * transport at a local BackendServer and drives ensureSession through the sign-in screen. It
 * checks that the first call starts sign-in, that nothing else opens after it, and that the second
 * call passes.
 */
package io.prover.swypeid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.bumptech.glide.Glide;
import com.google.android.material.textfield.TextInputLayout;

import io.prover.common.v1.auth.AuthActivity;
import io.prover.common.v1.auth.AuthActivityPreferences;
import io.prover.common.v1.transport.api2.ProverTransport;
import io.prover.common.v1.zip.ZipMediaDataSource;
import io.prover.host.server.BackendServer;
import io.prover.swypeid.greendao.model.VideoFileData;
import io.prover.swypeid.greendao.model.VideoFileDataDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The manifest's application: its local database, its Glide loaders and its session check. */
@RunWith(RobolectricTestRunner.class)
public class SwypeIdApplicationTest {

    @Test
    public void startOpensVideosDbAndRegistersZipFrames() {
        SwypeIdApplication app = SwypeIdApplication.getApp();
        VideoFileDataDao dao = app.getDaoSession().getVideoFileDataDao();
        VideoFileData data = new VideoFileData();
        data.setFilePath("/sdcard/DCIM/io.prover.swypeid/v1.mp4");
        data.setSwypeCode("*1234");
        dao.save(data);
        // The row is looked up by the file path just saved, so unique() returns that row and its
        // swype code comes back unchanged.
        assertEquals("*1234", dao.queryBuilder().where(VideoFileDataDao.Properties.FilePath.eq(data.getFilePath()))
                .unique().getSwypeCode());

        // A non-null load path shows a ZipMediaDataSource-to-Bitmap loader was registered when the
        // app started.
        assertNotNull(Glide.get(app).getRegistry().getLoadPath(ZipMediaDataSource.class, Bitmap.class, Bitmap.class));
    }

    @Test
    public void ensureSessionAsksForSignInThenLetsTheScreenGoOn() throws Exception {
        BackendServer server = BackendServer.start();
        SwypeIdApplication app = SwypeIdApplication.getApp();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(ProverTransport.PREF_SERVER_URL, server.url()).commit();
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();

        // Returning true means sign-in is needed, and the started activity is AuthActivity; the
        // server URL preference set above makes its request go to the local server.
        assertTrue(SwypeIdApplication.ensureSession(screen));
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(AuthActivity.class.getName(), intent.getComponent().getClassName());
        // The preferences passed to the sign-in screen carry no main activity, so after sign-in
        // nothing new is started, as checked after the loop.
        assertNull(((AuthActivityPreferences) intent.getSerializableExtra("authPrefs")).mainActivity);
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class, intent).setup().get();
        ((TextInputLayout) auth.findViewById(R.id.loginLayout)).getEditText().setText("bob@example.com");
        auth.findViewById(R.id.signInButton).performClick();
        // The sign-in reply is handled through the main looper, so the looper is idled in a loop
        // until the screen finishes, for at most ten seconds.
        long end = System.currentTimeMillis() + 10000;
        while (!auth.isFinishing() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertTrue(auth.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
        // Once signed in, ensureSession returns false and starts nothing, letting the calling
        // screen go on.
        assertFalse(SwypeIdApplication.ensureSession(screen));
        server.stop();
    }
}
