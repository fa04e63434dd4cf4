/*
 * Callback for a click on a list item at a position.
 */
package com.misavex.btlmsg.presenter.game.wallet.util

import android.view.View

interface RecyclerViewClickListener {
    fun itemClick(v: View, position: Int)
}
