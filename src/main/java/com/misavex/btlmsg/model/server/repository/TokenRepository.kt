/*
 * Requests a new access token through a plain Call, not an Observable, so the caller must execute
 * or enqueue it itself.
 */
package com.misavex.btlmsg.model.server.repository

import com.misavex.btlmsg.model.entity.NewAccessToken
import com.misavex.btlmsg.model.entity.UpdateAccessTokenBody

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

interface TokenRepository {
    @POST(value = "accesstoken")
    fun getNewAccessToken(@Body updateAccessTokenBody: UpdateAccessTokenBody): Call<NewAccessToken>
}
