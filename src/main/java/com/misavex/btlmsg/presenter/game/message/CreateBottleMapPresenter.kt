/*
 * Drives the screen for writing a bottle message: choosing or replacing its photo, typing a
 * description, and sending it either without a location (swipe left) or at the map point under the
 * camera centre (swipe right, then confirm). The constructor reads the launch intent extras, fills
 * the form and wires the listeners; the rest expects the owning activity to pass on its lifecycle
 * calls, its activity results and the three event types. A new bottle, or an edit with a new
 * photo, is sent by first uploading the image; the upload event handler then queues a create or
 * edit job with the returned URL, and the create and edit handlers finish the activity with
 * RESULT_OK on a 200..399 status. A broadcast receiver, registered only between onResume and
 * onPause, shows a no-internet or no-GPS popup when connectivity or location providers change.
 */
package com.misavex.btlmsg.presenter.game.message

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Rect
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.support.constraint.ConstraintLayout
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView

import com.amplitude.api.Amplitude
import com.amplitude.api.Identify
import com.autofit.et.lib.AutoFitEditText
import com.misavex.btlmsg.R
import com.misavex.btlmsg.application.App
import com.misavex.btlmsg.application.LocalData
import com.misavex.btlmsg.model.entity.MessageBody
import com.misavex.btlmsg.model.events.ConfirmEditMessageEvent
import com.misavex.btlmsg.model.events.CreateBottleEvent
import com.misavex.btlmsg.model.events.SentBottleImgToServerEvent
import com.misavex.btlmsg.model.jobs.ConfirmEditMessage
import com.misavex.btlmsg.model.jobs.ConfirmEditMessageWithProgress
import com.misavex.btlmsg.model.jobs.CreateBottle
import com.misavex.btlmsg.model.jobs.SentImageToServer
import com.misavex.btlmsg.model.server.util.ConnectionHelper
import com.misavex.btlmsg.presenter.game.bottles.SwipePresenter
import com.misavex.btlmsg.view.module.game.message.CreateBottleMapActivity
import com.misavex.btlmsg.view.module.game.message.camera.CameraActivity
import com.misavex.btlmsg.view.util.dialog.LoadingDialog
import com.misavex.btlmsg.view.util.view.ButtonTypeface
import com.misavex.btlmsg.view.util.view.InterceptableConstraintLayout
import com.misavex.btlmsg.view.util.view.TextTypeface
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.squareup.picasso.Picasso
import com.theartofdev.edmodo.cropper.CropImage

import id.zelory.compressor.Compressor

import java.io.File

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import org.greenrobot.eventbus.EventBus

