/*
 * Shared web-view logic for rules pages. initWebView opens a loading dialog, enables JavaScript
 * and installs a client that dismisses the dialog on finish or error and routes mailto links to an
 * email chooser. If the device is online, it then posts a runnable on the inherited handler that
 * picks the URL for the mode and locale and loads it. When the device is offline or the URL fails
 * validation, an error view is shown and the dialog is dismissed instead.
 */
package com.misavex.btlmsg.presenter.registration

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.support.v7.app.AppCompatActivity
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout

import com.misavex.btlmsg.R
import com.misavex.btlmsg.application.Config
import com.misavex.btlmsg.application.LocalData
import com.misavex.btlmsg.model.server.util.ConnectionHelper
import com.misavex.btlmsg.presenter.BasePresenter
import com.misavex.btlmsg.view.module.game.web.WebActivity
import com.misavex.btlmsg.view.util.dialog.LoadingDialog
import com.misavex.btlmsg.view.util.manager.WarningViewManager
import com.misavex.btlmsg.view.util.view.CustomWebView

abstract class BaseRulesPresenter(activity: AppCompatActivity?, whoopsView : FrameLayout) : BasePresenter(activity, whoopsView){

    private var activity: AppCompatActivity? = activity
    private var progress : LoadingDialog? = null
    private val warningManager = WarningViewManager(activity)

    /**
     * The whole mailto URI becomes the intent data, wrapped in a chooser titled from resources;
     * with a null activity nothing is started.
     */
    fun startEmailIntent(address : String){
        val intent = Intent(Intent.ACTION_SENDTO)
        intent.data = Uri.parse(address)
        activity?.let{
            it.startActivity(Intent.createChooser(intent, activity?.getString(R.string.lbl_send_mail)))
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    open fun initWebView(webView: CustomWebView, mode: WebActivity.LINKS){
        // The dialog is created first so every later branch (finish, error, offline, invalid URL)
        // has one to dismiss.
        initProgress()
        webView.settings.javaScriptEnabled = true

        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                progress?.dismiss()
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                showCancelWhoopsView()
                progress?.dismiss()
            }

            // Returning true keeps loading in the app's hands: mailto links go to the chooser, and
            // every other URL is loaded in this same view; a null url becomes the string "null".
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                if (url.toString().startsWith("mailto:")) {
                    startEmailIntent(url.toString())
                } else {
                    view?.loadUrl(url.toString())
                }
                return true
            }

            // Below Lollipop the branch is skipped, yet true is still returned, so this overload
            // loads nothing there.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (request.url.toString().startsWith("mailto:")) {
                        startEmailIntent(request.url.toString())
                    } else {
                        view.loadUrl(request.url.toString())
                    }
                    return true
                }
                return true
            }
        }

        // getCorrectUrl also hides the warning view; url!! throws if the configured URL for the
        // mode is null.
        currentRunnable = Runnable {
            activity?.let{
                val url = getCorrectUrl(mode)
                if(urlIsValid(url!!)) {
                    webView.loadUrl(url)
                }else{
                    showWhoopsView()
                    progress?.dismiss()
                }
            }
        }

        // Connectivity is checked once, before posting; the runnable does not check it again.
        if(!ConnectionHelper().isOnline()){
            showNoInternetView()
            progress?.dismiss()
        }else{
            handler.post(currentRunnable)
        }
    }

    private fun getCorrectUrl(mode: WebActivity.LINKS) : String?{
        val currentLanguageLocale = LocalData.defaultLocale
        hideWarningView()

        return when(mode) {
            WebActivity.LINKS.PRIVACY_POLICY ->
                getCorrectLanguagePolice(currentLanguageLocale)
            WebActivity.LINKS.IMPRESUMM ->
                getCorrectLanguageImpressume(currentLanguageLocale)
            WebActivity.LINKS.TERMS_OF_USE ->
                getCorrectLanguageTerms(currentLanguageLocale)
        }
    }

    /**
     * For example, "de" selects the _de URL for policy and terms, while any other value, including
     * null, selects the default; the impressum ignores the language.
     */
    private fun getCorrectLanguagePolice(lang : String?) : String?{
        return when(lang){
            "de" ->
                Config.Server.policeUseUrl_de
            else ->
                Config.Server.policeUseUrl
        }
    }

    private fun getCorrectLanguageTerms(lang : String?) : String?{
        return when(lang){
            "de" ->
                Config.Server.termsUseUrl_de
            else ->
                Config.Server.termsUseUrl
        }
    }

    private fun getCorrectLanguageImpressume(lang : String?) : String?{
        return Config.Server.impressumUrl
    }

    private fun initProgress(){
        // progress stays null without an activity, which is why every dismiss uses ?.
        progress = activity?.let{
            LoadingDialog().start(it.supportFragmentManager)
        }
    }

    /**
     * Null when there is no activity or intent; otherwise the "isSettings" extra, defaulting to
     * false.
     */
    fun isSettings(): Boolean? {
        return activity?.let { it.intent?.getBooleanExtra("isSettings", false)}
    }
}
