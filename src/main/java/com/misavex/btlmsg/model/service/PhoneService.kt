/*
 * Sends a phone-number body through ServerApi.phone on the io scheduler and hands the Retrofit
 * Response, or null if the stream fails, to the callback on the Android main thread.
 */
package com.misavex.btlmsg.model.service

import com.misavex.btlmsg.model.entity.ResendPhoneBody
import com.misavex.btlmsg.model.server.ServerApi

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import okhttp3.ResponseBody

import retrofit2.Response

class PhoneService {
    fun setPhone(body: ResendPhoneBody, callback: (response: Response<ResponseBody>?) -> Unit) {
        ServerApi.phone.setPhoneNumber(body)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({
                    callback(it)
                }, {
                    callback(null)
                    it.printStackTrace()
                })
    }
}
