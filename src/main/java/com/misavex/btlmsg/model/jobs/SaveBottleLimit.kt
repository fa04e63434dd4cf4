/*
 * Sends the same BottleService.likeBottle request as LikeBottle but posts the response as a
 * BottleSaveLimitEvent instead of a BottleSaveEvent, and starts no loading dialog.
 */
package com.misavex.btlmsg.model.jobs

import com.misavex.btlmsg.model.events.BottleSaveLimitEvent
import com.misavex.btlmsg.model.service.BottleService
import org.greenrobot.eventbus.EventBus

open class SaveBottleLimit(private val bottleId: String): BaseJob() {

    override fun onRun() {
        val service = BottleService()
        service.likeBottle(bottleId) { response ->
            EventBus.getDefault().post(BottleSaveLimitEvent(response))
        }
    }
}
