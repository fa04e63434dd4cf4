/*
 * Inflates its layout without attaching it, since the pager adds the view itself; the page keeps
 * no state and sets no listeners.
 */
package com.misavex.btlmsg.view.module.start_app.onboarding

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.misavex.btlmsg.R

/**
 * Static intro page 1 of the onboarding pager; OnBoardingFinalPage follows.
 */
class OnBoardingFirstPage : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.onboarding_first_page, container, false)
    }
}
