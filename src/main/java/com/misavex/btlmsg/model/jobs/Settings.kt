/*
 * As a job, logs its run, may show a loading dialog, then requests user settings and posts the
 * callback result on the default EventBus as a SettingEvent.
 */
package com.misavex.btlmsg.model.jobs

import android.support.v4.app.FragmentManager
import com.misavex.btlmsg.model.events.SettingEvent
import com.misavex.btlmsg.model.service.UserService
import com.misavex.btlmsg.view.util.dialog.LoadingDialog
import org.greenrobot.eventbus.EventBus
import timber.log.Timber

class Settings(private var progress: LoadingDialog?,private var fragmentManager: FragmentManager?) : BaseJob() {
    override fun onRun() {
        Timber.i("Settings run")
        // Both nullable arguments must be set for the dialog to appear; otherwise only the request
        // runs.
        if (fragmentManager != null && progress!= null)progress!!.start(fragmentManager!!)
        UserService().userSettings {
            EventBus.getDefault().post(SettingEvent(it))
        }
    }
}
