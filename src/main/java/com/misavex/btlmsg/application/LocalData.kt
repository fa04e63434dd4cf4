package com.misavex.btlmsg.application

import java.util.Locale

/**
 * Flags and counters kept in App.preferences ("bottle_message"). Every access reads or writes the
 * file itself, so a presenter that clears the file resets them all.
 */
object LocalData {
    private const val AUTH_SUCCESS = "auth_success"
    private const val PHONE_NUMBER = "phone_number"
    private const val DEFAULT_LOCALE = "default_locale"
    private const val BACKGROUND_MODE = "background_mode"
    private const val BACKGROUND_MODE_SHOW = "background_mode_show"
    private const val BOTTLE_COUNT = "bottle_count"
    private const val ENTER_TO_A_GAME_NUMBER = "enter_to_a_game_number"
    private const val FIRST_BOTTLE = "first_bottle"
    private const val FIRST_MESSAGE = "first_message"
    private const val LAST_TIME_UPDATE_MY_LOCATION = "last_time_update_my_location"

    /** True once the user has confirmed a phone number. */
    var isAuthSuccess: Boolean
        get() = App.preferences.getBoolean(AUTH_SUCCESS, false)
        set(value) = App.preferences.edit().putBoolean(AUTH_SUCCESS, value).apply()

    /** Digits without the plus sign, as the server answers them. */
    var phoneNumber: String?
        get() = App.preferences.getString(PHONE_NUMBER, null)
        set(value) = App.preferences.edit().putString(PHONE_NUMBER, value).apply()

    /** The language of texts and pages; the device language until one is stored. */
    var defaultLocale: String
        get() = App.preferences.getString(DEFAULT_LOCALE, null) ?: Locale.getDefault().language
        set(value) = App.preferences.edit().putString(DEFAULT_LOCALE, value).apply()

    /** Whether locations are sent while the app is in the background. */
    var isBackgroundMode: Boolean
        get() = App.preferences.getBoolean(BACKGROUND_MODE, false)
        set(value) = App.preferences.edit().putBoolean(BACKGROUND_MODE, value).apply()

    /** Whether the background-mode FAQ has been shown. */
    var isBackgroundModeShow: Boolean
        get() = App.preferences.getBoolean(BACKGROUND_MODE_SHOW, false)
        set(value) = App.preferences.edit().putBoolean(BACKGROUND_MODE_SHOW, value).apply()

    var bottleCount: Int
        get() = App.preferences.getInt(BOTTLE_COUNT, 0)
        set(value) = App.preferences.edit().putInt(BOTTLE_COUNT, value).apply()

    fun getEnterToAGameNumber(): Int = App.preferences.getInt(ENTER_TO_A_GAME_NUMBER, 0)

    fun setEnterToAGameNumber(number: Int) = App.preferences.edit().putInt(ENTER_TO_A_GAME_NUMBER, number).apply()

    /** True until the first opened bottle has shown its tutorial. */
    var isFirstBottle: Boolean
        get() = App.preferences.getBoolean(FIRST_BOTTLE, true)
        set(value) = App.preferences.edit().putBoolean(FIRST_BOTTLE, value).apply()

    /** True until the first created bottle has shown its tutorial. */
    var isFirstMessage: Boolean
        get() = App.preferences.getBoolean(FIRST_MESSAGE, true)
        set(value) = App.preferences.edit().putBoolean(FIRST_MESSAGE, value).apply()

    var lastTimeUpdateMyLocation: Long
        get() = App.preferences.getLong(LAST_TIME_UPDATE_MY_LOCATION, 0L)
        set(value) = App.preferences.edit().putLong(LAST_TIME_UPDATE_MY_LOCATION, value).apply()
}
