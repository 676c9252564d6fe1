/*
 * Stand-in for the update server's rom model (no registry serves it), written from its callers:
 * Gson reads it from the server's JSON, and it travels in a fragment's arguments.
 */
package com.wetek.services.newapiretrofit.models;

import java.io.Serializable;

public class Rom implements Serializable {

    private int status;
    private String path;
    private String buildNumber;
    private boolean forceUpdate;
    private boolean wipeData;

    public int getStatus() {
        return status;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getBuildNumber() {
        return buildNumber;
    }

    public boolean isForceUpdate() {
        return forceUpdate;
    }

    public boolean isWipeData() {
        return wipeData;
    }
}
