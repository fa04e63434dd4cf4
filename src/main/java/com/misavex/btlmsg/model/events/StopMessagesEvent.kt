/*
 * Holds a nullable bodiless Retrofit response in a mutable field.
 */
package com.misavex.btlmsg.model.events

import retrofit2.Response

class StopMessagesEvent(var response: Response<Void>?) {
}
