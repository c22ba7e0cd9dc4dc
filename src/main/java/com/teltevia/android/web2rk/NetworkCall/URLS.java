package com.teltevia.android.web2rk.NetworkCall;

import android.content.Context;

import com.teltevia.android.web2rk.R;

/**
 * The server addresses, read from the settings gethealth_url and base_url (res/values).
 */
public class URLS {
    Context context;

    public URLS(Context context) {
        this.context = context;
    }

    public String getGethealthUrl() {
        return context.getString(R.string.gethealth_url);
    }

    public String getBaseUrl() {
        return context.getString(R.string.base_url);
    }
}
