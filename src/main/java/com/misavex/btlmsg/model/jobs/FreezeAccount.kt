/*
 * Job that logs its start, shows a loading dialog when both the fragment manager and the dialog
 * exist, and asks the user service to freeze the account, posting the callback value as a
 * FreezeAccountEvent on the default EventBus.
 */
package com.misavex.btlmsg.model.jobs

import android.support.v4.app.FragmentManager
import com.misavex.btlmsg.model.events.FreezeAccountEvent
import com.misavex.btlmsg.model.service.UserService
import com.misavex.btlmsg.view.util.dialog.LoadingDialog
import org.greenrobot.eventbus.EventBus
import timber.log.Timber

class FreezeAccount(
        private var progress: LoadingDialog?,
        private var fragmentManager: FragmentManager?) : BaseJob() {

    override fun onRun() {
        Timber.i("LogOut run")

        fragmentManager?.let { progress?.start(it) }

        UserService().freezeAccount {
            EventBus.getDefault().post(FreezeAccountEvent(it))
        }
    }

}
