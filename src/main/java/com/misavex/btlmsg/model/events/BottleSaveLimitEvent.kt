/*
 * Passes along a nullable Retrofit Response<Void>; only its status and headers hold data.
 */
package com.misavex.btlmsg.model.events

import retrofit2.Response

class BottleSaveLimitEvent(var response: Response<Void>?) {
}
