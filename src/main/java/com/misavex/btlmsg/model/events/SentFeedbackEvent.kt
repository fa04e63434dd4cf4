/*
 * Wraps a nullable Retrofit Response<Void> in a mutable field; it has no body.
 */
package com.misavex.btlmsg.model.events

import retrofit2.Response

class SentFeedbackEvent(var response: Response<Void>?) {
}
