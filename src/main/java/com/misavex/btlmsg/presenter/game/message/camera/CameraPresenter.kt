/*
 * Runs a custom camera screen with the android.hardware.Camera API for CameraActivity, which
 * supplies the views and hands surface events, JPEG data and activity results to the public
 * methods here. initCamera opens the camera for the current cameraId, and surfaceChanged stores
 * the holder that initCamera and createCamera bind the preview to. A shutter photo or a gallery
 * image is sent to the CropImage activity. Its result either opens CreateBottleMapActivity with
 * the file path and location, or goes back to the caller, depending on the mode extra. cameraId
 * and flashType outlive camera switches and are reapplied by setParams.
 */
package com.misavex.btlmsg.presenter.game.message.camera

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.Matrix
import android.graphics.RectF
import android.hardware.Camera
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.provider.MediaStore
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.widget.ImageView
import android.widget.Toast
import com.amplitude.api.Amplitude
import com.misavex.btlmsg.R
import com.misavex.btlmsg.view.module.game.message.CreateBottleMapActivity
import com.misavex.btlmsg.view.module.game.message.camera.CameraActivity
import com.misavex.btlmsg.view.util.view.TextTypeface
import com.squareup.picasso.Picasso
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException

class CameraPresenter(activity: CameraActivity, surfaceView: SurfaceView, flashBtn: ImageView, typeCameraBtn: ImageView, captureImgBtn: ImageView, cancelBtn: TextTypeface, galleryBtn: TextTypeface) {

    /**
     * Passed straight to Camera.open; createCamera toggles it between the CAMERA_FACING_BACK and
     * CAMERA_FACING_FRONT constants, which serve as camera ids here.
     */
    private var cameraId = 0
    /**
     * Cycles 0 → 1 → 2 → 0 and is decoded by setFlashType as on, off, auto, so a fresh back camera
     * starts with flash on.
     */
    private var flashType = 0
    private var type: CameraActivity.TYPE? = null

    private var surfaceView: SurfaceView
    private var flashBtn: ImageView

    private var activity: CameraActivity
    /**
     * Set only by surfaceChanged, so it stays null until the surface has reported its size.
     */
    private var surfaceHolder: SurfaceHolder? = null

    private var mCamera: Camera? = null

    private var currentLocation: Location? = null

    init {
        this.activity = activity
        this.surfaceView = surfaceView
        this.flashBtn = flashBtn

        initSurfaceView(this.surfaceView)
        initFlashBtn(this.flashBtn)
        initSwitchBtn(typeCameraBtn)
        initCaptureImgBtn(captureImgBtn)
        initCancelBtn(cancelBtn)
        initGalleryBtn(galleryBtn)

        // Runs after the listeners are wired but still inside the constructor, so mode and
        // location are known before any click can fire.
        getExtra()
    }


    private fun getExtra() {
        currentLocation = activity.intent.getParcelableExtra("currentlocation")
        // The non-null cast requires the launching intent to carry "mode" as a
        // CameraActivity.TYPE; a missing extra makes the constructor throw.
        type = activity.intent.getSerializableExtra("mode") as CameraActivity.TYPE
    }

