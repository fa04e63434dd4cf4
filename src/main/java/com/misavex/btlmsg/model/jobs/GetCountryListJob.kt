/*
 * Job that loads the country list from the country service and posts the callback value as a
 * CountryListEvent on the default EventBus, where subscribers pick it up.
 */
package com.misavex.btlmsg.model.jobs

import android.support.v4.app.FragmentManager
import com.misavex.btlmsg.model.events.CountryListEvent
import com.misavex.btlmsg.model.service.CountryService
import com.misavex.btlmsg.view.util.dialog.LoadingDialog
import org.greenrobot.eventbus.EventBus

class GetCountryListJob(private var progress: LoadingDialog?,
                        private var fragmentManager: FragmentManager?) : BaseJob() {
    override fun onRun() {

        // Skipped when either the fragment manager or the dialog is null; the request still runs.
        fragmentManager?.let { progress?.start(it) }

        CountryService()
                .getCountryList { EventBus.getDefault().post(CountryListEvent(it)) }
    }
}
