/*
 * Fetches all wallet data in one GET call, parsed into a single WalletObject.
 */
package com.misavex.btlmsg.model.server.repository

import com.misavex.btlmsg.model.entity.WalletObject

import io.reactivex.Observable

import retrofit2.Response
import retrofit2.http.GET

interface WalletRepository {
    @GET(value = "all")
    fun getAll(): Observable<Response<WalletObject>>

}
