/* Stand-in for Google Play services' location settings check (stubs/gms, see README): the real one needs the Play services app on the phone. */
package com.google.android.gms.common.api;

public interface ResultCallback<R> {
    void onResult(R result);
}
