/*
 * Extends BasePresenter with a gesture contract: an isForbid flag, callbacks for swipes in four
 * directions and to the center, and move callbacks that receive a new X or Y translation.
 */
package com.misavex.btlmsg.presenter.game.bottles

import android.widget.FrameLayout

import com.misavex.btlmsg.presenter.BasePresenter
import com.misavex.btlmsg.view.module.BaseActivity

abstract class SwipePresenter(activity: BaseActivity, frameLayout: FrameLayout?) : BasePresenter(activity, frameLayout) {

    abstract val isForbid: Boolean
    abstract fun swipeInCenter()
    abstract fun swipeUp()
    abstract fun swipeDown()
    abstract fun swipeRight()
    abstract fun swipeLeft()
    abstract fun moveRight(newTranslationX: Float)
    abstract fun moveLeft(newTranslationX: Float)
    abstract fun moveDown(newTranslationY: Float)
}
