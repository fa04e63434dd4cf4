/*
 * Shows one of three web pages in a CustomWebView. Callers use the companion starters, which put a
 * LINKS value into the start intent under "mode". onCreate reads that value back, finds the close
 * button, web view, title and warning block, and gives them with the mode to a WebPresenter.
 */
package com.misavex.btlmsg.view.module.game.web

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.misavex.btlmsg.R
import com.misavex.btlmsg.presenter.game.web.WebPresenter
import com.misavex.btlmsg.view.module.BaseActivity
import com.misavex.btlmsg.view.util.view.CustomWebView

class WebActivity : BaseActivity() {

    companion object {
        fun startTermsOfUse(context: Context) {
            start(context, LINKS.TERMS_OF_USE)
        }

        fun startPrivacyPolice(context: Context) {
            start(context, LINKS.PRIVACY_POLICY)
        }

        fun startImpressume(context: Context) {
            start(context, LINKS.IMPRESUMM)
        }

        private fun start(context: Context, mode: LINKS) {
            val intent = Intent(context, WebActivity::class.java)
            // Enum constants are Serializable. onCreate reads this same "mode" key with
            // getSerializableExtra and casts it to LINKS, so starting WebActivity without this
            // extra makes that cast throw.
            intent.putExtra("mode", mode)
            context.startActivity(intent)
        }
    }

    /**
     * Enum class
     * Defining activity modes
     *
     * @see LINKS.TERMS_OF_USE
     * @see LINKS.PRIVACY_POLICY
     * @see LINKS.IMPRESUMM
     */
    enum class LINKS {
        /**
         * Each constant is the mode that one companion starter passes, and the presenter receives
         * it unchanged.
         */
        TERMS_OF_USE,
        PRIVACY_POLICY,
        IMPRESUMM
    }

    /**
     * Set in onCreate and not used again in this class.
     */
    private var presenter: WebPresenter? = null

    /**
     * Activity Override method
     * @param savedInstanceState
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.web_view_activity)

        /**
         * defining activity mode, passed with the start intent
         */
        val mode = intent.getSerializableExtra("mode") as LINKS

        /**
         * Defining views
         */
        val closeBtn: ImageView = findViewById(R.id.webview_close_btn)
        val webView: CustomWebView = findViewById(R.id.webview)
        val title: TextView = findViewById(R.id.webview_text_title)
        val warningBlock: FrameLayout = findViewById(R.id.warning_block)

        /**
         * Defining presenter
         */
        presenter = WebPresenter(
                activity = this,
                mode = mode,
                closeBtn = closeBtn,
                webView = webView,
                title = title,
                whoopView = warningBlock
        )
    }
}
