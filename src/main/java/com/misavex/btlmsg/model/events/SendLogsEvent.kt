/*
 * Carries a nullable Retrofit Response<Void>, so there is no body to parse.
 */
package com.misavex.btlmsg.model.events

import retrofit2.Response

class SendLogsEvent(var response: Response<Void>?) {
}
