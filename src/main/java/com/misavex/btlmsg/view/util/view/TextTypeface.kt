package com.misavex.btlmsg.view.util.view

import android.content.Context
import android.support.v7.widget.AppCompatTextView
import android.util.AttributeSet

/**
 * A text view whose typeface comes from the TypefaceView attribute in XML.
 */
class TextTypeface @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
        AppCompatTextView(context, attrs) {
    init {
        attrs?.let { setTypeface(it) }
    }
}
