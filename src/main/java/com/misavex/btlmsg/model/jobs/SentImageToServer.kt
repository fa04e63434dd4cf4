/*
 * Uploads one multipart image part through MessageService.sentImageToServer and posts the response
 * as a SentBottleImgToServerEvent. A loading dialog is started first if both the dialog and a
 * FragmentManager were given.
 */
package com.misavex.btlmsg.model.jobs

import android.support.v4.app.FragmentManager
import com.misavex.btlmsg.model.events.SentBottleImgToServerEvent
import com.misavex.btlmsg.model.service.MessageService
import com.misavex.btlmsg.view.util.dialog.LoadingDialog
import okhttp3.MultipartBody
import org.greenrobot.eventbus.EventBus

open class SentImageToServer(private var image: MultipartBody.Part,
                             private var progress: LoadingDialog?,
                             private var fragmentManager: FragmentManager?) : BaseJob() {

    override fun onRun() {
        if(fragmentManager != null && progress != null) {
            progress!!.start(fragmentManager!!)
        }

        val service = MessageService()
        // The Part goes to the service as given, so its form name and media type are whatever the
        // caller built into it.
        service.sentImageToServer(image) { response ->
            EventBus.getDefault().post(SentBottleImgToServerEvent(response))
        }
    }
}
