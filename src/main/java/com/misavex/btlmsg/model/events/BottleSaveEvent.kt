/*
 * Mutable holder of a nullable Retrofit Response<Void>, which has no parsed body.
 */
package com.misavex.btlmsg.model.events

import retrofit2.Response

class BottleSaveEvent(var response: Response<Void>?){
}
