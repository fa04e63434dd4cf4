package com.misavex.btlmsg.view.util.view

import android.content.Context
import android.util.AttributeSet
import android.widget.EditText

/**
 * An edit field whose typeface comes from the TypefaceView attribute in XML.
 */
class EditTextTypeface @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
        EditText(context, attrs) {
    init {
        attrs?.let { setTypeface(it) }
    }
}
