/*
 * Holds a mutable, nullable Retrofit response with a raw ResponseBody; ChangePhone posts it with
 * the changePhone result.
 */
package com.misavex.btlmsg.model.events

import okhttp3.ResponseBody

import retrofit2.Response

class UserResendPhoneEvent(var responseUserResendPhone: Response<ResponseBody>?)
