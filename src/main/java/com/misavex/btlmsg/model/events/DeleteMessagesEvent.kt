/*
 * Carries a nullable Retrofit Response<Void>; read code() or isSuccessful after a null check.
 */
package com.misavex.btlmsg.model.events

import retrofit2.Response

class DeleteMessagesEvent(var response: Response<Void>?) {
}
