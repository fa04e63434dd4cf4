/*
 * Declares the user account endpoints: verification, sign-in and login, phone, profile and
 * language settings, balance, location reports, notification token, withdrawal, freezing,
 * deletion, logout and log upload. ServerApi exposes it twice on the same base URL, as userLogin
 * and as user, built by different Retrofit builders. Several paths serve two calls: phone and
 * profile are read with GET and written with POST, and delete is posted either with or without a
 * body.
 */
package com.misavex.btlmsg.model.server.repository

import com.misavex.btlmsg.model.entity.Balance
import com.misavex.btlmsg.model.entity.BottleLocation
import com.misavex.btlmsg.model.entity.ChangeLanguageObj
import com.misavex.btlmsg.model.entity.PayPalEmailBody
import com.misavex.btlmsg.model.entity.ResendNameBody
import com.misavex.btlmsg.model.entity.ResendPhoneBody
import com.misavex.btlmsg.model.entity.TempUserToken
import com.misavex.btlmsg.model.entity.TokenBody
import com.misavex.btlmsg.model.entity.UpdateUserLocationBody
import com.misavex.btlmsg.model.entity.UserLocationsBody
import com.misavex.btlmsg.model.entity.UserLoginBody
import com.misavex.btlmsg.model.entity.UserSettings
import com.misavex.btlmsg.model.entity.UserVerifyBody
import com.misavex.btlmsg.model.entity.UserVerifyStatus

import io.reactivex.Observable

import java.util.ArrayList
import java.util.LinkedList

import okhttp3.MultipartBody
import okhttp3.ResponseBody

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

interface UserRepository {

    @POST(value = "verify")
    fun verify(@Body userVerifyBody: UserVerifyBody): Observable<Response<UserVerifyStatus>>

    /**
     * signIn and login send the same body type and both yield a TempUserToken; only the path
     * differs.
     */
    @POST(value = "signin")
    fun signIn(@Body userLoginBody: UserLoginBody): Observable<Response<TempUserToken>>

    @POST(value = "login")
    fun login(@Body userLoginBody: UserLoginBody): Observable<Response<TempUserToken>>

    /**
     * The ResponseBody replies here and below are left raw, and a caller that reads one must also
     * close it.
     */
    @POST(value = "resendcode")
    fun resendCode(@Body resendPhoneBody: ResendPhoneBody): Observable<Response<ResponseBody>>

    @POST(value = "phone")
    fun changePhone(@Body resendPhoneBody: ResendPhoneBody): Observable<Response<ResponseBody>>

    /**
     * Shares the phone path with changePhone but uses GET, and returns the settings parsed into
     * UserSettings.
     */
    @GET(value = "phone")
    fun userSettings(): Observable<Response<UserSettings>>

    @POST(value = "profile")
    fun addOrChangeName(@Body resendNameBody: ResendNameBody): Observable<Response<ResponseBody>>

    @GET(value = "profile")
    fun getUserProfile(): Observable<Response<ResendNameBody>>

    @POST(value = "language")
    fun sentChangeLanguage(@Body body: ChangeLanguageObj): Observable<Response<Void>>

    @POST(value = "freeze")
    fun freezeAccount(): Observable<Response<Void>>

    /**
     * Two overloads post to the same delete path; this one sends no body, the next sends a
     * UserVerifyBody.
     */
    @POST(value = "delete")
    fun deleteAccount(): Observable<Response<Void>>

    @POST(value = "delete")
    fun deleteAccount(@Body body: UserVerifyBody): Observable<Response<Void>>

    @POST(value = "logout")
    fun userLogOut(): Observable<Response<ResponseBody>>

    @GET(value = "balance")
    fun getUserBalance(): Observable<Response<Balance>>

    /**
     * The returned list holds the bottles near the position, each entry non-null.
     */
    @POST(value = "location")
    fun updateUserLocation(@Body updateUserLocationBody: UpdateUserLocationBody): Observable<Response<ArrayList<BottleLocation>>>

    /**
     * Registers a TokenBody under notification; only the status code tells the caller whether it
     * was accepted.
     */
    @POST(value = "notification")
    fun setToken(@Body body: TokenBody): Observable<Response<Void>>

    @POST(value = "withdraw")
    fun sentPayPalEmail(@Body body: PayPalEmailBody): Observable<Response<Void>>

    /**
     * This sends a batch of locations as one body, each entry a non-null fix.
     */
    @POST(value = "bglocations")
    fun updateUserLocationInBackground(@Body updateUserLocationBody: LinkedList<UserLocationsBody>): Observable<Response<Void>>

    /**
     * The part goes out as given, so it must carry its own form-data name and file name.
     */
    @Multipart
    @POST("logs")
    fun sentLogFile(@Part file: MultipartBody.Part): Observable<Response<Void>>
}
