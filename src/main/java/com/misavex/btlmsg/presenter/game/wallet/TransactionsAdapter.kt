/*
 * Lists wallet transactions in a RecyclerView, inflating one TransactionViewHolder row per item
 * and binding the transaction at each position. Taps on rows do nothing.
 */
package com.misavex.btlmsg.presenter.game.wallet

import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.misavex.btlmsg.R
import com.misavex.btlmsg.model.entity.WalletObject
import com.misavex.btlmsg.presenter.game.wallet.util.BaseWalletAdapter

class TransactionsAdapter(activity: AppCompatActivity?, list: List<WalletObject.Transaction>?): BaseWalletAdapter(activity) {

    /**
     * The given list must be a non-null ArrayList, or the cast throws; the adapter keeps that same
     * instance, so removals here also change the caller's list.
     */
    private var transactionsList: ArrayList<WalletObject.Transaction> = list as ArrayList<WalletObject.Transaction>

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewHolder = holder as TransactionViewHolder
        val transaction = transactionsList[position]
        viewHolder.bind(transaction)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder = TransactionViewHolder(LayoutInflater.from(parent.context).inflate
            (R.layout.item_wallet_transaction_activity, parent, false))
        return holder
    }

    override fun getItemCount(): Int {
        return transactionsList.size
    }

    /**
     * Removes only from the backing list; getItemCount follows the list's size.
     */
    override fun removeItem(position: Int) {
        transactionsList.removeAt(position)
    }

    override fun itemClick(v: View, position: Int) {
    }


}
