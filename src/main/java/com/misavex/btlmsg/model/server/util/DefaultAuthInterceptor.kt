package com.misavex.btlmsg.model.server.util

import com.misavex.btlmsg.application.LocalData
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Adds the headers every request carries, with or without a user token.
 */
class DefaultAuthInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request().newBuilder()
                .header("Accept", "application/json")
                .header("Accept-Language", LocalData.defaultLocale)
                .build()
        return chain.proceed(request)
    }
}
