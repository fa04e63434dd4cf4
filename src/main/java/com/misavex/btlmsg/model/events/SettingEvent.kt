/*
 * Carries a nullable Retrofit response with a UserSettings body, named responseUserSettings.
 */
package com.misavex.btlmsg.model.events

import com.misavex.btlmsg.model.entity.UserSettings
import retrofit2.Response

class SettingEvent(var responseUserSettings: Response<UserSettings>?) {
}
