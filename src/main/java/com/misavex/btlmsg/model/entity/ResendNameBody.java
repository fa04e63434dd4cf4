package com.misavex.btlmsg.model.entity;

import com.google.gson.annotations.SerializedName;

/**
 * Sent to and read from user/profile. gender is lower case; age may arrive as a number or a
 * string.
 */
public class ResendNameBody {

    @SerializedName("name")
    private String name;

    @SerializedName("gender")
    private String gender;

    @SerializedName("age")
    private String age;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getAge() {
        return age;
    }

    public void setAge(String age) {
        this.age = age;
    }
}
