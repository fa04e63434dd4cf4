/*
 * Base presenter that shows retryable warning screens inside an optional container view and tracks
 * keyboard visibility. The warning methods clear the container, make it visible if it was GONE,
 * hand it to WarningViewManager and set the warnings flag. Their retry click posts currentRunnable
 * on the shared handler, so a subclass should assign currentRunnable before a warning can be
 * tapped. hideWarningView undoes the container changes and clears the flag. The keyboard helpers
 * share the isShowKeyboard flag, so showing happens at most once and the EditText-based hide runs
 * only after a show.
 */
package com.misavex.btlmsg.presenter

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.provider.MediaStore
import android.support.v7.app.AppCompatActivity
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout

import com.misavex.btlmsg.model.server.util.ConnectionHelper
import com.misavex.btlmsg.view.util.manager.WarningViewManager
import com.misavex.btlmsg.view.util.view.EditTextTypeface

import java.util.regex.Pattern

abstract class BasePresenter(private var activity: AppCompatActivity?, private val viewContainer: FrameLayout?) {

    private var warningManager: WarningViewManager? = null

    private var isShowWarnings = false
    private var isShowKeyboard = false

    @get:JvmName("handler")
    val handler = Handler()
    /**
     * Retry action posted by the click listener of every warning view.
     */
    @get:JvmName("currentRunnable") @set:JvmName("currentRunnable")
    var currentRunnable: Runnable? = null

    fun getHandler(): Handler = handler

    fun getCurrentRunnable(): Runnable? = currentRunnable

    fun setCurrentRunnable(runnable: Runnable?) {
        currentRunnable = runnable
    }

    val mail: String? = "mailto:support@company.example"

    fun onKeyDown(keyCode: Int, event: KeyEvent?) {}

    init {
        warningManager = WarningViewManager(activity)
    }

    fun getShowWarnings(): Boolean {
        return isShowWarnings
    }

    @get:JvmName("showWarnings")
    val showWarnings: Boolean
        get() = isShowWarnings

    open fun onResume() {}

    open fun onPause() {}

    open fun onDestroy() {}

    val deviceName: String
        get() {
            return Build.MODEL
        }

    protected fun showWhoopsView() {
        viewContainer?.removeAllViews()

        // Visibility is switched only from GONE, so a container that is INVISIBLE stays invisible.
        if (viewContainer != null && viewContainer.visibility == View.GONE) {
            viewContainer.visibility = View.VISIBLE
        }

        // The retry listener shows progress first, then posts the runnable instead of running it
        // inline, so the work starts after the click callback returns.
        warningManager?.showWhoopsView(viewContainer, View.OnClickListener {
            warningManager?.showWhoopsProgress()

            handler.post(currentRunnable)
        })

        isShowWarnings = true
    }

    protected fun showCancelWhoopsView() {
        viewContainer?.removeAllViews()

        if (viewContainer != null && viewContainer.visibility == View.GONE) {
            viewContainer.visibility = View.VISIBLE
        }

        warningManager?.showWhoopsView(viewContainer, View.OnClickListener {
            warningManager?.showWhoopsProgress()

            handler.post(currentRunnable)
        })
        // Same setup as showWhoopsView, followed by cancelSetVisible on the manager.
        warningManager?.cancelSetVisible()

        isShowWarnings = true
    }

    fun showNoInternetView() {
        viewContainer?.removeAllViews()

        if (viewContainer != null && viewContainer.visibility == View.GONE) {
            viewContainer.visibility = View.VISIBLE
        }

        warningManager?.showNoInternetView(viewContainer, View.OnClickListener { v ->
            v.isEnabled = false
            // The tapped view is disabled for 1000 ms to absorb repeated taps; a fresh Handler is
            // used for this, not the shared one.
            Handler().postDelayed(object : Runnable {
                override fun run() {
                    v.isEnabled = true
                }
            }, 1000)

            warningManager?.showNoInternetProgress()

            // When offline, the progress is hidden again and nothing is retried; the connection is
            // checked again on the next tap.
            if (!ConnectionHelper().isOnline) {
                warningManager?.hideNoInternetProgress()
            } else {
                handler.post(currentRunnable)
            }
        })

        isShowWarnings = true
    }

    fun hideWarningView() {
        // State is reset only when the container is VISIBLE, so calling this with no warning shown
        // leaves isShowWarnings unchanged.
        if (viewContainer != null && viewContainer.visibility == View.VISIBLE) {
            viewContainer.visibility = View.GONE
            viewContainer.removeAllViews()

            isShowWarnings = false
        }
    }

    protected fun hideKeyboard(edit: EditTextTypeface?) {
        // Hides only if this presenter showed the keyboard, then resets the flag so showKeyboard
        // can toggle it again.
        if (isShowKeyboard && edit != null) {
            val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(edit.windowToken, 0)

            isShowKeyboard = false
        }
    }

    protected fun showKeyboard() {
        if (!isShowKeyboard) {
            val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // toggleSoftInput flips the keyboard state, so the flag check keeps a second call from
            // hiding a keyboard that is already shown.
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)

            isShowKeyboard = true
        }
    }

    /**
     * Unlike hideKeyboard(edit), this neither checks nor resets isShowKeyboard.
     */
    fun hideKeyboard() {
        val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

        //Find the currently focused view, so we can grab the correct window token from it.
        var view = activity?.currentFocus
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = View(activity)
        }
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    fun urlIsValid(url: String): Boolean {
        val p = Pattern.compile("\\b(https?|ftp|file)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]")
        val m = p.matcher(url)

        return m.matches()
    }

    /**
     * Falls back to the URI's own path when the query returns null. Otherwise it reads the DATA
     * column of the first row and closes the cursor.
     */
    fun getRealPathFromURIPath(contentURI: Uri, activity: Activity): String {
        val cursor = activity.contentResolver.query(contentURI, null, null, null, null)
        return if (cursor == null) {
            contentURI.path
        } else cursor.use {
            cursor.moveToFirst()
            val idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA)
            cursor.getString(idx)
        }
    }
}
