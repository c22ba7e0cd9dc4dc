/*
 * Stand-in for Samsung Health, a phone app whose SDK no registry serves. It connects when
 * Samsung Health's package is installed on the phone, else fails, and gives today's steps as
 * the phone's step counter sensor reports them (0 without one).
 */
package samsunghealth;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class HealthStore {
    public static final String SHEALTH_PACKAGE = "com.sec.android.app.shealth";

    public interface ConnectionListener {
        void onConnected();

        void onConnectionFailed();
    }

    public interface StepListener {
        void onSteps(int steps);
    }

    private final Context context;
    private final ConnectionListener listener;

    public HealthStore(Context context, ConnectionListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void connectService() {
        try {
            context.getPackageManager().getPackageInfo(SHEALTH_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            listener.onConnectionFailed();
            return;
        }
        listener.onConnected();
    }

    public void readTodaySteps(final StepListener stepListener) {
        final SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor stepCounter = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
        if (stepCounter == null) {
            stepListener.onSteps(0);
            return;
        }
        sensorManager.registerListener(new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                sensorManager.unregisterListener(this);
                stepListener.onSteps((int) event.values[0]);
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
            }
        }, stepCounter, SensorManager.SENSOR_DELAY_NORMAL);
    }
}
