package com.teltevia.android.web2rk.GoogleFitModule;

import android.app.Activity;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;

import com.teltevia.android.web2rk.utils.SharedPrefMemory;

/**
 * Connects the Step Counter: RESULT_OK and the flag set when the phone has a step counter sensor,
 * else RESULT_CANCELED. It has no layout.
 */
public class GoogleFitActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        if (sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER) != null) {
            SharedPrefMemory sharedPrefMemory = new SharedPrefMemory(this, MODE_MULTI_PROCESS, true);
            sharedPrefMemory.setGoogleFitConnected(true);
            sharedPrefMemory.commit();
            setResult(RESULT_OK);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
