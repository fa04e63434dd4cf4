/*
 * Keeps at most one UserToken and one TempUserToken in App.realm, each read, written, updated or
 * cleared inside its own transaction. The set methods wipe all rows of the type before copying in
 * a new unmanaged token, so findFirst in the getters and updaters sees that token. The update
 * methods change only the access token field and do nothing when no row exists.
 */
package com.misavex.btlmsg.model.database

import com.misavex.btlmsg.application.App
import com.misavex.btlmsg.model.entity.TempUserToken
import com.misavex.btlmsg.model.entity.UserToken

object TokenDataBase {

    fun getConstantUserToken(): UserToken? {
        val realm = App.realm
        realm.beginTransaction()
        // findFirst returns the managed Realm object, so the caller gets a live record tied to
        // App.realm rather than a detached copy, or null if none is stored.
        val token = realm.where(UserToken::class.java).findFirst()
        realm.commitTransaction()
        return token
    }

    fun setConstantUserToken(token: UserToken) {
        val realm = App.realm
        realm.beginTransaction()
        // A managed token already lives in the realm, so it is neither deleted nor copied again.
        if (!token.isManaged) {
            realm.where(UserToken::class.java).findAll().deleteAllFromRealm()
            realm.copyToRealm(token)
        }
        realm.commitTransaction()
    }

    fun updateConstantUserAccessToken(token: String) {
        val realm = App.realm
        realm.beginTransaction()
        val userToken = realm.where(UserToken::class.java).findFirst()
        userToken?.access_token = token
        realm.commitTransaction()
    }

    fun removeConstantUserToken() {
        val realm = App.realm
        realm.beginTransaction()
        realm.where(UserToken::class.java).findAll().deleteAllFromRealm()
        realm.commitTransaction()
    }

    fun getTempUserToken(): TempUserToken? {
        val realm = App.realm
        realm.beginTransaction()
        val token = realm.where(TempUserToken::class.java).findFirst()
        realm.commitTransaction()
        return token
    }

    fun setTempUserToken(token: TempUserToken) {
        val realm = App.realm
        realm.beginTransaction()
        if (!token.isManaged) {
            realm.where(TempUserToken::class.java).findAll().deleteAllFromRealm()
            realm.copyToRealm(token)
        }
        realm.commitTransaction()
    }

    fun updateTempUserAccessToken(token: String) {
        val realm = App.realm
        realm.beginTransaction()
        val tempToken = realm.where(TempUserToken::class.java).findFirst()
        tempToken?.temp_access_token= token
        realm.commitTransaction()
    }

    fun removeTempUserToken() {
        val realm = App.realm
        realm.beginTransaction()
        realm.where(TempUserToken::class.java).findAll().deleteAllFromRealm()
        realm.commitTransaction()
    }
}