    private fun initSurfaceView(surfaceView: SurfaceView) {
        surfaceView.holder?.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS)
        // The activity, not this presenter, receives the surface events; the public surface
        // methods below take the holder it gets.
        surfaceView.holder?.addCallback(activity)
    }

    private fun initGalleryBtn(galleryBtn: TextTypeface) {
        galleryBtn.setOnClickListener {
            freezeBtn(galleryBtn)
            openGallery()
        }
    }

    private fun openGallery() {
        val galleryIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        galleryIntent.type = "image/*"

        // Must match the 3333 checked in onActivityResult, where the picked URI is sent on to
        // cropping.
        val resultCode = 3333

        activity.startActivityForResult(galleryIntent, resultCode)

    }

    private fun initCancelBtn(cancelBtn: TextTypeface) {
        cancelBtn.setOnClickListener {
            freezeBtn(cancelBtn)
            activity.finish()
        }
    }

    private fun initCaptureImgBtn(captureImgBtn: ImageView) {
        captureImgBtn.setOnClickListener {
            freezeBtn(captureImgBtn)
            captureImage()
        }
    }

    private fun captureImage() {
        // The activity acts as both the shutter callback and the JPEG callback; with no open
        // camera the tap does nothing.
        mCamera?.takePicture(activity, null, null, activity)
    }

    private fun initSwitchBtn(switchCamera: ImageView) {
        switchCamera.setOnClickListener {
            freezeBtn(switchCamera)
            createCamera()
        }
    }

    /**
     * The open camera is stopped and released before the other facing is opened. Parameters, JPEG
     * rotation, a fixed 90° preview rotation and the surface size are then reapplied before the
     * preview restarts on the stored holder.
     */
    private fun createCamera() {
        cameraId = if (cameraId == Camera.CameraInfo.CAMERA_FACING_BACK)
            Camera.CameraInfo.CAMERA_FACING_FRONT
        else
            Camera.CameraInfo.CAMERA_FACING_BACK

        mCamera?.stopPreview()
        mCamera?.release()
        mCamera = null
        mCamera = Camera.open(cameraId)
        setParams(mCamera)
        setCameraDisplayOrientation()
        mCamera?.setDisplayOrientation(90)
        setPreviewSize()

        try {
            mCamera?.setPreviewDisplay(surfaceHolder)
            mCamera?.startPreview()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * Checks the device-wide flash feature, not whether the current camera has a flash.
     */
    private fun isFlashLightAvailable(): Boolean =
            activity.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)

    private fun initFlashBtn(flashBtn: ImageView) {
        if (isFlashLightAvailable()) {
            flashBtn.setOnClickListener {
                freezeBtn(flashBtn)
                switchFlashLight()
            }
        } else {
            flashBtn.visibility = View.GONE
        }
    }

    private fun switchFlashLight() {
        if (mCamera != null) {
            // Wraps after 2 so flashType never leaves the range setFlashType decodes.
            if (flashType >= 2) {
                flashType = 0
            } else {
                flashType++
            }
            try {
                val params = mCamera?.parameters
                // setFlashType also swaps the button icon, so the icon shows the mode just
                // applied.
                params?.flashMode = setFlashType(flashType)
                mCamera?.setParameters(params)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Besides mapping the index to a Camera flash mode, it updates the button icon; out-of-range
     * values fall back to off and leave the icon as is.
     */
    private fun setFlashType(type: Int): String {
        return when (type) {
            0 -> {
                setImageToLight(R.drawable.ic_flash_on)
                Camera.Parameters.FLASH_MODE_ON
            }
            1 -> {
                setImageToLight(R.drawable.ic_flash_off)
                Camera.Parameters.FLASH_MODE_OFF
            }
            2 -> {
                setImageToLight(R.drawable.ic_flash_auto)
                Camera.Parameters.FLASH_MODE_AUTO
            }
            else -> Camera.Parameters.FLASH_MODE_OFF
        }
    }

    private fun setImageToLight(resource: Int) {
        Picasso.get().load(resource).into(flashBtn)
    }

    /**
     * The crop and gallery request codes are checked independently, so a gallery pick flows into a
     * new crop request whose result later returns here.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            val result = CropImage.getActivityResult(data)
            if (resultCode == Activity.RESULT_OK) {
                getResultOfCropImage(result, data)
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                val error = result.error
                Toast.makeText(activity, "Error - $error", Toast.LENGTH_LONG).show()
            }
        }

        // A cancelled pick, or one with no data URI, is ignored and the camera screen stays open.
        if (requestCode == 3333 && resultCode == Activity.RESULT_OK) {
            val imageUri = data?.data


            if (imageUri != null) {
                Amplitude.getInstance().logEvent("Image Added Gallery")

                CropImage.activity(imageUri)
                        .setGuidelines(CropImageView.Guidelines.ON)
                        .setCropMenuCropButtonTitle(activity.getString(R.string.crop_image_menu_crop))
                        .start(activity)
            }
        }
    }

    /**
     * In CREATE mode the cropped file's path and the received location go to the map screen. In
     * CHANGE mode the crop's result intent is returned unchanged. A null type does nothing.
     */
    private fun getResultOfCropImage(result: CropImage.ActivityResult, data: Intent?) {
        Amplitude.getInstance().logEvent("Image Cropped")

        when (type) {

            CameraActivity.TYPE.CREATE -> {
                // Throws if the crop result carries no URI.
                val resultUri = result.uri!!

                val path = getRealPathFromURIPath(resultUri, activity)

                val intent = Intent(activity, CreateBottleMapActivity::class.java)
                val bundle = Bundle()
                bundle.putParcelable("currentlocation", currentLocation)
                bundle.putString("path", path)
                intent.putExtras(bundle)
                activity.startActivity(intent)
                activity.closeActivity()
            }

            CameraActivity.TYPE.CHANGE -> {
                activity.setResult(Activity.RESULT_OK, data)
                activity.closeActivity()
            }
            else -> {}
        }
    }

    /**
     * Disables the view for 1000 ms to absorb repeated taps; the Handler posts on the calling
     * thread's looper, which is the UI thread for these click listeners.
     */
    private fun freezeBtn(view: View) {
        view.isEnabled = false
        Handler().postDelayed({ view.isEnabled = true }, 1000)
    }

    /**
     * Exceptions from binding or starting the preview are swallowed, and JPEG rotation is applied
     * later in surfaceChanged.
     */
    fun initCamera() {
        mCamera = Camera.open(cameraId)

        mCamera?.setDisplayOrientation(90)

        setPreviewSize()
        setParams(mCamera)

        try {
            mCamera?.setPreviewDisplay(surfaceHolder)
            mCamera?.startPreview()
        } catch (exception: Exception) {

        }

    }

    /**
     * Moves one zoom step, clamped to 0..maxZoom; at zoom 30 with maxZoom 30 a zoom-in leaves 30
     * and still writes the parameters back.
     */
    fun handleZoom(isZoomIn: Boolean) {
        val params = mCamera?.parameters
        if (params != null) {
            if (params.isZoomSupported) {
                val maxZoom = params.maxZoom

                var zoom = params.zoom

                if (isZoomIn) {
                    if (zoom < maxZoom)
                        zoom++
                } else if (zoom > 0)
                    zoom--

                params.zoom = zoom
                mCamera?.setParameters(params)

            }
        }
    }

    private fun setParams(camera: Camera?) {
        // Throws when no camera is open, so callers invoke it only right after Camera.open.
        val params: Camera.Parameters = camera?.parameters!!
        // set the focus mode
        val supportedFocusModes = params.supportedFocusModes
        if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            params.focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE
        } else if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            params.focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO
        } else if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            params.focusMode = Camera.Parameters.FOCUS_MODE_AUTO
        }

        // set the picture size to the widest supported one
        var cs: Camera.Size? = params.supportedPictureSizes[0]
        for (i in 0 until params.supportedPictureSizes.size) {
            if (params.supportedPictureSizes[i].width > cs!!.width) {
                cs = params.supportedPictureSizes[i]
            }
        }
        params.setPictureSize(cs!!.width, cs!!.height)
        params.setJpegQuality(100); // set to maximum quality
        // set white balance mode
        params.whiteBalance = Camera.Parameters.WHITE_BALANCE_AUTO
        // Scene and flash modes are set only on the back camera, where flashType is reapplied.
        if (cameraId == Camera.CameraInfo.CAMERA_FACING_BACK) {
            params.sceneMode = Camera.Parameters.SCENE_MODE_AUTO
            params.flashMode = setFlashType(flashType)
        }
        camera?.parameters = params
    }

    private fun setCameraDisplayOrientation() {
        val info = Camera.CameraInfo()
        Camera.getCameraInfo(cameraId, info)
        val rotation = activity.windowManager.defaultDisplay
                .rotation
        var degrees = 0
        when (rotation) {
            Surface.ROTATION_0 -> degrees = 0
            Surface.ROTATION_90 -> degrees = 90
            Surface.ROTATION_180 -> degrees = 180
            Surface.ROTATION_270 -> degrees = 270
        }
        // Adding 360 keeps the result non-negative; with a sensor orientation of 90, ROTATION_0
        // gives 90 and ROTATION_90 gives 0. The value sets JPEG rotation only, not the preview.
        val result: Int = (info.orientation - degrees + 360) % 360

        val  params = mCamera?.parameters
        params?.setRotation(result)
        mCamera?.parameters = params

    }

    /**
     * Does nothing when no camera is held.
     */
    fun closeCamera() {
        if (mCamera != null) {
            mCamera?.stopPreview()
            mCamera?.release()
            mCamera = null
        }
    }

    /**
     * Every capture writes to the same DCIM file, overwriting the previous shot, then sends it for
     * cropping.
     */
    fun onPictureTaken(data: ByteArray?) {

        val fileName = "test.jpg"

        val pictureFile = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM + "/" + fileName)

        try {
            val fos = FileOutputStream(pictureFile)
            fos.use { it.write(data!!) }

            Amplitude.getInstance().logEvent("Image Added Camera")

            CropImage.activity(Uri.fromFile(pictureFile))
                    .setGuidelines(CropImageView.Guidelines.ON)
                    .setCropMenuCropButtonTitle(activity.getString(R.string.crop_image_menu_crop))
                    .start(activity)
        } catch (e: FileNotFoundException) {
            Toast.makeText(activity, "ERROR $e", Toast.LENGTH_LONG).show()
            e.printStackTrace()
        } catch (e: IOException) {
            Toast.makeText(activity, "ERROR $e", Toast.LENGTH_LONG).show()
            e.printStackTrace()
        }

    }

    /**
     * Falls back to the URI's own path when the resolver returns no cursor; otherwise it reads the
     * DATA column of the first row.
     */
    private fun getRealPathFromURIPath(contentURI: Uri, activity: Activity): String {
        val cursor: Cursor? = activity.contentResolver.query(contentURI, null, null, null, null)
        return if (cursor == null) {
            contentURI.path
        } else cursor.use {
            cursor.moveToFirst()
            val idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA)
            cursor.getString(idx)
        }
    }

    /**
     * Binds and starts the preview on the new surface if a camera is already open; the holder is
     * stored later by surfaceChanged.
     */
    fun surfaceCreated(holder: SurfaceHolder?) {
        try {
            mCamera?.setPreviewDisplay(holder)
            mCamera?.startPreview()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }

    /**
     * Stores the holder for later camera opens, then restarts the preview so the updated JPEG
     * rotation and new surface take effect.
     */
    fun surfaceChanged(holder: SurfaceHolder?) {
        surfaceHolder = holder

        mCamera?.stopPreview()

        setCameraDisplayOrientation()

        try {
            mCamera?.setPreviewDisplay(holder)
            mCamera?.startPreview()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun surfaceDestroyed() {
        closeCamera()
    }

    /**
     * Resizes the SurfaceView to the preview's aspect ratio, scaled up until it covers the
     * display.
     */
    private fun setPreviewSize() {
        // scale the surface view to the aspect ratio of the camera preview
        val display = activity.windowManager.defaultDisplay
        val width = display.width
        val height = display.height
        // True in landscape, where the preview's width and height already match the screen axes;
        // in portrait they are swapped.
        val displayRotated = if (width > height) true else false;

        val supportedPreviewSize = if (mCamera != null) {
            mCamera!!.parameters.previewSize
        } else {
            null
        }

        val displaySize = RectF()
        val previewSize = RectF()
        displaySize.set(0F, 0F, width.toFloat(), height.toFloat())

        if (displayRotated) {
            // Throws if no camera is open, since the preview size comes from its parameters.
            previewSize.set(0F, 0F, supportedPreviewSize!!.width.toFloat(), supportedPreviewSize.height.toFloat())
        } else {
            previewSize.set(0F, 0F, supportedPreviewSize!!.height.toFloat(), supportedPreviewSize.width.toFloat())
        }

        val matrix = Matrix()
        matrix.setRectToRect(displaySize, previewSize, Matrix.ScaleToFit.START)
        matrix.invert(matrix)
        // For a 1080x1920 portrait screen and a 640x480 preview, the rect is 480x640 and the START
        // fit scales by min(480/1080, 640/1920) = 1/3. Inverting gives 3, so the surface becomes
        // 1440x1920 and overflows the width to keep 3:4.
        matrix.mapRect(previewSize)
        (surfaceView.layoutParams)?.height = previewSize.bottom.toInt()
        (surfaceView.layoutParams)?.width = previewSize.right.toInt()
    }

}
