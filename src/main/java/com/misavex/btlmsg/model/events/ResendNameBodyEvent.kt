/*
 * Holds a nullable Retrofit response with a ResendNameBody body, stored as responseUserProfile.
 */
package com.misavex.btlmsg.model.events

import com.misavex.btlmsg.model.entity.ResendNameBody
import retrofit2.Response

class ResendNameBodyEvent(var responseUserProfile: Response<ResendNameBody>?) {
}
