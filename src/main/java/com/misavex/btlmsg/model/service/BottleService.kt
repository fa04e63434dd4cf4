/*
 * Sends single-bottle actions to the server API and reports each outcome through a callback
 * instead of a return value. Every method follows one pattern. subscribeOn puts the request on the
 * IO scheduler, and observeOn moves the result to the Android main thread. The callback then
 * receives either the Retrofit Response or null when the stream fails.
 */
package com.misavex.btlmsg.model.service

import com.misavex.btlmsg.model.entity.ApproveBottleBody
import com.misavex.btlmsg.model.entity.Bottle
import com.misavex.btlmsg.model.entity.FeedbackBody
import com.misavex.btlmsg.model.server.ServerApi
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import retrofit2.Response
import timber.log.Timber

class BottleService {
    /**
     * Only this method expects a body, the opened Bottle, which callers read from response.body()
     * once the code shows success.
     */
    fun openBottle(idBottle: String, callback: (Response<Bottle>?) -> Unit) {
        Timber.i("Open Bottle coin start!")
        // subscribeOn applies to the whole upstream wherever it sits in the chain, so placing it
        // after observeOn still runs the call on an IO thread.
        ServerApi.bottle
            .openBottle(idBottle)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe(
                { response ->
                    Timber.i("Open Bottle coin finish, code = ${response.code()}!")
                    // HTTP error codes also land here rather than in the error branch, so callers
                    // must check the code themselves.
                    callback(response)
                },
                { throwable ->
                    callback(null)
                    // The callback has already received null by now. Null means no HTTP reply was
                    // delivered, for example after a network or parsing failure, and the cause is
                    // only printed.
                    throwable.printStackTrace()
                }
            )
    }

    /**
     * Response<Void> means the reply carries no body the caller uses, so only the status code
     * matters.
     */
    fun deleteBottle(idBottle: String, callback: (Response<Void>?) -> Unit) {
        Timber.i("Bottle delete start!")
        ServerApi.bottle
            .deleteBottle(idBottle)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe(
                { response ->
                    Timber.i("Bottle delete finish, code = ${response.code()}!")
                    callback(response)
                },
                { throwable ->
                    callback(null)
                    throwable.printStackTrace()
                }
            )
    }

    /**
     * Sends the FeedbackBody as the request payload alongside the bottle id, with the same
     * callback contract as deleteBottle.
     */
    fun sentFeedBack(idBottle: String, body: FeedbackBody, callback: (Response<Void>?) -> Unit) {
        Timber.i("Bottle delete start!")
        ServerApi.bottle
            .sentFeedBack(idBottle, body)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe(
                { response ->
                    Timber.i("Bottle delete finish, code = ${response.code()}!")
                    callback(response)
                },
                { throwable ->
                    callback(null)
                    throwable.printStackTrace()
                }
            )
    }

    /**
     * Like addToFav, this passes only the bottle id and reports the bare status.
     */
    fun likeBottle(idBottle: String, callback: (Response<Void>?) -> Unit) {
        Timber.i("Bottle save start!")
        ServerApi.bottle
            .likeBottle(idBottle)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe(
                { response ->
                    Timber.i("Bottle save finish, code = ${response.code()}!")
                    callback(response)
                },
                { throwable ->
                    callback(null)
                    throwable.printStackTrace()
                }
            )
    }

    fun addToFav(idBottle: String, callback: (Response<Void>?) -> Unit) {
        Timber.i("Bottle save start!")
        ServerApi.bottle
            .addToFav(idBottle)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe(
                { response ->
                    Timber.i("Bottle save finish, code = ${response.code()}!")
                    callback(response)
                },
                { throwable ->
                    callback(null)
                    throwable.printStackTrace()
                }
            )
    }

    /**
     * Sends an ApproveBottleBody with the id; a non-null Response with an error code means the
     * server answered, but not with success.
     */
    fun approveBottle(idBottle: String, body: ApproveBottleBody, callback: (Response<Void>?) -> Unit) {
        Timber.i("Bottle approve start!")
        ServerApi.bottle
            .approveBottle(idBottle, body)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe(
                { response ->
                    Timber.i("Bottle approve, code = ${response.code()}!")
                    callback(response)
                },
                { throwable ->
                    callback(null)
                    throwable.printStackTrace()
                }
            )
    }
}
