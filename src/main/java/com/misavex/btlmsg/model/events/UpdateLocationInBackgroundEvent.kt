/*
 * Pairs a nullable bodiless Retrofit response with a non-null list of UserLocationsBody entries.
 */
package com.misavex.btlmsg.model.events

import com.misavex.btlmsg.model.entity.UserLocationsBody
import retrofit2.Response

class UpdateLocationInBackgroundEvent( var response: Response<Void>?, var locations: List<UserLocationsBody>) {
}
