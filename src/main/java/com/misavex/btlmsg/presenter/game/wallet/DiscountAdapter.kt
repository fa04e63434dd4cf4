/*
 * Shows a list of wallet discounts in a RecyclerView and, when one is tapped, hands the tapped
 * view and its discount to an ExpandCardManager that animates it into an expanded card over the
 * main container. Each item's view holder reports clicks back to this adapter, which looks up the
 * discount by position in discountList. The copy container passed in at construction is handed to
 * the manager before any click can arrive, and addItem swaps in a whole new list.
 */
package com.misavex.btlmsg.presenter.game.wallet

import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import com.misavex.btlmsg.R
import com.misavex.btlmsg.model.entity.WalletObject
import com.misavex.btlmsg.presenter.game.wallet.util.BaseWalletAdapter
import com.misavex.btlmsg.view.util.manager.ExpandCardManager

class DiscountAdapter(activity: AppCompatActivity?, copyItemContainer: FrameLayout?, private val mainContainer: FrameLayout, discountLimitMode: Boolean?, discountId: String?): BaseWalletAdapter(activity) {

    var discountList: ArrayList<WalletObject.Discount> = arrayListOf()
    /**
     * Declared before the init block, so it already exists when initCopyContainer runs there.
     */
    private var expandCardManager: ExpandCardManager? = ExpandCardManager(activity, discountLimitMode, discountId)

    init {
        initCopyContainer(copyItemContainer)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewHolder = holder as DiscountViewHolder
        val discountObject = discountList[position]
        viewHolder.bind(discountObject)
    }

    /**
     * The adapter passes itself as the click listener, so every row's tap comes back to itemClick
     * below.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder = DiscountViewHolder(LayoutInflater.from(parent.context).inflate
            (R.layout.item_wallet_discount_activity, parent, false), this)
        return holder
    }

    override fun getItemCount(): Int {
        return discountList.size
    }

    /**
     * Hides the copy container if it is showing, then starts the expand animation once it is gone;
     * if the manager or its container is null, neither check matches and nothing runs.
     */
    override fun itemClick(v: View, position: Int) {
        expandCardManager?.copyView = v
        if(expandCardManager?.copyContentContainer?.visibility == View.VISIBLE)
            expandCardManager?.copyContentContainer?.visibility = View.GONE
        if(expandCardManager?.copyContentContainer?.visibility == View.GONE)
            expandCardManager?.startExpandAnimationInWallet(v, discountList[position], expandCardManager?.copyContentContainer, mainContainer, position)
    }

    override fun removeItem(position: Int) {
        discountList.removeAt(position)
    }

    /**
     * A null list is ignored and keeps the current items; any non-null list, even an empty one,
     * replaces them all.
     */
    fun addItem(list: List<WalletObject.Discount>?){
        if(list != null) {
            discountList.clear()
            discountList.addAll(list)
            notifyDataSetChanged()
        }
    }

    private fun initCopyContainer(container: FrameLayout?) {
        expandCardManager?.copyContentContainer = container
    }

}
