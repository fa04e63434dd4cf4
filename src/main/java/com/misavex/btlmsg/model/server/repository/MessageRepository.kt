/*
 * Declares the message endpoints; calls that take an id send it as the id query parameter, and
 * most replies are Response<Void>, judged by status code alone.
 */
package com.misavex.btlmsg.model.server.repository

import com.misavex.btlmsg.model.entity.ImageUrlBody
import com.misavex.btlmsg.model.entity.MessageBody
import com.misavex.btlmsg.model.entity.MessagesBottle
import com.misavex.btlmsg.model.entity.TagBody

import io.reactivex.Observable

import okhttp3.MultipartBody

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

interface MessageRepository {

    /**
     * The part is sent as given, so it must carry its own form-data name and file name; the reply
     * is parsed into ImageUrlBody.
     */
    @Multipart
    @POST("image")
    fun sentImageToServer(@Part image: MultipartBody.Part): Observable<Response<ImageUrlBody>>

    @POST("create")
    fun createMessage(@Body body: MessageBody): Observable<Response<Void>>

    /**
     * Despite its name this only fetches the message for the id, as the same MessageBody type that
     * confirmEditMessage posts back.
     */
    @GET("get")
    fun editMessage(@Query("id") id: String): Observable<Response<MessageBody>>

    @POST("edit")
    fun confirmEditMessage(@Query("id") id: String, @Body body: MessageBody): Observable<Response<Void>>

    @POST("delete")
    fun deleteMessage(@Query("id") id: String): Observable<Response<Void>>

    @POST("start")
    fun startMessage(@Query("id") id: String): Observable<Response<Void>>

    @POST("stop")
    fun stopMessage(@Query("id") id: String): Observable<Response<Void>>

    /**
     * Unlike the others this is not wrapped in Response, so a non-2xx reply surfaces as an error
     * in the Observable rather than as an emitted value.
     */
    @GET("tags")
    fun getTags(@Query("name") tags: String): Observable<List<TagBody>>

    @GET("list")
    fun getMessages(): Observable<Response<List<MessagesBottle>>>

}
