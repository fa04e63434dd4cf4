package com.misavex.btlmsg.presenter.game.wallet.util.recycler_swipe_halper

/**
 * Told which row's revealed remove button was tapped (the row's adapter position).
 */
interface RemoveButtonClickListener {
    fun onClick(pos: Int)
}
