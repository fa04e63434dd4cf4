/*
 * Holds a nullable Retrofit response whose body is a list of MessagesBottle.
 */
package com.misavex.btlmsg.model.events

import com.misavex.btlmsg.model.entity.MessagesBottle
import retrofit2.Response

class GetMessagesEvent(var response: Response<List<MessagesBottle>>?) {
}
