package com.misavex.btlmsg.model.events

import retrofit2.Response

class UpdateLocationInBackgroundEvent( var response: Response<Void>?) {
}
