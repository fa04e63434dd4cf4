/*
 * Carries a nullable Retrofit response whose body is a java.util.ArrayList of BottleLocation.
 */
package com.misavex.btlmsg.model.events

import com.misavex.btlmsg.model.entity.BottleLocation
import retrofit2.Response
import java.util.ArrayList

class UpdateLocationEvent(var response: Response<ArrayList<BottleLocation>>?) {
}
