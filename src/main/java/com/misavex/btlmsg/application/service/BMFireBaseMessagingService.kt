/*
 * Turns each incoming push payload into a system notification or, when the payload marks itself
 * hidden, only into a launcher badge count. onMessageReceived hands the message to
 * sendNotification, which makes sure channel "1" exists on Android O and later and then asks
 * getBuilder for a builder. getBuilder parses the data map as JSON, reads title, subtitle, badge
 * and message, and stores the badge in numberOfNotification, which both the badge update and the
 * notification number read. Tapping a shown notification opens StartActivity through
 * pendingIntent.
 */
package com.misavex.btlmsg.application.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.support.v4.app.NotificationCompat
import com.misavex.btlmsg.R
import com.misavex.btlmsg.view.module.start_app.start.StartActivity
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import me.leolin.shortcutbadger.ShortcutBadger
import org.json.JSONException
import org.json.JSONObject
import timber.log.Timber

class BMFireBaseMessagingService : FirebaseMessagingService() {

    /**
     * Last badge value parsed from a payload; it starts at 0 and keeps its previous value when a
     * payload has no readable badge.
     */
    private var numberOfNotification: Int = 0

    override fun onMessageReceived(remoteMessage: RemoteMessage?) {
        sendNotification(remoteMessage!!)
    }

    private fun sendNotification(remoteMessage: RemoteMessage) {
        // The current millisecond truncated to Int serves as the ID, so messages arriving at
        // different times get different IDs and stack instead of replacing one another.
        val notificationID = System.currentTimeMillis().toInt()
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            val name = "com.misavex.btlmsg"
            val importance = NotificationManager.IMPORTANCE_HIGH
            // On O and later a notification needs an existing channel, so one is created on every
            // message with the same ID "1" that getBuilder posts to.
            val mChannel = NotificationChannel("1", name, importance)
            mChannel.description = "com.misavex.btlmsg"
            val notificationManager =
                    getSystemService(NotificationManager::class.java)
            notificationManager!!.createNotificationChannel(mChannel)
        }

        val  notificationManager  = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Hidden messages only update the launcher badge
        if (getBuilder(remoteMessage)?.build()==null) {
            ShortcutBadger.applyCount(this, numberOfNotification)
        } else {
            // getBuilder runs again here, parsing the payload a second time and writing the same
            // badge value again.
            notificationManager.notify(notificationID, getBuilder(remoteMessage)?.build())
        }
    }

    private fun  getBuilder(remoteMessage: RemoteMessage):NotificationCompat.Builder? {

        val data = remoteMessage.data
        val dataObj = JSONObject(data!!)
        var title: String? = null
        var subTitle: String? = null
        var badge: Int? = null
        // The reads are nested: with no "title", subtitle and badge are never read, and with no
        // "subtitle", badge is skipped. For example, {"title":"Hi","badge":"3"} throws at
        // "subtitle", so badge stays null and the previous count is kept.
        try {
            title = dataObj["title"].toString()
            try {
                subTitle = dataObj["subtitle"].toString()
                badge = dataObj.getInt("badge")
            } catch (e: JSONException) {
                Timber.i(e.toString())
            }

        } catch (e: JSONException) {
            Timber.i(e.toString())
        }

        // Only a badge that parsed overwrites the stored count; getInt also accepts numeric
        // strings such as "3".
        if (badge != null) numberOfNotification = badge

        // A payload without "message" shows an empty text, and one without "is_hidden" is shown.
        // optBoolean accepts "true"/"false" strings.
        val message = dataObj.optString("message")
        val noNotify = dataObj.optBoolean("is_hidden")


        if (!noNotify) {
            // The builder is returned unbuilt; BigTextStyle lets the expanded notification show
            // the whole message instead of one truncated line.
            return  NotificationCompat.Builder(this, "1")
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(title)
                    .setSubText(subTitle)
                    .setNumber(numberOfNotification)
                    .setStyle(NotificationCompat.BigTextStyle().bigText(message))
                    .setContentIntent(pendingIntent)
        } else{
            return null
        }
    }


    /**
     * Each read builds a PendingIntent with request code 0 and the same intent, so all
     * notifications share one PendingIntent that FLAG_UPDATE_CURRENT refreshes in place.
     */
    private val pendingIntent: PendingIntent
        get() {
            val i = Intent(this, StartActivity::class.java)

            return PendingIntent.getActivity(
                    this, 0 /* Request code */, i,
                    PendingIntent.FLAG_UPDATE_CURRENT
            )
        }


}
