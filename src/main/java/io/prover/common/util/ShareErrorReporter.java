package io.prover.common.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import io.prover.common.R;

import java.util.List;

/**
 * Lets the user send an error report as text (e-mail, messenger...): the app and device, the
 * exceptions and log entries kept so far and the latest logcat lines.
 */
public class ShareErrorReporter {
    private final Context context;

    public ShareErrorReporter(Context context) {
        this.context = context;
    }

    public void share(List<Throwable> exceptions, List<LogEntry> logEntries, String flavor, int logcatLines) {
        String version = "?";
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.w("ShareErrorReporter", "no package info", e);
        }
        String subject = "Error report " + context.getPackageName() + " " + version + " " + flavor;

        StringBuilder text = new StringBuilder(subject).append('\n')
                .append("Device: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
                .append(", Android ").append(Build.VERSION.RELEASE).append("\n\nExceptions:\n");
        for (Throwable e : exceptions) {
            text.append(Log.getStackTraceString(e)).append('\n');
        }
        text.append("\nLog:\n");
        for (LogEntry entry : logEntries) {
            text.append(entry).append('\n');
        }
        text.append("\nLogcat:\n");
        for (String line : new LogcatCollector().getLogLInes(logcatLines)) {
            text.append(line).append('\n');
        }

        Intent send = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, subject)
                .putExtra(Intent.EXTRA_TEXT, text.toString());
        Intent chooser = Intent.createChooser(send, context.getString(R.string.share_using));
        if (!(context instanceof Activity))
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }
}
