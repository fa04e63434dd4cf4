/*
 * Holds a nullable Retrofit response whose body, when present, is an ImageUrlBody.
 */
package com.misavex.btlmsg.model.events

import com.misavex.btlmsg.model.entity.ImageUrlBody
import retrofit2.Response

class SentBottleImgToServerEvent(var response: Response<ImageUrlBody>?) {
}
