/*
 * Backs the statistics list with an in-memory list of MessagesBottle items. It inflates one
 * MessagesViewHolder per row from item_messages_activity and binds each position to the matching
 * list entry. Each holder receives the presenter, so row actions go back to
 * MessageStatisticPresenter. addItem swaps in a whole new list and redraws every row.
 */
package com.misavex.btlmsg.view.module.game.message

import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.misavex.btlmsg.R
import com.misavex.btlmsg.model.entity.MessagesBottle
import com.misavex.btlmsg.presenter.game.message.MessageStatisticPresenter
import com.misavex.btlmsg.presenter.game.wallet.util.BaseWalletAdapter

class MessagesAdapter(mActivity: AppCompatActivity?, presenter: MessageStatisticPresenter) : BaseWalletAdapter(mActivity) {
    private var messagesList: ArrayList<MessagesBottle>
    private var presenter: MessageStatisticPresenter
    /**
     * The cast holds because onCreateViewHolder only ever creates MessagesViewHolder instances.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as MessagesViewHolder).bind(messagesList[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return MessagesViewHolder(LayoutInflater.from(parent.context)
                .inflate(R.layout.item_messages_activity, parent, false), presenter)
    }

    /**
     * Replaces the rows rather than appending: a list of three after a list of five leaves three
     * rows. A null list is ignored and keeps the old rows, while an empty list clears them.
     */
    fun addItem(list: List<MessagesBottle>?) {
        if (list != null) {
            messagesList.clear()
            messagesList.addAll(list)
            notifyDataSetChanged()
        }
    }

    override fun getItemCount(): Int {
        return messagesList.size
    }

    /**
     * A position outside 0 until the list size throws IndexOutOfBoundsException from ArrayList.
     */
    override fun removeItem(position: Int) {
        messagesList.removeAt(position)
    }

    /**
     * Row clicks do nothing at the adapter level.
     */
    override fun itemClick(v: View, position: Int) {}

    /**
     * Both fields are declared without initialisers and assigned here, which runs during
     * construction, before any RecyclerView callback.
     */
    init {
        messagesList = ArrayList(0)
        this.presenter = presenter
    }
}
