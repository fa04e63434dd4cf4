/*
 * Hands out Retrofit service proxies for each server area, each bound to a base URL from
 * Config.Server. Token, country and login calls are built through App.retrofitNotToken, and all
 * others through App.retrofitExpiredToken, so the same UserRepository appears twice with different
 * builders. Every getter calls create again on each read, so callers get a fresh proxy and nothing
 * is cached in this object.
 */
package com.misavex.btlmsg.model.server

import com.misavex.btlmsg.application.App
import com.misavex.btlmsg.application.Config
import com.misavex.btlmsg.model.server.repository.BottleRepository
import com.misavex.btlmsg.model.server.repository.CountryRepository
import com.misavex.btlmsg.model.server.repository.MessageRepository
import com.misavex.btlmsg.model.server.repository.PhoneRepository
import com.misavex.btlmsg.model.server.repository.TokenRepository
import com.misavex.btlmsg.model.server.repository.UserRepository
import com.misavex.btlmsg.model.server.repository.WalletRepository

object ServerApi {
    /**
     * A function rather than a property, but it builds its proxy the same way, once per call.
     */
    fun getToken(): TokenRepository = App.retrofitNotToken(Config.Server.userURL).create(
        TokenRepository::class.java)
    val country: CountryRepository get() = App.retrofitNotToken(Config.Server.countryURL).create(
        CountryRepository::class.java)
    val userLogin: UserRepository get() = App.retrofitNotToken(Config.Server.userURL).create(
        UserRepository::class.java)
    val user: UserRepository get() = App.retrofitExpiredToken(Config.Server.userURL).create(
        UserRepository::class.java)
    val bottle: BottleRepository get() = App.retrofitExpiredToken(Config.Server.bottleURL).create(
        BottleRepository::class.java)
    val wallet: WalletRepository get() = App.retrofitExpiredToken(Config.Server.walletURL).create(
        WalletRepository::class.java)
    val message: MessageRepository get() = App.retrofitExpiredToken(Config.Server.messageURL).create(
        MessageRepository::class.java)
    val phone: PhoneRepository get() = App.retrofitExpiredToken(Config.Server.userPhone).create(
        PhoneRepository::class.java)
}
