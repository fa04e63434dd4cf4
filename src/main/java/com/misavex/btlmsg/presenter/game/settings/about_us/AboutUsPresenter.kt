/*
 * Wires the about-us screen's controls to navigation. The constructor takes the views from
 * AboutUsActivity, hands the activity and the whoops container to BasePresenter, and attaches one
 * click listener per control in its init block. Three rows open WebActivity pages, the back icon
 * finishes the activity, and the contact text starts a mail chooser. The presenter keeps no state
 * besides the activity reference used inside each listener.
 */
package com.misavex.btlmsg.presenter.game.settings.about_us

import android.content.Intent
import android.net.Uri
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout

import com.misavex.btlmsg.R
import com.misavex.btlmsg.presenter.BasePresenter
import com.misavex.btlmsg.view.module.game.settings.about_us.legal.AboutUsActivity
import com.misavex.btlmsg.view.module.game.web.WebActivity
import com.misavex.btlmsg.view.util.view.TextTypeface

class AboutUsPresenter(private var activity: AboutUsActivity, backBtn: ImageView, policeBtn: RelativeLayout, termsOfUseBtn: RelativeLayout, impressumBtn: RelativeLayout, contactUsBtn: TextTypeface, whoopsBlock: FrameLayout) : BasePresenter(activity, whoopsBlock) {
    init {
        initPoliceBtn(policeBtn)
        initTermsOfUseBtn(termsOfUseBtn)
        initImpressumBtn(impressumBtn)
        initBackBtn(backBtn)
        initContactUs(contactUsBtn)
    }

    private fun initContactUs(contactUsBtn: TextTypeface) {
        contactUsBtn.setOnClickListener {
            // ACTION_SENDTO is resolved against the URI parsed from mail, so the chooser lists
            // apps that accept that URI, and its title is the lbl_send_mail string.
            val intent = Intent(Intent.ACTION_SENDTO)
            intent.data = Uri.parse(mail)
            activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.lbl_send_mail)))
        }
    }

    private fun initImpressumBtn(impressumBtn: RelativeLayout) {
        impressumBtn.setOnClickListener { WebActivity.startImpressume(activity) }
    }

    private fun initPoliceBtn(policeBtn: RelativeLayout) {
        policeBtn.setOnClickListener { WebActivity.startPrivacyPolice(activity) }
    }

    private fun initTermsOfUseBtn(termsOfUseBtn: RelativeLayout) {
        termsOfUseBtn.setOnClickListener { WebActivity.startTermsOfUse(activity) }
    }

    private fun initBackBtn(backBtn: ImageView) {
        backBtn.setOnClickListener { activity.finish() }
    }
}
