/*
 * Replaces the stored Country list or DefaultCountry record in the shared App.realm inside a write
 * transaction, clearing every existing row of that type before copying the new unmanaged objects
 * in.
 */
package com.misavex.btlmsg.model.database

import com.misavex.btlmsg.application.App
import com.misavex.btlmsg.model.entity.Country
import com.misavex.btlmsg.model.entity.DefaultCountry

object CountryDataBase {
    fun setCountryList(country: List<Country>) {
        val realm = App.realm
        realm.beginTransaction()
        if (country.isNotEmpty()) {
            // Only the first element's isManaged flag is checked; a managed list is left alone,
            // and an empty list commits an empty transaction.
            if (!country[0].isManaged) {
                realm.where(Country::class.java).findAll().deleteAllFromRealm()
                realm.copyToRealm(country)
            }
        }
        realm.commitTransaction()
    }

    fun setDefaultCountry(defCountry:DefaultCountry) {
        val realm=App.realm
        realm.beginTransaction()
        if (!defCountry.isManaged){
            realm.where(DefaultCountry::class.java).findAll().deleteAllFromRealm()
            realm.copyToRealm(defCountry)
        }
        realm.commitTransaction()
    }
}
