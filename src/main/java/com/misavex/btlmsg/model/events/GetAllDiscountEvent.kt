/*
 * Carries a nullable Retrofit response whose body parses to one WalletObject.
 */
package com.misavex.btlmsg.model.events

import com.misavex.btlmsg.model.entity.WalletObject
import retrofit2.Response

class GetAllDiscountEvent(var response: Response<WalletObject>?) {
}
