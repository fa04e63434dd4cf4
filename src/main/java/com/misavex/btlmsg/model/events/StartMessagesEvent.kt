/*
 * Wraps a nullable Retrofit Response<Void> with only status and headers.
 */
package com.misavex.btlmsg.model.events

import retrofit2.Response

class StartMessagesEvent(var response: Response<Void>?) {
}
