/*
 * Runs two requests on the io scheduler, logging the start and the status code, and hands each
 * Retrofit Response, or null on stream failure, to a callback on the Android main thread. The
 * PayPal email goes through ServerApi.user, not ServerApi.wallet.
 */
package com.misavex.btlmsg.model.service

import com.misavex.btlmsg.model.entity.PayPalEmailBody
import com.misavex.btlmsg.model.entity.WalletObject
import com.misavex.btlmsg.model.server.ServerApi

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import retrofit2.Response

import timber.log.Timber

class WalletService {
    /**
     * The WalletObject arrives only inside the Response, so callers must check the status code
     * before reading the body.
     */
    fun getAllDiscount(callback: (response: Response<WalletObject>?) -> Unit) {
        Timber.i("Open Bottle coin start!")
        ServerApi.wallet.getAll()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({
                    Timber.i("Open Bottle coin finish, code = ${it.code()}!")
                    callback(it)
                }, {
                    callback(null)
                    it.printStackTrace()
                })
    }

    fun payByPayPalEmail(body: PayPalEmailBody, callback: (response: Response<Void>?) -> Unit) {
        Timber.i("payByPayPalEmail start!")
        ServerApi.user.sentPayPalEmail(body)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({
                    Timber.i("payByPayPalEmail, code = ${it.code()}!")
                    callback(it)
                }, {
                    callback(null)
                    it.printStackTrace()
                })
    }
}
