/*
 * As a job, sends the phone body through the phone service and posts whatever its callback returns
 * to the default EventBus, wrapped in a SetPhoneEvent.
 */
package com.misavex.btlmsg.model.jobs

import android.support.v4.app.FragmentManager
import com.misavex.btlmsg.model.entity.ResendPhoneBody
import com.misavex.btlmsg.model.events.SetPhoneEvent
import com.misavex.btlmsg.model.service.PhoneService
import com.misavex.btlmsg.view.util.dialog.LoadingDialog
import org.greenrobot.eventbus.EventBus

class SetPhone(private var body: ResendPhoneBody,private var progress: LoadingDialog?,private var fragmentManager: FragmentManager?) : BaseJob() {
    override fun onRun() {
        // The dialog shows only when both it and a manager are given; the request runs either way.
        if (fragmentManager != null && progress != null)
        progress!!.start(fragmentManager!!)
        PhoneService().setPhone(body){
            EventBus.getDefault().post(SetPhoneEvent(it))
        }
    }

}
