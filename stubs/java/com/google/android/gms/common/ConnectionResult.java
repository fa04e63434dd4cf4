/*
 * Stand-in for Google Play services' ConnectionResult: the fused location provider lives in the
 * Play services app on a device, which is not here. Carries an error code and message.
 */
package com.google.android.gms.common;

public class ConnectionResult {
    private final int errorCode;
    private final String errorMessage;

    public ConnectionResult(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
