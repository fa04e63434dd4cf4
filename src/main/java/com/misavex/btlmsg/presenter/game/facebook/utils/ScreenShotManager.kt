/*
 * Captures the activity's whole window into a bitmap from the root view's drawing cache, and
 * writes a bitmap as a PNG file to a given path.
 */
package com.misavex.btlmsg.presenter.game.facebook.utils

import android.app.Activity
import android.graphics.Bitmap

import java.io.FileOutputStream
import java.io.IOException

class ScreenShotManager {

    companion object {
        fun makeScreenShot(activity: Activity): Bitmap {
            val view = activity.window.decorView

            val rootView = view.rootView
            rootView.isDrawingCacheEnabled = true
            val bmp = Bitmap.createBitmap(rootView.drawingCache)
            // The drawing cache is destroyed right after the bitmap is made from it, so the view
            // does not keep holding it.
            rootView.destroyDrawingCache()

            return bmp
        }

        fun savePic(bitmap: Bitmap, fileName: String) {
            try {
                val fos = FileOutputStream(fileName)
                // PNG is lossless, so the quality argument 90 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos)
                fos.flush()
                fos.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }
}
