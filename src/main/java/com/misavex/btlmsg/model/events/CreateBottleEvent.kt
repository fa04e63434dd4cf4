/*
 * Holds a nullable Retrofit Response<Void>, replaceable after construction since it is a var.
 */
package com.misavex.btlmsg.model.events

import retrofit2.Response

class CreateBottleEvent(var response: Response<Void>?) {
}
