package io.prover.swypeid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.google.android.material.textfield.TextInputLayout;
import io.prover.common.v1.transport.api2.ProverTransport;
import io.prover.host.CameraStandIn;
import io.prover.host.server.BackendServer;
import io.prover.swypeid.geopos.LocationProviderByIP;
import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * "Start the program": launches the manifest's launcher activity inside Robolectric, follows it to
 * the screen it opens, prints the view tree (what is on screen) and writes target/screen.png. It
 * does the phone's part: the app's server is the local replacement (stubs/host), started on a free
 * loopback port, the IP location lookup points at it too, the cameras are the camera stand-in, and
 * the user allows the permissions the app asks. Optional: -Dlogin=E-MAIL (-Dpassword=...) signs in
 * on the sign-in page and goes on to the main screen; -Dpress=ID then presses the view with that
 * id (e.g. recordButton). Not a *Test, so `mvn test` skips it; run it with
 * `mvn -q test -Dtest=AppLauncher [-Dlogin=ann@example.com] [-Dpress=recordButton]`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {
    private static final String REQUEST_PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS";

    @Test
    public void launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // the phone's part: the server the app talks to is the local replacement; its cameras
        BackendServer server = BackendServer.start();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(ProverTransport.PREF_SERVER_URL, server.url())
                .putString(LocationProviderByIP.PREF_URL, server.url() + "/json").commit();
        CameraStandIn.install();
        // its storage: DCIM in the external storage, with room for videos (4 GB)
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        ShadowEnvironment.setExternalStorageDirectory(dcim.getParentFile().toPath());
        ShadowStatFs.registerStats(new File(dcim, context.getPackageName()), 1_000_000, 1_000_000, 1_000_000);
        Activity activity = follow(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));

        String login = System.getProperty("login");
        if (login != null && activity.findViewById(R.id.signInButton) != null) {
            ((TextInputLayout) activity.findViewById(R.id.loginLayout)).getEditText().setText(login);
            ((TextInputLayout) activity.findViewById(R.id.passwordLayout)).getEditText().setText(System.getProperty("password", "secret"));
            activity.findViewById(R.id.signInButton).performClick();
            for (long end = System.currentTimeMillis() + 10000; !activity.isFinishing() && System.currentTimeMillis() < end; Thread.sleep(10)) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            if (activity.isFinishing()) {
                activity = follow(shadowOf(activity).getNextStartedActivity());
            }
        }
        View root = activity.getWindow().getDecorView();
        onScreen(activity);
        String press = System.getProperty("press");
        if (press != null) {
            activity.findViewById(activity.getResources().getIdentifier(press, "id", activity.getPackageName())).performClick();
            onScreen(activity);
        }

        StringBuilder out = new StringBuilder("=== " + activity.getClass().getName() + " \"" + activity.getTitle() + "\"\n");
        dump(root, "", out);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("=== and a dialog over it\n");
            dump(dialog.getWindow().getDecorView(), "", out);
        }
        System.out.print(out);
        File png = Screenshots.save(root, new File("target/screen.png"));
        System.out.println("=== screenshot " + png.getAbsolutePath());
        server.stop();
    }

    /**
     * Two seconds on screen, the display drawing it (so its animations run); the user allows what
     * the app asks meanwhile.
     */
    private static void onScreen(Activity activity) throws InterruptedException {
        View root = activity.getWindow().getDecorView();
        Canvas display = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 100; i++, Thread.sleep(10)) {
            root.draw(display);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            answerPermissions(activity, true);
        }
    }

    /** Starts the activity, and the ones it routes on to when it finishes (launcher, sign-in), as the phone would. */
    private static Activity follow(Intent intent) throws ClassNotFoundException {
        Activity activity;
        do {
            activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
        } while (activity.isFinishing() && (intent = shadowOf(activity).getNextStartedActivity()) != null);
        return activity;
    }

    /** The user answers the activity's pending runtime permission request, if any: all allowed, or all denied. */
    static boolean answerPermissions(Activity activity, boolean allow) {
        ShadowActivity.IntentForResult request = shadowOf(activity).peekNextStartedActivityForResult();
        if (request == null || !REQUEST_PERMISSIONS.equals(request.intent.getAction())) {
            return false;
        }
        shadowOf(activity).getNextStartedActivityForResult();
        String[] names = request.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        int[] results = new int[names.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (allow) {
            shadowOf(activity.getApplication()).grantPermissions(names);
        }
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        return true;
    }

    private static void dump(View v, String indent, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) return;
        out.append(indent).append(v.getClass().getSimpleName());
        if (v.getId() != View.NO_ID && v.getId() >>> 24 != 0) {
            // a resource id, not a generated one
            out.append(" #").append(v.getResources().getResourceEntryName(v.getId()));
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.append(" \"").append(((TextView) v).getText()).append('"');
        }
        if (v instanceof TextInputLayout && ((TextInputLayout) v).getHint() != null) {
            out.append(" hint=\"").append(((TextInputLayout) v).getHint()).append('"');
        }
        out.append('\n');
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), indent + "  ", out);
        }
    }

    /** Same launch without Maven's test runner: java -cp TEST_CLASSPATH io.prover.swypeid.AppLauncher */
    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        System.exit(JUnitCore.runClasses(AppLauncher.class).wasSuccessful() ? 0 : 1);
    }
}
