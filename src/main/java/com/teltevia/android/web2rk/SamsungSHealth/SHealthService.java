/*
 * The parent's upload and notification path is reused without the sensor. onStartCommand sets
 * source and connects, onConnected asks for today's steps, and onSteps passes them to uploadSteps.
 * A failed connection stops the service with nothing posted.
 */
package com.teltevia.android.web2rk.SamsungSHealth;

import android.content.Intent;

import com.teltevia.android.web2rk.GoogleFitModule.FitStepService;

import samsunghealth.HealthStore;

/**
 * FitStepService's upload with today's steps from Samsung Health, as source "shealth".
 */
public class SHealthService extends FitStepService implements HealthStore.ConnectionListener, HealthStore.StepListener {
    HealthStore healthStore;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        source = "shealth";
        healthStore = new HealthStore(this, this);
        healthStore.connectService();
        return START_NOT_STICKY;
    }

    @Override
    public void onConnected() {
        healthStore.readTodaySteps(this);
    }

    @Override
    public void onConnectionFailed() {
        stopSelf();
    }

    @Override
    public void onSteps(int steps) {
        uploadSteps(steps);
    }
}
