/*
 * Drives the terms-of-use registration screen, where init wires up a text with a tappable terms
 * link, a back button, a next button and an acceptance checkbox. The link and the next button
 * follow the same path: each stores a runnable as the current one, checks connectivity, and then
 * either shows the no-internet view or posts the runnable to the handler from BasePresenter. The
 * link's runnable opens the terms web page and is guarded by isClick, which onPause and onStop
 * reset. The next button's runnable opens the phone-number step, but only when the checkbox is
 * checked, and the checkbox switches the next button between blue and gray styles.
 */
package com.misavex.btlmsg.presenter.registration.terms_of_use

import android.content.Intent
import android.content.res.ColorStateList
import android.os.Build
import android.support.v4.content.ContextCompat
import android.support.v4.widget.CompoundButtonCompat
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageView

import com.misavex.btlmsg.R
import com.misavex.btlmsg.model.server.util.ConnectionHelper
import com.misavex.btlmsg.presenter.BasePresenter
import com.misavex.btlmsg.view.module.game.web.WebActivity
import com.misavex.btlmsg.view.module.registration.terms_user.TermsOfUseActivity
import com.misavex.btlmsg.view.module.registration.type_number.TypeNumberActivity
import com.misavex.btlmsg.view.util.view.ButtonTypeface
import com.misavex.btlmsg.view.util.view.TextTypeface

class TermsOfUsePresenter(
    internal var activity: TermsOfUseActivity?,
    baseTextView: TextTypeface,
    backBtn: ImageView,
    private var nextBtn: ButtonTypeface,
    internal var checkBox: CheckBox,
    warningContainer: FrameLayout
) : BasePresenter(activity, warningContainer) {

    internal var isClick = false

    init {
        initText(baseTextView)
        initBackBtn(backBtn)
        initNextBtn(nextBtn)
        initCheckBox()
    }

    /**
     * Checking paints the next button blue with white text and tints the box blue. Unchecking
     * grays the button and its text but leaves the box tint as it was, for example red after a
     * refused next tap.
     */
    private fun initCheckBox() {
        checkBox.setOnClickListener {
            if (checkBox.isChecked) {
                nextBtn.setBackgroundResource(R.drawable.selector_background_blue_btn)
                nextBtn.setTextColor(activity?.resources?.getColor(R.color.white)!!)

                // buttonTintList exists only from API 21 (Lollipop), so older devices go through
                // CompoundButtonCompat.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    CompoundButtonCompat.setButtonTintList(
                        checkBox, ColorStateList
                            .valueOf(activity?.resources?.getColor(R.color.blue)!!)
                    )
                } else {
                    checkBox.buttonTintList = ColorStateList
                        .valueOf(
                            activity?.resources?.getColor(R.color.blue)!!
                        )
                }
            } else {
                nextBtn.setBackgroundResource(R.drawable.selector_background_gray_btn)
                nextBtn.setTextColor(activity?.resources?.getColor(R.color.grey_text)!!)

            }
        }
    }


    internal fun showViewNoInternet() {
        showNoInternetView()
    }

    internal fun setRunnable(runnable: Runnable) {
        setCurrentRunnable(runnable)
    }

    /**
     * post queues the runnable on the handler instead of running it inside the click, so it runs
     * after the current event finishes.
     */
    internal fun startCurrentRunnable() {
        handler.post(currentRunnable)
    }

    /**
     * Resetting here and in onStop lets the link open the page again once the user comes back from
     * it.
     */
    override fun onPause() {
        isClick = false
    }

    internal fun onStop() {
        isClick = false
    }

    internal fun closeWarningView() {
        hideWarningView()
    }

    internal fun isShowWarnings(): Boolean {
        return showWarnings
    }

    private fun initText(text: TextTypeface) {
        val ss = SpannableString(activity?.getString(R.string.terms_of_use_activity_text))
        // The words "Terms of Use" in the text are a blue link to the terms page.
        val link = activity!!.getString(R.string.terms_of_use_activity_title)
        val start = ss.indexOf(link)

        // EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge out of the color and click spans.
        ss.setSpan(ForegroundColorSpan(ContextCompat.getColor(activity!!, R.color.blue)), start, start + link.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        ss.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                activity?.let {
                    setRunnable(Runnable {
                        // Repeated taps open the page only once until onPause or onStop clears isClick.
                        if (!isClick) {
                            isClick = true
                            closeWarningView()
                            WebActivity.startTermsOfUse(it)
                        }
                    })
                    // A tap while offline leaves the runnable stored as current without running
                    // it.
                    if (!ConnectionHelper().isOnline) showViewNoInternet() else startCurrentRunnable()
                }
            }
        }, start, start + link.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        text.setText(ss)
        // Without LinkMovementMethod, the clickable span in this text would not receive taps.
        text.movementMethod = LinkMovementMethod.getInstance()
    }

    private fun initBackBtn(backBtn: ImageView) {
        backBtn.setOnClickListener {
            activity?.onBackPressed()
        }
    }

    private fun initNextBtn(nextBtn: ButtonTypeface) {
        nextBtn.setOnClickListener {
            // The connectivity step below runs only when the box is checked.
            if (checkBox.isChecked) {
                activity?.let { currentActivity ->
                    currentRunnable = Runnable {
                        hideWarningView()
                        currentActivity.startActivityForResult(
                            Intent(
                                currentActivity,
                                TypeNumberActivity::class.java
                            ), 3333
                        )
                    }
                    if (!ConnectionHelper().isOnline) {
                        showNoInternetView()
                    } else {
                        handler.post(currentRunnable)
                    }
                }
            } else {
                // A tap while unchecked opens nothing and tints the box red instead, using the
                // same API 21 split as initCheckBox.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    CompoundButtonCompat.setButtonTintList(
                        checkBox,
                        ColorStateList
                            .valueOf(activity?.resources?.getColor(R.color.material_red_400)!!)
                    )
                } else {
                    checkBox.buttonTintList =
                        (ColorStateList
                            .valueOf(activity?.resources?.getColor(R.color.material_red_400)!!))
                }
            }
        }
    }
}
