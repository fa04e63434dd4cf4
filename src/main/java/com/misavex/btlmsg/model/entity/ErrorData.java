package com.misavex.btlmsg.model.entity;

import com.google.gson.annotations.SerializedName;

/**
 * The error body of a 4xx/5xx reply. errorCode is null when the body has no error_code key.
 */
public class ErrorData {

    @SerializedName("error_code")
    private Integer errorCode;

    @SerializedName("message")
    private String message;

    public Integer getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }
}
