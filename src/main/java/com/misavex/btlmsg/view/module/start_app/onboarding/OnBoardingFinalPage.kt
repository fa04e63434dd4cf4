/*
 * Builds the last onboarding page as a Fragment where one 'create message' tap plays an intro
 * sequence and then reveals the button that leaves onboarding. onViewCreated stores the views in
 * nullable fields that the click handlers and animations read later. The tap shrinks the big
 * bottle while the main text block fades and collapses. The bottle animation's start and end
 * callbacks chain the top block slide-in and the final button fade-in. The final button opens
 * TermsOfUseActivity and closes the activities behind it.
 */
package com.misavex.btlmsg.view.module.start_app.onboarding

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Intent
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v4.app.Fragment
import android.support.v4.view.animation.FastOutSlowInInterpolator
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.ScaleAnimation
import android.widget.ImageView
import android.widget.LinearLayout
import com.misavex.btlmsg.R
import com.misavex.btlmsg.view.module.registration.terms_user.TermsOfUseActivity
import com.misavex.btlmsg.view.util.view.ButtonTypeface
import com.misavex.btlmsg.view.util.view.TextTypeface

class OnBoardingFinalPage : Fragment() {

    private var createMessageBtn: ButtonTypeface? = null
    private var mainTextBlock: ConstraintLayout? = null
    private var bigBottleImgView: ImageView? = null
    private var topBlockText: TextTypeface? = null
    private var topBlock: LinearLayout? = null
    private var letsStartAdventureBtn: ButtonTypeface? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.onboarding_thierd_page, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        initBtnNextView(view)
        initMainTextBlock(view)
        initBigBottleImgView(view)
        initLetsStartBtn(view)
        initTopBlock(view)
    }

    private fun initTopBlock(view: View) {
        topBlock = view.findViewById(R.id.onboarding_top_text_block)
        // Starts 99 px above its resting place; startTopBlockAnimation slides it back to 0.
        topBlock?.let { it.translationY = -99f }
        topBlockText = view.findViewById(R.id.onboarding_top_text)
    }

    private fun initLetsStartBtn(view: View) {
        letsStartAdventureBtn = view.findViewById(R.id.onboarding_lets_start_adventure_btn)

        letsStartAdventureBtn?.let {
            it.setOnClickListener {
                activity?.startActivity(Intent(activity, TermsOfUseActivity::class.java))
                // finishAffinity closes this activity and those below it in the task with the same
                // affinity, so Back does not return to onboarding.
                activity?.finishAffinity()
            }
        }
    }


    private fun initMainTextBlock(view: View) {
        mainTextBlock = view.findViewById(R.id.onboarding_main_text_block)
    }

    private fun initBtnNextView(view: View) {
        createMessageBtn = view.findViewById(R.id.onboarding_create_message_btn)
        createMessageBtn?.let {
            it.setOnClickListener {
                // Disabled first so a second tap cannot restart the bottle and text animations
                // mid-sequence.
                it.isEnabled = false
                startBigBottleAnim()
                hideMainTextBlock()
            }
        }
    }

    private fun initBigBottleImgView(view: View) {
        bigBottleImgView = view.findViewById(R.id.onboarding_big_bottle_img)
    }

    private fun startBigBottleAnim() {
        // At 0 ms the bottle shrinks to 80% over 400 ms and the top block starts its 600 ms slide.
        // At 400 ms the next button fades in over 200 ms, so both end around 600 ms.
        bigBottleImgView?.animate()?.scaleX(0.8f)?.scaleY(0.8f)?.setDuration(400)
            ?.setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationStart(animation: Animator?) {
                    super.onAnimationStart(animation)
                    startTopBlockAnimation()

                }

                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)

                    showNextBtn()
                }
            })

    }

    private fun startTopBlockAnimation() {
        topBlock?.setVisibility(View.VISIBLE)
        topBlock?.animate()?.translationY(0f)?.setDuration(600)
        // The text's starting alpha comes from the layout; this only fades it to fully opaque
        // alongside the slide.
        topBlockText?.animate()?.alpha(1f)?.setDuration(600)
    }

    fun showNextBtn() {
        letsStartAdventureBtn?.setVisibility(View.VISIBLE)
        letsStartAdventureBtn?.animate()?.alpha(1f)?.setDuration(200)

    }

    private fun hideMainTextBlock() {
        // Passing true makes every child share the interpolator set on the set below.
        val set = AnimationSet(true)
        mainTextBlock?.let {
            val alfaAnim = AlphaAnimation(1.0f, 0.0f)
            val scaleAnim = ScaleAnimation(
                1.0f,
                0.0f, 1.0f, 0.0f, // Start X, End X, Start Y, End Y
                Animation.RELATIVE_TO_SELF, 0.5f,  // Pivot X mode and value
                Animation.RELATIVE_TO_SELF, 0.5f // Pivot Y mode and value
            )
            set.addAnimation(alfaAnim)
            set.addAnimation(scaleAnim)

            // fillAfter keeps the faded, zero-scale state once the 400 ms run ends; without it the
            // block would reappear at full size.
            set.fillAfter = true
            set.duration = 400
            set.interpolator = FastOutSlowInInterpolator()
            it.startAnimation(set)
        }
    }


}
