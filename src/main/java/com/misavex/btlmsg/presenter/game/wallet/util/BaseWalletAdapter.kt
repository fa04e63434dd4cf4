/*
 * Base for wallet list adapters: each subclass must handle item clicks and remove an item by
 * position.
 */
package com.misavex.btlmsg.presenter.game.wallet.util

import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView

abstract class BaseWalletAdapter(private val activity: AppCompatActivity?) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), RecyclerViewClickListener {
    abstract fun removeItem(position: Int)
}
