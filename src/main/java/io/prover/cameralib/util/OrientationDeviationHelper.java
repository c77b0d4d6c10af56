/*
 * Turns accelerometer and magnetometer readings into orientation alerts for two kinds of
 * registered callbacks, and keeps sensor registration in step with the lifecycle owner. An
 * OrientationSensorProcessor fuses the sensor events and hands yaw, pitch and roll in degrees to
 * onOrientationUpdate. Plain deviation listeners fire on every qualifying reading, while state
 * listeners fire only when their deviated flag flips. Sensors stay attached only while
 * shouldListen is set; the lifecycle hooks drop them on stop and re-attach them on resume, and
 * adding or removing callbacks re-checks registration.
 */
package io.prover.cameralib.util;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.OnLifecycleEvent;

import io.prover.cameralib.OnOrientationDeviatedStateListener;
import io.prover.cameralib.OnOrientationDeviationListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class OrientationDeviationHelper implements LifecycleObserver {
    private final SensorManager sensorManager;
    private final OrientationSensorProcessor sensorProcessor;
    private final LifecycleOwner lifecycleOwner;
    private final List<DeviationCallback> deviationListeners = new ArrayList<>();
    private final List<DeviationStateCallback> deviationStateListeners = new ArrayList<>();
    /**
     * Tracks whether sensorProcessor is currently attached, so register and unregister calls are
     * not repeated; shouldListen records the caller's request and survives stop/resume so
     * onActivityResume can restore it.
     */
    private volatile boolean sensorListenerRegistered = false;
    private volatile boolean shouldListen = false;
    /**
     * Gates state callbacks created with onlyWhenRecording; while false their updateState returns
     * early.
     */
    private boolean recording;

    public OrientationDeviationHelper(Activity activity, LifecycleOwner lifecycleOwner) {
        sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        this.lifecycleOwner = lifecycleOwner;
        // Every fused reading from the processor lands in onOrientationUpdate, which fans it out
        // to both callback lists.
        sensorProcessor = new OrientationSensorProcessor(activity, (yaw, pitch, roll) -> onOrientationUpdate(yaw, pitch, roll));
        // From here on the lifecycle hooks below run for this helper; release() is what detaches
        // them.
        lifecycleOwner.getLifecycle().addObserver(this);
    }

    public void release() {
        lifecycleOwner.getLifecycle().removeObserver(this);
        unregisterListener();
    }

    /**
     * Clearing stateDeviated without notifying means a device still tilted when recording toggles
     * reports deviated=true again. Example: a callback went deviated during one recording; after
     * setRecording(false) then true, its flag is false, so the first tilted reading fires once
     * more.
     */
    public void setRecording(boolean recording) {
        this.recording = recording;
        for (DeviationStateCallback callback : deviationStateListeners) {
            if (callback.onlyWhenRecording) {
                callback.stateDeviated = false;
            }
        }
    }

    /**
     * Absolute values make tilt in either direction count. Example with roll threshold 15 and
     * pitch threshold 30: roll -20, pitch 5 gives 20 >= 15 and 5 < 30, so the listener fires.
     */
    private void onOrientationUpdate(float yaw, float pitch, float roll) {
        float absRoll = Math.abs(roll);
        float absPitch = Math.abs(pitch);

        // Uses >= on roll, while state callbacks use a strict >, so a roll exactly at the
        // threshold fires here but never marks a state callback deviated.
        for (DeviationCallback callback : deviationListeners) {
            if (absRoll >= callback.threshold && absPitch < callback.pitchThresholdDegrees) {
                callback.listener.onOrientationDeviation(yaw, pitch, roll);
            }
        }

        // State callbacks get the absolute values for their comparison and the signed angles for
        // reporting.
        for (DeviationStateCallback callback : deviationStateListeners) {
            callback.updateState(recording, absRoll, absPitch, yaw, pitch, roll);
        }
    }

    /**
     * Returns the last stored roll, which stays 0 until the processor has received both an
     * accelerometer and a magnetometer reading.
     */
    public double getOrientationDeviation() {
        return sensorProcessor.getRoll();
    }

    public double getYaw() {
        return sensorProcessor.getYaw();
    }

    public double getPitch() {
        return sensorProcessor.getPitch();
    }

    public double getRoll() {
        return sensorProcessor.getRoll();
    }

    /**
     * Attaches the sensors at once, whatever the current lifecycle state; only later resumes
     * consult the lifecycle.
     */
    public void registerListener() {
        shouldListen = true;
        doRegisterListener();
    }

    private void doRegisterListener() {
        // The shouldListen check lets onCallbacksChanged and onActivityResume call this freely
        // without starting sensors the caller never requested.
        if (!sensorListenerRegistered && shouldListen) {
            Sensor sensor;
            sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            // A missing sensor is skipped silently; without both sensors the processor never
            // computes an orientation and no callback fires.
            if (sensor != null) {
                sensorManager.registerListener(sensorProcessor, sensor, 3, 3);
            }
            sensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            if (sensor != null) {
                sensorManager.registerListener(sensorProcessor, sensor, 3, 3);
            }
            // Set even when neither sensor exists, so no further attempt is made until the next
            // unregister.
            sensorListenerRegistered = true;
        }
    }

    /**
     * Clearing shouldListen keeps the next resume from re-attaching the sensors.
     */
    public void unregisterListener() {
        shouldListen = false;
        doUnregisterListener();
    }

    private void doUnregisterListener() {
        if (sensorListenerRegistered) {
            // One call detaches the processor from both sensors.
            sensorManager.unregisterListener(sensorProcessor);
            sensorListenerRegistered = false;
        }
    }

    /**
     * Restores sensors only when the caller still wants them; nothing re-attaches after a stop
     * that is not followed by a resume.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    private void onActivityResume() {
        if (shouldListen) {
            doRegisterListener();
        }
    }

    /**
     * Drops sensors on stop but leaves shouldListen set, so the following resume brings them back.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    private void onActivityStop() {
        doUnregisterListener();
    }

    /**
     * Appends rather than replaces: adding the same listener twice makes it fire twice per
     * qualifying reading.
     */
    public void setOrientationDeviationListener(float rollThresholdDegrees, float pitchThresholdDegrees, OnOrientationDeviationListener listener) {
        deviationListeners.add(new DeviationCallback(rollThresholdDegrees, pitchThresholdDegrees, listener));
        onCallbacksChanged();
    }

    /**
     * Matches by reference and removes every entry for that listener.
     */
    public void removeOrientationListener(OnOrientationDeviationListener listener) {
        for (Iterator<DeviationCallback> iterator = deviationListeners.iterator(); iterator.hasNext(); ) {
            if (iterator.next().listener == listener) {
                iterator.remove();
            }
        }
        onCallbacksChanged();
    }

    /**
     * A new state callback starts not deviated, so its first notification is always a change to
     * deviated=true.
     */
    public void addOnOrientationDeviatedStateListener(float rollThresholdDegrees, float pitchThresholdDegrees, boolean onlyWhenRecording, OnOrientationDeviatedStateListener listener) {
        deviationStateListeners.add(new DeviationStateCallback(rollThresholdDegrees, pitchThresholdDegrees, onlyWhenRecording, listener));
        onCallbacksChanged();
    }

    public void removeOnOrientationDeviatedStateListener(OnOrientationDeviatedStateListener listener) {
        for (Iterator<DeviationStateCallback> iterator = deviationStateListeners.iterator(); iterator.hasNext(); ) {
            if (iterator.next().listener == listener) {
                iterator.remove();
            }
        }
        onCallbacksChanged();
    }

    /**
     * With both lists empty the sensors are detached but shouldListen stays set, so a later resume
     * attaches them again. Otherwise sensors are attached only while RESUMED, matching the
     * stop/resume hooks.
     */
    private void onCallbacksChanged() {
        if (deviationListeners.size() == 0 && deviationStateListeners.size() == 0) {
            doUnregisterListener();
        } else if (lifecycleOwner.getLifecycle().getCurrentState() == Lifecycle.State.RESUMED) {
            doRegisterListener();
        }
    }

    /**
     * Thresholds are in degrees and are compared against absolute roll and pitch.
     */
    private static class DeviationCallback {
        private final float threshold;
        private final float pitchThresholdDegrees;
        private final OnOrientationDeviationListener listener;

        public DeviationCallback(float rollThresholdDegrees, float pitchThresholdDegrees, OnOrientationDeviationListener listener) {
            this.threshold = rollThresholdDegrees;
            this.pitchThresholdDegrees = pitchThresholdDegrees;
            this.listener = listener;
        }
    }

    private static class DeviationStateCallback {
        private final float threshold;
        private final float pitchThresholdDegrees;
        private final boolean onlyWhenRecording;
        private final OnOrientationDeviatedStateListener listener;
        /**
         * Last state reported to the listener; setRecording may clear it for recording-only
         * callbacks.
         */
        boolean stateDeviated = false;

        public DeviationStateCallback(float rollThresholdDegrees, float pitchThresholdDegrees, boolean onlyWhenRecording, OnOrientationDeviatedStateListener listener) {
            this.threshold = rollThresholdDegrees;
            this.pitchThresholdDegrees = pitchThresholdDegrees;
            this.onlyWhenRecording = onlyWhenRecording;
            this.listener = listener;
        }

        /**
         * roll and pitch are absolute values used for the test; yaw, pitchAngle and rollAngle are
         * the signed angles passed on. While gated by recording, stateDeviated is left unchanged.
         */
        public void updateState(boolean recording, float roll, float pitch, float yaw, float pitchAngle, float rollAngle) {
            if (onlyWhenRecording && !recording) {
                return;
            }
            // Example with roll threshold 15 and pitch threshold 30: roll 15 gives false, roll 16
            // with pitch 10 gives true, and roll 16 with pitch 30 gives false.
            boolean deviated = roll > threshold && pitch < this.pitchThresholdDegrees;
            if (deviated != stateDeviated) {
                stateDeviated = deviated;
                // The roll threshold is reported alongside the state; the pitch threshold is not.
                listener.onOrientationDeviationStateUpdate(deviated, threshold, yaw, pitchAngle, rollAngle);
            }
        }
    }
}
