/*
 * Immutable holder for one row of the device list. The adapter reads only the display texts, the
 * logo url and connStatus. The connect and disconnect urls are there for whatever handles a
 * toggle.
 */
package com.teltevia.android.web2rk.dashboard.Connect;

/**
 * One row of the device list: a server wearable or a local sensor. connStatus 1 is connected.
 */
public class Devicemodel {
    private final String logoUrl, displayName, connectUrl, disconnectUrl, desc, statusText;
    /**
     * Any value other than 1, such as 0 or 2, shows the switch off.
     */
    private final int connStatus;

    public Devicemodel(String logoUrl, String displayName, String connectUrl, String disconnectUrl, String desc, int connStatus, String statusText) {
        this.logoUrl = logoUrl;
        this.displayName = displayName;
        this.connectUrl = connectUrl;
        this.disconnectUrl = disconnectUrl;
        this.desc = desc;
        this.connStatus = connStatus;
        this.statusText = statusText;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getConnectUrl() {
        return connectUrl;
    }

    public String getDisconnectUrl() {
        return disconnectUrl;
    }

    public String getDesc() {
        return desc;
    }

    public int getConnStatus() {
        return connStatus;
    }

    public String getStatusText() {
        return statusText;
    }
}
