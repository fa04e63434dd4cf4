package com.misavex.btlmsg.view.util.view

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView

/**
 * The web view of the legal and web pages.
 */
class CustomWebView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
        WebView(context, attrs)
