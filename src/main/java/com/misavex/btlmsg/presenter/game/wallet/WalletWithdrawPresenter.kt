/*
 * Runs a withdrawal screen. It shows an amount and a currency taken from the launching intent and
 * checks the email typed into a field. When the check passes it queues a PayPal background job
 * with that email, or shows the no-internet view when offline. A PayPalEvent handed to
 * onMessageEventSentPayPal then either opens the success screen on a 2xx code or shows the base
 * presenter's whoops view. Separately, two pairs of images scroll vertically in endless loops that
 * are rebuilt on each window focus change; each lead animator starts its copy as it begins. The
 * activity is registered on the default EventBus in init and must be unregistered through
 * onDestroy.
 */
package com.misavex.btlmsg.presenter.game.wallet

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Intent
import android.support.v4.content.ContextCompat
import android.view.KeyEvent
import android.view.View
import android.view.animation.LinearInterpolator
import android.view.inputmethod.EditorInfo
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.misavex.btlmsg.R
import com.misavex.btlmsg.application.App
import com.misavex.btlmsg.model.entity.PayPalEmailBody
import com.misavex.btlmsg.model.events.PayPalEvent
import com.misavex.btlmsg.model.jobs.PayPal
import com.misavex.btlmsg.model.server.util.ConnectionHelper
import com.misavex.btlmsg.presenter.BasePresenter
import com.misavex.btlmsg.view.module.game.wallet.WalletSuccessSentMoneyActivity
import com.misavex.btlmsg.view.module.game.wallet.WalletWithdrawActivity
import com.misavex.btlmsg.view.util.text_watcher.TextWatcherEditEmail
import com.misavex.btlmsg.view.util.view.EditTextTypeface
import com.misavex.btlmsg.view.util.view.TextTypeface
import org.greenrobot.eventbus.EventBus
import timber.log.Timber
import java.util.regex.Pattern

/**
 * Every nullable view is only used through ?., so a missing one just skips its step; the back
 * button and warning container must exist.
 */
