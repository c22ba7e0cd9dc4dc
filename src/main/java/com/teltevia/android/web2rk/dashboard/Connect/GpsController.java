/*
 * Each call writes the GPS flag and commits at once. SyncDataService reads this same flag before
 * it asks for a location.
 */
package com.teltevia.android.web2rk.dashboard.Connect;

import android.content.Context;

import com.teltevia.android.web2rk.utils.SharedPrefMemory;

/**
 * Keeps the stored GPS-connected flag that the device list reads.
 */
public class GpsController {
    SharedPrefMemory sharedPrefMemory;

    public GpsController(Context context) {
        sharedPrefMemory = new SharedPrefMemory(context, Context.MODE_MULTI_PROCESS, true);
    }

    public void OnGps() {
        sharedPrefMemory.setGPSConnected(true);
        sharedPrefMemory.commit();
    }

    public void OffGps() {
        sharedPrefMemory.setGPSConnected(false);
        sharedPrefMemory.commit();
    }
}
