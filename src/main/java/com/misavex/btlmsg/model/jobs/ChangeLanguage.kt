/*
 * Queued job that sends a ChangeLanguageObj through UserService.changeLanguage. It may show a
 * loading dialog before the call and posts the callback result as a ChangeLanguageEvent.
 */
package com.misavex.btlmsg.model.jobs

import android.support.v4.app.FragmentManager

import com.misavex.btlmsg.model.entity.ChangeLanguageObj
import com.misavex.btlmsg.model.events.ChangeLanguageEvent
import com.misavex.btlmsg.model.service.UserService
import com.misavex.btlmsg.view.util.dialog.LoadingDialog

import org.greenrobot.eventbus.EventBus

import timber.log.Timber

/**
 * [ChangeLanguage]
 * Description: change language for account
 */
class ChangeLanguage(private var body: ChangeLanguageObj, private var progress: LoadingDialog?, private var fragmentManager: FragmentManager?) : BaseJob() {
    override fun onRun() {
        Timber.i("ChangeLanguageObj run")
        // Both the dialog and the fragment manager must be non-null to start the dialog.
        if (fragmentManager!=null&&progress!=null) progress!!.start(fragmentManager!!)

        // The callback's value goes straight into the event, so subscribers must check it
        // themselves.
        UserService().changeLanguage(body) {
            EventBus.getDefault().post(ChangeLanguageEvent(it))
        }
    }
}
