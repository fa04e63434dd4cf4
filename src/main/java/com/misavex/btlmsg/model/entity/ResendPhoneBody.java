package com.misavex.btlmsg.model.entity;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Phone in digits without the plus sign. code and defrost stay null, and so out of the JSON,
 * until they are set.
 */
public class ResendPhoneBody implements Serializable {

    @SerializedName("phone")
    private String phone;

    @SerializedName("code")
    private String code;

    @SerializedName("defrost")
    private Boolean defrost;

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public Boolean getDefrost() {
        return defrost;
    }

    public void setDefrost(Boolean defrost) {
        this.defrost = defrost;
    }
}
