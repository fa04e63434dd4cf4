/*
 * Queued job that passes a bottle id and approval body to BottleService.approveBottle. It posts
 * the callback result as a BottleApproveEvent and shows no loading dialog.
 */
package com.misavex.btlmsg.model.jobs

import com.misavex.btlmsg.model.entity.ApproveBottleBody
import com.misavex.btlmsg.model.events.BottleApproveEvent
import com.misavex.btlmsg.model.service.BottleService

import org.greenrobot.eventbus.EventBus

open class ApproveBottle(private val bottleId: String, private val body: ApproveBottleBody) : BaseJob() {
    override fun onRun() {
        BottleService().approveBottle(bottleId, body) {
            EventBus.getDefault().post(BottleApproveEvent(it))
        }
    }
}
