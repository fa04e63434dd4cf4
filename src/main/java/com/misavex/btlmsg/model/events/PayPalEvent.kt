/*
 * Wraps a nullable Retrofit Response<Void>; only status and headers carry data.
 */
package com.misavex.btlmsg.model.events

import retrofit2.Response

class PayPalEvent(var response: Response<Void>?) {
}
