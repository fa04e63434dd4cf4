/*
 * Backs the likes RecyclerView with a private list of discounts and tracks which row is expanded.
 * View holders read and write the two position fields and call notifyItemChanged on this adapter.
 * addItem replaces the whole list, and deleteItem removes one row and redraws everything.
 */
package com.misavex.btlmsg.view.module.game.likes

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import com.misavex.btlmsg.R
import com.misavex.btlmsg.model.entity.WalletObject
import com.misavex.btlmsg.presenter.game.likes.LikePresenter

class LikeAdapter(private val presenter: LikePresenter) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val likeList = ArrayList<WalletObject.Discount>()

    /**
     * -1 means no row. The holder sets previousExpandedPosition when it binds the expanded row, so
     * a later tap can redraw that row to collapse it.
     */
    var previousExpandedPosition = -1
    var mExpandedPosition = -1

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder only ever returns LikeViewHolder.
        holder as LikeViewHolder
        holder.bind(likeList[position], position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_like_activity, parent, false)
        return LikeViewHolder(view, this, presenter)
    }

    /**
     * Replaces rather than appends; an empty list leaves the adapter empty.
     */
    fun addItem(list: List<WalletObject.Discount>) {
        likeList.clear()
        likeList.addAll(list)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return likeList.size
    }

    /**
     * position must lie in 0 until the list size, or removeAt throws IndexOutOfBoundsException.
     */
    fun deleteItem(position: Int) {
        likeList.removeAt(position)
        // The expanded row keeps its item: a removed one closes, one below the removed row moves up.
        if (position == mExpandedPosition) mExpandedPosition = -1 else if (position < mExpandedPosition) mExpandedPosition--
        notifyDataSetChanged()
        // Reset after the full refresh; the next bind sets it again if a row is still expanded.
        previousExpandedPosition = -1
    }

}
