/*
 * Job that fetches all discounts from the wallet service and posts the callback value as a
 * GetAllDiscountEvent on the default EventBus, the only way subscribers receive the result.
 */
package com.misavex.btlmsg.model.jobs

import android.support.v4.app.FragmentManager
import com.misavex.btlmsg.model.events.GetAllDiscountEvent
import com.misavex.btlmsg.model.service.WalletService
import com.misavex.btlmsg.view.util.dialog.LoadingDialog
import org.greenrobot.eventbus.EventBus

open class GetAllDiscount(
        private var progress: LoadingDialog?,
        private var fragmentManager: FragmentManager?) : BaseJob() {
    override fun onRun() {
        // Skipped when either the fragment manager or the dialog is null; the fetch still runs.
        fragmentManager?.let { progress?.start(it) }

        WalletService()
                .getAllDiscount { EventBus.getDefault().post(GetAllDiscountEvent(it)) }
    }
}
