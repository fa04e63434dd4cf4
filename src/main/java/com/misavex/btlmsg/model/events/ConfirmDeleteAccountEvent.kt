/*
 * Wraps a nullable Retrofit Response<Void>; check for null before reading its status.
 */
package com.misavex.btlmsg.model.events

import retrofit2.Response

class ConfirmDeleteAccountEvent(var response: Response<Void>?) {
}
