/*
 * Builds and shows the map screen's bottom popups: no internet, location disabled, no bottle,
 * discount, and one more that only the bulk hide touches. The init block inflates each layout from
 * the activity's inflater and wires its buttons. Each show method then creates its PopupWindow on
 * first use and anchors it to the navigation image at the bottom of the screen. The internet
 * popup's button runs a delayed retry through the shared handler and the presenter's last request.
 * The presenter and activity call the show, hide and progress methods from outside.
 */
package com.misavex.btlmsg.presenter.game.map.util

import android.content.Intent
import android.os.Handler
import android.provider.Settings
import android.support.constraint.ConstraintLayout
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.ProgressBar

import com.misavex.btlmsg.R
import com.misavex.btlmsg.model.server.util.ConnectionHelper
import com.misavex.btlmsg.presenter.game.map.MapPresenter
import com.misavex.btlmsg.view.module.game.map.MapActivity
import com.misavex.btlmsg.view.util.view.ButtonTypeface

class PopupHelper(
        private val activity: MapActivity?,
        private val presenter: MapPresenter?,
        imageView: ImageView?
) {
    /**
     * Handler() with no arguments binds to the Looper of the thread that builds this helper, so
     * posted retries run on that thread.
     */
    internal val handler = Handler()
    private var errorInternetPopup: ConstraintLayout? = null
    private var errorInternetOkBtn: ButtonTypeface? = null
    private var errorInternetInfoBlock: ConstraintLayout? = null
    private var errorInternetProgress: ProgressBar? = null
    internal var errorInternetPopupWindow: PopupWindow? = null
    private var navView: ImageView? = null
    // error block
    private var errorGpsPopup: ConstraintLayout? = null
    internal var errorGpsPopupWindow: PopupWindow? = null
    private var errorGpsBtn: ButtonTypeface? = null
    //not bottle popup
    private var notBottlePopup: ConstraintLayout? = null
    private var notBottlePopupWindow: PopupWindow? = null
    //well you know
    private var wellYouKnowPopup: ConstraintLayout? = null
    private var wellYouKnowPopupWindow: PopupWindow? = null
    // open bottle popup block
    private var openBottlePopup: ConstraintLayout? = null
    internal var openBottlePopupWindow: PopupWindow? = null
    private var progressBar: ProgressBar? = null
    private var openBottleOpenBtn: ButtonTypeface? = null
    internal var isReachedToBottle = false
    internal var openDiscountPopupWindow: PopupWindow? = null
    private var openDiscountPopup: ConstraintLayout? = null
    /**
     * Read when the 10-second delay ends, not when it starts, so code that replaces or clears this
     * field before then changes or cancels what runs.
     */
    internal var retryRequest: Runnable? = null
    private var openDiscountOpenBtn: ButtonTypeface? = null
    var isOpenBottleBtnPressed = true

    private fun initMainView(imageView: ImageView?) {
        navView = imageView
    }

    private fun initNotBottle() {
        // Inflated with no parent, so the layout root's own LayoutParams are not applied; the
        // PopupWindow size given in the show methods decides width and height.
        notBottlePopup = activity?.layoutInflater?.inflate(R.layout.popup_not_bottle, null, false) as ConstraintLayout?
    }

    private fun initErrorInternet() {
        errorInternetPopup = activity?.layoutInflater?.inflate(R.layout.popup_error_internet, null, false) as ConstraintLayout?
        errorInternetOkBtn = errorInternetPopup?.findViewById(R.id.popup_no_internet_connection_btn)
        errorInternetProgress = errorInternetPopup?.findViewById(R.id.popup_no_internet_connection_progress)
        errorInternetInfoBlock = errorInternetPopup?.findViewById(R.id.popup_no_internet_connection_info_block)
        // Swaps the message for a spinner, then waits 10000 ms before retrying; the popup stays on
        // screen during the wait.
        errorInternetOkBtn?.setOnClickListener {
            errorInternetInfoBlock?.visibility = View.INVISIBLE
            errorInternetProgress?.visibility = View.VISIBLE
            // Restores the message and dismisses the popups, then replays the presenter's last
            // request if the device is online, or shows this popup again if not. When presenter is
            // null, nothing follows the dismissal.
            retryRequest = Runnable {
                errorInternetInfoBlock?.visibility = View.VISIBLE
                errorInternetProgress?.visibility = View.INVISIBLE
                hidePopupWindow()
                presenter?.let {
                    if (ConnectionHelper().isOnline()) {
                        handler.post(it.lastInternetRequest)
                    } else {
                        showErrorInternetPopup()
                    }
                }
            }
            handler.postDelayed({ retryRequest?.run() }, 10000)
        }
    }

    private fun initErrorGps() {
        errorGpsPopup = activity?.layoutInflater?.inflate(R.layout.popup_error_gps, null, false) as ConstraintLayout?
        errorGpsBtn = errorGpsPopup?.findViewById(R.id.popup_info_error_location_button)
        // Sends the user to the system location settings; this handler does not dismiss the popup.
        errorGpsBtn?.setOnClickListener {
            activity?.run {
                val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                startActivity(intent)
            }
        }
    }

    private fun initWellYouKnow() {
        wellYouKnowPopup = activity?.layoutInflater?.inflate(R.layout.popup_well_you_know, null, false) as ConstraintLayout?
    }

    private fun initOpenDiscount() {
        openDiscountPopup = activity?.layoutInflater?.inflate(R.layout.popup_open_discount, null, false) as ConstraintLayout?
        openDiscountOpenBtn = openDiscountPopup?.findViewById(R.id.popup_open_discount_open_btn)
        openDiscountOpenBtn?.setOnClickListener {
            // Delegates entirely to the presenter; this class does not dismiss the discount popup
            // on tap.
            presenter?.openDiscountCard()
        }
    }

    internal fun showOpenDiscountPopup() {
        // The window is built once and reused, so later calls only show it again. The focusable
        // true passed to the constructor is switched off right after, and outside touches do not
        // dismiss it.
        if (openDiscountPopupWindow == null) {
            openDiscountPopupWindow = PopupWindow(
                    openDiscountPopup,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    true
            )
            openDiscountPopupWindow?.run {
                this.isFocusable = false
                this.isTouchable = true
                this.isOutsideTouchable = false
                this.animationStyle = R.style.PopupAnimation
            }
        }
        // Bottom gravity with zero offsets pins the popup to the bottom edge of the window holding
        // navView; navView must be attached so its window token exists.
        openDiscountPopupWindow?.showAtLocation(navView, Gravity.BOTTOM, 0, 0)
    }

    internal fun showNotBottlePopup() {
        if (notBottlePopupWindow == null) {
            notBottlePopupWindow = PopupWindow(
                    notBottlePopup,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    true
            )
            notBottlePopupWindow?.run {
                this.isFocusable = false
                this.isTouchable = true
                this.isOutsideTouchable = false
                this.animationStyle = R.style.PopupAnimation
            }
        }
        notBottlePopupWindow?.showAtLocation(navView, Gravity.BOTTOM, 0, 0)
    }

    internal fun showErrorInternetPopup() {
        if (errorInternetPopupWindow == null) {
            errorInternetPopupWindow = PopupWindow(
                    errorInternetPopup,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    true
            )
            errorInternetPopupWindow?.run {
                this.isFocusable = false
                this.isTouchable = true
                this.isOutsideTouchable = false
                this.animationStyle = R.style.PopupAnimation
            }
        }
        // Unlike the other popups, this one sits 140 pixels above the bottom edge.
        errorInternetPopupWindow?.showAtLocation(navView, Gravity.BOTTOM, 0, 140)
    }

    /**
     * Dismisses only if the window exists and is showing, so it can be called before the popup was
     * ever shown.
     */
    internal fun hideErrorInternetPopup() {
        if (errorInternetPopupWindow != null) {
            if (errorInternetPopupWindow?.isShowing!!) {
                errorInternetPopupWindow?.dismiss()
            }
        }
    }

    internal fun showErrorGpsPopup() {
        // Re-enabled on every show, so a caller that disabled the button gets it back each time
        // the popup appears.
        errorGpsBtn?.isEnabled = true
        if (errorGpsPopupWindow == null) {
            errorGpsPopupWindow = PopupWindow(
                    errorGpsPopup,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    true
            )
            errorGpsPopupWindow?.run {
                this.isFocusable = false
                this.isTouchable = true
                this.isOutsideTouchable = false
                this.animationStyle = R.style.PopupAnimation
            }
        }
        errorGpsPopupWindow?.showAtLocation(navView, Gravity.BOTTOM, 0, 0)
    }

    internal fun hideErrorGpsPopup() {
        if (errorGpsPopupWindow != null) {
            if (errorGpsPopupWindow?.isShowing!!) {
                errorGpsPopupWindow?.dismiss()
            }
        }
    }

    internal fun hideOpenDiscountButtonPopup() {
        if (openDiscountPopupWindow != null) {
            if (openDiscountPopupWindow?.isShowing!!) {
                openDiscountPopupWindow?.dismiss()
            }
        }
    }

    internal fun hideNoBottlesPopup() {
        if (notBottlePopupWindow != null) {
            if (notBottlePopupWindow?.isShowing!!) {
                notBottlePopupWindow?.dismiss()
            }
        }
    }

    /**
     * Dismisses only the internet, GPS and well-you-know windows; the no-bottle and discount
     * popups need their own hide calls. The retry runnable calls this before deciding whether to
     * show the internet popup again.
     */
    internal fun hidePopupWindow() {
        if (errorInternetPopupWindow != null) {
            if (errorInternetPopupWindow?.isShowing!!) {
                errorInternetPopupWindow?.dismiss()
            }
        }
        if (errorGpsPopupWindow != null) {
            if (errorGpsPopupWindow?.isShowing!!) {
                errorGpsPopupWindow?.dismiss()
            }
        }
        if (wellYouKnowPopupWindow != null) {
            if (wellYouKnowPopupWindow?.isShowing!!) {
                wellYouKnowPopupWindow?.dismiss()
            }
        }
    }


    /**
     * Restores the open-bottle button label from resources; pairs with showProgressBar, which
     * blanks the label so the spinner shows alone.
     */
    fun hideProgressBar() {
        progressBar?.visibility = View.GONE
        openBottleOpenBtn?.text = activity?.run {
            resources?.getString(R.string.popup_open_bottle_open_bottle_btn)
        }
    }

    fun showProgressBar() {
        progressBar?.visibility = View.VISIBLE
        openBottleOpenBtn?.text = ""
    }

    /**
     * Puts the internet popup back in its message state, the same view reset the retry runnable
     * performs, for when a retry ends elsewhere.
     */
    internal fun returnStateInternetPopup() {
        errorInternetInfoBlock?.visibility = View.VISIBLE
        errorInternetProgress?.visibility = View.INVISIBLE
    }

    /**
     * Runs after all the property initializers above, so the handler exists before the retry
     * listener can use it. initMainView sets the anchor view that every show call needs.
     */
    init {
        initErrorInternet()
        initErrorGps()
        initWellYouKnow()
        initNotBottle()
        initMainView(imageView)
        initOpenDiscount()
    }
}
