/*
 * Carries a nullable Retrofit response whose parsed body is a single Bottle.
 */
package com.misavex.btlmsg.model.events

import com.misavex.btlmsg.model.entity.Bottle
import retrofit2.Response

class OpenBottleEvent(var response: Response<Bottle>?) {
}
