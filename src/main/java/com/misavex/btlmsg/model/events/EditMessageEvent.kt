/*
 * Holds a nullable Retrofit response whose body, when present, is a MessageBody.
 */
package com.misavex.btlmsg.model.events

import com.misavex.btlmsg.model.entity.MessageBody
import retrofit2.Response

class EditMessageEvent(var response: Response<MessageBody>?) {
}
