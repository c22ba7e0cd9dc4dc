/*
 * Getters read the named file with defaults of false or the empty string. Setters only stage
 * values on this instance's editor. Staged values are invisible to getters, and to other
 * instances, until commit writes them synchronously on the calling thread. Many classes make their
 * own instance, and every instance uses the same file name, so they all share the same keys.
 */
package com.teltevia.android.web2rk.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's one preferences file. Setters write through a single editor; commit() saves them.
 * The third constructor argument does not change which file is opened.
 */
public class SharedPrefMemory {
    private static final String PREFS_NAME = "SharedPrefMemory";
    private final SharedPreferences sharedPreferences;
    /**
     * Created once per instance, so staged values pile up until commit. Two instances stage
     * separately, and for each key the later commit is what remains.
     */
    private final SharedPreferences.Editor editor;

    public SharedPrefMemory(Context context, int mode, boolean create) {
        sharedPreferences = context.getSharedPreferences(PREFS_NAME, mode);
        editor = sharedPreferences.edit();
    }

    public void commit() {
        editor.commit();
    }

    public String getGHUserAccessToken() {
        // Returns the empty string when no token is stored, so requests go out with an empty
        // access_token rather than a null.
        return sharedPreferences.getString("GHUserAccessToken", "");
    }

    public boolean getIsConnectOverlayClosed() {
        // Every boolean defaults to false, so a fresh install reads as nothing connected,
        // dashboard not launched and overlay not closed.
        return sharedPreferences.getBoolean("IsConnectOverlayClosed", false);
    }

    public void setIsConnectOverlayClosed(boolean closed) {
        editor.putBoolean("IsConnectOverlayClosed", closed);
    }

    public boolean getIsDashboardLaunched() {
        return sharedPreferences.getBoolean("IsDashboardLaunched", false);
    }

    public void setIsDashboardLaunched(boolean launched) {
        editor.putBoolean("IsDashboardLaunched", launched);
    }

    public boolean getIsSHealthConnected() {
        return sharedPreferences.getBoolean("IsSHealthConnected", false);
    }

    public void setIsSHealthConnected(boolean connected) {
        editor.putBoolean("IsSHealthConnected", connected);
    }

    public boolean getGoogleFitConnected() {
        return sharedPreferences.getBoolean("GoogleFitConnected", false);
    }

    public void setGoogleFitConnected(boolean connected) {
        editor.putBoolean("GoogleFitConnected", connected);
    }

    public boolean getGPSConnected() {
        return sharedPreferences.getBoolean("GPSConnected", false);
    }

    public void setGPSConnected(boolean connected) {
        editor.putBoolean("GPSConnected", connected);
    }

    public boolean getIsConnectedDevices() {
        return sharedPreferences.getBoolean("IsConnectedDevices", false);
    }

    public void setIsConnectedDevices(boolean connected) {
        editor.putBoolean("IsConnectedDevices", connected);
    }

    public void setConnectedUrls(String urls) {
        editor.putString("ConnectedUrls", urls);
    }

    public void setDistanceFilter(String distanceFilter) {
        editor.putString("DistanceFilter", distanceFilter);
    }

    public void setDesiredAccuracy(String desiredAccuracy) {
        editor.putString("DesiredAccuracy", desiredAccuracy);
    }

    public void setRefreshInterval(String refreshInterval) {
        editor.putString("RefreshInterval", refreshInterval);
    }

    public void setParticipantArms(String arms) {
        editor.putString("ParticipantArms", arms);
    }
}
