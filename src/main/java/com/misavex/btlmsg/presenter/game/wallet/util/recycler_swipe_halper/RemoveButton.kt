package com.misavex.btlmsg.presenter.game.wallet.util.recycler_swipe_halper

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity

import com.misavex.btlmsg.R

/**
 * The red "remove" button drawn under a wallet row that is swiped left. It remembers where it was
 * last drawn and for which row, so a tap there reaches the listener.
 */
class RemoveButton(activity: AppCompatActivity?, private val listener: RemoveButtonClickListener) {

    private val text: String = activity?.getString(R.string.wallet_swipe_remove) ?: ""
    private val color: Int = activity?.let { ContextCompat.getColor(it, R.color.material_red_400) } ?: 0
    private val density: Float = activity?.resources?.displayMetrics?.density ?: 1f
    /** Width in pixels that the row slides away to show the button. */
    val width: Int = (BUTTON_WIDTH_DP * density).toInt()
    private var pos: Int = -1
    private var clickRegion: RectF? = null

    fun onClick(x: Float, y: Float): Boolean {
        if (clickRegion?.contains(x, y) == true) {
            listener.onClick(pos)
            return true
        }
        return false
    }

    fun onDraw(canvas: Canvas, rect: RectF, pos: Int) {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.color = color
        canvas.drawRect(rect, paint)

        paint.color = android.graphics.Color.WHITE
        paint.textSize = TEXT_SIZE_SP * density
        val bounds = Rect()
        paint.getTextBounds(text, 0, text.length, bounds)
        canvas.drawText(text, rect.centerX() - bounds.width() / 2f, rect.centerY() + bounds.height() / 2f, paint)

        clickRegion = rect
        this.pos = pos
    }

    companion object {
        private const val BUTTON_WIDTH_DP = 90
        private const val TEXT_SIZE_SP = 14
    }
}
