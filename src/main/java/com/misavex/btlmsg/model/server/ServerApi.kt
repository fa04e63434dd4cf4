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

/**
 * Each getter builds a fresh service proxy on every call. Repositories use relative paths, so a
 * shared path such as "delete" reaches different endpoints depending on the base URL chosen here.
 */
object ServerApi {
    /**
     * This shares userURL with getUserLogin and getUser. Only the client factory differs between
     * them.
     */
    fun getToken(): TokenRepository = App.retrofitNotToken(Config.Server.userURL).create(
        TokenRepository::class.java)
    fun getCountry(): CountryRepository = App.retrofitNotToken(Config.Server.countryURL).create(
        CountryRepository::class.java)
    fun getUserLogin(): UserRepository = App.retrofitNotToken(Config.Server.userURL).create(
        UserRepository::class.java)
    fun getUser(): UserRepository = App.retrofitExpiredToken(Config.Server.userURL).create(
        UserRepository::class.java)
    fun getBottle(): BottleRepository = App.retrofitExpiredToken(Config.Server.bottleURL).create(
        BottleRepository::class.java)
    fun getWallet(): WalletRepository = App.retrofitExpiredToken(Config.Server.walletURL).create(
        WalletRepository::class.java)
    fun getMessage(): MessageRepository = App.retrofitExpiredToken(Config.Server.messageURL).create(
        MessageRepository::class.java)
    /**
     * Phone calls resolve against userPhone, not userURL.
     */
    fun getPhone(): PhoneRepository = App.retrofitExpiredToken(Config.Server.userPhone).create(
        PhoneRepository::class.java)
}
