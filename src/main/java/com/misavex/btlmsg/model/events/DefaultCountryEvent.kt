/*
 * Carries a nullable Retrofit response whose parsed body is a DefaultCountry.
 */
package com.misavex.btlmsg.model.events

import com.misavex.btlmsg.model.entity.DefaultCountry
import retrofit2.Response

class DefaultCountryEvent( var responseDefaultCountry: Response<DefaultCountry>?) {
}
