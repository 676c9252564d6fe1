/*
 * Stand-in for the download manager library's retry policy (no registry serves it), written from its
 * caller: the connect and read timeout of each try, and how many tries follow a failed one, each
 * with the timeout grown by the backoff multiplier.
 */
package com.thin.downloadmanager;

public class DefaultRetryPolicy {

    private int currentTimeoutMs;
    private int retriesLeft;
    private final float backoffMultiplier;

    public DefaultRetryPolicy(int initialTimeoutMs, int maxRetries, float backoffMultiplier) {
        this.currentTimeoutMs = initialTimeoutMs;
        this.retriesLeft = maxRetries;
        this.backoffMultiplier = backoffMultiplier;
    }

    int getCurrentTimeout() {
        return currentTimeoutMs;
    }

    /** Counts a failed try; false when no retry is left. */
    boolean retry() {
        if (retriesLeft <= 0) {
            return false;
        }
        retriesLeft--;
        currentTimeoutMs += (int) (currentTimeoutMs * backoffMultiplier);
        return true;
    }
}
