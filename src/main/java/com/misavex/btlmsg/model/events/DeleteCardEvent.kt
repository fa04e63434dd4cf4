/*
 * Holds a nullable bodiless Retrofit response in the field responseDeleteCardEvent.
 */
package com.misavex.btlmsg.model.events

import retrofit2.Response

class DeleteCardEvent(var responseDeleteCardEvent: Response<Void>?) {
}
