/*
 * Holds a mutable, nullable Retrofit response whose body type is TempUserToken.
 */
package com.misavex.btlmsg.model.events

import com.misavex.btlmsg.model.entity.TempUserToken

import retrofit2.Response

class UserLoginEvent(var responseUserLogin: Response<TempUserToken>?)
