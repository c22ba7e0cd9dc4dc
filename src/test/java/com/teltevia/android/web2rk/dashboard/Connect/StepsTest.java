/*
 * Robolectric tests of the step sources on the device list. The Step Counter row connects through
 * GoogleFitActivity and the S Health row through SHealthRegisterActivity. The tests check that
 * each one connects only once a step sensor is present or the S Health package is installed, and
 * that the steps notification outlives disconnecting one source but not the last. FitStepService
 * and SHealthService are then run directly: they read a step count from the sensor, upload it to
 * the HealthServer and post the notification. Sensors and packages are added to the shadowed
 * system services before the code that looks for them runs.
 */
package com.teltevia.android.web2rk.dashboard.Connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.teltevia.android.web2rk.GoogleFitModule.FitStepService;
import com.teltevia.android.web2rk.GoogleFitModule.GoogleFitActivity;
import com.teltevia.android.web2rk.NetworkCall.Notifications;
import com.teltevia.android.web2rk.SamsungSHealth.SHealthRegisterActivity;
import com.teltevia.android.web2rk.SamsungSHealth.SHealthService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import samsunghealth.HealthStore;

public class StepsTest extends ScreenTestBase {

    SensorManager sensorManager() {
        return (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * Until a sensor is added, the shadowed SensorManager has no step counter.
     */
    Sensor addStepCounter() {
        Sensor stepCounter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
        shadowOf(sensorManager()).addSensor(stepCounter);
        return stepCounter;
    }

    /**
     * Registers a package under S Health's package name so package-manager lookups find it.
     */
    void installSHealth() {
        PackageInfo sHealth = new PackageInfo();
        sHealth.packageName = HealthStore.SHEALTH_PACKAGE;
        shadowOf(app.getPackageManager()).installPackage(sHealth);
    }

    NotificationManager notificationManager() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Toggles the row on and runs the activity it starts for result, handing its result back. */
    void connect(String row, Class<? extends Activity> expected) {
        toggle(row);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The started activity must be the expected one, else the test fails before running it.
        assertEquals(expected.getName(), started.intent.getComponent().getClassName());
        // Only create() runs, so the result code is whatever the activity set during onCreate.
        Activity connecting = Robolectric.buildActivity(expected, started.intent).create().get();
        // That code is handed back under the original request, with no data intent.
        shadowOf(activity).receiveResult(started.intent, shadowOf(connecting).getResultCode(), null);
    }

    @Test
    public void stepCounterConnectsOnlyWhenThePhoneHasAStepSensor() {
        // Granting activity recognition lets the toggle start GoogleFitActivity without a
        // permission request.
        shadowOf(app).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION);
        launchAndWaitForList();
        connect("Step Counter", GoogleFitActivity.class);
        // The first attempt runs without a step sensor, so it fails with this toast and the row
        // stays off.
        assertEquals("Could not connect to step sensor service.", ShadowToast.getTextOfLatestToast());
        waitFor(() -> rows().containsKey("Step Counter") && !isOn("Step Counter"));

        // Adding the sensor makes the second attempt on the same screen connect.
        addStepCounter();
        connect("Step Counter", GoogleFitActivity.class);
        waitFor(() -> isOn("Step Counter"));
    }

    @Test
    public void sHealthConnectsOnlyWhenSamsungHealthIsInstalled() {
        launchAndWaitForList();
        // No permission is granted for S Health here; the package check alone decides the outcome.
        connect("S Health", SHealthRegisterActivity.class);
        assertEquals("Could not connect to shealth service.", ShadowToast.getTextOfLatestToast());
        waitFor(() -> rows().containsKey("S Health") && !isOn("S Health"));

        installSHealth();
        connect("S Health", SHealthRegisterActivity.class);
        waitFor(() -> isOn("S Health"));
    }

    @Test
    public void theStepsNotificationGoesOnlyWithTheLastStepSource() {
        // Both sources start connected, and the notification is posted with 100 steps before
        // launch so the test can see whether it survives each toggle.
        prefs().edit().putBoolean("GoogleFitConnected", true).putBoolean("IsSHealthConnected", true).commit();
        new Notifications(app).showSteps(100);
        launchAndWaitForList();

        toggle("Step Counter");
        waitFor(() -> rows().containsKey("Step Counter") && !isOn("Step Counter"));
        assertFalse(prefs().getBoolean("GoogleFitConnected", true));
        // S Health is still connected, so the notification remains.
        assertNotNull(shadowOf(notificationManager()).getNotification(Notifications.STEPS_NOTIFICATION_ID));

        toggle("S Health");
        waitFor(() -> rows().containsKey("S Health") && !isOn("S Health"));
        assertFalse(prefs().getBoolean("IsSHealthConnected", true));
        // With no step source left, the notification is gone and the lookup gives null.
        assertNull(shadowOf(notificationManager()).getNotification(Notifications.STEPS_NOTIFICATION_ID));
    }

    @Test
    public void theStepServicesUploadTheSensorsCountAndPostTheNotification() {
        // The sensor exists before the service starts, so the service can find it and register a
        // listener.
        Sensor stepCounter = addStepCounter();
        FitStepService fit = Robolectric.buildService(FitStepService.class).create().startCommand(0, 1).get();
        // The event goes to the listeners registered so far. The count is sent as the float 1234
        // and uploaded as "1234".
        shadowOf(sensorManager()).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(stepCounter).setValues(new float[]{1234}).build());
        // Waits until the service stops itself, which happens after the upload.
        waitFor(() -> shadowOf(fit).isStoppedBySelf());
        Map<String, String> upload = server.uploads.get(0);
        assertEquals("/v1/health/user/steps", upload.get("path"));
        assertEquals("android_sensor", upload.get("source"));
        assertEquals("1234", upload.get("steps"));
        // The notification's text carries the same count that was uploaded.
        assertEquals("Steps synced today: 1234", shadowOf(shadowOf(notificationManager()).getNotification(Notifications.STEPS_NOTIFICATION_ID)).getContentText().toString());

        // S Health is installed before its service starts; the same sensor then reports 1500.
        installSHealth();
        SHealthService sHealthService = Robolectric.buildService(SHealthService.class).create().startCommand(0, 1).get();
        shadowOf(sensorManager()).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(stepCounter).setValues(new float[]{1500}).build());
        waitFor(() -> shadowOf(sHealthService).isStoppedBySelf());
        // The list keeps arrival order and the first service has already stopped, so index 1 is
        // the S Health upload.
        assertEquals("shealth", server.uploads.get(1).get("source"));
        assertEquals("1500", server.uploads.get(1).get("steps"));
    }
}
