/*
 * Each call builds one StringRequest and adds it to a single queue shared by the whole process.
 * The queue is created on first use from the application context, so it does not hold on to the
 * activity or service that asked for it. Volley hands the answer or error to the caller's
 * NetworkInterface on the main thread, tagged with the caller's request id.
 */
package com.teltevia.android.web2rk.NetworkCall;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends requests through the app's one Volley queue: GET when params is empty, else POST with
 * params as form fields. The answer or the error goes back to the NetworkInterface with the id.
 */
public class APIRequests {
    private static RequestQueue requestQueue;
    Context context;
    NetworkInterface networkInterface;

    public APIRequests(Context context, NetworkInterface networkInterface) {
        this.context = context;
        this.networkInterface = networkInterface;
    }

    /**
     * Synchronized so two threads on first use cannot each build a queue.
     */
    public static synchronized RequestQueue getRequestQueue(Context context) {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return requestQueue;
    }

    public void callServer(String url, final HashMap<String, String> params, final int requestId) {
        // An empty map means GET, so GET data has to travel in the url, as the arms fetch does
        // with its token. A three-field map like the step upload's becomes a POST form body of
        // access_token, source and steps.
        int method = params.isEmpty() ? Request.Method.GET : Request.Method.POST;
        StringRequest request = new StringRequest(method, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                networkInterface.getNetworkResponse(response, requestId);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                networkInterface.getNetworkError(error, requestId);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley reads this only for POST bodies, so a GET never sends these values.
                return params;
            }
        };
        getRequestQueue(context).add(request);
    }
}
