/*
 * Each call gets the Mixpanel instance for the token and tracks the event with a single property
 * keyed by the event name. For example, trackEvent("sync", "on", ctx) sends the event sync with
 * {"sync":"on"}. The event is sent even if adding the property fails.
 */
package com.teltevia.android.web2rk.utils;

import android.content.Context;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.teltevia.android.web2rk.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tracks events in Mixpanel; the project token is the setting mixpanel_token (res/values).
 */
public class MixPanelClass {

    public static void trackEvent(String event, String value, Context context) {
        MixpanelAPI mixpanel = MixpanelAPI.getInstance(context, context.getString(R.string.mixpanel_token), false);
        JSONObject props = new JSONObject();
        try {
            props.put(event, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mixpanel.track(event, props);
    }
}
