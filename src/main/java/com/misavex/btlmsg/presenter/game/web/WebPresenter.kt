/*
 * Presenter for the in-app web screen: the constructor sets the header from the LINKS mode, makes
 * the close button act like back, and passes the web view and mode to the inherited initWebView,
 * which loads the page. onDestroy detaches the web view client so page callbacks stop once the
 * screen is gone.
 */
package com.misavex.btlmsg.presenter.game.web

import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.misavex.btlmsg.R
import com.misavex.btlmsg.presenter.registration.BaseRulesPresenter
import com.misavex.btlmsg.view.module.game.web.WebActivity
import com.misavex.btlmsg.view.util.view.CustomWebView

class WebPresenter(private val activity: WebActivity,
                   mode: WebActivity.LINKS,
                   closeBtn: ImageView,
                   private val webView: CustomWebView,
                   title: TextView,
                   whoopView: FrameLayout) : BaseRulesPresenter(activity, whoopView){

    init {
        initTitle(mode, title)
        initCloseBtn(closeBtn)
        initWebView(webView, mode)
    }

    private fun initTitle(mode: WebActivity.LINKS, title : TextView){
        // Each of the three modes maps to its own string resource; the same three cases choose the
        // URL in getCorrectUrl.
        when(mode) {
            WebActivity.LINKS.PRIVACY_POLICY ->
                title.text = activity.getString(R.string.private_police)
            WebActivity.LINKS.IMPRESUMM ->
                title.text = activity.getString(R.string.impressum)
            WebActivity.LINKS.TERMS_OF_USE ->
                title.text = activity.getString(R.string.terms_of_use_activity_title)
        }
    }

    /**
     * Clearing the client drops the callbacks set in initWebView, so a page finishing or failing
     * later no longer touches the dialog or error views.
     */
    override fun onDestroy(){
        webView.webViewClient = null
    }

    private fun initCloseBtn(closeBtn: ImageView){
        closeBtn.setOnClickListener (object : View.OnClickListener{
            override fun onClick(view: View) {
               activity.onBackPressed()
            }
        })
    }
}
