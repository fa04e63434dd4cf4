/*
 * Holds a nullable Retrofit response whose parsed body is one Balance.
 */
package com.misavex.btlmsg.model.events

import com.misavex.btlmsg.model.entity.Balance
import retrofit2.Response

class UserGetBalanceEvent(var responseBalance: Response<Balance>?) {
}
