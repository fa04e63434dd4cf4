/*
 * Wraps a nullable Retrofit Response<Void> with status and headers but no body.
 */
package com.misavex.btlmsg.model.events

import retrofit2.Response

class FreezeAccountEvent(var response: Response<Void>?) {
}
