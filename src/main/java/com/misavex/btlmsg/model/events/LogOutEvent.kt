/*
 * Holds a nullable Retrofit response carrying a raw OkHttp ResponseBody, which can be read only
 * once.
 */
package com.misavex.btlmsg.model.events

import okhttp3.ResponseBody
import retrofit2.Response

class LogOutEvent(var responseUserLogOut: Response<ResponseBody>?) {
}
