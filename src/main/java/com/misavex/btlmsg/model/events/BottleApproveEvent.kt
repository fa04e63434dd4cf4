/*
 * Wraps a nullable Retrofit Response<Void>: status and headers, no parsed body.
 */
package com.misavex.btlmsg.model.events

import retrofit2.Response

class BottleApproveEvent(var response: Response<Void>?) {
}
