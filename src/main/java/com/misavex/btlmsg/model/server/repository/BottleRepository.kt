/*
 * Declares the bottle endpoints as a Retrofit interface, and every call sends the bottle id as the
 * id query parameter. Only openBottle returns a body; the rest use Response<Void>, so callers
 * judge the outcome by status code alone, and HTTP errors arrive as emitted Responses rather than
 * as onError.
 */
package com.misavex.btlmsg.model.server.repository

import com.misavex.btlmsg.model.entity.ApproveBottleBody
import com.misavex.btlmsg.model.entity.Bottle
import com.misavex.btlmsg.model.entity.FeedbackBody

import io.reactivex.Observable

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Query

interface BottleRepository {
    @POST("save")
    fun addToFav(@Query("id") id: String): Observable<Response<Void>>

    @POST("approve")
    fun approveBottle(@Query("id") id: String, @Body body: ApproveBottleBody): Observable<Response<Void>>

    @POST("delete")
    fun deleteBottle(@Query("id") id: String): Observable<Response<Void>>

    @POST("like")
    fun likeBottle(@Query("id") id: String): Observable<Response<Void>>

    @POST("open")
    fun openBottle(@Query("id") id: String): Observable<Response<Bottle>>

    @POST("feedback")
    fun sentFeedBack(@Query("id") id: String, @Body body: FeedbackBody): Observable<Response<Void>>
}
