/*
 * Holds a mutable, nullable Retrofit response whose body type is UserVerifyStatus.
 */
package com.misavex.btlmsg.model.events

import com.misavex.btlmsg.model.entity.UserVerifyStatus

import retrofit2.Response

class UserVerifyPhoneEvent(var responseUserVerify: Response<UserVerifyStatus>?)
