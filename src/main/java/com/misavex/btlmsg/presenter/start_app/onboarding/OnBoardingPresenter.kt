/*
 * Drives onboarding in two stages. A tap on any of the six bottle views hides the first page
 * layout and shows the second, which holds a three-page ViewPager with a circle indicator. Once
 * the pager settles on its last page, the pager's touch listener consumes input and the indicator
 * is hidden, so the user stays on the final page. Nothing in this class resets that lock.
 */
package com.misavex.btlmsg.presenter.start_app.onboarding

import android.support.constraint.ConstraintLayout
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.ViewPager
import android.view.View
import android.widget.FrameLayout

import com.misavex.btlmsg.view.module.start_app.onboarding.OnBoardingActivity
import com.misavex.btlmsg.view.module.start_app.onboarding.OnBoardingFinalPage
import com.misavex.btlmsg.view.module.start_app.onboarding.OnBoardingFirstPage
import com.misavex.btlmsg.view.module.start_app.onboarding.OnBoardingSecondPage

import me.relex.circleindicator.CircleIndicator

class OnBoardingPresenter(private var activity : OnBoardingActivity, private var onboarding_first_page : ConstraintLayout, bottle1: FrameLayout, bottle2: FrameLayout, bottle3: FrameLayout, bottle4: FrameLayout, bottle5: FrameLayout, bottle6: FrameLayout,
                          private var onboarding_second_page : ConstraintLayout, pager: ViewPager,indicator : CircleIndicator) {

    /**
     * Shared by the adapter's getCount and the last-page check in onPageScrolled. A position added
     * here without a case in getItem falls back to the first page.
     */
    val PAGE_COUNT = 3


    /**
     * Returned by the pager's touch listener. False lets touches reach the pager. True consumes
     * them, so swiping stops. It is only ever set to true.
     */
    private var isTouch = false

    init {
        initBottleListener(bottle1,bottle2,bottle3,bottle4,bottle5,bottle6)
        initPager(pager,indicator)
    }

    private fun initBottleListener(bottle1: FrameLayout, bottle2: FrameLayout, bottle3: FrameLayout, bottle4: FrameLayout, bottle5: FrameLayout, bottle6: FrameLayout){
        bottle1.setOnClickListener(View.OnClickListener { start() })
        bottle2.setOnClickListener(View.OnClickListener { start() })
        bottle3.setOnClickListener(View.OnClickListener { start() })
        bottle4.setOnClickListener(View.OnClickListener { start() })
        bottle5.setOnClickListener(View.OnClickListener { start() })
        bottle6.setOnClickListener(View.OnClickListener { start() })
    }

    private fun start(){
        onboarding_first_page.visibility = View.GONE
        onboarding_second_page.visibility = View.VISIBLE
    }

    private fun initPager(viewpager: ViewPager,indicator : CircleIndicator) {
        val fragmentManager = activity.supportFragmentManager
        // The !! throws if the activity has no support fragment manager.
        viewpager.setAdapter(MyFragmentPagerAdapter(fragmentManager!!))
        // Swiping is blocked once the last page has been reached
        viewpager.setOnTouchListener { view, event -> isTouch }
        viewpager.addOnPageChangeListener(object: ViewPager.OnPageChangeListener {
            override fun onPageSelected(position: Int) {

            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                // positionOffset 0 means the pager rests exactly on position. With PAGE_COUNT 3
                // that is position 2, so a partial swipe toward the last page does not lock yet.
                if(position == PAGE_COUNT - 1 && positionOffset == 0.0f){
                    isTouch = true
                    indicator.visibility = View.GONE
                }
            }

            override fun onPageScrollStateChanged(state: Int) {

            }

        })
        indicator.setViewPager(viewpager)

    }

    private inner class MyFragmentPagerAdapter(fm: FragmentManager?) : FragmentPagerAdapter(fm) {

        /**
         * A new fragment is built for each requested position. Positions outside 0..2 get the
         * first page.
         */
        override fun getItem(position: Int): Fragment? {
            return when (position) {
                0 -> OnBoardingFirstPage()
                1 -> OnBoardingSecondPage()
                2 -> OnBoardingFinalPage()
                else -> OnBoardingFirstPage()
            }
        }

        override fun getCount(): Int {
            return PAGE_COUNT
        }
    }

}
