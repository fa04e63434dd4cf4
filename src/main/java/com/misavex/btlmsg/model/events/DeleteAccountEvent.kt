/*
 * Wraps a nullable Retrofit Response<Void>, exposing only status and headers, no body.
 */
package com.misavex.btlmsg.model.events

import retrofit2.Response

class DeleteAccountEvent(var response: Response<Void>?) {
}