class WalletWithdrawPresenter(private var activity: WalletWithdrawActivity,
                              private val text: TextTypeface?,
                              private val withdraw_activity_back_btn: ImageView,
                              private val email: EditTextTypeface?,
                              private val amount_text: TextTypeface?,
                              private val errorImgEmail: ImageView?,
                              private val errorBlockEditEmail: View?,
                              private val warningContainer: FrameLayout,
                              private val imgGroupOne: ImageView?,
                              private val imgGroupOneCopy: ImageView?,
                              private val imgGroupTwo: ImageView?,
                              private val imgGroupTwoCopy: ImageView?) : BasePresenter(activity, warningContainer) {
    /**
     * Both come from intent extras and stay null when the extra or the intent is absent.
     */
    private var amount: String? = null
    private var currency: String? = null

    /**
     * Captured in onWindowFocusChanged; a null height makes the matching builder skip creating its
     * animators.
     */
    private var groupOneHeight: Int? = null
    private var groupTwoHeight: Int? = null

    /**
     * Each animator repeats forever, so it only stops through removeListeners or when
     * auto-cancelled.
     */
    private var animGroupOneStepOne: ObjectAnimator? = null
    private var animGroupOneCopyStepOne: ObjectAnimator? = null
    private var animGroupTwoStepOne: ObjectAnimator? = null
    private var animGroupTwoCopyStepOne: ObjectAnimator? = null

    /**
     * Blocks repeat keyboard sends; showErrorEmail resets it, and a 2xx reply leaves it set while
     * the screen closes.
     */
    private var isClickNextBtn: Boolean = false

    /**
     * The activity is registered before anything else, so events can reach it while the views are
     * being filled.
     */
    init {
        EventBus.getDefault().register(activity)

        initAmountCurrency()
        initTextCurrency()
        initBackButton()
        initTextEmail()
    }

    private fun initAmountCurrency() {
        amount = activity.intent?.getStringExtra("amount")

        amount_text?.text = amount
    }

    private fun initTextCurrency() {
        currency = activity.intent?.getStringExtra("currency")

        // The currency is formatted into the withdraw_text string resource.
        text?.text = activity.getString(R.string.withdraw_text, currency)
    }

    private fun initTextEmail() {
        email?.addTextChangedListener(TextWatcherEditEmail(email, this))
        email?.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(view: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                var handled = true
                // && binds tighter than ||, so any one of these triggers a send: an Enter key
                // event, a Done action or a Next action.
                if (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER
                        || actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == EditorInfo.IME_ACTION_NEXT) {
                    if (!isClickNextBtn) {
                        hideKeyboard(email)
                        sentRequest()
                        isClickNextBtn = true
                    }
                } else {
                    // Returning false for other actions lets the system handle them as usual.
                    handled = false
                }
                return handled
            }
        })
    }

    /**
     * A null response shows the whoops view; otherwise the HTTP code picks the branch, for example
     * 204 leads to success and 404 or 503 to whoops.
     */
    internal fun onMessageEventSentPayPal(event: PayPalEvent) {
        if (event.response == null) {
            showWhoopsView()
        } else {
            val code = event.response?.code()

            // Codes outside 200..599, such as 302, fall through every branch and change nothing on
            // screen.
            if (code in 200..299) {
                hideWarningView()
                // The animations are stopped before the activity finishes, so their callbacks
                // cannot run on a closing screen.
                removeListeners()

                val intent = Intent(activity, WalletSuccessSentMoneyActivity::class.java)
                // FLAG_ACTIVITY_FORWARD_RESULT passes this activity's result target to the success
                // screen, so the caller gets its result from there.
                intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT)
                activity.startActivity(intent)
                activity.finish()
            } else if (code in 400..499) {
                showWhoopsView()
            } else if (code in 500..599) {
                showWhoopsView()
            }
        }
    }

    /**
     * Listeners are removed first so ending the animators fires no callbacks. Those callbacks
     * would hide the images, and a lead's start callback would start its copy again.
     */
    private fun removeListeners() {
        animGroupOneStepOne?.removeAllListeners()
        animGroupOneStepOne?.end()
        animGroupOneStepOne?.cancel()

        animGroupOneCopyStepOne?.removeAllListeners()
        animGroupOneCopyStepOne?.end()
        animGroupOneCopyStepOne?.cancel()

        animGroupTwoStepOne?.removeAllListeners()
        animGroupTwoStepOne?.end()
        animGroupTwoStepOne?.cancel()

        animGroupTwoCopyStepOne?.removeAllListeners()
        animGroupTwoCopyStepOne?.end()
        animGroupTwoCopyStepOne?.cancel()
    }

    /**
     * Validates first; an invalid address only marks the field as wrong and sends nothing.
     */
    private fun sentRequest() {
        if (validateInput()) {
            val body = PayPalEmailBody()
            body.email = email?.text.toString()

            // The job is wrapped in a runnable kept in currentRunnable, and it gets the activity's
            // fragment manager.
            currentRunnable = Runnable {
                if (activity != null) {
                    App.jobManager?.addJobInBackground(PayPal(body, activity.supportFragmentManager))
                }
            }

            // When offline the runnable is not posted; only the no-internet view is shown.
            if (!ConnectionHelper().isOnline()) {
                showNoInternetView()
            } else {
                handler.post(currentRunnable)
            }
        } else {
            showErrorEmail(true)
        }
    }

    /**
     * If the email view is null, text.toString() yields the string "null", which fails the pattern
     * because it has no @.
     */
    private fun validateInput(): Boolean {
        val emailAddress = email?.text.toString()
        if (emailAddress.isEmpty()) {
            return false
        } else if (!isEmailValid(emailAddress)) {
            return false
        }
        return true
    }

    private fun isEmailValid(email: String): Boolean {
        val regex = ("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@" + "[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$")

        // The pattern is compiled again on every call.
        val pattern = Pattern.compile(regex)
        val matcher = pattern.matcher(email)

        return matcher.matches()
    }

    private fun initBackButton() {
        withdraw_activity_back_btn.setOnClickListener {
            // The result is set before finish so the caller receives RESULT_CANCELED.
            activity.setResult(Activity.RESULT_CANCELED)
            activity.finish()
            hideKeyboard(email)
        }
    }

    /**
     * Exposes the base presenter's showWarnings flag read-only.
     */
    internal val isShowWarnings: Boolean
        get() = showWarnings

    /**
     * Clears the send guard so the keyboard can submit again, hides any warning, then switches the
     * error icon and the field background together.
     */
    fun showErrorEmail(isShow: Boolean) {
        isClickNextBtn = false
        hideWarningView()
        if (isShow) {
            errorImgEmail?.visibility = View.VISIBLE
            errorBlockEditEmail?.background = ContextCompat.getDrawable(activity, R.drawable.background_error_edit)
        } else {
            errorImgEmail?.visibility = View.GONE
            errorBlockEditEmail?.background = ContextCompat.getDrawable(activity, R.drawable.background_color_gray_corners)
        }
    }

    override fun onPause() {
        hideKeyboard(email)
    }

    override fun onResume() {
        showKeyboard()
    }

    /**
     * Unregisters the activity from EventBus and stops all four animators so no callback runs
     * after destruction.
     */
    override fun onDestroy() {
        EventBus.getDefault().unregister(activity)
        hideKeyboard(email)
        removeListeners()
    }

    /**
     * Heights are read here, once the views are laid out; before layout they are 0 and the
     * animation range collapses to 0..0. Each call first stops the four animators of the call
     * before (a running copy would otherwise go on until its new copy starts, after the new lead's
     * delay, or for good if the screen is destroyed first), then rebuilds all four.
     */
    internal fun onWindowFocusChanged() {
        removeListeners()
        groupOneHeight = imgGroupOne?.height
        groupTwoHeight = imgGroupTwo?.height

        startAnimMoveGroupOne()
        startAnimMoveGroupOneCopy()

        startAnimGroupTwo()
        startAnimGroupTwoCopy()

        // Only the two leads are started here; each copy starts from its lead's onAnimationStart.
        // Group two's lead waits its 2200 ms delay.
        animGroupOneStepOne?.start()
        animGroupTwoStepOne?.start()
    }

    /**
     * The image moves from -height to +height in each 5300 ms cycle, then jumps back. For example,
     * a height of 400 gives a range of -400..400, which is 800 px per cycle.
     */
    private fun startAnimMoveGroupOne() {
        groupOneHeight?.let {
            animGroupOneStepOne = ObjectAnimator.ofFloat(imgGroupOne, View.TRANSLATION_Y, -it.toFloat(), it.toFloat())
            animGroupOneStepOne?.duration = durationMoveOneGroup
            // Starting another ObjectAnimator on the same view and property cancels this one.
            animGroupOneStepOne?.setAutoCancel(true)
            animGroupOneStepOne?.interpolator = LinearInterpolator()
            animGroupOneStepOne?.repeatMode = ValueAnimator.RESTART
            animGroupOneStepOne?.repeatCount = ValueAnimator.INFINITE
            animGroupOneStepOne?.addListener((object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator?) {
                    Timber.i("Group one onAnimationRepeat")
                }

                override fun onAnimationEnd(animation: Animator?) {
                    Timber.i("Group one onAnimationEnd")
                    // With infinite repeats this runs only when the animator is stopped, and it
                    // hides the image.
                    imgGroupOne?.visibility = View.INVISIBLE
                }

                override fun onAnimationCancel(animation: Animator?) {
                    Timber.i("Group one onAnimationCancel")
                }

                override fun onAnimationStart(animation: Animator?) {
                    Timber.i("Group one onAnimationStart")
                    imgGroupOne?.visibility = View.VISIBLE
                    // The copy's 2700 ms delay counts from here. Both share the 5300 ms period, so
                    // the copy stays 2700 ms behind the lead, just over half a cycle.
                    animGroupOneCopyStepOne?.start()
                }
            }))
        }
    }

    private fun startAnimMoveGroupOneCopy() {
        groupOneHeight?.let {
            animGroupOneCopyStepOne = ObjectAnimator.ofFloat(imgGroupOneCopy, View.TRANSLATION_Y, -it.toFloat(), it.toFloat())
            animGroupOneCopyStepOne?.duration = durationMoveOneGroup
            animGroupOneCopyStepOne?.setAutoCancel(true)
            animGroupOneCopyStepOne?.interpolator = LinearInterpolator()
            animGroupOneCopyStepOne?.repeatMode = ValueAnimator.RESTART
            animGroupOneCopyStepOne?.repeatCount = ValueAnimator.INFINITE
            animGroupOneCopyStepOne?.addListener((object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator?) {
                    Timber.i("Group one copy onAnimationRepeat")
                }

                override fun onAnimationEnd(animation: Animator?) {
                    Timber.i("Group one copy onAnimationEnd")
                    imgGroupOneCopy?.visibility = View.INVISIBLE
                }

                override fun onAnimationCancel(animation: Animator?) {
                    Timber.i("Group one copy onAnimationCancel")
                }

                override fun onAnimationStart(animation: Animator?) {
                    Timber.i("Group one copy onAnimationStart")
                    imgGroupOneCopy?.visibility = View.VISIBLE
                }
            }))
            // The delay is only applied when the copy is started by the lead's start callback.
            animGroupOneCopyStepOne?.startDelay = startDelayDurationMoveOneGroup
        }
    }

    /**
     * Uses a 4300 ms cycle over -height..+height. The lead starts 2200 ms after
     * onWindowFocusChanged begins its start.
     */
    private fun startAnimGroupTwo() {
        groupTwoHeight?.let {
            animGroupTwoStepOne = ObjectAnimator.ofFloat(imgGroupTwo, View.TRANSLATION_Y, -it.toFloat(), it.toFloat())
            animGroupTwoStepOne?.duration = durationMoveTwoGroup
            animGroupTwoStepOne?.setAutoCancel(true)
            animGroupTwoStepOne?.repeatMode = ValueAnimator.RESTART
            animGroupTwoStepOne?.repeatCount = ValueAnimator.INFINITE
            animGroupTwoStepOne?.interpolator = LinearInterpolator()
            animGroupTwoStepOne?.addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator?) {
                    Timber.i("Group two onAnimationRepeat")
                }

                override fun onAnimationCancel(animation: Animator?) {
                    Timber.i("Group two onAnimationCancel")
                }

                override fun onAnimationStart(animation: Animator?) {
                    Timber.i("Group two onAnimationStart")
                    imgGroupTwo?.visibility = View.VISIBLE
                    // The copy waits its 2150 ms delay from here, so it starts 4350 ms after the
                    // focus change, exactly half of the 4300 ms cycle behind the lead.
                    animGroupTwoCopyStepOne?.start()
                }

                override fun onAnimationEnd(animation: Animator?) {
                    Timber.i("Group two onAnimationEnd")
                    imgGroupTwo?.visibility = View.INVISIBLE
                }
            })
            animGroupTwoStepOne?.startDelay = startDelayAnimGroupTwo
        }
    }

    private fun startAnimGroupTwoCopy() {
        groupTwoHeight?.let {
            animGroupTwoCopyStepOne = ObjectAnimator.ofFloat(imgGroupTwoCopy, View.TRANSLATION_Y, -it.toFloat(), it.toFloat())
            animGroupTwoCopyStepOne?.duration = durationMoveTwoGroup
            animGroupTwoCopyStepOne?.setAutoCancel(true)
            animGroupTwoCopyStepOne?.repeatMode = ValueAnimator.RESTART
            animGroupTwoCopyStepOne?.repeatCount = ValueAnimator.INFINITE
            animGroupTwoCopyStepOne?.interpolator = LinearInterpolator()
            animGroupTwoCopyStepOne?.addListener((object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator?) {
                    Timber.i("Group two copy onAnimationRepeat")
                }

                override fun onAnimationEnd(animation: Animator?) {
                    Timber.i("Group two copy onAnimationEnd")
                    imgGroupTwoCopy?.visibility = View.INVISIBLE
                }

                override fun onAnimationCancel(animation: Animator?) {
                    Timber.i("Group two copy onAnimationCancel")
                }

                override fun onAnimationStart(animation: Animator?) {
                    Timber.i("Group two copy onAnimationStart")
                    imgGroupTwoCopy?.visibility = View.VISIBLE
                }
            }))
            // This delay counts from the lead's start, not from onWindowFocusChanged.
            animGroupTwoCopyStepOne?.startDelay = startDelayAnimGroupTwoCopy
        }
    }

    /**
     * All values are in milliseconds, as used for the animator durations and start delays.
     */
    companion object {
        const val durationMoveOneGroup = 5300L
        const val durationMoveTwoGroup = 4300L

        const val startDelayDurationMoveOneGroup = 2700L

        const val startDelayAnimGroupTwo = 2200L
        const val startDelayAnimGroupTwoCopy = 2150L
    }
}
