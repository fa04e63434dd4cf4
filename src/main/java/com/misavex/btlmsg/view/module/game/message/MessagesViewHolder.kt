/*
 * Fills one row of a message-bottle list in a RecyclerView and forwards the row's taps to a
 * MessageStatisticPresenter. The child views are looked up once in init. Each call to bind then
 * writes a message's status styling, title, picture, location icon, counters and date into those
 * views, and attaches fresh click listeners. Because RecyclerView reuses holders, bind and
 * setStatus overwrite or clear what an earlier message left behind. setStatus chooses the colours:
 * code 1 restores the normal look, and codes 2, 4 and 5 go through setStatusInfo to grey the row
 * out.
 */
package com.misavex.btlmsg.view.module.game.message

import android.graphics.Color
import android.os.Handler
import android.support.constraint.ConstraintLayout
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import com.misavex.btlmsg.R
import com.misavex.btlmsg.model.entity.MessagesBottle
import com.misavex.btlmsg.presenter.game.message.MessageStatisticPresenter
import com.misavex.btlmsg.view.util.view.TextTypeface
import com.makeramen.roundedimageview.RoundedImageView
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

/**
 * The superclass call asserts that itemView is not null. The presenter receives the edit and menu
 * actions of whichever message was bound last.
 */
class MessagesViewHolder(itemView: View?, var presenter: MessageStatisticPresenter) : RecyclerView.ViewHolder(itemView!!) {

    /**
     * All child views are found once in init and reused by every bind. They are nullable and
     * written through safe calls, so if the layout lacks an id, that part of the row is simply
     * skipped.
     */
    private var messageDescription: TextTypeface? = null
    private var messageImg: RoundedImageView? = null
    private var messageDate: TextTypeface? = null
    private var messageView: TextTypeface? = null
    private var messageLike: TextTypeface? = null
    private var messageFav: TextTypeface? = null
    private var messageStatus: TextTypeface? = null
    private var settingBtn: ImageView? = null
    var mainContainer: ConstraintLayout? = null
    private var progressBar: ProgressBar? = null
    private var stoppedFrame: RoundedImageView? = null
    private var messageViewImg: ImageView? = null
    private var messageLikeImg: ImageView? = null
    private var messageFavImg: ImageView? = null
    private var messageLocationImage: ImageView? = null
    private var postedDateLabel: TextTypeface? = null

    init {
        messageDescription = itemView?.findViewById(R.id.message_description)
        messageImg = itemView?.findViewById(R.id.message_img)
        messageDate = itemView?.findViewById(R.id.message_posted_date)
        messageView = itemView?.findViewById(R.id.message_view_img_text)
        messageLike = itemView?.findViewById(R.id.message_like_img_text)
        messageFav = itemView?.findViewById(R.id.message_fav_img_text)
        messageStatus = itemView?.findViewById(R.id.message_status_text)
        settingBtn = itemView?.findViewById(R.id.message_settings)
        mainContainer = itemView?.findViewById(R.id.message_item_main_container)
        progressBar = itemView?.findViewById(R.id.message_img_progress)
        stoppedFrame = itemView?.findViewById(R.id.message_stopped_frame)
        messageViewImg = itemView?.findViewById(R.id.message_view_img)
        messageLikeImg = itemView?.findViewById(R.id.message_like_img)
        messageFavImg = itemView?.findViewById(R.id.message_fav_img)
        messageLocationImage = itemView?.findViewById(R.id.message_img_location)
        postedDateLabel = itemView?.findViewById(R.id.message_posted_date_label)
    }

