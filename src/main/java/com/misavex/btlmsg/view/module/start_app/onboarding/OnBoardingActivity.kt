/*
 * Hosts onboarding in a full-screen window. onCreate inflates the layout, looks up the first page
 * with its six bottle frames, the second page, the ViewPager and its CircleIndicator, and passes
 * all of them to an OnBoardingPresenter. The activity adds no behaviour of its own to these views.
 */
package com.misavex.btlmsg.view.module.start_app.onboarding

import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v4.view.ViewPager
import android.view.WindowManager
import android.widget.FrameLayout
import com.misavex.btlmsg.R
import com.misavex.btlmsg.presenter.start_app.onboarding.OnBoardingPresenter
import com.misavex.btlmsg.view.module.BaseActivity
import me.relex.circleindicator.CircleIndicator

class OnBoardingActivity : BaseActivity() {

    private lateinit var presenter: OnBoardingPresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set before setContentView so the window is already full screen when the layout is first
        // laid out.
        getWindow().setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        setContentView(R.layout.on_boarding_activity)

        val firstOnboardPageLayout = findViewById<ConstraintLayout>(R.id.onboarding_first_page)
        val bottle1Img = findViewById<FrameLayout>(R.id.bottle1)
        val bottle2Img = findViewById<FrameLayout>(R.id.bottle2)
        val bottle3Img = findViewById<FrameLayout>(R.id.bottle3)
        val bottle4Img = findViewById<FrameLayout>(R.id.bottle4)
        val bottle5Img = findViewById<FrameLayout>(R.id.bottle5)
        val bottle6Img = findViewById<FrameLayout>(R.id.bottle6)
        val secondOnboardPageLayout = findViewById<ConstraintLayout>(R.id.onboarding_second_page)
        val viewPager = findViewById<ViewPager>(R.id.pager)
        val circleIndicator = findViewById<CircleIndicator>(R.id.indicator)

        // The presenter takes the views by position, so this order must match its constructor:
        // page one, bottles 1 to 6, page two, pager, indicator.
        presenter = OnBoardingPresenter(
            this,
            firstOnboardPageLayout,
            bottle1Img,
            bottle2Img,
            bottle3Img,
            bottle4Img,
            bottle5Img,
            bottle6Img,
            secondOnboardPageLayout,
            viewPager,
            circleIndicator
        )
    }
}
