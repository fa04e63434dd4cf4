/*
 * Holds a nullable Retrofit response whose body parses to a list of Country.
 */
package com.misavex.btlmsg.model.events

import com.misavex.btlmsg.model.entity.Country
import retrofit2.Response

class CountryListEvent(var responseCountryResponse: Response<List<Country>>?) {
}
