/*
 * Carries a nullable Retrofit Response<Void> in a mutable field, with no body.
 */
package com.misavex.btlmsg.model.events

import retrofit2.Response

class ConfirmEditMessageEvent(var response: Response<Void>?) {
}
