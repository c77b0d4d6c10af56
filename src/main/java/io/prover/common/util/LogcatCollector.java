package io.prover.common.util;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads this process's latest logcat lines.
 */
public class LogcatCollector {

    /**
     * @return up to lines latest lines, oldest first; an empty list when logcat can't be read.
     */
    public List<String> getLogLInes(int lines) {
        List<String> result = new ArrayList<>();
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(new String[]{"logcat", "-d", "-t", String.valueOf(lines)});
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                for (String line; (line = reader.readLine()) != null; ) {
                    result.add(line);
                }
            }
        } catch (IOException | RuntimeException e) {
            Log.w("LogcatCollector", "logcat is not readable", e);
            result.clear();
        } finally {
            if (process != null)
                process.destroy();
        }
        return result;
    }
}
