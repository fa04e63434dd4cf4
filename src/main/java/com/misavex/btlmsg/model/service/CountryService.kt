/*
 * Fetches country data from the server on the IO scheduler, stores successful results in
 * CountryDataBase and reports them through callbacks on the main thread. A country picked locally
 * can also be saved as the default without a request.
 */
package com.misavex.btlmsg.model.service

import com.misavex.btlmsg.model.database.CountryDataBase
import com.misavex.btlmsg.model.entity.Country
import com.misavex.btlmsg.model.entity.DefaultCountry
import com.misavex.btlmsg.model.server.ServerApi
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import retrofit2.Response

class CountryService {
    fun getCountryList(callback: (Response<List<Country>>?) -> Unit) {
        ServerApi.country
            .getCountryList()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe(
                { response ->
                    callback(response)
                    // The callback runs before the list is cached, so code inside it still sees
                    // the previous contents of CountryDataBase.
                    if (response.isSuccessful) {
                        response.body()?.let { CountryDataBase.setCountryList(it) }
                    }
                },
                { throwable ->
                    callback(null)
                    throwable.printStackTrace()
                }
            )
    }

    /**
     * Unlike getCountryList, an unsuccessful HTTP reply reaches the callback as null, so null
     * covers both error codes and failed requests.
     */
    fun getDefaultCountry(callback: (Response<DefaultCountry>?) -> Unit) {
        ServerApi.country
            .getDefaultCountry()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe(
                { response ->
                    if (response.isSuccessful) {
                        // A successful reply with no body stores nothing; the callback still gets
                        // the response.
                        response.body()?.let {
                            CountryDataBase.setDefaultCountry(it)
                            // Here the cache is written before the callback.
                            callback(response)
                        } ?: callback(response)
                    } else callback(null)
                },
                { throwable ->
                    callback(null)
                    throwable.printStackTrace()
                }
            )
    }

    /**
     * A null country does nothing and the callback is never invoked. Otherwise the message is
     * passed synchronously right after the write.
     */
    fun setDefaultCountry(country: Country?, callback: (String) -> Unit) {
        country?.let {
            CountryDataBase.setDefaultCountry(DefaultCountry(it.id, it.name, it.phone_code))
            callback.invoke("Set DefCountry to database complete")
        }
    }
}
