/*
 * Job that asks the user service to delete the account and posts its callback value as a
 * DeleteAccountEvent on the default EventBus.
 */
package com.misavex.btlmsg.model.jobs

import android.support.v4.app.FragmentManager
import com.misavex.btlmsg.model.events.DeleteAccountEvent
import com.misavex.btlmsg.model.service.UserService
import com.misavex.btlmsg.view.util.dialog.LoadingDialog
import org.greenrobot.eventbus.EventBus

class DeleteAccount(
        private var progress: LoadingDialog?,
        private var fragmentManager: FragmentManager?) : BaseJob() {

    override fun onRun() {
        // The dialog shows only if both the fragment manager and the dialog are non-null; the
        // delete request runs either way.
        fragmentManager?.let { progress?.start(it) }

        UserService().deleteAccount {
            EventBus.getDefault().post(DeleteAccountEvent(it))
        }
    }
}
