/*
 * Process-wide log of video recorder outputs, kept as one shared instance with a synchronized list
 * so adds from different threads do not corrupt it. Each entry holds its recorder only weakly, so
 * logging never keeps a recorder alive. Each entry also snapshots the recorder's description,
 * identity hash and creation time when it is added.
 */
package io.prover.cameralib.model;

import android.os.Build;

import java.lang.ref.WeakReference;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class MediaRecorderWeakList {
    public static final MediaRecorderWeakList INSTANCE = new MediaRecorderWeakList();

    private final List<Info> recorders = Collections.synchronizedList(new ArrayList<>());

    public void addRecorder(VideoRecorderOutput recorderOutput) {
        recorders.add(new Info(recorderOutput));
    }

    private static class Info {
        private final String recToString;
        private final WeakReference<VideoRecorderOutput> recorder;
        private final String time;
        private final int hash;

        public Info(VideoRecorderOutput recorderOutput) {
            this.recorder = new WeakReference<>(recorderOutput);
            recToString = recorderOutput.getmMediaRecorder().toString();
            hash = System.identityHashCode(recorderOutput);
            // java.time is available only from Android O, so older devices fall back to Date for
            // the timestamp.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                time = LocalTime.now().toString();
            } else {
                time = new Date().toString();
            }
        }

        @Override
        public String toString() {
            return "Info{" +
                    "hash=" + hash +
                    ", time='" + time + '\'' +
                    ", recToString='" + recToString + '\'' +
                    ",recorderReleased=" + (recorder.get() == null) +

                    '}';
        }
    }
}
