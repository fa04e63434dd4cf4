/*
 * Builds Language entries from a string-array resource and reports the system locale's language
 * code.
 */
package com.misavex.btlmsg.model.service

import android.support.v7.app.AppCompatActivity
import com.misavex.btlmsg.R
import com.misavex.btlmsg.model.entity.Language
import java.util.Locale

class LanguageService {
    fun getLanguageList(activity: AppCompatActivity?, callback: (List<Language>) -> Unit) {
        // A null activity gives an empty list.
        (activity?.resources?.getStringArray(R.array.language_list) ?: emptyArray())
            .run {
                var i = 0
                val result: MutableList<Language> = mutableListOf()

                // Each entry is a comma-separated list of four language fields
                while (i < size) {
                    val lang = get(i).split(",")
                    // The third field goes first into Language, then the first, second and fourth.
                    // An entry with fewer than four fields throws.
                    result.add(Language(lang[2].trim(), lang[0].trim(), lang[1].trim(), lang[3].trim()))
                    i++
                }

                callback.invoke(result)
            }
    }

    /**
     * Takes the first two characters of the locale string, so "en_US" gives "en"; a shorter string
     * throws.
     */
    fun getDefaultLang(): String? = Locale.getDefault().toString().subSequence(0, 2).toString()
}
