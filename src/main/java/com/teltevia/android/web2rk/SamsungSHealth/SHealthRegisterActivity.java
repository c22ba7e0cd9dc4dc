/*
 * The activity shows nothing. onCreate only starts the connection, and whichever listener callback
 * fires sets the result and finishes.
 */
package com.teltevia.android.web2rk.SamsungSHealth;

import android.app.Activity;
import android.os.Bundle;

import com.teltevia.android.web2rk.utils.SharedPrefMemory;

import samsunghealth.HealthStore;

/**
 * Connects S Health: RESULT_OK and the flag set when Samsung Health connects, else RESULT_CANCELED.
 */
public class SHealthRegisterActivity extends Activity implements HealthStore.ConnectionListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new HealthStore(this, this).connectService();
    }

    @Override
    public void onConnected() {
        SharedPrefMemory sharedPrefMemory = new SharedPrefMemory(this, MODE_MULTI_PROCESS, true);
        // Stored and committed before finish. commit writes synchronously, so the caller finds the
        // flag saved when RESULT_OK arrives.
        sharedPrefMemory.setIsSHealthConnected(true);
        sharedPrefMemory.commit();
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onConnectionFailed() {
        setResult(RESULT_CANCELED);
        finish();
    }
}
