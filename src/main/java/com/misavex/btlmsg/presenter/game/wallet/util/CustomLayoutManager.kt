/*
 * LinearLayoutManager whose vertical scrolling can be switched off at runtime through
 * setScrollEnabled.
 */
package com.misavex.btlmsg.presenter.game.wallet.util

import android.content.Context
import android.support.v7.widget.LinearLayoutManager

class CustomLayoutManager(context: Context?, orientation: Int, reverseLayout: Boolean) : LinearLayoutManager(context, orientation, reverseLayout) {
    internal var isScrollEnabled = true

    fun setScrollEnabled(flag: Boolean) {
        this.isScrollEnabled = flag
    }

    override fun canScrollVertically(): Boolean {
        // Both conditions must hold, so enabling the flag never adds vertical scrolling to a
        // horizontal layout.
        return isScrollEnabled && super.canScrollVertically()
    }
}
