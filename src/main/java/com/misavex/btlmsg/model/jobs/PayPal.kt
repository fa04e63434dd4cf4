/*
 * Sends the PayPal email body through WalletService.payByPayPalEmail and posts the callback's
 * response as a PayPalEvent on the default EventBus.
 */
package com.misavex.btlmsg.model.jobs

import android.support.v4.app.FragmentManager
import com.misavex.btlmsg.model.entity.PayPalEmailBody
import com.misavex.btlmsg.model.events.PayPalEvent
import com.misavex.btlmsg.model.service.WalletService
import org.greenrobot.eventbus.EventBus

open class PayPal(private var body: PayPalEmailBody,
                  private var fragmentManager: FragmentManager?) : BaseJob() {

    override fun onRun() {
        // Unlike the jobs that take a LoadingDialog, this one starts no dialog before the request.
        val service = WalletService()
        service.payByPayPalEmail(body) { response ->
            EventBus.getDefault().post(PayPalEvent(response))
        }
    }
}
