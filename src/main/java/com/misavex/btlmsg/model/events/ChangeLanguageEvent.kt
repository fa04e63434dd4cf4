/*
 * Holds a nullable bodiless Retrofit response under the name responseChangeLanguage.
 */
package com.misavex.btlmsg.model.events

import retrofit2.Response

class ChangeLanguageEvent(var responseChangeLanguage: Response<Void>?) {
}
