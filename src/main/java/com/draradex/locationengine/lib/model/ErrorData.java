/*
 * Carries a data service's error code and message together with the moment the object was built.
 */
package com.draradex.locationengine.lib.model;

/**
 * An error reported by a data service.
 */
public final class ErrorData {

    public final int code;

    public final String message;

    public final long time;

    public ErrorData(final int code, final String message) {
        this.code = code;
        this.message = message;
        // Wall-clock milliseconds read in the constructor, so repeated errors with one code still
        // get their own timestamps.
        this.time = System.currentTimeMillis();
    }

    @Override
    public String toString() {
        return "ErrorData{code=" + code + ",message=" + message + ",time=" + time + '}';
    }
}
