/* Stand-in for Google Play services' location settings check (stubs/gms, see README): the real one needs the Play services app on the phone. */
package com.google.android.gms.common.api;

import android.content.Context;

public class GoogleApiClient {
    private final Context context;

    GoogleApiClient(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public void connect() {
    }

    public void disconnect() {
    }

    public static class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addApi(Object api) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(context);
        }
    }
}
