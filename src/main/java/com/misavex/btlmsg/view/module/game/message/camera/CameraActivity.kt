/*
 * Hosts a camera preview on a SurfaceView and hands nearly all of the work to a CameraPresenter.
 * The presenter is built in onCreate from the screen's views. Surface, picture and activity-result
 * callbacks are forwarded to it, and calls made before it exists do nothing because of the safe
 * calls. The camera is opened in onResume and closed in onPause and again in onDestroy. Touch
 * handling turns a two-finger pinch into zoom-in or zoom-out steps.
 */
package com.misavex.btlmsg.view.module.game.message.camera

import android.content.Intent
import android.hardware.Camera
import android.os.Bundle
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.widget.ImageView
import com.misavex.btlmsg.R
import com.misavex.btlmsg.presenter.game.message.camera.CameraPresenter
import com.misavex.btlmsg.view.module.BaseActivity
import com.misavex.btlmsg.view.util.view.TextTypeface

/**
 * Registers as the surface and picture callbacks so the presenter receives preview-surface changes
 * and the captured JPEG data.
 */
class CameraActivity : BaseActivity(), SurfaceHolder.Callback, Camera.ShutterCallback, Camera.PictureCallback {

    override fun onDestroy() {
        super.onDestroy()
        // closeCamera also runs in onPause, so by the time this runs it can be the second call.
        presenter?.closeCamera()
    }

    override fun onShutter() {
    }

    override fun onPictureTaken(data: ByteArray?, camera: Camera?) {
        presenter?.onPictureTaken(data)
    }

    override fun surfaceCreated(holder: SurfaceHolder?) {
        presenter?.surfaceCreated(holder)
    }

    override fun surfaceChanged(holder: SurfaceHolder?, format: Int, width: Int, height: Int) {
        presenter?.surfaceChanged(holder)
    }

    override fun surfaceDestroyed(holder: SurfaceHolder?) {
        presenter?.surfaceDestroyed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.camera_activity)

        val surfaceView = findViewById<SurfaceView>(R.id.camera_activity_surface_view)
        val flashBtn = findViewById<ImageView>(R.id.camera_activity_flash_btn)
        val typeCameraBtn = findViewById<ImageView>(R.id.camera_activity_type_camera_btn)
        val captureImgBtn = findViewById<ImageView>(R.id.camera_activity_capture_img_btn)
        val cancelBtn = findViewById<TextTypeface>(R.id.camera_activity_cancel_btn)
        val galleryBtn = findViewById<TextTypeface>(R.id.camera_activity_gallery_btn)

        // Built after setContentView so the views exist; until this line, every presenter call in
        // this activity is skipped.
        presenter = CameraPresenter(this, surfaceView, flashBtn, typeCameraBtn, captureImgBtn, cancelBtn, galleryBtn)
    }

    override fun onResume() {
        super.onResume()
        // initCamera runs on every resume and pairs with the closeCamera call in onPause.
        presenter?.initCamera()
    }

    /**
     * Finger spacing at the previous touch event; a move compares against it to decide the zoom
     * direction.
     */
    private var previousFingerSpacing = 0f
    override fun onTouchEvent(e: MotionEvent?): Boolean {
        // A null event throws here. The method returns true, so every touch is consumed.
        when (e!!.actionMasked) {
            // The spacing of the fingers down so far (0 for one finger), so a move compares
            // spacing with spacing.
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
                previousFingerSpacing = getFingerSpacing(e)
            }
            MotionEvent.ACTION_MOVE -> {
                var fingerSpacing = getFingerSpacing(e)

                // One zoom step is taken per move event, whatever the size of the change. For
                // example, spacing from 200 to 240 zooms in, from 240 to 180 zooms out, and an
                // equal spacing does nothing.
                if (fingerSpacing > previousFingerSpacing) {
                    presenter?.handleZoom(true)
                } else if (fingerSpacing < previousFingerSpacing) {
                    presenter?.handleZoom(false)
                }
                previousFingerSpacing = fingerSpacing
            }
        }
        return true
    }

    /**
     * Determine the space between the first two fingers */
    private fun getFingerSpacing(event: MotionEvent): Float {
        // With fewer than two pointers the spacing is 0. For two pointers at (0,0) and (30,40), dx
        // = -30 and dy = -40, which gives sqrt(900+1600) = 50.
        if (event.pointerCount >= 2) {
            val x = event.getX(0).toDouble() - event.getX(1).toDouble()
            val y = event.getY(0).toDouble() - event.getY(1).toDouble()
            // sqrt is a func to find the square root of a number
            return Math.sqrt(x * x + y * y).toFloat()
        }
        return 0f
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        presenter?.onActivityResult(requestCode, resultCode, data)
    }

    override fun onPause() {
        super.onPause()
        presenter?.closeCamera()
    }

    /**
     * Public so that code holding this activity, such as the presenter that receives it in
     * onCreate, can finish it.
     */
    fun closeActivity() {
        finish()
    }

    enum class TYPE {
        CREATE,
        CHANGE
    }

    private var presenter: CameraPresenter? = null
}
