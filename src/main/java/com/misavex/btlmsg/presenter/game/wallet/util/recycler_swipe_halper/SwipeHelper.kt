/*
 * Keeps one open row in swipedPos, where any negative value means none is open. While a row is
 * dragged left, onChildDraw builds its buttons once into buttonsBuffer and paints them in the gap
 * it opens. onSwiped then keeps that row's list in buttons for tap hit-testing, clears the buffer
 * and queues the row that was open before. recoverSwipedItem empties that queue by asking the
 * adapter to rebind each queued row, which draws it closed. The list's touch listener sends taps
 * on the open row to the gesture detector and closes the row on a touch anywhere else.
 */
package com.misavex.btlmsg.presenter.game.wallet.util.recycler_swipe_halper

import android.annotation.SuppressLint
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.RectF
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View

import com.chauthai.overscroll.RecyclerViewBouncy

import java.util.LinkedList

/**
 * Swiping a row of the list to the left slides it aside and reveals the buttons that
 * instantiateUnderlayButton gives for it; a tap on a revealed button calls its listener with the
 * row. A tap on another row, or a new swipe, puts the open row back. Attaches itself to the list
 * when it is made.
 */
abstract class SwipeHelper(activity: AppCompatActivity?, private val recyclerView: RecyclerViewBouncy?) :
        ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {

    /**
     * Holds the open row's buttons only; it stays empty until a swipe completes, so taps before
     * then reach no button.
     */
    private var buttons: MutableList<RemoveButton> = ArrayList()
    private val buttonsBuffer = HashMap<Int, MutableList<RemoveButton>>()
    private val recoverQueue = LinkedList<Int>()
    private var swipedPos = -1
    /**
     * Given to ItemTouchHelper as a fraction of the row width. After a swipe it becomes half the
     * open row's total button width, e.g. buttons of 100 and 200 px give 150.
     */
    private var swipeThreshold = 0.5f

    private val gestureDetector = GestureDetector(activity, object : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            // A confirmed single tap is offered to the buttons in order, stopping at the first
            // whose onClick returns true.
            for (button in buttons) {
                if (button.onClick(e.x, e.y)) break
            }
            return true
        }
    })

    /**
     * Always returns false, so scrolling and ItemTouchHelper still get every event; it only
     * watches touches while a row is open.
     */
    @SuppressLint("ClickableViewAccessibility")
    private val onTouchListener = View.OnTouchListener { _, e ->
        if (swipedPos < 0) return@OnTouchListener false
        val swipedItem = recyclerView?.findViewHolderForAdapterPosition(swipedPos)?.itemView
        // The open row has no holder once it has scrolled away, so it is forgotten without a
        // redraw.
        if (swipedItem == null) {
            swipedPos = -1
            return@OnTouchListener false
        }
        val rect = Rect()
        swipedItem.getGlobalVisibleRect(rect)
        if (e.action == MotionEvent.ACTION_DOWN || e.action == MotionEvent.ACTION_UP || e.action == MotionEvent.ACTION_MOVE) {
            // rawY and the global visible rect are both screen coordinates. A touch within the
            // open row's band may be a button tap; one above or below it closes the row.
            if (rect.top < e.rawY && rect.bottom > e.rawY) {
                gestureDetector.onTouchEvent(e)
            } else {
                recoverQueue.add(swipedPos)
                swipedPos = -1
                recoverSwipedItem()
            }
        }
        false
    }

    init {
        recyclerView?.setOnTouchListener(onTouchListener)
        ItemTouchHelper(this).attachToRecyclerView(recyclerView)
    }

    abstract fun instantiateUnderlayButton(viewHolder: RecyclerView.ViewHolder, removeButtons: MutableList<RemoveButton>)

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean = false

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        val pos = viewHolder.adapterPosition
        // The first swipe queues -1, which recoverSwipedItem skips; swiping the open row again
        // queues nothing.
        if (swipedPos != pos) recoverQueue.add(swipedPos)
        swipedPos = pos
        buttons = buttonsBuffer[swipedPos] ?: ArrayList()
        // Clearing drops the buttons built for rows that were dragged but not swiped, so each
        // row's buttons are made anew on its next drag.
        buttonsBuffer.clear()
        swipeThreshold = 0.5f * buttons.sumBy { it.width }
        recoverSwipedItem()
    }

    override fun getSwipeThreshold(viewHolder: RecyclerView.ViewHolder): Float = swipeThreshold

    override fun getSwipeEscapeVelocity(defaultValue: Float): Float = 0.1f * defaultValue

    override fun getSwipeVelocityThreshold(defaultValue: Float): Float = 5.0f * defaultValue

    override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder,
                             dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
        val pos = viewHolder.adapterPosition
        var translationX = dX
        val itemView = viewHolder.itemView
        // A row that is being removed has no adapter position; storing that position makes the
        // touch listener treat no row as open.
        if (pos < 0) {
            swipedPos = pos
            return
        }
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE && dX < 0) {
            val rowButtons = buttonsBuffer[pos] ?: ArrayList<RemoveButton>().also {
                instantiateUnderlayButton(viewHolder, it)
                buttonsBuffer[pos] = it
            }
            // the row stops once the buttons are fully shown
            translationX = dX * rowButtons.sumBy { it.width } / itemView.width
            // For a 1000 px row with buttons 300 px wide in total, a drag dX of -500 moves the row
            // -150, and the full -1000 moves it -300.
            drawButtons(c, itemView, rowButtons, pos, translationX)
        }
        super.onChildDraw(c, recyclerView, viewHolder, translationX, dY, actionState, isCurrentlyActive)
    }

    private fun drawButtons(c: Canvas, itemView: View, rowButtons: List<RemoveButton>, pos: Int, dX: Float) {
        // Buttons are laid right to left from the row's right edge, each taking the share of the
        // gap its width gives. Widths 100 and 200 with dX -150 give the first 50 px and the second
        // 100 px.
        var right = itemView.right.toFloat()
        val total = rowButtons.sumBy { it.width }.toFloat()
        for (button in rowButtons) {
            val buttonWidth = -dX * button.width / total
            val left = right - buttonWidth
            button.onDraw(c, RectF(left, itemView.top.toFloat(), right, itemView.bottom.toFloat()), pos)
            right = left
        }
    }

    @Synchronized
    private fun recoverSwipedItem() {
        while (!recoverQueue.isEmpty()) {
            val pos = recoverQueue.poll()
            // Rebinding a row redraws it at rest, which closes it; negative entries are skipped.
            if (pos > -1) recyclerView?.adapter?.notifyItemChanged(pos)
        }
    }
}
