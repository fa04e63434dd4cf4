/*
 * Holds a mutable, nullable Retrofit response with a raw ResponseBody payload.
 */
package com.misavex.btlmsg.model.events

import okhttp3.ResponseBody

import retrofit2.Response

class UserResendCodeEvent(var responseUserResendCode: Response<ResponseBody>?)
