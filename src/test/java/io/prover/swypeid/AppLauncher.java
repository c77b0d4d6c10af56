package io.prover.swypeid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.google.android.material.textfield.TextInputLayout;
import io.prover.common.v1.transport.api2.ProverTransport;
import io.prover.host.server.BackendServer;
import io.prover.swypeid.geopos.LocationProviderByIP;
import java.io.File;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * "Start the program": launches the manifest's launcher activity inside Robolectric, follows it to
 * the screen it opens, prints the view tree (what is on screen) and writes target/screen.png. The
 * app's server is the local replacement (stubs/host), started on a free loopback port. Not a
 * *Test, so `mvn test` skips it; run it with `mvn -q test -Dtest=AppLauncher`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {
    @Test
    public void launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // the phone's part: the server the app talks to is the local replacement
        BackendServer server = BackendServer.start();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(ProverTransport.PREF_SERVER_URL, server.url())
                .putString(LocationProviderByIP.PREF_URL, server.url() + "/json").commit();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> cls =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // the launcher routes on (sign-in page, or the main screen with a stored session) and
        // finishes: follow it as the phone would
        Intent next;
        while (activity.isFinishing() && (next = shadowOf(activity).getNextStartedActivity()) != null) {
            cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(cls, next).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
        }

        View root = activity.getWindow().getDecorView();
        StringBuilder out = new StringBuilder("=== " + cls.getName() + " \"" + activity.getTitle() + "\"\n");
        dump(root, "", out);
        System.out.print(out);
        File png = Screenshots.save(root, new File("target/screen.png"));
        System.out.println("=== screenshot " + png.getAbsolutePath());
        server.stop();
    }

    private static void dump(View v, String indent, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) return;
        out.append(indent).append(v.getClass().getSimpleName());
        if (v.getId() != View.NO_ID) {
            try {
                out.append(" #").append(v.getResources().getResourceEntryName(v.getId()));
            } catch (Resources.NotFoundException ignored) {
                // generated id
            }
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
