/*
 * Presenter for the privacy-policy consent screen: it colors part of the explanatory text, sends
 * back taps to the activity, and opens the phone-number screen once the checkbox is ticked and the
 * device is online. Navigation is wrapped in a runnable stored in the inherited currentRunnable
 * and posted to the handler; setRunnable and startCurrentRunnable expose that same path to other
 * classes. isClick is only read and set by callers, and here it is cleared in onPause and onStop.
 */
package com.misavex.btlmsg.presenter.registration.private_police

import android.content.Intent
import android.support.v4.content.ContextCompat
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageView

import com.misavex.btlmsg.R
import com.misavex.btlmsg.presenter.BasePresenter
import com.misavex.btlmsg.model.server.util.ConnectionHelper
import com.misavex.btlmsg.view.module.registration.private_police.PrivatePoliceActivity
import com.misavex.btlmsg.view.module.registration.type_number.TypeNumberActivity
import com.misavex.btlmsg.view.util.view.ButtonTypeface
import com.misavex.btlmsg.view.util.view.TextTypeface

import java.util.Locale

class PrivatePolicePresenter(private var activity: PrivatePoliceActivity?, baseTextView: TextTypeface,
                             backBtn: ImageView, nextBtn : ButtonTypeface, private var checkBox: CheckBox,
                             warningContainer: FrameLayout) : BasePresenter(activity, warningContainer){
    internal var isClick: Boolean = false

    init {
        initText(baseTextView)
        initBackBtn(backBtn)
        initNextBtn(nextBtn)
    }

    internal fun showViewNoInternet() {
        showNoInternetView()
    }

    internal fun setRunnable(runnable: Runnable){
        currentRunnable = runnable
    }

    internal fun startCurrentRunnable(){
        handler.post(currentRunnable)
    }

    override fun onPause(){
        isClick = false
    }

    internal fun onStop(){
        isClick = false
    }

    internal fun isShowWarnings() : Boolean{
        return showWarnings
    }

    private fun initText(text: TextTypeface) {
        val content = activity?.getString(R.string.police_activity_base_text)
        val spannableString = SpannableString(content)
        // The !! needs a non-null activity at this point.
        val color = ContextCompat.getColor(activity!!, R.color.blue)
        val blueForegroundColorSpan = ForegroundColorSpan(color)
        // The highlighted part of the text sits at a different position in the German translation
        if (Locale.getDefault().language == Locale.GERMAN.language){
            // The end index is exclusive, so characters 28 to 47 (20 characters) turn blue here
            // and 54 to 70 (17 characters) below; setSpan throws if the resource text is shorter
            // than the end index.
            spannableString.setSpan(blueForegroundColorSpan, 28, 48, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        } else {
            spannableString.setSpan(blueForegroundColorSpan, 54, 71, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        text.setText(spannableString)
        // LinkMovementMethod lets clickable spans in the text respond to taps; the color span on
        // its own is not clickable.
        text.setMovementMethod(LinkMovementMethod.getInstance())
    }

    private fun initBackBtn(backBtn: ImageView){
        backBtn.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View) {
                activity?.onBackPressed()
            }
        })
    }

    private fun initNextBtn(nextBtn: ButtonTypeface){
        nextBtn.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View) {
                // With the checkbox unticked, the button does nothing and shows no warning.
                if(checkBox.isChecked){
                    activity?.let{
                        currentRunnable = Runnable {
                            hideWarningView()
                            it.startActivity(Intent(it, TypeNumberActivity::class.java))
                        }

                        // When offline, the runnable stays stored but is not posted, because
                        // return@onClick leaves the listener before handler.post.
                        if(!ConnectionHelper().isOnline()){
                            showNoInternetView()
                            return@onClick
                        }
                        handler.post(currentRunnable)
                    }
                }
            }
        })
    }

    fun closeWarningView(){
        hideWarningView()
    }
}
