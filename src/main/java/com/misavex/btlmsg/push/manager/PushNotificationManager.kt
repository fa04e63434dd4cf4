/*
 * Builds and posts a notification that opens BottleDiscountActivity when tapped. send creates the
 * channel on Android O and later, then builds an intent with discount extras plus the given id. It
 * wraps that intent in a PendingIntent and passes it to buildNotification, which posts it through
 * the NotificationManager fetched in init. The bottle id doubles as the notification id, so
 * sending the same id again replaces the earlier notification instead of adding a second one.
 */
package com.misavex.btlmsg.push.manager

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Build
import android.support.annotation.RequiresApi
import android.support.v4.app.NotificationCompat
import android.support.v4.content.ContextCompat

import com.misavex.btlmsg.R
import com.misavex.btlmsg.application.App
import com.misavex.btlmsg.presenter.game.map.MapPresenter
import com.misavex.btlmsg.view.module.game.bottles.discount.BottleDiscountActivity

class PushNotificationManager {

    companion object {
        /**
         * Every PendingIntent from send uses this request code and targets the same activity, so
         * with FLAG_UPDATE_CURRENT a later send overwrites the extras of any earlier one; tapping
         * an older notification then delivers the newest bottle id.
         */
        const val REQUEST_CODE_PUSH_NOTIFICATION = 12453
        val TIME_TURN_SCREEN = 3000L

        /* channel data */
        val CHANNEL_ID = "brand push"
        val CHANNEL_NAME = "brand push name"
        val CHANNEL_DESCRIPTION = "brand push description"
    }

    private var manager: NotificationManager? = null

    init {
        // Looked up once per instance; the geofence receiver creates a fresh manager for each
        // event.
        manager = App.context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }

    fun send(bottleId: Int) {
        // Creating a channel whose id already exists is allowed, so calling this on every send is
        // harmless, but its importance stays as it was first created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            createChannel()

        var intent: Intent? = null
        // the notification type is fixed to the discount variant for now
        when (2) {
            1 -> intent = buildBottleCoinIntent(23)
            2 -> intent = buildBottleDiscountIntent("Бла бла бла", 25)
        }
        // Stored as a Long, for example id 7 becomes 7L, so the receiving side must read it as a
        // long extra.
        intent?.putExtra(MapPresenter.ARG_DISCOUNT_ID, bottleId.toLong())

        val pendingIntent = PendingIntent.getActivity(
            App.context,
            REQUEST_CODE_PUSH_NOTIFICATION,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )

        // The bottle id is passed as the notification id, so each bottle gets its own slot in the
        // shade.
        buildNotification(
            "Title",
            "Content text",
            bottleId,
            pendingIntent
        )
    }

    private fun buildBottleDiscountIntent(
        text: String?,
        discount: Int?
    ): Intent {
        val intent = Intent(App.context, BottleDiscountActivity::class.java)

        intent.putExtra("arg_bottle_discount_discount", discount)
        intent.putExtra("arg_bottle_discount_text", text)

        return intent
    }

    private fun buildBottleCoinIntent(coin: Int?): Intent {
        val intent = Intent(App.context, BottleDiscountActivity::class.java)

        intent.putExtra("arg_bottle_coin", coin)

        return intent
    }

    private fun buildNotification(
        title: String?,
        contentText: String?,
        notificationId: Int,
        pendingIntent: PendingIntent
    ) {
        val builder = NotificationCompat.Builder(App.context, CHANNEL_ID)

        builder
            .setContentTitle(title)
            .setSmallIcon(R.drawable.ic_notification)
            .setLargeIcon(BitmapFactory.decodeResource(App.context.resources, R.drawable.ic_brand_push))
            .setColor(ContextCompat.getColor(App.context, R.color.blue))
            .setContentText(contentText)
            .setTicker(title)
            .setDefaults(Notification.DEFAULT_SOUND)
            .setAutoCancel(true)
            .setLights(Color.BLUE, 400, 1000)
            .setContentIntent(pendingIntent)
            .setStyle(NotificationCompat.BigTextStyle().bigText(contentText))

        // notify with an id already showing updates that notification in place.
        manager?.notify(notificationId, builder.build())
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private fun createChannel() {
        val channel =
            NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH)

        with(channel) {
            description = CHANNEL_DESCRIPTION
            canShowBadge()
            setShowBadge(true)
            // Shows the full title and text on the lock screen.
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }

        manager?.createNotificationChannel(channel)
    }
}
