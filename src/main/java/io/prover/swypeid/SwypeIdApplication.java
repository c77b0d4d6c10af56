/*
 * Sets up the process when the app starts. Error reports go to Crashlytics and are tagged with the
 * stored login when there is one. Empty files are removed from the app's DCIM folder, and the
 * greenDAO database "videos-db" is opened with one DaoSession kept for the life of the process. On
 * Android M and later, Glide's Uri loaders are replaced and a path that decodes zip media into
 * bitmaps is added. The static helpers give typed access to the shared application and send the
 * user to sign in when the session is no longer valid.
 */
package io.prover.swypeid;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;
import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;
import io.prover.common.ProverApplication;
import io.prover.common.transport.base.SessionManager;
import io.prover.common.util.ErrorReporter;
import io.prover.common.v1.ProverApplicationV1;
import io.prover.common.v1.auth.AuthActivity;
import io.prover.common.v1.auth.AuthActivityPreferences;
import io.prover.common.v1.transport.auth.AuthManager;
import io.prover.common.v1.utils.CrashlyticsErrorReporter;
import io.prover.common.v1.zip.ZipMediaDataSource;
import io.prover.swypeid.gallery.glide.MyGlideUriLoaders;
import io.prover.swypeid.gallery.glide.MyVideoDecoder;
import io.prover.swypeid.greendao.DatabaseUpgradeHelper;
import io.prover.swypeid.greendao.model.DaoMaster;
import io.prover.swypeid.greendao.model.DaoSession;
import io.prover.swypeid.help.SwypeIdHelperPage;

import java.io.File;
import java.io.InputStream;

import org.greenrobot.greendao.database.Database;

public class SwypeIdApplication extends ProverApplicationV1 {

    public static SwypeIdApplication getApp() {
        // The cast works only when the object returned by ProverApplication.getApp() is this
        // subclass; any other type throws ClassCastException.
        return (SwypeIdApplication)ProverApplication.getApp();
    }

    /**
     * Returns true when it has started the sign-in screen, so the caller should stop its own flow;
     * returns false when the current session is still valid.
     */
    public static boolean ensureSession(Activity activity) {
        if (!SessionManager.INSTANCE.isSessionValid()) {
            Intent i = new Intent(activity, AuthActivity.class);
            i.putExtra("authPrefs", new AuthActivityPreferences(null, new SwypeIdHelperPage()));
            activity.startActivity(i);
            return true;
        } else {
            return false;
        }
    }


    private DaoSession daoSession;

    /**
     * Deletes every entry of length zero in DCIM/<package name>. listFiles returns null when that
     * folder is missing or unreadable, which is why the result is checked before the loop.
     */
    private void cleanZeroLengthFiles() {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), getPackageName());
        File[] files = dir.listFiles(file -> file.length() == 0);
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        ErrorReporter.setReporter(new CrashlyticsErrorReporter());
        Fabric.with(this, new Crashlytics());
        String storedLogin = AuthManager.getInstance(this).getStoredLogin();
        // Without a stored login, reports carry no user email.
        if (storedLogin != null) {
            Crashlytics.setUserEmail(storedLogin);
        }

        cleanZeroLengthFiles();

        // The session is built here and only here, so getDaoSession returns null until onCreate
        // has reached this point.
        DatabaseUpgradeHelper helper = new DatabaseUpgradeHelper(this, "videos-db");
        Database db = helper.getWritableDb();
        daoSession = new DaoMaster(db).newSession();

        // Below API 23 Glide keeps its default loaders and has no zip path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ContentResolver contentResolver = getContentResolver();
            Glide glide = Glide.get(this);
            Registry registry = glide.getRegistry();
            String ZIP_TAG = "Bitmap";
            // replace swaps Glide's built-in Uri loaders for these three data types with
            // ContentResolver-based factories. append adds a Uri to ZipMediaDataSource loader and
            // a decoder, in the "Bitmap" bucket, that turns that source into a Bitmap using
            // Glide's shared bitmap pool.
            registry.replace(Uri.class, InputStream.class, new MyGlideUriLoaders.StreamFactory(contentResolver))
                .replace(Uri.class, AssetFileDescriptor.class, new MyGlideUriLoaders.AssetFileDescriptorFactory(contentResolver))
                .replace(Uri.class, ParcelFileDescriptor.class, new MyGlideUriLoaders.FileDescriptorFactory(contentResolver))
                .append(Uri.class, ZipMediaDataSource.class, new MyGlideUriLoaders.ZipMediaDataSourceFactory(this, contentResolver))
                .append(ZIP_TAG, ZipMediaDataSource.class, Bitmap.class, MyVideoDecoder.zipMediaDataSource(glide.getBitmapPool()));
        }
    }

    public DaoSession getDaoSession() {
        return daoSession;
    }
}
