/* Stand-in for Google Play services' location settings check (stubs/gms, see README): the real one needs the Play services app on the phone. */
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public void setPriority(int priority) {
    }

    public void setInterval(long millis) {
    }

    public void setFastestInterval(long millis) {
    }
}
