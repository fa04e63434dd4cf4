/*
 * Wraps message calls on ServerApi.message in RxJava chains that run each request on the io
 * scheduler and pass the result to a caller's callback on the Android main thread. Each subscribed
 * method has the same contract: the callback gets the Retrofit Response when one arrives, or null
 * if the stream fails, after which the stack trace is printed. The class holds no state, so calls
 * are independent and nothing is cached or retried. getTags builds a chain but does not subscribe.
 */
package com.misavex.btlmsg.model.service

import com.misavex.btlmsg.model.entity.ImageUrlBody
import com.misavex.btlmsg.model.entity.MessageBody
import com.misavex.btlmsg.model.entity.MessagesBottle
import com.misavex.btlmsg.model.server.ServerApi

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import okhttp3.MultipartBody

import retrofit2.Response

import timber.log.Timber

class MessageService {
    /**
     * The callback may get a non-null Response that carries an error status code and a null body,
     * so callers should check the code, not just test for null.
     */
    fun getMessages(callback: (response: Response<List<MessagesBottle>>?) -> Unit) {
        Timber.i("getMessages start!")
        // subscribeOn puts the request on the io pool wherever it sits in the chain, and observeOn
        // makes both lambdas below run on the main thread, so callbacks may touch views.
        ServerApi.message.getMessages()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
            {
                Timber.i("getMessages finish, code = ${it.code()}!")
                callback(it)
            },
            {
                // Null means no HTTP response was obtained at all, for example a network failure.
                // The callback runs before the stack trace is printed.
                callback(null)
                it.printStackTrace()
            }
        )
    }

    /**
     * Response<Void> has no body, so the outcome can only be judged from the status code, or from
     * null.
     */
    fun deleteMessage(id: String, callback: (response: Response<Void>?) -> Unit) {
        Timber.i("delete start!")
        ServerApi.message.deleteMessage(id)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
            {
                Timber.i("delete finish, code = ${it.code()}!")
                callback(it)
            },
            {
                callback(null)
                it.printStackTrace()
            }
        )
    }

    /**
     * Takes the same id form as deleteMessage and reports only through the status code.
     */
    fun stopMessage(id: String, callback: (response: Response<Void>?) -> Unit) {
        Timber.i("delete start!")
        ServerApi.message.stopMessage(id)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
            {
                Timber.i("delete finish, code = ${it.code()}!")
                callback(it)
            },
            {
                callback(null)
                it.printStackTrace()
            }
        )
    }

    /**
     * The callback receives the MessageBody for this id, the same type that confirmEditMessage
     * later sends back.
     */
    fun editMessage(id: String, callback: (response: Response<MessageBody>?) -> Unit) {
        Timber.i("get message!")
        ServerApi.message.editMessage(id)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
            {
                Timber.i("get message finish, code = ${it.code()}!")
                callback(it)
            },
            {
                callback(null)
                it.printStackTrace()
            }
        )
    }

    fun startMessage(id: String, callback: (response: Response<Void>?) -> Unit) {
        Timber.i("start message!")
        ServerApi.message.startMessage(id)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
            {
                Timber.i(" start message finish, code = ${it.code()}!")
                callback(it)
            },
            {
                callback(null)
                it.printStackTrace()
            }
        )
    }


    /**
     * Uploads a single multipart part. The ImageUrlBody result is passed on without logging.
     */
    fun sentImageToServer(image: MultipartBody.Part,
                          callback: (response: Response<ImageUrlBody>?) -> Unit) {
        ServerApi.message.sentImageToServer(image)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({
                    callback(it)
                }, {
                    callback(null)
                    it.printStackTrace()
                })
    }

    fun createBottle(body: MessageBody, callback: (response: Response<Void>?) -> Unit) {
        ServerApi.message.createMessage(body)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({
                    callback(it)
                }, {
                    callback(null)
                    it.printStackTrace()
                })
    }

    /**
     * Sends body for id. A failed request reaches the callback as null, not as an error code.
     */
    fun confirmEditMessage(id: String, body: MessageBody,
                           callback: (response: Response<Void>?) -> Unit) {
        ServerApi.message.confirmEditMessage(id, body)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({
                    callback(it)
                }, {
                    callback(null)
                    it.printStackTrace()
                })
    }

    // Builds the request chain only; it is never subscribed here.
    fun getTags(letters: String) {
        ServerApi.message.getTags(letters)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
    }
}
