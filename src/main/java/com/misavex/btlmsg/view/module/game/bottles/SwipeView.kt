/*
 * Turns touch drags on a container view into card-style swipes for an activity. init makes this
 * class the container's touch listener. onTouch then records the press point and moves the view
 * along whichever allowed axis dominates, reporting offsets to the SwipePresenter. On release it
 * either snaps the view back or passes the direction to finishSwipe, which animates the container
 * off screen and calls the matching presenter method once that animation ends. The four
 * constructor flags and the presenter's isForbid decide which directions react.
 */
package com.misavex.btlmsg.view.module.game.bottles

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.MotionEvent
import android.view.View

import com.misavex.btlmsg.presenter.game.bottles.SwipePresenter
import com.misavex.btlmsg.view.module.BaseActivity

/**
 * Each constructor flag enables one direction; a disabled direction neither moves the view during
 * a drag nor triggers a swipe on release.
 */
open class SwipeView(private val up: Boolean, private val down: Boolean, private val right: Boolean,private val left : Boolean)
    : BaseActivity(), View.OnTouchListener {
    enum class Direction {
        CENTER, UP, DOWN, RIGHT, LEFT
    }

    /**
     * Press point in screen coordinates; 0,0 means no press is being tracked, which ACTION_MOVE
     * uses to start a drag that arrived without an ACTION_DOWN.
     */
    private var startMoveX = 0f
    private var startMoveY = 0f
    /**
     * Rest offsets that snap-back and axis locking return the view to.
     */
    private var originalX = 0f
    private var originalY = 0f
    private var isCenter = false
    /**
     * Drag distance in pixels that a release must exceed on one axis to count as a swipe.
     */
    private val CARDS_SWIPE_LENGTH = 200f
    private lateinit var presenter: SwipePresenter
    private lateinit var container: View

    /**
     * Must run before any touch reaches the container, since onTouch and isForbid read the
     * lateinit presenter.
     */
    fun init(presenter: SwipePresenter,container: View) {
        this.container = container
        this.presenter = presenter
        container.setOnTouchListener(this)
    }

    /**
     * Raw screen coordinates keep the distances from shifting as the view moves under the finger;
     * returning true for every event keeps the later MOVE and UP events of a gesture arriving
     * here.
     */
    override fun onTouch(v: View, event: MotionEvent?): Boolean {
        val rawX = event!!.rawX
        val rawY = event.rawY

        var swipeLengthX = rawX - startMoveX
        var swipeLengthY = rawY - startMoveY

        when (event.action and MotionEvent.ACTION_MASK) {
            MotionEvent.ACTION_DOWN -> {
                startMoveX = rawX
                startMoveY = rawY
            }
            MotionEvent.ACTION_UP -> {
                // The vertical axis is tested first, so a release 250 px down and 300 px right is
                // judged only as vertical.
                if (Math.abs(swipeLengthY) > CARDS_SWIPE_LENGTH) {
                    if (swipeLengthY > 0 && down) {
                        finishSwipe(Direction.DOWN)
                    } else if (swipeLengthY < 0 && up) {
                        finishSwipe(Direction.UP)
                    }
                } else if (Math.abs(swipeLengthX) > CARDS_SWIPE_LENGTH) {
                    if (swipeLengthX > 0 && right && !isForbid) {
                        finishSwipe(Direction.RIGHT)
                    } else if (swipeLengthX < 0 && left && !isForbid) {
                        finishSwipe(Direction.LEFT)
                    }
                } else {
                    finishSwipe(Direction.CENTER)
                }

                // Clearing the start point marks the gesture as finished for the ACTION_MOVE check
                // below.
                startMoveX = 0f
                startMoveY = 0f
            }
            MotionEvent.ACTION_MOVE -> {
                // raw movement deltas decide direction; swipeLength values are what gets applied
                var deltaX = swipeLengthX
                var deltaY = swipeLengthY
                if (startMoveX == 0f && startMoveY == 0f) {
                    startMoveX = rawX
                    startMoveY = rawY

                    deltaX = rawX - startMoveX
                    deltaY = rawY - startMoveY
                }

                // Movement under 10 px on an axis is treated as jitter and pins that axis to its
                // rest offset. Example with both rest offsets at 0: a drag 60 px right and 5 px
                // down pins Y to 0, moves the view 60 px right, calls moveRight(60), and the down
                // branch still runs with moveDown(0).
                if (Math.abs(deltaX) < 10) swipeLengthX = originalX
                if (Math.abs(deltaY) < 10) swipeLengthY = originalY

                // Only the dominant axis keeps its offset, so the view slides along one axis at a
                // time; on equal deltas both axes keep theirs.
                if (Math.abs(deltaX) > Math.abs(deltaY))
                    swipeLengthY = originalY

                if (Math.abs(deltaY) > Math.abs(deltaX))
                    swipeLengthX = originalX


                // isForbid blocks horizontal movement only; vertical drags ignore it.
                if (deltaX > 0 && right && !isForbid) {
                    v.translationX = swipeLengthX
                    presenter.moveRight(swipeLengthX)
                }

                if (deltaX < 0 && left && !isForbid) {
                    v.translationX = swipeLengthX
                    presenter.moveLeft(swipeLengthX)
                }

                if (deltaY > 0 && down) {
                    isCenter = false
                    v.translationY = swipeLengthY
                    presenter.moveDown(swipeLengthY)
                }

                // Upward drags move the view but report nothing to the presenter.
                if (deltaY < 0 && up) {
                    isCenter = false
                    v.translationY = swipeLengthY
                }

            }

            else -> {
            }
        }
        v.invalidate()
        return true
    }

    private val isForbid: Boolean
        get() = presenter.isForbid

    /**
     * Centring reports to the presenter at once, while each off-screen direction reports only
     * after its animation ends; a direction without a branch starts no animation.
     */
    private fun finishSwipe(direction: Direction) {

        when (direction) {
            Direction.CENTER -> {
                container.animate()
                        .translationX(originalX)
                        .translationY(originalY)
                        .setDuration(200)
                        .setListener(null)
                presenter.swipeInCenter()
            }
            Direction.RIGHT -> container.animate()
                    .translationX(originalX + container.width + 100)
                    .setDuration(200)
                    .setListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator?) {
                            super.onAnimationEnd(animation)
                            presenter.swipeRight()
                        }
                    })
            Direction.LEFT -> container.animate()
                    .translationX(originalX - container.width - 100)
                    .setDuration(200)
                    .setListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator?) {
                            super.onAnimationEnd(animation)
                            presenter.swipeLeft()
                        }
                    })
            Direction.DOWN -> container.animate()
                    .translationY(originalY + container.height + 500)
                    .setDuration(300)
                    .setListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator?) {
                            super.onAnimationEnd(animation)
                            presenter.swipeDown()
                        }
                    })
            else -> {
            }
        }
    }

    /**
     * Writes the rest offsets into the view's x and y properties, which, unlike translation,
     * include the layout position.
     */
    fun setBasePosition(){
        container.x = originalX
        container.y = originalY
    }
}
