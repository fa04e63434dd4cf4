/*
 * Sets up a form screen and passes all of its views to a TypeNamePresenter in one constructor
 * call. These are a text field with its block and error image, an age field with its own block,
 * error image and message, three radio buttons in a group with a gender error image, delete and
 * freeze account buttons, and a whoops block. After that, the activity forwards pause, resume and
 * destroy to the presenter. It also relays three EventBus event types to the presenter on the main
 * thread.
 */
package com.misavex.btlmsg.view.module.registration.type_name

import android.os.Bundle
import android.support.v7.widget.AppCompatRadioButton
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioGroup

import com.misavex.btlmsg.R
import com.misavex.btlmsg.model.events.ResendNameBodyEvent
import com.misavex.btlmsg.model.events.SetTokenEvent
import com.misavex.btlmsg.model.events.UserResendNameEvent
import com.misavex.btlmsg.presenter.registration.type_name.TypeNamePresenter
import com.misavex.btlmsg.view.module.BaseActivity
import com.misavex.btlmsg.view.util.view.ButtonTypeface
import com.misavex.btlmsg.view.util.view.EditTextTypeface
import com.misavex.btlmsg.view.util.view.TextTypeface

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class TypeNameActivity : BaseActivity() {

    /**
     * Unlike the screens above, which null their presenter, this one keeps the reference after
     * onDestroy and only forwards the call.
     */
    private var presenter: TypeNamePresenter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.type_your_name_screen_activity)

        val typeNameTitle = findViewById<TextTypeface>(R.id.type_your_name_title)
        val typeNameNextBtn = findViewById<ButtonTypeface>(R.id.type_your_name_next_btn)
        val typeNameBackImg = findViewById<ImageView>(R.id.type_your_name_back_btn)
        val typeNameCountNumber = findViewById<EditTextTypeface>(R.id.type_your_name_count_number)
        val typeNameCountNumberBlock = findViewById<LinearLayout>(R.id.type_your_name_name_edit_num_block)
        val typeNameErrorImg = findViewById<ImageView>(R.id.type_your_name_error_img)

        val typeNameEditAge =
            findViewById<EditTextTypeface>(R.id.type_your_name_edit_age)
        val typeNameAgeEditNumBlock =
            findViewById<LinearLayout>(R.id.type_your_name_age_edit_num_block)
        val typeNameAgeImgError =
            findViewById<ImageView>(R.id.type_your_name_ege_error_img)
        val ageMessageError = findViewById<TextTypeface>(R.id.age_message_error)

        val typeNameGenderError = findViewById<ImageView>(R.id.type_your_name_gender_error_img)
        val typeNameMaleBtn = findViewById<AppCompatRadioButton>(R.id.type_your_name_male_btn)
        val typeNameFemaleBtn = findViewById<AppCompatRadioButton>(R.id.type_your_name_female_btn)
        val typeNameRadioGroup = findViewById<RadioGroup>(R.id.radio_group)
        val typeNameOtherBtn = findViewById<AppCompatRadioButton>(R.id.type_your_name_other_btn)

        val typeNameDeleteAccBtn =
            findViewById<ButtonTypeface>(R.id.type_your_name_delete_acc_btn)

        val typeNameFreezeAccBtn =
            findViewById<ButtonTypeface>(R.id.type_your_name_freeze_acc_btn)

        val typeNameWhoopsBlock =
            findViewById<FrameLayout>(R.id.type_your_name_whoops_block)

        // Several arguments share a type (ImageView, LinearLayout, AppCompatRadioButton,
        // TextTypeface), so swapping two of them would still compile. The argument order is the
        // only thing that ties each view to its role in the presenter.
        presenter = TypeNamePresenter(
            this,
            typeNameTitle,
            typeNameNextBtn,
            typeNameBackImg,
            typeNameCountNumber,
            typeNameCountNumberBlock,
            typeNameErrorImg,
            typeNameEditAge,
            typeNameAgeEditNumBlock,
            typeNameAgeImgError,
            ageMessageError,
            typeNameGenderError,
            typeNameMaleBtn,
            typeNameFemaleBtn,
            typeNameRadioGroup,
            typeNameOtherBtn,
            typeNameDeleteAccBtn,
            typeNameFreezeAccBtn,
            typeNameWhoopsBlock
        )
    }

    override fun onPause() {
        super.onPause()
        presenter?.onPause()
    }

    override fun onResume() {
        super.onResume()
        presenter?.onResume()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The presenter's own onDestroy runs after the framework's, and the field stays set
        // afterwards.
        presenter?.onDestroy()
    }

    /**
     * EventBus picks among these three overloads by the class of the posted event. MAIN delivers
     * on the UI thread whichever thread posted, so the presenter can touch views directly. Events
     * arrive only while this object is registered with the bus.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: UserResendNameEvent) {
        presenter?.onMessageEventResendName(event)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: SetTokenEvent) {
        presenter?.onMessageEventSetToken(event)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: ResendNameBodyEvent) {
        // ResendNameBodyEvent is routed to the presenter's profile-body handler, not to a name
        // handler.
        presenter?.onMessageEventGetUserProfileBody(event)
    }
}
