package com.misavex.btlmsg.presenter.game.map

import android.content.Intent
import android.view.View

import com.misavex.btlmsg.view.module.game.message.MessageStatisticActivity

/**
 * The map's statistics button: opens the user's own messages with the current location, which
 * that screen passes on when a new bottle is created or an old one is edited.
 */
class MyMessagesButtonClickListener(private val presenter: MapPresenter) : View.OnClickListener {

    override fun onClick(v: View?) {
        val context = v?.context ?: return
        val intent = Intent(context, MessageStatisticActivity::class.java)
        intent.putExtra("currentlocation", presenter.currentLocation)
        context.startActivity(intent)
    }
}
