package com.misavex.btlmsg.application

object Config {
    /**
     * Every address hangs off one base, the setting "btlmsg.server" (a system property), which
     * points at the replacement server on this machine unless set otherwise.
     */
    object Server {
        private val base: String
            get() = System.getProperty("btlmsg.server", "http://127.0.0.1:8080/api/")

        val userURL get() = base + "user/"
        val userPhone get() = base + "user/phone/"
        val countryURL get() = base + "country/"
        val bottleURL get() = base + "bottle/"
        val walletURL get() = base + "wallet/"
        val messageURL get() = base + "message/"

        val policeUseUrl get() = base + "static/privacy.html"
        val policeUseUrl_de get() = base + "static/privacy_de.html"
        val termsUseUrl get() = base + "static/terms.html"
        val termsUseUrl_de get() = base + "static/terms_de.html"
        val impressumUrl get() = base + "static/impressum.html"
    }
}
