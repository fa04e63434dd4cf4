/*
 * Gson request body with a single "code" string field, null until setCode is called.
 */
package com.misavex.btlmsg.model.entity;

import com.google.gson.annotations.SerializedName;

public class UserVerifyBody {

    @SerializedName("code")
    private String code;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
