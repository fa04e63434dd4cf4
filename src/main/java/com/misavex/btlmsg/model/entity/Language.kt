/*
 * Holds a language record that Realm stores, with its locale, two names and an id.
 */
package com.misavex.btlmsg.model.entity

import io.realm.RealmObject

/**
 * Defaults of "none" give the no-argument constructor Realm requires.
 */
open class Language(locale: String = "none",
                    name: String = "none",
                    name_locale: String = "none",
                    id: String = "none"): RealmObject(){


    var locale: String = locale


    var name: String = name

    var name_locale: String = name_locale

    var id: String = id

    override fun toString(): String {
        return "Language(locale='$locale', name='$name', name_locale='$name_locale', id='$id')"
    }
}
