/*
 * The service reads one location and posts it with the stored access token. It keeps running until
 * the server answers. The stored GPS flag is checked first, so no location is read unless that
 * flag is on. A cleared flag or no cached fix ends the service at once. Both network callbacks log
 * and stop, so each start sends at most one request.
 */
package com.teltevia.android.web2rk.NetworkCall;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.IBinder;
import android.util.Log;

import com.android.volley.VolleyError;
import com.teltevia.android.web2rk.utils.SharedPrefMemory;

import java.util.HashMap;

/**
 * Started by the sync dialog: while GPS is connected, posts the last known location to
 * <base url>/user/location, then stops itself.
 */
public class SyncDataService extends Service implements NetworkInterface {
    public static final int REQ_UPDATE_LOCATION = 11;

    @SuppressLint("MissingPermission")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SharedPrefMemory sharedPrefMemory = new SharedPrefMemory(this, MODE_MULTI_PROCESS, true);
        Location location = null;
        if (sharedPrefMemory.getGPSConnected()) {
            // Returns the provider's cached fix without asking for a new one, or null when there
            // is none.
            location = ((LocationManager) getSystemService(LOCATION_SERVICE)).getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }
        if (location == null) {
            stopSelf();
            // START_NOT_STICKY means that if the process is killed, the system does not restart
            // the service to retry.
            return START_NOT_STICKY;
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("access_token", sharedPrefMemory.getGHUserAccessToken());
        params.put("latitude", String.valueOf(location.getLatitude()));
        params.put("longitude", String.valueOf(location.getLongitude()));
        new APIRequests(this, this).callServer(new URLS(this).getBaseUrl() + "/user/location", params, REQ_UPDATE_LOCATION);
        return START_NOT_STICKY;
    }

    @Override
    public void getNetworkResponse(String response, int requestID) {
        Log.i("Web2rk", "Location update successful: " + response);
        stopSelf();
    }

    @Override
    public void getNetworkError(VolleyError error, int requestID) {
        Log.i("Web2rk", "Location update failed: " + error);
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
