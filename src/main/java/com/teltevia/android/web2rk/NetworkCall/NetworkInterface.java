/*
 * Callbacks for callServer; requestID is the id the caller passed in.
 */
package com.teltevia.android.web2rk.NetworkCall;

import com.android.volley.VolleyError;

public interface NetworkInterface {
    void getNetworkResponse(String response, int requestID);

    void getNetworkError(VolleyError error, int requestID);
}
