package com.draradex.android.sdk;

/**
 * An error of the Draradex SDK with its code: 401 when the licence check refuses the app, 500 for
 * a bad call or a failed setup.
 */
public class DraradexSdkRuntimeException extends RuntimeException {
    public final int code;

    public DraradexSdkRuntimeException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Always throws: an SDK exception as it is, so its code survives, and any other as a 500 that
     * carries it as the cause.
     */
    public static void throwDraradexSdkRuntimeException(Exception e) {
        if (e instanceof DraradexSdkRuntimeException) {
            throw (DraradexSdkRuntimeException) e;
        }

        DraradexSdkRuntimeException wrapped = new DraradexSdkRuntimeException(500, String.valueOf(e.getMessage()));
        wrapped.initCause(e);
        throw wrapped;
    }
}
