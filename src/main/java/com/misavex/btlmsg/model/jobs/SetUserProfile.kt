/*
 * As a job, sends the name body to the user service's resend-name call and posts its callback
 * result on the default EventBus as a UserResendNameEvent.
 */
package com.misavex.btlmsg.model.jobs

import android.support.v4.app.FragmentManager
import com.misavex.btlmsg.model.entity.ResendNameBody
import com.misavex.btlmsg.model.events.UserResendNameEvent
import com.misavex.btlmsg.model.service.UserService
import com.misavex.btlmsg.view.util.dialog.LoadingDialog
import org.greenrobot.eventbus.EventBus

class SetUserProfile(private var name: ResendNameBody, private var progress: LoadingDialog?,private var fragmentManager: FragmentManager?) : BaseJob() {
    override fun onRun() {
        // Without braces, this check guards only the dialog start; the service call below always
        // runs.
        if (fragmentManager != null && progress != null)
        progress!!.start(fragmentManager!!)
        UserService().resendName(name){
            EventBus.getDefault().post(UserResendNameEvent(it))
        }
    }
}
