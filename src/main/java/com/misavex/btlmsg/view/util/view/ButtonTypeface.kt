package com.misavex.btlmsg.view.util.view

import android.content.Context
import android.support.v7.widget.AppCompatButton
import android.util.AttributeSet

/**
 * A button whose typeface comes from the TypefaceView attribute in XML.
 */
class ButtonTypeface @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
        AppCompatButton(context, attrs) {
    init {
        attrs?.let { setTypeface(it) }
    }
}
