/*
 * Job that asks the country service for the default country and posts the callback value as a
 * DefaultCountryEvent on the default EventBus for subscribers.
 */
package com.misavex.btlmsg.model.jobs

import android.support.v4.app.FragmentManager
import com.misavex.btlmsg.model.events.DefaultCountryEvent
import com.misavex.btlmsg.model.service.CountryService
import com.misavex.btlmsg.view.util.dialog.LoadingDialog
import org.greenrobot.eventbus.EventBus

class GetDefaultCountryJob(
        private var progress: LoadingDialog?,
        private var fragmentManager: FragmentManager?) : BaseJob() {
    override fun onRun() {

        // Skipped when either the fragment manager or the dialog is null; the request still runs.
        fragmentManager?.let { progress?.start(it) }

        CountryService()
                .getDefaultCountry { EventBus.getDefault().post(DefaultCountryEvent(it)) }
    }
}
