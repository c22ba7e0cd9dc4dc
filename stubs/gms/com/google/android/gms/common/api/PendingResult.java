/* Stand-in for Google Play services' location settings check (stubs/gms, see README): the real one needs the Play services app on the phone. */
package com.google.android.gms.common.api;

/** Holds a result that is already known and hands it to the callback when one is set. */
public class PendingResult<R> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        callback.onResult(result);
    }
}