class CreateBottleMapPresenter(
    internal var activity: CreateBottleMapActivity,
    private val rootView: ConstraintLayout,
    private var scrollView: ScrollView,
    private var mainContainer: InterceptableConstraintLayout,
    private val imageView: ImageView,
    private var createBottleDescription: AutoFitEditText,
    private val descriptionBlock: LinearLayout,
    private val dropToSeaBlock: FrameLayout,
    private val setLocationBlock: FrameLayout,
    private val dropToSeaImage: ImageView,
    private val setLocationSetLocationImage: ImageView,
    private val content: ConstraintLayout,
    confirmLocationBtn: ButtonTypeface,
    cancelBtn: ImageView,
    private val noGPSPopup: ConstraintLayout,
    internal var noGPSBtn: ButtonTypeface,
    messageErrorTextLocation: TextTypeface,
    private val plusZoom: LinearLayout?,
    private val minusZoom: LinearLayout?,
    private val noInternetPopup: ConstraintLayout,
    private val title: TextTypeface,
    private var tutorialView: View,
    private var closeTutorialImage: TextTypeface,
    whoopsBlock: FrameLayout
) : SwipePresenter(activity, whoopsBlock) {

    private var mapView: MapView? = null
    private var currentLocation: Location? = null
    /**
     * Request code for the camera screen; onActivityResult only acts on results carrying this
     * code.
     */
    private val OPEN_CAMERA_REQUEST_CODE = 2222
    private var mapBoxMap: MapboxMap? = null
    /**
     * Null until showMyLocation first runs, which sets it to 17; later calls take the map's
     * current zoom instead.
     */
    private var mapZoomDimension: Double? = null
    /**
     * Camera target, updated on every camera change; stays null until the camera has moved at
     * least once, and then no location is sent.
     */
    private var centerLocation: LatLng? = null
    private var isChangeMessage = false
    private var messageBody: MessageBody? = null
    private var progress: LoadingDialog? = null
    /**
     * Multipart image built from the "path" extra or a camera result; null means no new photo,
     * which makes an edit skip the upload.
     */
    private var fileToUpload: MultipartBody.Part? = null
    /**
     * Set only by the confirm-location button, so a swipe-left send never attaches a location even
     * if the map was moved.
     */
    private var isSetLocation: Boolean = false
    /**
     * Zoom level the plus and minus buttons step from, kept apart from the live camera zoom.
     */
    private var userMapZoom: Double? = null
    private var intentFilter = IntentFilter()
    /**
     * Reacts to both connectivity and location-provider broadcasts; the actions come from
     * intentFilter, which onCreate fills.
     */
    private val actionReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent != null){
                if ((intent.action == ConnectivityManager.CONNECTIVITY_ACTION) || (intent.action == LocationManager.PROVIDERS_CHANGED_ACTION)){
                    // Waits one second before checking, so the checks read the settled state
                    // rather than the state during the change.
                    Handler().postDelayed({
                        if (ConnectionHelper().isOnline() && ConnectionHelper().isGPSConnect() && getLocationMode() == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY) {
                            showNoInternetPopup(false)
                            showNoGPSPopup(false)
                        }else{
                            // High-accuracy mode with GPS reported off, or location fully off,
                            // gets the "turn on" texts; any other mode (for example battery
                            // saving) gets the "improve" texts.
                            if (getLocationMode() == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY || getLocationMode() == Settings.Secure.LOCATION_MODE_OFF){
                                messageErrorTextLocation.text = activity.getString(R.string.popup_error_gps_text)
                                noGPSBtn.text = activity.getString(R.string.popup_error_gps_text_on_btn)
                            }else{
                                messageErrorTextLocation.text = activity.getString(R.string.popup_imrove_gps_text)
                                noGPSBtn.text = activity.getString(R.string.popup_error_gps_text_improve)
                            }
                            // Which check runs depends on the broadcast that arrived; both end up
                            // deciding which of the two popups is visible.
                            when (intent.action) {
                                LocationManager.PROVIDERS_CHANGED_ACTION ->
                                    gpsAction()
                                ConnectivityManager.CONNECTIVITY_ACTION ->
                                    internetAction()
                            }
                        }
                    },1000)
                }
            }
        }
    }

    /**
     * getExtra runs first so the image and description are filled before any listener can fire.
     */
    init {
        getExtra()
        initConfirmLocationBtn(confirmLocationBtn)
        initCancelBtn(cancelBtn)
        initNoGPSBtn(noGPSBtn)
        initDescriptionListener()
        imageView.setOnClickListener {
            createBottleDescription.isCursorVisible = false
            changeImage()
        }
    }

    fun getProgress() = progress
    fun setProgress(dialog: LoadingDialog?) {
        progress = dialog
    }

    fun getFileToUpload() = fileToUpload
    fun setFileToUpload(value: MultipartBody.Part?) {
        fileToUpload = value
    }

    /**
     * Reports a blocked swipe when more than 15% of the root view sits below the visible window
     * frame, typically the soft keyboard. Example: root height 2000 and r.bottom 1600 give a diff
     * of 400, above 300, so swipes are forbidden.
     */
    override val isForbid: Boolean get() {
        val r = Rect()

        rootView.getWindowVisibleDisplayFrame(r)

        val heightDiff = rootView.rootView.height - r.bottom
        return heightDiff > rootView.rootView.height * 0.15
    }

    private fun getExtra() {
        // May be null; the map callback in onCreate dereferences it.
        currentLocation =
                activity.intent.getParcelableExtra("currentlocation")
        isChangeMessage = activity.intent.getBooleanExtra("isChangeMessage", false)
        if (isChangeMessage){
            // Literal text, not a string resource, so it is not localized.
            title.text = "Change Bottle"
        }
        setImageViaPath(activity.intent.getStringExtra("path"))
        // In edit mode this body supplies the id used by both edit requests, so it has to be
        // present when isChangeMessage is true.
        messageBody = activity.intent.getParcelableExtra("body")
        setDataToField(messageBody)
    }

    private fun setDataToField(messageBody: MessageBody?) {
        if (messageBody != null){
            Picasso.get().load(messageBody!!.imageUrl).fit().into(imageView)
            createBottleDescription.setText(messageBody.description)
        }
    }

    private fun changeImage(){
        val intent = Intent(activity, CameraActivity::class.java)
        intent.putExtra("mode", CameraActivity.TYPE.CHANGE)
        activity.startActivityForResult(intent,OPEN_CAMERA_REQUEST_CODE)
    }

    private fun setImageViaPath(path : String?){
        // Empty, null or missing paths are ignored, leaving the current image and fileToUpload
        // unchanged.
        if (!(path.isNullOrEmpty()) && File(path).exists()){
            val newFile = File(path)
            // The upload part is built from the original file; the compressed copy at quality 75
            // is only used for display.
            setMultiPartBody(newFile)
            val compressedImageFile = Compressor(activity).setQuality(75).compressToFile(newFile)
            Picasso.get().load(compressedImageFile).fit().into(imageView)
        }
    }


    private fun setMultiPartBody(image : File){
        val requestFile = RequestBody.create(MediaType.parse("image/*"), image)
        fileToUpload = MultipartBody.Part.createFormData("image", image.getName(), requestFile)
    }

    private fun initDescriptionListener(){
        createBottleDescription.setOnClickListener {
            // Scrolls 50 px past the bottom of mainContainer so the description field stays in
            // view while typing.
            scrollView.smoothScrollTo(0,
                mainContainer.bottom + 50
            )
            createBottleDescription.isCursorVisible = true
            // Puts the cursor at the end of the existing text.
            createBottleDescription.setSelection(createBottleDescription.text.length)
        }
    }

    private fun initCancelBtn(cancelBtn: ImageView){
        cancelBtn.setOnClickListener {
            activity.setResult(Activity.RESULT_CANCELED)
            activity.finish()
        }
    }

    private fun initConfirmLocationBtn(confirmLocationBtn: ButtonTypeface){
        confirmLocationBtn.setOnClickListener {
            // Disabling the button keeps a second tap from queuing another upload or edit.
            confirmLocationBtn.isEnabled = false
            isSetLocation = true
            sentRequestSetLocation(centerLocation)
            Amplitude.getInstance().identify(Identify().add("Total_Bottle_With_Location_Created",1))
        }
    }

    fun onCreate(mapView: MapView, savedInstanceState: Bundle?) {
        // Only these two actions reach actionReceiver, and the receiver is registered in onResume.
        intentFilter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION)
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        this.mapView = mapView
        this.mapView!!.onCreate(savedInstanceState)

        // Requires the "currentlocation" extra; the callback dereferences it. showMyLocation then
        // sets userMapZoom to the zoom it moves the camera to (17).
        this.mapView!!.getMapAsync{map ->
            mapBoxMap = map
            userMapZoom = map.cameraPosition.zoom
            showMyLocation(currentLocation!!)
            initZoomBtn()
            initCameraChangeListener()
        }
    }

    private fun initZoomBtn() {
        initZoomMinus()
        initZoomPlus()
    }

    private fun initZoomMinus() {
        minusZoom?.setOnClickListener {
            // Limits stepping to the 11..19 range; from the start zoom of 17 the minus button
            // reaches 11 after six taps and plus reaches 19 after two.
            if (userMapZoom!! > 11) {
                userMapZoom = userMapZoom!! - 1
                // Animates over 600 ms; taps during the animation still step userMapZoom.
                mapBoxMap?.animateCamera(
                    CameraUpdateFactory.zoomTo(userMapZoom!!),
                    600
                )
            }
        }
    }

    private fun initZoomPlus() {
        plusZoom?.setOnClickListener {
            if (userMapZoom!! < 19) {
                userMapZoom = userMapZoom!! + 1
                mapBoxMap?.animateCamera(
                    CameraUpdateFactory.zoomTo(userMapZoom!!),
                    600
                )
            }
        }
    }

    /**
     * Always settles the internet popup first, then defers to gpsAction when GPS is not in
     * high-accuracy mode, so the GPS popup wins over the internet popup.
     */
    internal fun internetAction(){
        if (!ConnectionHelper().isOnline()){
            showNoInternetPopup(true)
        }else{
            showNoInternetPopup(false)
        }
        val locationMode = getLocationMode()
        if (ConnectionHelper().isGPSConnect() && (locationMode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY)){
            showNoGPSPopup(false)
        }else{
            // Hides the internet popup so only one popup shows; gpsAction will show the GPS one.
            showNoInternetPopup(false)
            gpsAction()
        }
    }

    /**
     * The two checks call each other only across opposite GPS states, so the chain stops after at
     * most one round: GPS fine here leads to internetAction, which finds GPS fine and does not
     * call back.
     */
    internal fun gpsAction(){
        if (ConnectionHelper().isGPSConnect() && (getLocationMode() == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY)){
            showNoGPSPopup(false)
            internetAction()
        }else{
            showNoGPSPopup(true)
            showNoInternetPopup(false)
        }
    }

    internal fun showNoInternetPopup(isShow : Boolean){
        if (isShow){
            noInternetPopup.visibility = View.VISIBLE
        }else{
            noInternetPopup.visibility = View.GONE
        }
    }

    internal fun showNoGPSPopup(isShow : Boolean){
        if (isShow){
            noGPSPopup.visibility = View.VISIBLE
        }else{
            noGPSPopup.visibility = View.GONE
        }
    }

    private fun initNoGPSBtn(noGPSBtn : ButtonTypeface){
        noGPSBtn.setOnClickListener{
            // Opens the system location settings; the popups update through the receiver when
            // providers change.
            activity.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
        }
    }

    fun getLocationMode() : Int{
        // Reads the secure location mode and compares it with the LOCATION_MODE_* constants in the
        // callers.
        return Settings.Secure.getInt(activity.getContentResolver(), Settings.Secure.LOCATION_MODE)
    }

    private fun initCameraChangeListener() {
        // Keeps centerLocation in step with the camera target, which the send methods read as the
        // chosen point.
        mapBoxMap?.setOnCameraChangeListener {
            centerLocation = mapBoxMap!!.cameraPosition.target
        }
    }

    private fun showMyLocation(currentLocation: Location){
        // On the first call the zoom is fixed at 17; later calls keep whatever zoom the user has.
        if (mapZoomDimension == null) {
            mapZoomDimension = 17.0
        } else {
            mapZoomDimension = mapBoxMap?.cameraPosition?.zoom
        }

        if (mapZoomDimension != null) {
            val mapZoomDimensionNotNull = mapZoomDimension as Double
            userMapZoom = mapZoomDimensionNotNull
            val position = CameraPosition.Builder()
                .target(LatLng(currentLocation.latitude, currentLocation.longitude)) // Sets the new camera position
                .zoom(mapZoomDimensionNotNull)
                .build()

            mapBoxMap?.animateCamera(CameraUpdateFactory.newCameraPosition(position))
        }
    }

    fun onStart() {
        // The activity, not this presenter, is registered as the subscriber, and it is
        // unregistered in onStop.
        EventBus.getDefault().register(activity)
        mapView?.onStart()
    }

    override fun onResume() {
        // The tutorial shows only once; the flag is cleared before showing, so it does not come
        // back on the next resume.
        if (LocalData.isFirstMessage){
            LocalData.isFirstMessage = false
            tutorialView.visibility = View.VISIBLE
            tutorialView.setOnClickListener {
                tutorialView.visibility = View.GONE
            }
            closeTutorialImage.setOnClickListener {
                tutorialView.visibility = View.GONE
            }
        }
        // Must stay paired with the unregister in onPause; registering twice or unregistering an
        // unregistered receiver fails.
        activity.registerReceiver(actionReceiver,intentFilter)
        mapView?.onResume()
    }

    override fun onPause() {
        mapView?.onPause()
        activity.unregisterReceiver(actionReceiver)
    }

    fun onStop() {
        EventBus.getDefault().unregister(activity)
        mapView?.onStop()
    }

    override fun onDestroy() {
        mapView?.onDestroy()
    }

    fun onLowMemory() {
        mapView?.onLowMemory()
    }

    fun onBackPressed(){
        createBottleDescription.isCursorVisible = false
    }

    override fun swipeUp() {}

    override fun swipeDown() {}

    override fun swipeRight() {
        // An empty description blocks sending and marks the description block with the error
        // background.
        if (createBottleDescription.text.length > 0){
            scrollView.visibility = View.GONE
            // Shows the map content instead of sending; the actual send happens from the
            // confirm-location button.
            content.visibility = View.VISIBLE
            Amplitude.getInstance().logEvent("Create With Location")
        }else{
            activity.setBaseViewPostion()
            showErrorDescriptionText()
        }

        // Runs after every swipe so both direction indicators return to their hidden, 0.7-scale
        // state.
        swipeInCenter()
    }

    override fun swipeLeft() {
        if (createBottleDescription.text.length > 0){
            scrollView.visibility = View.GONE
            Amplitude.getInstance().logEvent("Create Without Location")
            Amplitude.getInstance().identify(Identify().add("Total_Bottle_Without_Location_Created",1))

            sentRequestToSea()
        }else{
            activity.setBaseViewPostion()
            showErrorDescriptionText()
        }

        swipeInCenter()
    }

    private fun sentRequestToSea(){
        // New bottles always upload an image first; edits upload only when a new photo was picked,
        // otherwise they send the edited body directly.
        if (!isChangeMessage || fileToUpload != null) {
            sentImage()
        } else {
            sentChangeBottleRequest()
        }
    }

    /**
     * The location argument is not read; the point is taken from centerLocation when the request
     * is built.
     */
    private fun sentRequestSetLocation(location: LatLng?) {
        if (!isChangeMessage || fileToUpload != null){
            sentImage()
        }else{
            sentChangeBottleRequest()
        }
    }

    private fun sentImage() {
        // The runnable is stored as the current runnable before running. When offline only the
        // no-internet view is shown, and nothing is uploaded yet.
        setCurrentRunnable(Runnable {
            setProgress(
                LoadingDialog().takeIf { !getShowWarnings() })
            App.jobManager?.addJobInBackground(
                SentImageToServer(
                    fileToUpload!!,
                    progress,
                    activity.supportFragmentManager
                )
            )
        })

        if (!ConnectionHelper().isOnline()) {
            showNoInternetView()
        } else {
            getHandler().post(getCurrentRunnable())
        }
    }

    override fun moveDown(newTranslationY: Float) {
        
    }

    override fun moveRight(newTranslationX: Float) {
        setLocationBlock.alpha = 0f
        // Maps the drag distance to alpha and scale: 200 px gives 0.4 (scale held at 0.7), 400 px
        // gives 0.8, 600 px gives 1.2 (scale capped at 1).
        var newAlpha = (newTranslationX * 2) / 1000
        // The block alpha is set before clamping, so only the image scale is bounded to 0.7..1.
        dropToSeaBlock.alpha = newAlpha
        if (newAlpha > 1f){
            newAlpha = 1f
        }

        if (newAlpha < .7){
            newAlpha = .7f
        }

        dropToSeaImage.scaleX = newAlpha
        dropToSeaImage.scaleY = newAlpha
    }

    override fun moveLeft(newTranslationX: Float) {
        dropToSeaBlock.alpha = 0f
        // Same mapping as moveRight with the sign flipped, because a left drag has negative
        // translation: -400 px gives 0.8.
        var newAlpha = (newTranslationX * -2)/1000
        setLocationBlock.alpha = newAlpha
        if (newAlpha > 1f){
            newAlpha = 1f
        }

        if (newAlpha < .7){
            newAlpha = .7f
        }

        setLocationSetLocationImage.scaleX = newAlpha
        setLocationSetLocationImage.scaleY = newAlpha
    }

    override fun swipeInCenter(){
        setLocationBlock.alpha = 0f
        setLocationSetLocationImage.scaleX = .7f
        setLocationSetLocationImage.scaleY = .7f

        dropToSeaBlock.alpha = 0f
        dropToSeaImage.scaleX = .7f
        dropToSeaImage.scaleY = .7f
    }

    private fun showErrorDescriptionText(){
        descriptionBlock.background =
                ContextCompat.getDrawable(activity, R.drawable.error_description_create_message)
    }

    public fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?){
        if (requestCode == OPEN_CAMERA_REQUEST_CODE && resultCode == Activity.RESULT_OK){
            // The result is read with the cropper's helper, and its URI is turned into a file path
            // before use.
            val result = CropImage.getActivityResult(data)
            if (resultCode == Activity.RESULT_OK) {
                setImageViaPath(getRealPathFromURIPath(result.uri!!,activity))
            }
        }
    }

    fun onMessageEventSentImageToServer(event: SentBottleImgToServerEvent) {
        // Dismisses the dialog on any failure, including a null response, whose code is null and
        // so outside the range; on success it stays open while the follow-up create or edit runs.
        if (event.response?.code() !in 200..399) progress?.dismiss()
        if (event.response == null){
            showWhoopsView()
        }else {
            // Codes outside 200..599 fall through without a whoops view, though the dialog is
            // already dismissed.
            when (event?.response?.code()) {
                in 200..399 -> {
                    hideWarningView()
                    if (isChangeMessage){
                        // Edits take the uploaded image URL; the returned body and its url are
                        // assumed non-null here.
                        sentChangeBottleRequest(event.response?.body()?.url!!)
                    }else {
                        sentCreateBottleRequest(event.response?.body()?.url!!)
                    }
                }
                in 400..499 -> {
                    showWhoopsView()
                }
                in 500..599 -> {
                    showWhoopsView()
                }
            }
        }
    }

    private fun sentChangeBottleRequest(url: String) {
        var location: MessageBody.Location? = null
        // The location is attached only after the confirm button was used and the camera has
        // moved; otherwise the edit sends a null location, clearing any earlier one.
        if (centerLocation != null && isSetLocation) {
            location = MessageBody.Location(centerLocation!!.latitude, centerLocation!!.longitude)
        }

        messageBody?.description = createBottleDescription.text.toString()
        messageBody?.imageUrl = url
        messageBody?.location = location

        // Posts the edit with no progress dialog; the dialog from the upload stays until
        // onMessageEventChangeBottle dismisses it.
        App.jobManager?.addJobInBackground(ConfirmEditMessage(messageBody!!.id.toString(), messageBody!!))
    }

    private fun sentChangeBottleRequest() {
        var location: MessageBody.Location? = null
        if (centerLocation != null && isSetLocation) {
            location = MessageBody.Location(centerLocation!!.latitude, centerLocation!!.longitude)
        }
        // An edit without a new photo keeps the existing imageUrl from the body extra.
        messageBody?.location = location
        messageBody?.description = createBottleDescription.text.toString()

        setCurrentRunnable(Runnable {
            setProgress(
                LoadingDialog().takeIf { !getShowWarnings() })
            // Read again when the runnable runs, so a later post sends the description as it is
            // then.
            messageBody?.description = createBottleDescription.text.toString()
            App.jobManager?.addJobInBackground(ConfirmEditMessageWithProgress(messageBody!!.id.toString(), messageBody!!, progress, activity.supportFragmentManager))
        })

        // Same offline handling as sentImage: the stored runnable is not run while offline.
        if (!ConnectionHelper().isOnline()) {
            showNoInternetView()
        } else {
            getHandler().post(getCurrentRunnable())
        }
    }

    private fun sentCreateBottleRequest(url: String) {
        var location: MessageBody.Location? = null

        if (centerLocation != null && isSetLocation) {
            location = MessageBody.Location(centerLocation!!.latitude, centerLocation!!.longitude)
        }

        // A null id marks a new bottle; the server response decides success in
        // onMessageEventCreateBottle.
        val messageBodyReq =
            MessageBody(null, createBottleDescription.text.toString(), url, location)

        App.jobManager?.addJobInBackground(CreateBottle(messageBodyReq))
    }

    fun onMessageEventChangeBottle(event: ConfirmEditMessageEvent) {
        // Dismissed first in every case, closing the dialog from the upload or the direct edit.
        progress?.dismiss()
        if (event.response == null){
            showWhoopsView()
        }else {
            // Only a 200..399 status closes the screen with RESULT_OK; 4xx and 5xx show the whoops
            // view and keep the form for another attempt.
            when (event.response?.code()) {
                in 200..399 -> {
                    Amplitude.getInstance().logEvent("Edit Confirm")
                    hideWarningView()
                    activity.setResult(Activity.RESULT_OK)
                    activity.finish()
                }
                in 400..499 -> {
                    showWhoopsView()
                }
                in 500..599 -> {
                    showWhoopsView()
                }
            }        }
    }

    fun onMessageEventCreateBottle(event: CreateBottleEvent) {
        // Closes the dialog left open since the upload succeeded.
        progress?.dismiss()
        if (event.response == null){
            showWhoopsView()
        }else {
            when (event.response?.code()) {
                in 200..399 -> {
                    hideWarningView()
                    // Counts the created bottle for the user profile before the screen closes with
                    // RESULT_OK.
                    Amplitude.getInstance().identify(Identify().add("Total_Bottle_Created",1))
                    activity.setResult(Activity.RESULT_OK)
                    activity.finish()
                }
                in 400..499 -> {
                    showWhoopsView()
                }
                in 500..599 -> {
                    showWhoopsView()
                }
            }        }
    }
}
