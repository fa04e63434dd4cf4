/*
 * Inflates the went-wrong and no-internet layouts into a parent chosen by the caller, then swaps
 * each screen's retry button for its progress bar while a retry runs. A show*View call must come
 * first because it stores the views it finds in fields. Until then the progress and cancel methods
 * see nulls and do nothing. Calling a show*View again adds another copy to the parent, and the
 * fields then point at the newest one.
 */
package com.misavex.btlmsg.view.util.manager

import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import com.misavex.btlmsg.R
import com.misavex.btlmsg.view.util.view.ButtonTypeface
import com.misavex.btlmsg.view.util.view.TextTypeface

class WarningViewManager(private val activity: AppCompatActivity?) {

    /**
     * These stay null until showWhoopsView runs, or for good if activity is null.
     */
    private var whoopsRetryBtn: ButtonTypeface? = null
    private var whoopsProgressBar: ProgressBar? = null

    private var noInternetRetryBtn: ButtonTypeface? = null
    private var noInternetProgressBar: ProgressBar? = null

    private var cancelBtn: TextTypeface? = null

    fun showWhoopsView(parent: ViewGroup?, clickListener: View.OnClickListener) {
        val view = activity?.layoutInflater?.inflate(R.layout.info_went_wrong_activity, null)
        whoopsRetryBtn = view?.findViewById(R.id.went_wrong_retry_btn)
        whoopsProgressBar = view?.findViewById(R.id.went_wrong_progress_bar)

        cancelBtn = view?.findViewById(R.id.cancel)

        // Cancel closes the hosting activity rather than retrying.
        cancelBtn?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                activity?.finish()
            }

        })

        whoopsRetryBtn?.setOnClickListener(clickListener)

        parent?.addView(view)
    }

    /**
     * Switches to the loading state by hiding retry and showing the spinner. Each view changes
     * only if it is currently in the opposite state.
     */
    fun showWhoopsProgress() {
        if (whoopsRetryBtn != null && whoopsRetryBtn?.visibility == View.VISIBLE) whoopsRetryBtn?.visibility = View.GONE
        if (whoopsProgressBar != null && whoopsProgressBar?.visibility == View.GONE) whoopsProgressBar?.visibility = View.VISIBLE
    }

    fun showNoInternetView(parent: ViewGroup?, clickListener: View.OnClickListener) {
        val view = activity?.layoutInflater?.inflate(R.layout.info_no_internet_activity, null)
        noInternetRetryBtn = view?.findViewById(R.id.info_no_internet_activity_retry_btn)
        noInternetProgressBar = view?.findViewById(R.id.info_no_internet_activity_progress_bar)

        noInternetRetryBtn?.setOnClickListener(clickListener)

        parent?.addView(view)
    }

    /**
     * Affects only the went-wrong screen, because the no-internet layout has no cancel view looked
     * up.
     */
    fun cancelSetVisible(){
        cancelBtn?.visibility = View.VISIBLE
    }

    fun showNoInternetProgress() {
        if (noInternetRetryBtn != null && noInternetRetryBtn?.visibility == View.VISIBLE) noInternetRetryBtn?.visibility = View.GONE
        if (noInternetProgressBar != null && noInternetProgressBar?.visibility == View.GONE) noInternetProgressBar?.visibility = View.VISIBLE
    }

    /**
     * Undoes showNoInternetProgress so the user can retry after another failure.
     */
    fun hideNoInternetProgress() {
        if (noInternetRetryBtn != null && noInternetRetryBtn?.visibility == View.GONE) noInternetRetryBtn?.visibility = View.VISIBLE
        if (noInternetProgressBar != null && noInternetProgressBar?.visibility == View.VISIBLE) noInternetProgressBar?.visibility = View.GONE
    }
}
