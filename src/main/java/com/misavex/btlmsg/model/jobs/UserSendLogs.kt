/*
 * As a job, uploads one multipart log-file part through the user service and posts the callback
 * result on the default EventBus as a SendLogsEvent.
 */
package com.misavex.btlmsg.model.jobs

import com.misavex.btlmsg.model.events.SendLogsEvent
import com.misavex.btlmsg.model.service.UserService
import okhttp3.MultipartBody
import org.greenrobot.eventbus.EventBus

class UserSendLogs(private var body: MultipartBody.Part) : BaseJob() {
    override fun onRun() {
        UserService().sentLogsFile(body){
            EventBus.getDefault().post(SendLogsEvent(it))
        }
    }
}
