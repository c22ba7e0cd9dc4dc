/*
 * The service handles one step reading per start. onStartCommand registers this class for the step
 * counter sensor. The first onSensorChanged unregisters it and hands the value to uploadSteps,
 * which sends it through APIRequests. The count waits in steps until the server answers, and only
 * a successful answer posts the notification. An error, like a missing sensor, just ends the
 * service. A subclass can skip the sensor, set source and call uploadSteps itself.
 */
package com.teltevia.android.web2rk.GoogleFitModule;

import android.app.Service;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.IBinder;

import com.android.volley.VolleyError;
import com.teltevia.android.web2rk.NetworkCall.APIRequests;
import com.teltevia.android.web2rk.NetworkCall.NetworkInterface;
import com.teltevia.android.web2rk.NetworkCall.Notifications;
import com.teltevia.android.web2rk.NetworkCall.URLS;
import com.teltevia.android.web2rk.utils.SharedPrefMemory;

import java.util.HashMap;

/**
 * Reads the step counter once, posts source and steps to <gethealth url>/user/steps, posts the
 * steps notification and stops itself.
 */
public class FitStepService extends Service implements SensorEventListener, NetworkInterface {
    /**
     * Request id handed to callServer. Both callbacks get it back but do not branch on it.
     */
    public static final int REQ_UPLOAD_STEPS = 12;
    /**
     * Protected so a subclass can set its own value before uploadSteps builds the params.
     */
    protected String source = "android_sensor";
    /**
     * Written by uploadSteps and read in getNetworkResponse, so the notification shows the count
     * that was posted.
     */
    int steps;
    SensorManager sensorManager;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        Sensor stepCounter = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
        // On a device without the sensor the service ends at once, and START_NOT_STICKY keeps the
        // system from restarting it.
        if (stepCounter == null) {
            stopSelf();
        } else {
            sensorManager.registerListener(this, stepCounter, SensorManager.SENSOR_DELAY_NORMAL);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Unregistering on the first event limits each start to one upload. The sensor reports the
        // total since the last reboot as a float, which the cast truncates.
        sensorManager.unregisterListener(this);
        uploadSteps((int) event.values[0]);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    protected void uploadSteps(int stepCount) {
        steps = stepCount;
        HashMap<String, String> params = new HashMap<>();
        params.put("access_token", new SharedPrefMemory(this, MODE_MULTI_PROCESS, true).getGHUserAccessToken());
        params.put("source", source);
        params.put("steps", String.valueOf(stepCount));
        new APIRequests(this, this).callServer(new URLS(this).getGethealthUrl() + "/user/steps", params, REQ_UPLOAD_STEPS);
    }

    @Override
    public void getNetworkResponse(String response, int requestID) {
        new Notifications(this).showSteps(steps);
        stopSelf();
    }

    @Override
    public void getNetworkError(VolleyError error, int requestID) {
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
