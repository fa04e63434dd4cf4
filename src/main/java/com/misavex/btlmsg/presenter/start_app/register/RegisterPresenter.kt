/*
 * Runs the registration prompt as a chain of screens. The register button logs an analytics event
 * and opens number entry with request 3333. An OK result there opens the success screen with
 * request 3334. An OK from that screen sets this activity's result to OK and closes it. The later
 * button logs its own event and closes without setting a result.
 */
package com.misavex.btlmsg.presenter.start_app.register

import android.app.Activity
import android.content.Intent

import com.amplitude.api.Amplitude
import com.misavex.btlmsg.view.module.BaseActivity
import com.misavex.btlmsg.view.module.registration.type_number.TypeNumberActivity
import com.misavex.btlmsg.view.module.start_app.register.RegisterSuccessActivity
import com.misavex.btlmsg.view.util.view.ButtonTypeface
import com.misavex.btlmsg.view.util.view.TextTypeface

class RegisterPresenter(private val activity : BaseActivity, registerBtn: ButtonTypeface, registerLaterBtn: TextTypeface) {

    init {
        initRegisterBtn(registerBtn)
        initRegisterLaterBtn(registerLaterBtn)
    }

    private fun initRegisterLaterBtn(registerLaterBtn: TextTypeface){
        registerLaterBtn.setOnClickListener {
            Amplitude.getInstance().logEvent("Popup Later")
            onBackPressed()
        }
    }

    private fun initRegisterBtn(registerBtn: ButtonTypeface){
        registerBtn.setOnClickListener{
            Amplitude.getInstance().logEvent("Popup Add number")
            activity.startActivityForResult(Intent(activity,TypeNumberActivity::class.java), 3333)
        }
    }

    /**
     * Non-OK results for either code, and any other request code, are ignored, so the prompt stays
     * open.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when(requestCode) {
            3333 -> {
                if (resultCode == Activity.RESULT_OK) {
                    startSuccessRegisterActivity()
                }
            }
            3334 -> {
                if (resultCode == Activity.RESULT_OK) {
                    activity.setResult(Activity.RESULT_OK)
                    onBackPressed()
                }
            }
        }
    }

    private fun startSuccessRegisterActivity() {
        val intent = Intent(activity, RegisterSuccessActivity::class.java)
        activity.startActivityForResult(intent, 3334)
    }

    /**
     * Only finishes. The caller gets OK after the 3334 path, otherwise Android's default
     * RESULT_CANCELED.
     */
    fun onBackPressed(){
        activity.finish()
    }
}
