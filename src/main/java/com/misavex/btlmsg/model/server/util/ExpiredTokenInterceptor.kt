package com.misavex.btlmsg.model.server.util

import com.misavex.btlmsg.model.database.TokenDataBase
import com.misavex.btlmsg.model.entity.UpdateAccessTokenBody
import com.misavex.btlmsg.model.server.ServerApi
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

/**
 * Sends the client token as "Authorization: Bearer <token>". When the server answers 401, the
 * stored refresh token buys a new access token through user/accesstoken, which is stored and the
 * request is sent once more with it. Without a token the request goes out unauthorized.
 */
class ExpiredTokenInterceptor(private val clientToken: String?) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val response = chain.proceed(authorized(chain.request(), clientToken))
        if (response.code() != 401) return response

        val constantToken = TokenDataBase.getConstantUserToken()
        val refreshToken = constantToken?.refresh_token
                ?: TokenDataBase.getTempUserToken()?.temp_refresh_token
                ?: return response
        val refreshed = ServerApi.getToken().getNewAccessToken(UpdateAccessTokenBody(refreshToken)).execute()
        val accessToken = refreshed.body()?.access_token
        if (!refreshed.isSuccessful || accessToken == null) return response

        if (constantToken != null) TokenDataBase.updateConstantUserAccessToken(accessToken)
        else TokenDataBase.updateTempUserAccessToken(accessToken)
        response.close()
        return chain.proceed(authorized(chain.request(), accessToken))
    }

    private fun authorized(request: Request, token: String?): Request {
        return if (token == null) request
        else request.newBuilder().header("Authorization", "Bearer $token").build()
    }
}
