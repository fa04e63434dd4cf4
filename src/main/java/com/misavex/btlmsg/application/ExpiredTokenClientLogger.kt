/*
 * Sends the token client's OkHttp log lines to Timber as debug messages tagged OkHttp.
 */
package com.misavex.btlmsg.application

import okhttp3.logging.HttpLoggingInterceptor

import timber.log.Timber

internal object ExpiredTokenClientLogger: HttpLoggingInterceptor.Logger {
    override fun log(message:String) =
            Timber.tag("OkHttp").d(message)
}
