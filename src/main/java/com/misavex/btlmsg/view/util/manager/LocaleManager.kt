/*
 * Builds a Context whose resources use the given language code, and also makes that locale the
 * process default; callers must use the returned Context.
 */
package com.misavex.btlmsg.view.util.manager

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import java.util.Locale

class LocaleManager {

    fun updateResources(c: Context, language: String): Context {
        val locale = Locale(language)
        Locale.setDefault(locale)

        var context = c

        val resources = context.resources
        val configuration = resources.configuration
        val localeNew = Configuration(configuration)

        // From KITKAT up, a new Context carries the locale. Below that, the shared Resources are
        // changed in place and the input Context comes back unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            localeNew.setLocale(locale)

            context = context.createConfigurationContext(localeNew)

        } else {
            localeNew.locale = locale
            resources.updateConfiguration(localeNew, resources.displayMetrics)
        }

        return context
    }
}