    /**
     * Call this each time the holder is given a message; styling runs first, then content, then
     * listeners.
     */
    fun bind(message: MessagesBottle) {
        setStatus(message.status)
        messageDescription?.text = message.title
        // set image
        if (message.image_url == null || message.image_url!!.isEmpty()) {
            progressBar?.visibility = View.GONE
            // Clears the picture of the message this holder showed before, and its pending load.
            Picasso.get().load(null as String?).into(messageImg)
        } else {
            // The placeholder bottle shows while loading and also replaces a failed load; the
            // callback hides the progress bar whether the load succeeds or fails.
            Picasso.get()
                    .load(message.image_url)
                    .resize(130, 120) // resizes the image to these dimensions (in pixel). does not respect aspect ratio
                    .centerCrop()
                    .placeholder(R.drawable.ic_white_onboarding_bottle)
                    .error(R.drawable.ic_white_onboarding_bottle)
                    .into(messageImg,
                            object : Callback {
                                override fun onSuccess() {
                                    progressBar?.visibility = View.GONE
                                }

                                override fun onError(e: Exception?) {
                                    progressBar?.visibility = View.GONE
                                }
                            })
        }
        if (message.isFromSea != null) {
            if (message.isFromSea!!) {
                Picasso.get().load(R.drawable.ic_message_from_sea).into(messageLocationImage)
            } else {
                Picasso.get().load(R.drawable.ic_message_from_loc).into(messageLocationImage)
            }
        }

        // The opened, liked and saved counters are shown as plain numbers, for example 12 opened
        // becomes the text "12".
        messageView?.text = message.opened.toString()
        messageLike?.text = message.liked.toString()
        messageFav?.text = message.saved.toString()
        messageDate?.text = message.posted_date
        // The listeners are replaced on every bind, so they capture the message currently shown
        // rather than one from an earlier bind.
        mainContainer?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // The row is disabled for 2000 ms so repeated taps do not call editMessage several
                // times. Handler() posts to the looper of the current thread, which is the main
                // thread inside a click callback.
                mainContainer?.isEnabled = false
                Handler().postDelayed(
                        {
                            mainContainer?.isEnabled = true
                        },
                        2000)
                presenter.editMessage(message.id)
            }
        })
        settingBtn?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Status 1, shown as "Active", gets the stop menu, and any other status gets the
                // start menu; the id is passed as a string.
                if (message.status == 1) {
                    presenter.showStopMenu("${message.id}")
                } else {
                    presenter.showStartMenu("${message.id}")
                }
            }
        })
    }

    /**
     * Maps a status code to the row's look: 1 is Active, 2 Paused, 4 Stopped and 5 Blocked, and
     * the last three share the grey #B2B5BA. Codes outside these four change nothing.
     */
    private fun setStatus(status: Int) {
        val statusColor = Color.parseColor("#B2B5BA")
        when (status) {
            1 -> {
                // Back to the layout's colours and no frame, as the holder may have shown a message
                // that was not active.
                val textColor = ContextCompat.getColor(itemView.context, R.color.grey_text)
                messageStatus?.text = "Active"
                messageStatus?.setTextColor(ContextCompat.getColor(itemView.context, R.color.success_green))
                messageView?.setTextColor(textColor)
                messageLike?.setTextColor(textColor)
                messageDate?.setTextColor(textColor)
                postedDateLabel?.setTextColor(textColor)
                messageFav?.setTextColor(textColor)
                messageLikeImg?.clearColorFilter()
                messageViewImg?.clearColorFilter()
                messageFavImg?.clearColorFilter()
                stoppedFrame?.visibility = View.GONE
                messageDescription?.setTextColor(Color.BLACK)
            }
            2 -> setStatusInfo("Paused", statusColor)
            4 -> setStatusInfo("Stopped", statusColor)
            5 -> setStatusInfo("Blocked", statusColor)
        }
    }

    /**
     * Applies one grey to the label, counters, date and icons, shows the stopped-frame overlay and
     * dims the title; the status-1 branch of setStatus undoes each of these steps.
     */
    private fun setStatusInfo(statusText: String, statusColor: Int) {
        messageStatus?.text = statusText
        messageStatus?.setTextColor(statusColor)
        messageView?.setTextColor(statusColor)
        messageLike?.setTextColor(statusColor)
        messageDate?.setTextColor(statusColor)
        postedDateLabel?.setTextColor(statusColor)
        messageFav?.setTextColor(statusColor)
        messageLikeImg?.setColorFilter(statusColor)
        messageViewImg?.setColorFilter(statusColor)
        messageFavImg?.setColorFilter(statusColor)
        stoppedFrame?.visibility = View.VISIBLE
        messageDescription?.setTextColor(Color.parseColor("#8F98A8"))
    }
}
