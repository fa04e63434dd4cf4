/*
 * Applies a Source Sans Pro font chosen by the typeface XML attribute to a TextView: it reads the
 * integer code from the styled attributes, matches it against the TypefaceView constants, loads
 * the chosen file from assets and then releases the TypedArray.
 */
package com.misavex.btlmsg.view.util.view

import android.content.res.TypedArray
import android.graphics.Typeface
import android.util.AttributeSet
import android.widget.TextView
import com.misavex.btlmsg.R

fun TextView.setTypeface(attrs : AttributeSet)
{
    val array : TypedArray = context.obtainStyledAttributes(attrs, R.styleable.TypefaceView)

    // A missing attribute gives DEFAULT (0). That code, like any unknown one, matches no branch,
    // so the view keeps its current typeface.
    val typeface : Int = array.getInt(R.styleable.TypefaceView_typeface,TypefaceView.DEFAULT)

    if(typeface == TypefaceView.TEXTBOOK_BOLD_ITALIC)
        setTypeface(Typeface.createFromAsset(getContext().getAssets(),"fonts/SourceSansPro-BoldItalic.ttf"))
    else if(typeface == TypefaceView.TEXTBOOK_BOLD)
        setTypeface(Typeface.createFromAsset(getContext().getAssets(),"fonts/SourceSansPro-Bold.ttf"))
    else if(typeface == TypefaceView.TEXTBOOK_BOLDER_ITALIC)
        setTypeface(Typeface.createFromAsset(getContext().getAssets(),"fonts/SourceSansPro-BoldItalic.ttf"))
    else if(typeface == TypefaceView.TEXTBOOK_BOLDER)
        setTypeface(Typeface.createFromAsset(getContext().getAssets(),"fonts/SourceSansPro-Bold.ttf"))
    else if(typeface == TypefaceView.TEXTBOOK_LIGHTER_ITALIC)
        setTypeface(Typeface.createFromAsset(getContext().getAssets(),"fonts/SourceSansPro-LightItalic.ttf"))
    else if(typeface == TypefaceView.TEXTBOOK_LIGHTER)
        setTypeface(Typeface.createFromAsset(getContext().getAssets(),"fonts/SourceSansPro-Light.ttf"))
    else if(typeface == TypefaceView.TEXTBOOK_NORMAL_ITALIC)
        setTypeface(Typeface.createFromAsset(getContext().getAssets(),"fonts/SourceSansPro-Italic.ttf"))
    else if(typeface == TypefaceView.TEXTBOOK_NORMAL)
        setTypeface(Typeface.createFromAsset(getContext().getAssets(),"fonts/SourceSansPro-Regular.ttf"))

    // The array is recycled after reading and must not be used afterwards.
    array.recycle()
}
