/*
 * Shares an image saved earlier today to Facebook through the SDK's share dialog and closes the
 * screen when the share ends. Construction stores the activity, decodes the day's image into a
 * bitmap, initializes the SDK, then creates the callback manager and dialog before wiring the two
 * buttons. A click on share registers a result callback, shows a photo post built from that bitmap
 * and then deletes the image file. The hosting activity has to forward its onActivityResult to
 * this presenter, since the callback manager only learns the share outcome through that call.
 */
package com.misavex.btlmsg.presenter.game.facebook

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Environment
import android.text.format.DateFormat
import android.util.Log
import android.widget.FrameLayout

import com.misavex.btlmsg.presenter.BasePresenter
import com.misavex.btlmsg.view.module.game.facebook.FaceBookSharingActivity
import com.misavex.btlmsg.view.util.view.ButtonTypeface
import com.misavex.btlmsg.view.util.view.TextTypeface
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.FacebookSdk
import com.facebook.share.Sharer
import com.facebook.share.model.ShareContent
import com.facebook.share.model.SharePhoto
import com.facebook.share.model.SharePhotoContent
import com.facebook.share.widget.ShareDialog

import java.io.File
import java.util.Date

import timber.log.Timber

class FaceBookSharingPresenter(activity: FaceBookSharingActivity?, shareBtn: ButtonTypeface, cancelBtn: TextTypeface,
                               whoops: FrameLayout) :
        BasePresenter(activity, whoops) {

    /**
     * Nullable, and every use below is a safe call except the dialog constructor, which needs a
     * non-null activity.
     */
    private var activity: FaceBookSharingActivity? = null

    private var icon: Bitmap? = null
    private var file: File? = null

    private var shareDialog: ShareDialog? = null
    private var manager: CallbackManager? = null

    init {
        this.activity = activity
        initGetImageIcon()

        // The SDK is initialized before the callback manager and share dialog are created in the
        // next call.
        FacebookSdk.sdkInitialize(this.activity)
        initFaceBookSettings()

        initBackBtn(cancelBtn)
        initShareBtn(shareBtn)
    }

    private fun initFaceBookSettings() {
        manager = CallbackManager.Factory.create()

        // Throws if the presenter was built with a null activity.
        shareDialog = ShareDialog(activity!!)
    }

    /**
     * Loads today's saved bottle image from external storage, if it exists.
     */
    private fun initGetImageIcon() {
        val today = Date()
        // The name has the form <yyyy-MM-dd>_bottle.png in the misavex folder, so only an
        // image saved on the current day is found.
        val fileName = String.format("%s_bottle.png",
                DateFormat.format("yyyy-MM-dd", today))
        val pathName = "${File(Environment.getExternalStorageDirectory(), "misavex")}/$fileName"
        file = File(pathName)
        // If no image was saved today, icon stays null.
        if (file?.exists() as Boolean) {

            icon = BitmapFactory.decodeFile(file?.absolutePath)
        }
    }

    private fun initBackBtn(back: TextTypeface) {
        back.setOnClickListener {
            activity?.onBackPressed()
        }
    }

    private fun initShareBtn(share: ButtonTypeface) {
        share.setOnClickListener {
            shareImg()
        }
    }

    private fun shareImg() {
        // When the dialog cannot show photo content nothing is shown, yet the file is still
        // deleted below.
        if (ShareDialog.canShow(SharePhotoContent::class.java)) {

            shareDialog?.let {

                // Success, cancel and error all finish the activity; the error branch first
                // reopens the same content in web mode.
                it.registerCallback(manager, object : FacebookCallback<Sharer.Result> {
                    override fun onSuccess(result: Sharer.Result) {
                        Timber.e("onSuccess ${result.postId}")
                        activity?.finish()
                    }

                    override fun onCancel() {
                        Timber.e("onCancel")
                        activity?.finish()
                    }

                    override fun onError(e: FacebookException) {
                        shareDialog?.show(getFaceBookContent(), ShareDialog.Mode.WEB)
                        activity?.finish()
                    }
                })
            }
            shareDialog?.show(getFaceBookContent())
        }

        // The image is already decoded into icon, so deleting the file does not change the photo
        // being shared.
        deleteFile()
    }

    private fun getFaceBookContent(): SharePhotoContent {
        val content = SharePhotoContent.Builder()
                .addPhoto(getScreenShotImg())
                .build()
        return content
    }

    private fun getScreenShotImg() : SharePhoto {
        val sharePhoto = SharePhoto.Builder()
                .setBitmap(icon)
                .build()
        return sharePhoto
    }

    private fun deleteFile() {
        try {
            file?.delete()
        } catch (e: Exception) {
            Log.d("Activity", "cannot delete file")
        }
    }

    /**
     * Forwards the activity result to the callback manager, which dispatches it to the callback
     * registered in shareImg; without this call none of those handlers run.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        manager?.onActivityResult(requestCode, resultCode, data)
    }
}
