/*
 * Drives the account settings screen by binding click handlers in the init block. The logout,
 * delete and freeze rows each start their own activity on top of AccountActivity, and the contact
 * text opens a mail chooser. Both the back icon and onBackPressed finish the activity. The
 * activity and warning container go to BasePresenter, and that base's showWarnings flag is exposed
 * through isShowWarnings. The pause and destroy hooks are empty, so nothing is released here.
 */
package com.misavex.btlmsg.presenter.game.settings.account

import android.content.Intent
import android.net.Uri
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout

import com.misavex.btlmsg.R
import com.misavex.btlmsg.presenter.BasePresenter
import com.misavex.btlmsg.view.module.game.info.InfoDeleteAccount
import com.misavex.btlmsg.view.module.game.info.InfoFreezeAccount
import com.misavex.btlmsg.view.module.game.logout.LogOutActivity
import com.misavex.btlmsg.view.module.game.settings.account.AccountActivity
import com.misavex.btlmsg.view.util.view.TextTypeface

class AccountPresenter(private var activity: AccountActivity, backBtn: ImageView, contactUsBtn: TextTypeface, logOut: RelativeLayout, deleteAccountBtn: RelativeLayout, freezeAccountBtn: RelativeLayout, warningContainer: FrameLayout) : BasePresenter(activity, warningContainer) {
    init {
        initBackBtn(backBtn)
        initContactUsBtn(contactUsBtn)
        initLogOutBtn(logOut)
        initDeleteBtn(deleteAccountBtn)
        initFreezeBtn(freezeAccountBtn)
    }

    /**
     * The freeze and delete rows only open information screens, so no account change happens in
     * this presenter.
     */
    private fun initFreezeBtn(freezeAccountBtn: RelativeLayout) {
        freezeAccountBtn.setOnClickListener {
            activity.startActivity(Intent(activity, InfoFreezeAccount::class.java))
        }
    }

    private fun initDeleteBtn(deleteAccountBtn: RelativeLayout) {
        deleteAccountBtn.setOnClickListener {
            activity.startActivity(Intent(activity, InfoDeleteAccount::class.java))
        }
    }

    private fun initContactUsBtn(contactUsBtn: TextTypeface) {
        contactUsBtn.setOnClickListener {
            // This is the same mail chooser as the about-us screen: SENDTO resolves against the
            // URI parsed from mail.
            val intent = Intent(Intent.ACTION_SENDTO)
            intent.data = Uri.parse(mail)
            activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.lbl_send_mail)))
        }
    }

    /**
     * Internal visibility limits this read-only view of showWarnings to the same module, and it
     * returns the value current at call time.
     */
    internal fun isShowWarnings(): Boolean {
        return showWarnings
    }

    private fun initLogOutBtn(logOut: RelativeLayout) {
        logOut.setOnClickListener {
            activity.startActivity(Intent(activity, LogOutActivity::class.java))
        }
    }

    private fun initBackBtn(backBtn: ImageView) {
        backBtn.setOnClickListener {
            activity.finish()
        }
    }

    /**
     * Matches the back icon, so a back press and a tap both end the screen without starting
     * anything else.
     */
    fun onBackPressed() {
        activity.finish()
    }

    override fun onDestroy() {

    }

    override fun onPause() {

    }

}
