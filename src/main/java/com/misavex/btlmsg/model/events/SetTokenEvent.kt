/*
 * Holds a nullable Retrofit Response<Void>; callers must null-check before using it.
 */
package com.misavex.btlmsg.model.events

import retrofit2.Response

class SetTokenEvent(var response: Response<Void>?) {
}
