/*
 * Sets up the phone-number screen: nine views (title, back image, next button, country label, code
 * label, number field, its block, error image and whoops block) go to a TypeNumberPresenter
 * together with the activity. Start, resume, pause, stop and destroy are forwarded to the
 * presenter, as are activity results and back presses. Three EventBus events (resend phone, set
 * phone, default country) are relayed to it on the main thread.
 */
package com.misavex.btlmsg.view.module.registration.type_number

import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout

import com.misavex.btlmsg.R
import com.misavex.btlmsg.model.events.DefaultCountryEvent
import com.misavex.btlmsg.model.events.SetPhoneEvent
import com.misavex.btlmsg.model.events.UserResendPhoneEvent
import com.misavex.btlmsg.presenter.registration.type_number.TypeNumberPresenter
import com.misavex.btlmsg.view.module.BaseActivity
import com.misavex.btlmsg.view.util.view.ButtonTypeface
import com.misavex.btlmsg.view.util.view.EditTextTypeface
import com.misavex.btlmsg.view.util.view.TextTypeface

import java.io.IOException

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class TypeNumberActivity : BaseActivity() {


    /**
     * Set once in onCreate and never cleared, so the ?. guards matter only before onCreate has
     * assigned it.
     */
    private var presenter: TypeNumberPresenter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.type_your_number_activity)

        val activity = this
        val typeYourNumberTitle = findViewById<TextTypeface>(R.id.type_your_number_title)!!
        val typeYourNumberBackImg: ImageView =
            findViewById(R.id.type_your_number_back_btn)
        val typeYourNumberNextBtn: ButtonTypeface =
            findViewById(R.id.type_your_number_next_btn)
        val countryNumber: TextTypeface = findViewById(R.id.type_your_number_country)
        val countNumberCode =
            findViewById<TextTypeface>(R.id.type_your_number_count_code)!!
        val countryNumberEdit: EditTextTypeface =
            findViewById(R.id.type_your_number_count_number)
        val countyNumberEditBlock = findViewById<LinearLayout>(R.id.type_your_number_count_edit_num_block)!!
        val countyNumberErrorImg = findViewById<ImageView>(R.id.type_your_number_error_img)!!
        val countryNumberWhoops = findViewById<FrameLayout>(R.id.type_your_number_whoops_block)!!

        presenter = TypeNumberPresenter(
            activity,
            typeYourNumberTitle,
            typeYourNumberBackImg,
            typeYourNumberNextBtn,
            countryNumber,
            countNumberCode,
            countryNumberEdit,
            countyNumberEditBlock,
            countyNumberErrorImg,
            countryNumberWhoops
        )
    }

    /**
     * Each lifecycle override calls super first and the presenter second, so the presenter's step
     * always runs after the framework's own handling.
     */
    override fun onStart() {
        super.onStart()
        presenter?.onStart()
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter?.onDestroy()
    }

    override fun onStop() {
        super.onStop()
        presenter?.onStop()
    }

    override fun onPause() {
        super.onPause()
        presenter?.onPause()
    }

    override fun onResume() {
        super.onResume()
        presenter?.onResume()
    }


    /**
     * Nothing is filtered here: the presenter sees every request code and result returned to this
     * activity, with data possibly null.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        presenter?.onActivityResult(requestCode, resultCode, data)
    }

    // Back navigation only happens while no warning is shown
    override fun onBackPressed() {
        // A null presenter consumes the press without closing the screen.
        presenter?.let {
            if (!it.isShowWarnings()) {
                super.onBackPressed()
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @Throws(IOException::class)
    fun onMessageEvent(event: UserResendPhoneEvent) {
        presenter?.onMessageEventUserResendPhone(event)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @Throws(IOException::class)
    fun onMessageEvent(event: SetPhoneEvent) {
        // SetPhoneEvent is routed to the presenter's user-sent-phone handler.
        presenter?.onMessageEventUserSentPhone(event)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: DefaultCountryEvent) {
        presenter?.onMessageEventDefaultCountry(event)
    }
}
