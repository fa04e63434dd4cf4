package com.misavex.btlmsg.view.util.view

import android.content.Context
import android.support.constraint.ConstraintLayout
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration

/**
 * The container of the create-bottle screen, whose bottom edge the presenter reads. A sideways drag
 * that starts on the photo or the description is taken from them, so the container's own touch
 * listener (SwipeView) swipes the card; taps stay with the children.
 */
class InterceptableConstraintLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
        ConstraintLayout(context, attrs) {

    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var downX = 0f

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> downX = event.rawX
            MotionEvent.ACTION_MOVE -> if (Math.abs(event.rawX - downX) > touchSlop) return true
        }
        return super.onInterceptTouchEvent(event)
    }
}
