/*
 * Reads the country list and the default country, both through parameterless GET calls wrapped in
 * Response.
 */
package com.misavex.btlmsg.model.server.repository

import com.misavex.btlmsg.model.entity.Country
import com.misavex.btlmsg.model.entity.DefaultCountry

import io.reactivex.Observable

import retrofit2.Response
import retrofit2.http.GET

interface CountryRepository {
    @GET(value = "list")
    fun getCountryList(): Observable<Response<List<Country>>>

    @GET(value = "default")
    fun getDefaultCountry(): Observable<Response<DefaultCountry>>

}
