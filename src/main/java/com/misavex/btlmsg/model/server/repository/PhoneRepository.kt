/*
 * Sets the phone number with one POST and hands back the reply as a raw, unparsed ResponseBody.
 */
package com.misavex.btlmsg.model.server.repository

import com.misavex.btlmsg.model.entity.ResendPhoneBody

import io.reactivex.Observable

import okhttp3.ResponseBody

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

interface PhoneRepository {
    @POST(value = "set")
    fun setPhoneNumber(@Body resendPhoneBody: ResendPhoneBody): Observable<Response<ResponseBody>>
}
