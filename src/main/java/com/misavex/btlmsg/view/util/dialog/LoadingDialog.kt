/*
 * Shows a loading view as a dialog fragment: onCreateDialog inflates the loading layout into an
 * AlertDialog with a transparent background and no dimming. start shows it under the tag loading
 * and returns the same instance, so a caller can keep a reference to it.
 */
package com.misavex.btlmsg.view.util.dialog

import android.app.Dialog
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentManager
import android.support.v7.app.AlertDialog
import com.misavex.btlmsg.R

class LoadingDialog: DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Throws if the fragment is not attached to an activity.
        val activity = activity!!
        val builder = AlertDialog.Builder(activity)
        val loadingDialogView = this.activity?.layoutInflater?.inflate(R.layout.utils_loading, null, false)

        // back press does not dismiss the loading dialog
        isCancelable = false

        val dialog = builder.setView(loadingDialogView).create()
        dialog.window.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
        dialog.window.setDimAmount(0f)
        dialog.setCanceledOnTouchOutside(true)

        return dialog
    }

    fun start(manager: FragmentManager): LoadingDialog {
        show(manager, "loading")
        return this
    }

    override fun onDestroy() {
        super.onDestroy()
    }
}
