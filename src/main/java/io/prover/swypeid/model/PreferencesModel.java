/*
 * Caches a few user settings read from a SharedPreferences file and writes each change straight
 * back to that file. reloadPreferences refreshes every cached field from storage and then notifies
 * listeners, so until it runs the getters return the fields' initial values. Setters update the
 * field first, then persist it with apply(). Preferred recording sizes are not cached: they are
 * read and written per camera under keys built from the camera id, and the supported sizes come
 * from the shared camera configuration.
 */
package io.prover.swypeid.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import io.prover.cameralib.CameraInfo;
import io.prover.cameralib.camera2.CameraConfigs;
import io.prover.cameralib.camera2.Size;
import io.prover.cameralib.model.VideoCapabilitiesHelper;
import io.prover.common.model.ListenerList;

import java.util.ArrayList;
import java.util.List;

public class PreferencesModel {

    public interface OnPreferencesReloadedListener {
        void onPreferencesReloaded();
    }

    /**
     * Built with the main-looper handler, so notifications can be posted to the UI thread.
     */
    public final ListenerList<OnPreferencesReloadedListener> onPreferencesReloaded;

    private final Handler foregroundHandler = new Handler(Looper.getMainLooper());

    protected final Context context;
    private final String preferencesFileName;

    public PreferencesModel(Context context) {
        onPreferencesReloaded = new ListenerList<>(
                foregroundHandler, OnPreferencesReloadedListener::onPreferencesReloaded
        );

        // Keeping the application context rather than the caller's avoids holding an Activity for
        // the lifetime of this model.
        this.context = context.getApplicationContext();

        // From API 24 the framework reports the default preferences file name; older versions use
        // the package name plus "_preferences", the file the default preferences use.
        if (Build.VERSION.SDK_INT >= 24) {
            preferencesFileName = PreferenceManager.getDefaultSharedPreferencesName(context);
        } else {
            preferencesFileName = context.getPackageName()+"_preferences";
        }
    }

    /**
     * Uses the given file name as is, instead of the default preferences file.
     */
    public PreferencesModel(Context context, String preferencesFile) {
        onPreferencesReloaded = new ListenerList<>(
                foregroundHandler, OnPreferencesReloadedListener::onPreferencesReloaded
        );

        this.context = context.getApplicationContext();
        preferencesFileName = preferencesFile;
    }

    /**
     * Fetched on every call rather than cached; the platform keeps one instance per file name.
     */
    protected SharedPreferences preferences() {
        return context.getSharedPreferences(preferencesFileName, Context.MODE_PRIVATE);
    }


    /**
     * For addGeotag and isProtectionLevelHigh the defaults here are true, unlike the field
     * initializers; visualHintMode is stored under "showTrajectoryI".
     */
    public void reloadPreferences() {
        SharedPreferences preferences = preferences();
        showFps = preferences.getBoolean("showFps", false);
        addGeotag = preferences.getBoolean("addGeotag", true);
        isProtectionLevelHigh = preferences.getBoolean("protectionLevel", true);
        visualHintMode = preferences.getInt("showTrajectoryI", 1);
        onPreferencesReloaded.postNotifyEvent();
    }

    /**
     * Keys are per camera: camera id "0" uses "resX0" and "resY0".
     */
    public Size getPreferredSize(String cameraId) {
        return Size.fromPreferences(preferences(), "resX"+cameraId, "resY"+cameraId);
    }

    public void savePreferredSize(String cameraId, Size size) {
        SharedPreferences preferences = preferences();
        String keyX = "resX"+cameraId;
        String keyY = "resY"+cameraId;
        // Skips the write when equalsIgnoringRotation reports the stored size as equal.
        if (!size.equalsIgnoringRotation(Size.fromPreferences(preferences, keyX, keyY))) {
            SharedPreferences.Editor editor = preferences.edit();
            size.saveToPreferences(editor, keyX, keyY);
            editor.apply();
        }
    }

    /**
     * Returns null when there is no camera info for the id. Otherwise it returns a new list,
     * possibly empty, of the recorder sizes the helper accepts at 30 fps, in their original order.
     */
    public List<Size> getAvailableCameraSizes(String cameraId) {
        CameraInfo info = CameraConfigs.INSTANCE.getCameraInfo(context, cameraId);
        if (info == null) {
            return null;
        }
        VideoCapabilitiesHelper helper = CameraConfigs.INSTANCE.getRecorderHelper();
        List<Size> sizes = new ArrayList<>();
        for (Size size : info.availableRecorderSizes) {
            if (helper.isSupportResolution(size, 30.0)) {
                sizes.add(size);
            }
        }
        return sizes;
    }

    public boolean isSupport60Fps(String cameraId, Size recorderSize) {
        return false;
    }


    private boolean showFps;
    private boolean addGeotag;
    private boolean isProtectionLevelHigh;

    /**
     * Starts at 1, the same default reloadPreferences uses. It is protected, so subclasses can
     * change it without persisting it.
     */
    protected int visualHintMode = 1;

    public boolean isShowFps() {
        return showFps;
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk asynchronously, so a
     * reload right after this call reads the new value.
     */
    public void setShowFps(boolean showFps) {
        this.showFps = showFps;
        preferences().edit().putBoolean("showFps", showFps).apply();
    }

    public boolean isProtectionLevelHigh() {
        return isProtectionLevelHigh;
    }

    public void setProtectionLevelHigh(boolean protectionLevelHigh) {
        this.isProtectionLevelHigh = protectionLevelHigh;
        preferences().edit().putBoolean("protectionLevel", protectionLevelHigh).apply();
    }

    public int getVisualHintMode() {
        return visualHintMode;
    }

    public void setVisualHintMode(int mode) {
        visualHintMode = mode;
        preferences().edit().putInt("showTrajectoryI", mode).apply();
    }

    public boolean isAddGeotag() {
        return addGeotag;
    }

    public void setAddGeotag(boolean addGeotag) {
        this.addGeotag = addGeotag;
        preferences().edit().putBoolean("addGeotag", addGeotag).apply();
    }
}
