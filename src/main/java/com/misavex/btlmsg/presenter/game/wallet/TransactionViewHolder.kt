/*
 * Fills one transaction row with its date, amount and status. An empty description gives the
 * status one colour and collapses the description block. A non-empty one gives it another colour
 * and shows the description in the error text.
 */
package com.misavex.btlmsg.presenter.game.wallet

import android.graphics.Color
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import com.misavex.btlmsg.R
import com.misavex.btlmsg.model.entity.WalletObject
import com.misavex.btlmsg.view.util.view.TextTypeface

class TransactionViewHolder(itemView: View?): RecyclerView.ViewHolder(itemView!!) {

    private val dateText: TextTypeface? = itemView?.findViewById(R.id.wallet_transaction_date_text)
    private val currencyText: TextTypeface? = itemView?.findViewById(R.id.wallet_transaction_currency_text)
    private val statusText: TextTypeface? = itemView?.findViewById(R.id.wallet_transaction_status_text)
    private val statusErrorText: TextTypeface? = itemView?.findViewById(R.id.wallet_transaction_status_error_text)
    private val descriptionBlock: LinearLayout? = itemView?.findViewById(R.id.item_transaction_description_block)

    fun bind(transaction: WalletObject.Transaction) {
        dateText?.text = transaction.date
        // The currency value gets a dollar sign in front, so "12" becomes "$12".
        currencyText?.text = "$" + transaction.currency
        statusText?.text = transaction.status

        val description = transaction.description
        if(description.isEmpty()) {
            statusText?.setTextColor(Color.parseColor("#6EF591"))
            statusErrorText?.text = ""

            val params: ViewGroup.LayoutParams? = descriptionBlock?.layoutParams
            // A height of 0 collapses the block; assigning the params back makes the view lay out
            // again at the new height.
            params?.height = 0
            descriptionBlock?.layoutParams = params
        }else {
            statusText?.setTextColor(Color.parseColor("#FF2D55"))
            statusErrorText?.text = description
            // Both branches set the colour, the error text and the height, so a recycled row keeps
            // nothing from a previous transaction.
            descriptionBlock?.layoutParams = descriptionBlock?.layoutParams?.apply { height = ViewGroup.LayoutParams.WRAP_CONTENT }
        }
    }
}
