/*
 * Runs the map screen: it mirrors the host activity's lifecycle into the Mapbox MapView, tracks
 * the device location, draws bottle markers from each UpdateLocationEvent reply and turns a marker
 * tap into an open-bottle job whose reply opens a discount screen. onCreate asks for the map
 * asynchronously, and onMapReady, once location permission is granted and GPS is on, runs
 * initManagers to start the location engine, location component, compass sensors and the map
 * listeners. Each location fix moves the user marker, and a 30-second timer limits how often the
 * location is handed to UpdateMyLocationRunnable. The reply's bottle list is diffed against the
 * previous one, so only changed markers are added or removed. Shared flags such as
 * startNavigation, isProblemsConnection and lastInternetRequest tie together the compass camera,
 * the error popups and the retry paths.
 */
package com.misavex.btlmsg.presenter.game.map

import android.Manifest
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.provider.Settings
import android.support.annotation.RequiresApi
import android.support.constraint.ConstraintLayout
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.view.View
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.Toast

import com.amplitude.api.Amplitude
import com.amplitude.api.Identify
import com.draradex.android.sdk.DraradexSdkRuntimeException
import com.draradex.android.sdk.location.DraradexLocationProviderApi
import com.misavex.btlmsg.R
import com.misavex.btlmsg.application.App
import com.misavex.btlmsg.application.LocalData
import com.misavex.btlmsg.model.entity.Bottle
import com.misavex.btlmsg.model.entity.BottleLocation
import com.misavex.btlmsg.model.entity.DiscountEntity
import com.misavex.btlmsg.model.events.GetPhoneEvent
import com.misavex.btlmsg.model.events.OpenBottleEvent
import com.misavex.btlmsg.model.events.UpdateLocationEvent
import com.misavex.btlmsg.model.events.UserGetBalanceEvent
import com.misavex.btlmsg.model.jobs.GetPhoneNumber
import com.misavex.btlmsg.model.jobs.GetUserBalance
import com.misavex.btlmsg.model.jobs.OpenBottle
import com.misavex.btlmsg.model.server.util.ConnectionHelper
import com.misavex.btlmsg.presenter.game.map.util.LatLngEvaluator
import com.misavex.btlmsg.presenter.game.map.util.PopupHelper
import com.misavex.btlmsg.push.receiver.BottleGeofenceEventReceiver
import com.misavex.btlmsg.view.module.game.bottles.MisaVexActivity
import com.misavex.btlmsg.view.module.game.bottles.discount.BottleDiscountActivity
import com.misavex.btlmsg.view.module.game.map.MapActivity
import com.misavex.btlmsg.view.module.game.message.camera.CameraActivity
import com.misavex.btlmsg.view.module.start_app.onboarding.BackGroundModeFaqActivity
import com.misavex.btlmsg.view.module.start_app.register.RegisterActivity
import com.misavex.btlmsg.view.util.dialog.LoadingDialog
import com.misavex.btlmsg.view.util.manager.WarningViewManager
import com.misavex.btlmsg.view.util.view.ButtonTypeface
import com.misavex.btlmsg.view.util.view.TextTypeface
import com.mapbox.android.core.location.LocationEngine
import com.mapbox.android.core.location.LocationEngineListener
import com.mapbox.android.core.location.LocationEnginePriority
import com.mapbox.android.core.location.LocationEngineProvider
import com.mapbox.android.core.permissions.PermissionsListener
import com.mapbox.android.core.permissions.PermissionsManager
import com.mapbox.mapboxsdk.Mapbox
import com.mapbox.mapboxsdk.annotations.Icon
import com.mapbox.mapboxsdk.annotations.IconFactory
import com.mapbox.mapboxsdk.annotations.Marker
import com.mapbox.mapboxsdk.annotations.MarkerOptions
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.location.LocationComponent
import com.mapbox.mapboxsdk.location.LocationComponentOptions
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback


import me.leolin.shortcutbadger.ShortcutBadger

import org.greenrobot.eventbus.EventBus

import timber.log.Timber

/**
 * Constructor views typed as nullable are null-checked before a listener is attached; the non-null
 * ones are the popups and labels that other methods show, hide and animate. The class itself
 * serves as the map-ready, marker-click and map-click callback for Mapbox.
 */
class MapPresenter(activity: MapActivity?,
                   settingBtn: ImageView?,
                   navigatorBtn: ImageView?,
                   walletBtn: ImageView?,
                   coin: TextTypeface?,
                   whoopsContainer: FrameLayout?,
                   plusZoom: LinearLayout?,
                   minusZoom: LinearLayout?,
                   myMessagesBtn: ImageView?,
                   createMessageBtn: ImageView?,
                   noBottlesCircle: FrameLayout,
                   noBottlesImageView: FrameLayout,
                   noGPSPopup: ConstraintLayout,
                   noGPSBtn: ButtonTypeface,
                   messageErrorTextLocation: TextTypeface,
                   noInternetPopup: RelativeLayout,
                   errorInternetInfoBlock: ConstraintLayout,
                   errorInternetOkBtn: ButtonTypeface,
                   errorInternetProgress: ProgressBar,
                   animationText: TextTypeface
) : OnMapReadyCallback,
        MapboxMap.OnMarkerClickListener,
        MapboxMap.OnMapClickListener {

    /** Activity element */
    private var activity: MapActivity? = activity
    private val settingBtn: ImageView? = settingBtn
    private val navigatorBtn: ImageView? = navigatorBtn
    private val walletBtn: ImageView? = walletBtn
    private val coin: TextTypeface? = coin
    /**
     * Holds the error view: showWhoopsView empties and refills it on every call, and
     * hideWhoopsView empties it when hiding.
     */
    private var whoopsContainer: FrameLayout? = whoopsContainer
    private val plusZoom: LinearLayout? = plusZoom
    private val minusZoom: LinearLayout? = minusZoom
    private val myMessagesBtn: ImageView? = myMessagesBtn
    private val noBottlesCircle: FrameLayout = noBottlesCircle
    private val noBottlesImageView: FrameLayout = noBottlesImageView
    private val noGPSPopup: ConstraintLayout = noGPSPopup
    private val noGPSBtn: ButtonTypeface = noGPSBtn
    private var messageErrorTextLocation: TextTypeface = messageErrorTextLocation
    private val noInternetPopup: RelativeLayout = noInternetPopup
    private val errorInternetInfoBlock: ConstraintLayout = errorInternetInfoBlock
    private val errorInternetProgress: ProgressBar = errorInternetProgress
    /**
     * Label animated by startPlusFiveAnimation each time a discount screen returns to the map.
     */
    private val animationText: TextTypeface = animationText
    /** Base data */
    private var progress: LoadingDialog? = null
    /**
     * Handler() binds to the Looper of the constructing thread, so every runnable posted through
     * it runs on that thread, which must have a Looper.
     */
    private val handler = Handler()
    /**
     * Latest network-dependent action, overwritten by startCheckAuthStatus, onMapReady and
     * updateMyLocation; the whoops retry button and afterRecoveryAction post whichever action was
     * stored last.
     */
    internal var lastInternetRequest: Runnable? = null
    /**
     * Run once by the delayed task from initNoInternetBtn; showNoInternetPopup(false) clears it.
     */
    internal var retryRequest: Runnable? = null
    /**
     * Set whenever the GPS or internet popup is shown; while true, showMyPosition skips marker and
     * camera work, and only afterRecoveryAction sets it back to false.
     */
    private var isProblemsConnection: Boolean = false
    /**
     * Arms a two-second window in onBackPressed; a second press inside it finishes the task stack.
     */
    private var doubleBackToExitPressedOnce: Boolean = false
    private var intentFilter: IntentFilter = IntentFilter()
    private var popupHelper: PopupHelper? = null
    /**
     * Gates the no-bottles animation: true at start, after a non-empty bottle list and in
     * onDestroy, false once the animation ends, so repeated empty replies replay it only after
     * bottles have shown again.
     */
    private var isActivityWasDestroyed: Boolean = true
    /**
     * One-shot permission to send the next fix, set by onResume and by the timer's onFinish and
     * consumed by onLocationChanged.
     */
    private var isSendUserLocation: Boolean = false

    /** Mapbox element*/
    private var mapView: MapView? = null
    /**
     * Null until onMapReady; every map call uses ?. so calls made earlier do nothing.
     */
    internal var mapBoxMap: MapboxMap? = null
    /**
     * Its title "user" is how onMarkerClick tells it apart from bottle markers.
     */
    private var userMarker: Marker? = null
    /**
     * Bottle markers whose titles are bottle ids as strings; getMarkerById finds them by that
     * title, and cleanMap sets the list back to null.
     */
    private var bottleMarkers: ArrayList<Marker>? = null
    /**
     * Marker last tapped; removeMarker deletes it from the map and from bottleMarkers after the
     * discount screen returns.
     */
    private var selectBottleMarker: Marker? = null
    /**
     * Null means no fix has been shown yet: showMyPosition then uses 17.0, and afterwards the
     * map's current zoom, so a zoom the user picked survives later fixes.
     */
    private var mapZoom: Double? = null
    /**
     * Zoom the plus and minus buttons step by 1, kept between 11 and 19; showMyPosition overwrites
     * it from mapZoom on each fix.
     */
    private var userMapZoom: Double? = 17.0
    /**
     * Duration in milliseconds of each compass-driven camera animation.
     */
    val mapCameraAnimationMillisecondsSpeed = 200
    /**
     * True only until the first showMyPosition call, which centres the camera once; cleanMap sets
     * it back so the next fix centres again.
     */
    private var isNavigateCameraToMarker: Boolean = true
    private var selectBottleId: String? = null
    private var locationEngine: LocationEngine? = null
    private var locationComponent: LocationComponent? = null
    private var permissionsManager: PermissionsManager? = null
    /** Logic base data */
    private var bottleIsOpen: Boolean = true
    /**
     * Bottle list from the latest successful location reply.
     */
    private var bottleLocations: ArrayList<BottleLocation>? = null
    /**
     * List drawn by the previous showBottleToMap call, the base for the next diff; null forces a
     * full redraw.
     */
    private var oldBottleLocations: ArrayList<BottleLocation>? = null
    /**
     * Built from the activity reference held when the presenter is constructed.
     */
    private var warningManager: WarningViewManager? = WarningViewManager(this.activity)
    private var sensorControl: SensorControl? = null
    private var sensorManager: SensorManager? = null
    /**
     * Low-pass filtered accelerometer vector; stays null until the first reading, which
     * getRotationMatrix needs before it can run.
     */
    private var gravityArray: FloatArray? = null
    /**
     * Low-pass filtered magnetic vector, with the same null-until-first-reading rule as
     * gravityArray.
     */
    private var magneticArray: FloatArray? = null
    /**
     * Decoded once, on the first showBottleToMap call, and shared by every bottle marker.
     */
    private var bottleIcon: Icon? = null
    /**
     * 30-second countdown with one-second ticks; it is started by onResume and after each sent
     * location, and cancelled in onPause, onStop, onDestroy and cleanMap.
     */
    private var sendLocationTimer: CountDownTimer? = null
    /** Discount */
    private var discountObj : DiscountEntity? = null
    /** Cur Location */
    internal var currentLocation: Location? = null

    /**
     * Properties declared below this block (sensorListener, locationEngineListener,
     * permissionsListener, actionReceiver, startNavigation) are still uninitialized while it runs;
     * the calls here only attach listeners and a delayed task that read them later.
     */
    init {
        initSettingsBtn()
        initNavigatorBtn()
        initLikes()
        initSendLocationTimer()
        initMyMessages()
        initCreateMessage(createMessageBtn)
        initNoGPSBtn(this.noGPSBtn)
        initNoInternetBtn(errorInternetOkBtn)
    }

    /**
     * Does nothing until a location exists, because the camera screen receives it. The user goes
     * on only when camera, write-storage and read-storage permissions are all granted already;
     * otherwise the permission answer comes back through onRequestPermissionsResult, which calls
     * startCheckAuthStatus.
     */
    private fun initCreateMessage(createMessageBtn: ImageView?) {
        if (createMessageBtn != null) {
            createMessageBtn.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    Amplitude.getInstance().logEvent("New Bottle")
                    if (currentLocation != null) {
                        // requestPermissions is asynchronous, so the checks below still see the
                        // state from before the user answers the dialog.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            checkCameraPermission()
                        }
                        if(activity != null && (activity!!.checkCallingOrSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)) {
                            if(activity != null && activity!!.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                                if(activity != null && activity!!.checkCallingOrSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                                    startCheckAuthStatus()
                                }
                            }
                        }
                    }
                }
            })
        }
    }

    private fun initSettingsBtn() {
        if (settingBtn != null) {
            settingBtn.setOnClickListener(SettingsButtonClickListener(this))
        }
    }

    private fun initNavigatorBtn() {
        if (navigatorBtn != null) {
            navigatorBtn.setOnClickListener(NavigatorButtonClickListener(this))
        }
    }

    /**
     * Toggles compass mode. isNavStart flips at once, but startNavigation changes only when the
     * left or right animation ends, so the sensor camera starts after the enter animation and
     * stops after the exit one.
     */
    internal fun startAnimationNavBtn(navigatorBtn: ImageView) {
        val animLeft = AnimationUtils.loadAnimation(Mapbox.getApplicationContext(), R.anim.map_activity_navigator_btn_left_anim)
        animLeft.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(animation: Animation?) {
            }

            override fun onAnimationEnd(animation: Animation?) {
                startNavigation = true
            }

            override fun onAnimationStart(animation: Animation?) {
            }
        })
        val animRight = AnimationUtils.loadAnimation(Mapbox.getApplicationContext(), R.anim.map_activity_navigator_btn_right_anim)
        animRight.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(animation: Animation?) {
            }

            override fun onAnimationEnd(animation: Animation?) {
                startNavigation = false
            }

            override fun onAnimationStart(animation: Animation?) {
            }
        })
        // isNavStart false means compass mode is off: show the filled icon and play the enter
        // animation; otherwise restore the plain icon and play the exit one.
        if (!isNavStart) {
            navigatorBtn.setImageDrawable(ContextCompat.getDrawable(activity!!, R.drawable.ic_map_navigation_filled_btn))
            navigatorBtn.startAnimation(animLeft)
            isNavStart = true
        } else {
            navigatorBtn.setImageDrawable(ContextCompat.getDrawable(activity!!, R.drawable.ic_map_navigation_btn))
            navigatorBtn.startAnimation(animRight)
            isNavStart = false
        }

    }

    private fun initLikes() {
        if (walletBtn != null) {
            walletBtn.setOnClickListener(LikesButtonClickListener(this))
        }
    }

    /**
     * onFinish only raises isSendUserLocation; the timer does not restart itself.
     * onLocationChanged restarts it after sending, so with fixes every 2 s a location goes out
     * roughly every 30 s.
     */
    private fun initSendLocationTimer() {
        sendLocationTimer = object : CountDownTimer(30000, 1000) {
            override fun onFinish() {
                Timber.log(1, "timer  % set update location true")
                isSendUserLocation = true
            }

            override fun onTick(millisUntilFinished: Long) {
                Timber.i("Timer left send location = " + millisUntilFinished / 1000)
            }

        }
    }

    private fun initMyMessages() {
        if (myMessagesBtn != null) {
            myMessagesBtn.setOnClickListener(MyMessagesButtonClickListener(this))
        }
    }

    /**
     * An unauthorised user first gets a phone-number job whose GetPhoneEvent reply in
     * onMessageEvent opens either the camera or the register screen. Offline, only the no-internet
     * popup shows, and the stored runnable waits in lastInternetRequest for a retry.
     */
    private fun startCheckAuthStatus() {
        if (!LocalData.isAuthSuccess) {
            lastInternetRequest = object : Runnable {
                override fun run() {
                    hideWhoopsView()
                    App.jobManager?.addJobInBackground(GetPhoneNumber())
                }
            }
            if (!ConnectionHelper().isOnline()) {
                showNoInternetPopup(true)
            } else {
                handler.post(lastInternetRequest)
            }
        } else {
            startCameraActivity()
        }
    }

    /**
     * The camera screen gets the current location under "currentlocation" and the CREATE mode
     * under "mode".
     */
    private fun startCameraActivity() {
        val intent = Intent(activity, CameraActivity::class.java)
        val bundle = Bundle()
        bundle.putParcelable("currentlocation", currentLocation)
        bundle.putSerializable("mode", CameraActivity.TYPE.CREATE)
        intent.putExtras(bundle)
        activity?.startActivity(intent)
    }

    /**
     * A camera-request answer restarts the auth check when the first result is granted; the call
     * at the end always passes the answer on, so location-permission results reach
     * permissionsListener.
     */
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == MapActivity.CAMERA_REQUEST) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                var isPermissionSuccess = false
                for (i in permissions.indices) {
                    isPermissionSuccess = grantResults[i] == PackageManager.PERMISSION_GRANTED
                }
                if (isPermissionSuccess) {
                    startCheckAuthStatus()
                }
            }
        }

        permissionsManager?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * 3333 is the request code startRegisterActivity uses, so a successful registration goes
     * straight on to the camera.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 3333 && resultCode == Activity.RESULT_OK) {
            startCameraActivity()
        }

        // Runs for any result code, both after a tapped bottle and after openDiscountCard;
        // removeMarker does nothing when no bottle marker is selected.
        if (requestCode == OPEN_BOTTLE_DISCOUNT_REQUEST_CODE) {
            Timber.i("Open bottle discount complete")
            startPlusFiveAnimation()
            removeMarker()
        }

        // The wallet's location button returns a saved discount; the popup offers to open its card.
        if (requestCode == OPEN_WALLET_REQUEST_CODE && resultCode == Activity.RESULT_OK && data?.hasExtra("discount") == true) {
            discountObj = data.getParcelableExtra("discount")
            popupHelper?.showOpenDiscountPopup()
        }
    }

    /**
     * Fades the label in and lifts it 40 px over 400 ms, then hands over to endAnimation.
     */
    private fun startPlusFiveAnimation() {
        animationText.animate()
                .alpha(1f)
                .translationY(-40f)
                .setDuration(400)
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator?) {
                        super.onAnimationStart(animation)
                        endAnimation()
                    }
                })
    }

    /**
     * Waits 500 ms and fades out over 300 ms, then puts translationY back to 0 so the next run
     * starts from the resting position.
     */
    private fun endAnimation() {
        animationText.animate()
                .alpha(0f)
                .setStartDelay(500)
                .setDuration(300)
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator?) {
                        super.onAnimationStart(animation)
                        animationText.translationY = 0f
                        animationText.alpha = 0f
                    }
                })
    }


    /*
     * LifeCycle
     */

    fun onCreate(mapView: MapView, savedInstanceState: Bundle?) {
        // Records as a user property whether background mode is on.
        Timber.i("mapbox isCreate")
        val identify = if (LocalData.isBackgroundMode) {
            Identify()
                    .set("Background_Permission", "granted")
        } else {
            Identify()
                    .set("Background_Permission", "not granted")
        }
        registerReceiver()
        Amplitude.getInstance().identify(identify)
        intentFilter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION)
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        // Counts this entry before the map loads, because showMyPosition reads the counter on the
        // first fix.
        saveToPreferenceEnter()
        // Created before the map so the back key and the wallet result can use the popups at once.
        popupHelper = PopupHelper(activity, this, navigatorBtn)
        this.mapView = mapView
        this.mapView?.onCreate(savedInstanceState)
        // Mapbox calls onMapReady on this object when the map is ready.
        this.mapView?.getMapAsync(this)
    }

    /**
     * Raises the stored entry count only while it is below 3, so it stops at 3; showMyPosition
     * opens the background-mode FAQ while it equals 2.
     */
    private fun saveToPreferenceEnter() {
        var gameNumber = LocalData.getEnterToAGameNumber()
        if (gameNumber < 3){
            LocalData.setEnterToAGameNumber(++gameNumber)
        }
    }

    /**
     * Also called in onResume; onStop unregisters.
     */
    private fun registerReceiver() {
        activity?.registerReceiver(actionReceiver, intentFilter)
    }

    /**
     * With location permission, initManagers is stored as lastInternetRequest and posted only when
     * GPS is on; without GPS nothing starts until afterRecoveryAction or the whoops retry posts
     * it. Without permission, PermissionsManager asks, and permissionsListener runs initManagers
     * on a grant.
     */
    override fun onMapReady(mapboxMap: MapboxMap?) {
        mapBoxMap = mapboxMap
        mapBoxMap?.addOnMapClickListener(this)
        if (PermissionsManager.areLocationPermissionsGranted(activity)) {
            lastInternetRequest = object : Runnable {
                override fun run() {
                    initManagers()
                }
            }
            if (activity != null && checkGps()) {
                handler.post(lastInternetRequest)
            }
        } else {
            permissionsManager = PermissionsManager(permissionsListener)
            permissionsManager?.requestLocationPermissions(activity)
        }
    }

    /**
     * Dragging the map leaves compass mode: it plays the exit animation and stops the sensor
     * camera at once instead of waiting for the animation to end.
     */
    private fun initMapOnScrollListener() {
        mapBoxMap?.addOnScrollListener(object : MapboxMap.OnScrollListener {
            override fun onScroll() {
                if (startNavigation) {
                    navigatorBtn?.let { startAnimationNavBtn(it) }
                    startNavigation = false
                }
            }
        })
    }

    /**
     * Needs mapBoxMap from onMapReady. The engine must exist before the location component, which
     * is activated with it; engine, component and sensor setup are guarded by null checks when
     * this runs again after a retry.
     */
    internal fun initManagers() {
        initLocationEngine()
        initLocationComponent()
        initSensorManager()
        initMapBoxCamera()
        initMarkerClickListener()
        initMapOnScrollListener()
        initZoomBtn()
    }

    /**
     * Runs from initManagers and from every onResume, because onPause unregisters the listener. A
     * device missing the accelerometer or the magnetometer loses the navigator button, since
     * compass mode needs both.
     */
    private fun initSensorManager() {
        if (sensorManager == null) {
            sensorManager = activity?.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        }
        if (sensorControl == null) {
            sensorControl = SensorControl(sensorManager!!)
        }
        if (sensorControl!!.accelerometer != null && sensorControl!!.magnetic != null) {
            sensorManager?.registerListener(sensorListener, sensorControl!!.accelerometer, SensorManager.SENSOR_DELAY_GAME)
            sensorManager?.registerListener(sensorListener, sensorControl!!.magnetic, SensorManager.SENSOR_DELAY_GAME)
        } else {
            navigatorBtn?.visibility = View.GONE
        }
    }

    private fun initMarkerClickListener() {
        mapBoxMap?.setOnMarkerClickListener(this)
    }

    private fun initZoomBtn() {
        initZoomMinus()
        initZoomPlus()
    }

    /**
     * Ignored in compass mode. Each tap lowers the zoom by one level down to 11 and animates over
     * 700 ms, e.g. 17 goes to 16.
     */
    private fun initZoomMinus() {
        if (minusZoom != null) {
            minusZoom.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    if (!startNavigation) {
                        if (userMapZoom!! > 11.0) {
                            userMapZoom = userMapZoom!! - 1
                            mapBoxMap?.animateCamera(CameraUpdateFactory.zoomTo(userMapZoom!!), 700)
                        }
                    }
                }
            })
        }
    }

    /**
     * Ignored in compass mode; raises the zoom by one level up to 19, e.g. 17 then 18 then 19,
     * after which further taps do nothing.
     */
    private fun initZoomPlus() {
        if (plusZoom != null) {
            plusZoom.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    if (!startNavigation) {
                        if (userMapZoom!! < 19.0) {
                            userMapZoom = userMapZoom!! + 1
                            mapBoxMap?.animateCamera(CameraUpdateFactory.zoomTo(userMapZoom!!), 700)
                        }
                    }
                }
            })
        }
    }

    private fun initMapBoxCamera() {
        mapBoxMap?.setOnCameraChangeListener(CameraChangeListener)
    }

    /**
     * Builds the engine only once: high accuracy, fixes every 2 s and at most every 1 s. activate
     * leads to locationEngineListener.onConnected. checkPermission only logs, so the update
     * request is made either way.
     */
    private fun initLocationEngine() {
        if (locationEngine == null) {
            locationEngine = LocationEngineProvider(Mapbox.getApplicationContext()).obtainBestLocationEngineAvailable()
            locationEngine?.addLocationEngineListener(locationEngineListener)
            locationEngine?.priority = LocationEnginePriority.HIGH_ACCURACY
            locationEngine?.interval = 2000
            locationEngine?.fastestInterval = 1000
            locationEngine?.activate()
            checkPermission()
            locationEngine?.requestLocationUpdates()
        }
    }


    /**
     * Uses the same engine as the presenter, so the map's location dot follows the same fixes;
     * activation needs a non-null activity.
     */
    private fun initLocationComponent() {
        if (locationComponent == null) {
            Timber.i("initLocationComponent")
            locationComponent = mapBoxMap?.locationComponent
            checkPermission()
            locationComponent?.activateLocationComponent(activity!!, locationEngine, getLocationComponentOptions())
            locationComponent?.isLocationComponentEnabled = true
        }
    }

    /**
     * The same stub drawable serves as foreground, background and bearing image; stale state is
     * off, so the dot never changes look on old fixes, and its zoom range ends at 19, matching the
     * plus button's cap.
     */
    private fun getLocationComponentOptions(): LocationComponentOptions {
        return LocationComponentOptions.builder(activity)
                .foregroundDrawable(R.drawable.stub_map_user_location_background)
                .backgroundDrawable(R.drawable.stub_map_user_location_background)
                .enableStaleState(false)
                .elevation(0f)
                .minZoom(0.0)
                .maxZoom(19.0)
                .bearingDrawable(R.drawable.stub_map_user_location_background)
                .accuracyAlpha(0.15f)
                .accuracyColor(Color.parseColor("#004882C6"))
                .trackingInitialMoveThreshold(100f)
                .build()
    }


    /**
     * Explanation requests are ignored. A grant runs initManagers directly, without the GPS check
     * onMapReady makes.
     */
    private val permissionsListener = object : PermissionsListener {
        override fun onExplanationNeeded(permissionsToExplain: List<String>) {}
        override fun onPermissionResult(granted: Boolean) {
            if (granted) {
                initManagers()
            }
        }
    }

    /**
     * Reuses a single LoadingDialog; the job gets the fragment manager to show it, and
     * onMessageEventOpenBottle dismisses it when the reply arrives.
     */
    @Suppress("SameParameterValue")
    private fun openBottle(bottleID: String) {
        if (progress == null) {
            progress = LoadingDialog()
        }
        App.jobManager?.addJobInBackground(OpenBottle(bottleID, progress, activity?.supportFragmentManager))
    }

    /**
     * discountObj comes from the wallet result in onActivityResult. The screen opens with the same
     * request code as a tapped bottle, so its return also plays the +5 animation.
     */
    internal fun openDiscountCard() {
        popupHelper?.hideOpenDiscountButtonPopup()
        val intent = Intent(activity, BottleDiscountActivity::class.java)
        intent.putExtra("discount", discountObj)
        intent.putExtra(ARG_DISCOUNT_ID, discountObj?.id)
        intent.putExtra(ARG_DISCOUNT_OPEN_IN_MAP, true)
        activity?.startActivityForResult(intent, OPEN_BOTTLE_DISCOUNT_REQUEST_CODE)

    }

    /**
     * The runnable is stored before the connectivity check, so when offline or without GPS it is
     * kept for the whoops retry or afterRecoveryAction instead of being lost.
     */
    private fun updateMyLocation(location: Location) {
        Timber.log(1, "location%updateMyLocation")
        lastInternetRequest = UpdateMyLocationRunnable(location)
        if (ConnectionHelper().isOnline() && ConnectionHelper().isGPSConnect()) {
            handler.post(lastInternetRequest)
        }
    }

    /**
     * A 2xx or 3xx reply refreshes the coin balance and hides the error view; a non-empty list
     * redraws the bottles and sets the launcher badge, and an empty or null list clears every
     * bottle and shows the no-bottles popup. Other codes outside 200 to 599 change nothing.
     */
    internal fun onMessageEventUpdateLocation(event: UpdateLocationEvent) {
        if (activity != null) {
            if (event.response == null) {
                showWhoopsView()
            } else {
                when (event.response?.code()) {
                    in 200..399 -> {
                        initGetUserCoinBalance()
                        hideWhoopsView()
                        bottleLocations = event.response?.body()
                        if (bottleLocations != null && bottleLocations!!.isNotEmpty()) {
                            // Re-arms the no-bottles animation for the next empty reply.
                            isActivityWasDestroyed = true
                            noBottlesImageView.visibility = View.GONE
                            // Sets the launcher icon badge to the number of bottles, e.g. 3
                            // bottles gives a badge of 3.
                            ShortcutBadger.applyCount(activity, bottleLocations!!.size)
                            showBottleToMap(bottleLocations!!)
                            // each bottle near the user becomes a geofence: entering it notifies through BottleGeofenceEventReceiver
                            try {
                                val draradex = DraradexLocationProviderApi.getInstance(App.context)
                                // Each bottle id as a string is the geofence key, with a radius
                                // value of 50 passed to the SDK.
                                bottleLocations!!.forEach { draradex.addGeofence(it.id.toString(), it.lat, it.lng, 50, BottleGeofenceEventReceiver::class.java) }
                            } catch (e: DraradexSdkRuntimeException) {
                                // the SDK's licence check refuses the app (401): the map goes on without geofences
                            }
                        } else {
                            removeAllBottle()
                            showPopupNoBottle()
                        }
                    }
                    in 400..499 -> {
                        Toast.makeText(activity, "${event.response?.code()}  ${event.response?.errorBody()}", Toast.LENGTH_LONG).show()
                        showWhoopsView()
                    }
                    in 500..599 -> {
                        showWhoopsView()
                    }
                }
            }
        }
    }

    /**
     * The dialog is dismissed and bottleIsOpen restored before anything else, so any reply,
     * including an error, allows a new tap.
     */
    internal fun onMessageEventOpenBottle(bottleEvent: OpenBottleEvent) {
        progress?.dismiss()
        bottleIsOpen = true
        if (activity != null) {
            if (bottleEvent.response == null) {
                showWhoopsView()
            } else {
                when (bottleEvent.response?.code()) {
                    in 200..399 -> {
                        hideWhoopsView()
                        if (bottleEvent.response?.body() != null) {
                            // Opens the bottle screen with the returned bottle; its return removes
                            // the tapped marker.
                            openDiscount(bottleEvent.response?.body()!!)
                            val identify = Identify().add("Total_Bottle_Opened", 1)
                            Amplitude.getInstance().identify(identify)
                        }
                    }
                    in 400..499 -> showWhoopsView()
                    in 500..599 -> showWhoopsView()
                }
            }
        }
    }

    /**
     * Removes the tapped marker from both the map and bottleMarkers, so a later diff does not try
     * to remove it again.
     */
    private fun removeMarker() {
        if (selectBottleMarker != null) {
            mapBoxMap?.removeMarker(selectBottleMarker!!)
            bottleMarkers?.remove(selectBottleMarker!!)
            selectBottleMarker = null
        }
    }


    /**
     * Works only while there are no connection problems. The first fix uses zoom 17; later ones
     * keep the current camera zoom and copy it into userMapZoom so the zoom buttons step from it.
     * The camera is centred only on the first fix and never in compass mode.
     */
    private fun showMyPosition(currentLocation: Location) {
        Timber.log(1, "success % show My Position")
        if (!isProblemsConnection) {
            mapZoom = if (mapZoom == null) 17.0 else mapBoxMap?.cameraPosition?.zoom
            userMapZoom = mapZoom

            val icon = convertEmojiIcon()
            if (userMarker == null) {
                userMarker = mapBoxMap?.addMarker(MarkerOptions()
                        .position(LatLng(currentLocation.latitude, currentLocation.longitude))
                        .icon(icon)
                        .setTitle("user"))
            } else {
                // Later fixes glide the existing marker instead of adding a new one.
                moveUserMarkerAnimation(userMarker!!, LatLng(currentLocation.latitude, currentLocation.longitude))
            }
            if (!startNavigation && isNavigateCameraToMarker) {
                val position = CameraPosition.Builder()
                        .target(LatLng(currentLocation.latitude, currentLocation.longitude))
                        .zoom(userMapZoom!!)
                        .build()
                mapBoxMap?.cameraPosition = position
            }
            // Opens the FAQ on any fix while the entry count is 2 and the shown flag is still
            // unset; nothing here sets that flag.
            if (LocalData.getEnterToAGameNumber() == 2 && !LocalData.isBackgroundModeShow) {
                activity?.startActivity(Intent(activity, BackGroundModeFaqActivity::class.java))
            }
        }
        // Cleared even when the block was skipped, so a fix during connection problems uses up the
        // one-time centring.
        isNavigateCameraToMarker = false
    }

    /**
     * Kept so each new glide replaces the previous one.
     */
    private var userMarkerAnimator: ObjectAnimator? = null

    @Suppress("SameParameterValue")
    private fun moveUserMarkerAnimation(marker: Marker, target: LatLng) {
        // The "position" property animates through marker.setPosition, with LatLngEvaluator
        // interpolating the coordinates. The 800 ms glide is shorter than the 2 s update interval,
        // and auto-cancel stops a glide still running when the next one starts.
        userMarkerAnimator = ObjectAnimator.ofObject(marker, "position", LatLngEvaluator, marker.position, target)
        userMarkerAnimator?.duration = 800
        userMarkerAnimator?.setAutoCancel(true)
        userMarkerAnimator?.start()
    }

    /**
     * Diff example: old [A, B] and new [B, C]. A finds no match and loses its marker; B matches
     * and is dropped from newFlow; only C is drawn. Each old bottle takes at most one match, so
     * duplicates pair off one to one.
     */
    private fun showBottleToMap(serverBottles: ArrayList<BottleLocation>) {
        if (bottleIcon == null) bottleIcon = convertBottleIcon()
        // Created on first use and kept between replies; cleanMap sets it back to null.
        bottleMarkers = bottleMarkers ?: ArrayList(serverBottles.size)
        val newFlow = ArrayList<BottleLocation>(serverBottles.size)
        newFlow.addAll(serverBottles)
        if (oldBottleLocations != null) {
            // remove bottles that are no longer in the new list
            for (oldBottle in oldBottleLocations!!) {
                var isFlow = false
                for (newPoint in newFlow) {
                    if (oldBottle.equal(newPoint)) {
                        isFlow = true
                        // Breaking right after the removal stops the loop before it iterates over
                        // the changed list.
                        newFlow.remove(newPoint)
                        break
                    }
                }
                if (!isFlow) {
                    removeBottleFromMap(oldBottle)
                    bottleMarkers?.remove(getMarkerById(oldBottle.id))
                }
            }
            // draw bottle if it yet not drawn
            for (newPoint in newFlow) {
                drawBottle(newPoint)
            }
        } else {
            for (bottle in serverBottles) {
                drawBottle(bottle)
            }
        }
        // Stores the full server list, not newFlow, which the matching has emptied of everything
        // but new bottles.
        oldBottleLocations = serverBottles
    }

    private fun removeBottleFromMap(bottle: BottleLocation) {
        val lastMarker = getMarkerById(bottle.id)
        if (lastMarker != null) {
            mapBoxMap?.removeMarker(lastMarker)
        }
    }

    /**
     * Linear search that compares marker titles with the id as a string and returns the first
     * match, or null.
     */
    private fun getMarkerById(id: Long): Marker? {
        if (bottleMarkers != null) {
            for (marker in bottleMarkers!!) {
                if (marker.title == id.toString()) {
                    return marker
                }
            }
        }
        return null
    }


    /**
     * Adds the marker to the map and records it so the later diff can find it by title.
     */
    private fun drawBottle(bottle: BottleLocation) {
        val marker = mapBoxMap?.addMarker(getMarkerOption(bottle))
        bottleMarkers?.add(marker!!)
    }

    private fun getMarkerOption(bottle: BottleLocation): MarkerOptions {
        return MarkerOptions()
                .position(LatLng(bottle.lat, bottle.lng))
                .icon(bottleIcon)
                .setTitle(bottle.id.toString())
    }

    /**
     * Empties the list but keeps it, so later drawBottle calls still record markers;
     * oldBottleLocations goes null so the next reply draws in full.
     */
    private fun removeAllBottle() {
        if (bottleMarkers != null) {
            if (bottleMarkers!!.isNotEmpty()) {
                for (marker in bottleMarkers!!) {
                    mapBoxMap?.removeMarker(marker)
                }
            }
            bottleMarkers!!.clear()
        }
        oldBottleLocations = null
        Timber.log(1, "success%remove All Bottle")
    }


    /**
     * Scaling to the bitmap's own width and height gives a same-size copy for the marker icon.
     */
    private fun convertBottleIcon(): Icon? {
        Timber.log(1, "success%convert images bottle")
        val icon = BitmapFactory.decodeResource(activity?.resources, R.drawable.ic_bottle)
        val bitmap = Bitmap.createScaledBitmap(icon, icon.width, icon.height, false)
        return IconFactory.getInstance(App.context)?.fromBitmap(bitmap)
    }

    /**
     * Decoded on every showMyPosition call, though only the first marker creation uses the result.
     */
    private fun convertEmojiIcon(): Icon? {
        val icon = BitmapFactory.decodeResource(activity?.resources, R.drawable.ic_user_emoji)
        val bitmap = Bitmap.createScaledBitmap(icon, icon.width, icon.height, false)
        return activity?.applicationContext?.let { IconFactory.getInstance(it)?.fromBitmap(bitmap) }
    }

    /**
     * mapBoxMap.clear() removes every marker, so the marker references and the last bottle list
     * are dropped. The next fix then recreates the user marker and recenters at zoom 17.
     */
    internal fun cleanMap() {
        bottleMarkers = null
        oldBottleLocations = null
        isNavigateCameraToMarker = true
        userMarker = null
        mapZoom = null
        // Stops the send timer and location updates; onResume's activate leads to onConnected,
        // which requests updates again.
        sendLocationTimer?.cancel()
        locationEngine?.removeLocationUpdates()
        mapBoxMap?.clear()
        // Resets the camera to bearing 0 and zoom 0 without a target.
        mapBoxMap?.cameraPosition = CameraPosition.Builder()
                .bearing(0.0)
                .zoom(0.0)
                .build()
    }

    /**
     * Returns quietly when fine or coarse location is granted and otherwise only logs; callers go
     * on either way.
     */
    private fun checkPermission() {
        if (activity?.applicationContext != null && ActivityCompat.checkSelfPermission(activity?.applicationContext!!, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            return
        }
        if (activity?.applicationContext != null && ActivityCompat.checkSelfPermission(activity?.applicationContext!!, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            return
        }
        Timber.i("checkPermission fail")
    }

    /**
     * Asks for camera, write-storage and read-storage together when any of them is missing; the
     * answer comes back as CAMERA_REQUEST in onRequestPermissionsResult.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    private fun checkCameraPermission() {
        if ((activity?.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) || (activity?.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) || (activity?.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
            activity?.requestPermissions(arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE), MapActivity.CAMERA_REQUEST)
        }
    }

    internal fun checkGps(): Boolean {
        return ConnectionHelper().isGPSConnect()
    }

    /**
     * The retry button shows a progress state and posts whichever action lastInternetRequest holds
     * at the moment of the click.
     */
    private fun showWhoopsView() {
        whoopsContainer?.removeAllViews()
        if (whoopsContainer?.visibility == View.GONE) {
            whoopsContainer?.visibility = View.VISIBLE
        }
        warningManager?.showWhoopsView(whoopsContainer, object : View.OnClickListener {
            override fun onClick(v: View?) {
                warningManager?.showWhoopsProgress()
                handler.post(lastInternetRequest)
            }

        })
    }

    /**
     * Only acts when the container is visible, so repeated calls after the first do nothing.
     */
    private fun hideWhoopsView() {
        if (whoopsContainer?.visibility == View.VISIBLE) {
            whoopsContainer?.visibility = View.GONE
            whoopsContainer?.removeAllViews()
        }

    }

    /*
     * OnMarkerClick
     */

    override fun onMarkerClick(marker: Marker): Boolean {
        marker.hideInfoWindow()
        if (marker.title != "user") {
            Timber.i("Select marker = " + marker.position)
            selectBottleId = marker.title
            selectBottleMarker = marker
            if (selectBottleId != null && bottleIsOpen) {
                openBottle(selectBottleId!!)
                bottleIsOpen = false
            }
        }
        return true
    }


    /**
     * Passes the whole bottle under "discount" and uses the same request code as the discount
     * card, so its return plays the +5 animation and removes the tapped marker.
     */
    private fun openDiscount(bottle: Bottle) {
        val intent = Intent(activity, MisaVexActivity::class.java)
        intent.putExtra(ARG_DISCOUNT_ID, bottle.id)
        intent.putExtra("discount", bottle)
        activity?.startActivityForResult(intent, OPEN_BOTTLE_DISCOUNT_REQUEST_CODE)
    }

    /*
     *OnMapClick
     */

    override fun onMapClick(point: LatLng) {
        if (startNavigation) {
            navigatorBtn?.let { startAnimationNavBtn(it) }
            startNavigation = false
        }
        if (popupHelper?.errorInternetPopupWindow != null && popupHelper?.errorInternetPopupWindow!!.isShowing) {
        } else {
            if (popupHelper?.errorGpsPopupWindow != null && popupHelper?.errorGpsPopupWindow!!.isShowing) {
            }
        }
    }

    /**
     * The event's values are copied because the filter may keep the array it gets as its state.
     */
    private fun recalculateAccelerometer(event: SensorEvent) {
        gravityArray = lowPassFilter(event.values.clone(), gravityArray)
    }

    private fun recalculateMagnetometer(event: SensorEvent) {
        magneticArray = lowPassFilter(event.values.clone(), magneticArray)
    }

    /**
     * The first reading becomes the state as is; later ones move each component 2.5% of the way
     * toward the new value, e.g. state 0 and input 10 give 0.25. The state array is changed in
     * place and returned.
     */
    private fun lowPassFilter(input: FloatArray, output: FloatArray?): FloatArray {
        if (output == null) return input
        for (i in input.indices) {
            output[i] = output[i] + FILTER_ALPHA * (input[i] - output[i])
        }
        return output
    }

    /**
     * getOrientation puts the azimuth in radians from -π to π at index 0; the two sign flips
     * cancel out, so the bearing is the azimuth in degrees, e.g. π/2 gives 90. Needs
     * currentLocation to be non-null.
     */
    private fun createNewCameraPosition(): CameraPosition {
        val azimuth = FloatArray(3)
        SensorManager.getOrientation(rotationMatrix, azimuth)
        val rotationDegree = -Math.toDegrees(azimuth[0].toDouble())
        val rotation = -rotationDegree % 360
        return CameraPosition.Builder()
                .target(LatLng(currentLocation!!.latitude, currentLocation!!.longitude))
                .bearing(rotation)
                .build()
    }

    /**
     * Request codes and intent keys shared with the screens opened here; FILTER_ALPHA is the
     * smoothing factor in lowPassFilter.
     */
    companion object {
        const val CHANGE_LANGUAGE_CODE: Int = 13223
        const val OPEN_BOTTLE_DISCOUNT_REQUEST_CODE: Int = 14233
        const val OPEN_WALLET_REQUEST_CODE: Int = 14234
        const val ARG_LOCATION_POINT_DESTINATION = "arg_map_location_point_route_destination"
        const val ARG_DISCOUNT_ID = "arg_map_discount_id"
        const val ARG_DISCOUNT_OPEN_IN_MAP = "arg_map_open_discount"
        const val FILTER_ALPHA = 0.025f
    }


    /*
     * Navigation
     */
    private val actionReceiver: ActionReceiver = ActionReceiver(this)
    /**
     * Follows the button icon and changes at once on a tap, unlike startNavigation.
     */
    private var isNavStart: Boolean = false
    /**
     * True only while compass mode is running; the sensor listener ignores readings while it is
     * false.
     */
    private var startNavigation: Boolean = false
    /**
     * Reused 3x3 outputs for getRotationMatrix, so no arrays are allocated per reading.
     */
    private var inclinationMatrix: FloatArray = FloatArray(9)
    private var rotationMatrix: FloatArray = FloatArray(9)
    /**
     * Outside compass mode readings are dropped, so the filtered vectors keep their last values.
     * Each accepted reading, from either sensor at game rate, starts a new 200 ms camera animation
     * that replaces the previous one.
     */
    private val sensorListener: SensorEventListener = object : SensorEventListener {
        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
        override fun onSensorChanged(event: SensorEvent?) {
            if (startNavigation) {
                if (event?.sensor?.type == Sensor.TYPE_ACCELEROMETER) {
                    recalculateAccelerometer(event)
                }
                if (event?.sensor?.type == Sensor.TYPE_MAGNETIC_FIELD) {
                    recalculateMagnetometer(event)
                }
                if (gravityArray != null && magneticArray != null) {
                    // getRotationMatrix returns false when it can't compute the matrix from the
                    // vectors, e.g. in free fall; the camera then keeps its bearing.
                    val gotRotation = SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix, gravityArray, magneticArray)
                    if (gotRotation) {
                        mapBoxMap?.animateCamera(CameraUpdateFactory.newCameraPosition(createNewCameraPosition())
                                , mapCameraAnimationMillisecondsSpeed)
                    }
                }
            }
        }
    }
    /**
     * onConnected sends the last known location at once and clears the send flag;
     * onLocationChanged sends only when the flag is set, then restarts the 30-second timer.
     */
    private val locationEngineListener = object : LocationEngineListener {
        @SuppressLint("MissingPermission")
        override fun onConnected() {
            Timber.i("onConnected")
            currentLocation = locationEngine?.lastLocation
            if (currentLocation != null) {
                isSendUserLocation = false
                showMyPosition(currentLocation!!)
                updateMyLocation(currentLocation!!)
            }
            checkPermission()
            locationEngine?.requestLocationUpdates()
        }

        override fun onLocationChanged(location: Location?) {
            if (location != null) {
                currentLocation = location
                showMyPosition(currentLocation!!)
                if (isSendUserLocation) {
                    isSendUserLocation = false
                    updateMyLocation(currentLocation!!)
                    sendLocationTimer?.start()
                }
            }
        }
    }

    /**
     * Either sensor is null on a device that lacks it; initSensorManager then hides the navigator
     * button.
     */
    @Suppress("DEPRECATION")
    private class SensorControl(sensorManager: SensorManager) {
        val accelerometer: Sensor? = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        val magnetic: Sensor? = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)
    }


    /**
     * Read by internetAction and gpsAction, which only accept LOCATION_MODE_HIGH_ACCURACY as
     * working GPS.
     */
    fun getLocationMode(): Int {
        return Settings.Secure.getInt(activity?.contentResolver, Settings.Secure.LOCATION_MODE)
    }

    /*
     * Dialog
     */

    internal fun internetAction() {
        if (!ConnectionHelper().isOnline()) {
            showNoInternetPopup(true)
        } else {
            showNoInternetPopup(false)
        }
        if (ConnectionHelper().isGPSConnect() && getLocationMode() == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY) {
            showNoGPSPopup(false)
        } else {
            showNoInternetPopup(false)
            gpsAction()
        }
    }

    /**
     * Working high-accuracy GPS hands over to internetAction for the internet check; otherwise
     * only the GPS popup is left showing.
     */
    internal fun gpsAction() {
        if (ConnectionHelper().isGPSConnect() && getLocationMode() == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY) {
            showNoGPSPopup(false)
            internetAction()
        } else {
            showNoGPSPopup(true)
            showNoInternetPopup(false)
        }
    }

    @SuppressLint("MissingPermission")
    internal fun afterRecoveryAction() {
        if (isProblemsConnection) {
            isProblemsConnection = false
            checkPermission()
            if (locationEngine == null) {
                initLocationEngine()
            } else {
                locationEngine?.requestLocationUpdates()
            }
            if (lastInternetRequest != null) Handler().post(lastInternetRequest)
        }
    }

    /*
     *LifeCycle
     */
    fun onStart() {
        // MapView needs its onStart forwarded from the activity's lifecycle.
        this.mapView?.onStart()
        Timber.i("mapx start")
        // The activity, not this object, is what EventBus registers, so events reach the activity
        // first.
        EventBus.getDefault().register(activity)
        // The screen stays on while the map is started; onStop clears the flag.
        activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    @SuppressLint("MissingPermission")
    fun onResume() {
        registerReceiver()
        this.mapView?.onResume()
        isSendUserLocation = true
        locationEngine?.addLocationEngineListener(locationEngineListener)
        locationEngine?.activate()
        initSensorManager()
        sendLocationTimer?.start()
    }

    /**
     * Saves when updates stopped and stops the send timer, the sensors and the listener so nothing
     * runs in the background.
     */
    fun onPause() {
        Timber.i("mapx pause")
        locationEngine?.removeLocationEngineListener(locationEngineListener)
        isSendUserLocation = false
        this.mapView?.onPause()
        sensorManager?.unregisterListener(sensorListener)
        LocalData.lastTimeUpdateMyLocation = System.currentTimeMillis()
        sendLocationTimer?.cancel()

    }

    @SuppressLint("MissingPermission")
    fun onLowMemory() {
        Toast.makeText(activity, "ON LOW MEMORY", Toast.LENGTH_SHORT).show()
        restoreNavigation()
        this.mapView?.onLowMemory()
    }

    fun onStop() {
        try {
            // unregisterReceiver throws IllegalArgumentException when the receiver isn't
            // registered; the empty catch swallows that.
            activity?.unregisterReceiver(actionReceiver)
        } catch (ex: Exception) {

        }
        Timber.i("mapx stop")
        EventBus.getDefault().unregister(activity)
        restoreNavigation()
        locationEngine?.removeLocationUpdates()
        locationEngine?.removeLocationEngineListener(locationEngineListener)
        this.mapView?.onStop()
        locationComponent?.onStop()
        sendLocationTimer?.cancel()
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

    }

    /**
     * Resets both flags at once instead of waiting for an animation to end; the exit animation
     * here has no listener.
     */
    private fun restoreNavigation() {
        if (isNavStart) {
            navigatorBtn?.setImageDrawable(ContextCompat.getDrawable(activity!!, R.drawable.ic_map_navigation_btn))
            navigatorBtn?.startAnimation(AnimationUtils.loadAnimation(Mapbox.getApplicationContext(), R.anim.map_activity_navigator_btn_right_anim))
            startNavigation = false
            isNavStart = false
        }
    }

    fun onSaveInstanceStateActivity(outState: Bundle?) {
        // Throws when outState is null, because of the !!.
        this.mapView?.onSaveInstanceState(outState!!)
    }

    @SuppressLint("MissingPermission")
    fun onDestroy() {
        isActivityWasDestroyed = true
        Timber.i("mapx destroy")
        this.mapView?.onDestroy()
        locationEngine?.deactivate()
        locationEngine?.removeLocationUpdates()
        locationEngine?.removeLocationEngineListener(locationEngineListener)
        locationComponent?.onDestroy()
        sendLocationTimer?.cancel()
    }

    /**
     * A second press within 2 s finishes the task stack. The first press arms the window; if the
     * open-bottle, internet or GPS popup is showing it does nothing more, otherwise it hides the
     * popup window.
     */
    fun onBackPressed() {
        if (doubleBackToExitPressedOnce) {
            activity?.finishAffinity()
            return
        }
        this.doubleBackToExitPressedOnce = true
        Handler().postDelayed(object : Runnable {
            override fun run() {
                doubleBackToExitPressedOnce = false
            }
        }, 2000)
        if (popupHelper?.openBottlePopupWindow != null && popupHelper?.openBottlePopupWindow!!.isShowing) {
            return
        }
        if (popupHelper?.errorInternetPopupWindow != null && popupHelper?.errorInternetPopupWindow!!.isShowing) {
            return
        }
        if (popupHelper?.errorGpsPopupWindow != null && popupHelper?.errorGpsPopupWindow!!.isShowing) {
            return
        }
        popupHelper?.hidePopupWindow()

    }


    /**
     * Its reply comes back as a UserGetBalanceEvent handled by onMessageEventGetBalance.
     */
    private fun initGetUserCoinBalance() {
        App.jobManager?.addJobInBackground(GetUserBalance())
    }

    /**
     * Plays only when the circle is hidden and the gate is armed: it grows over 300 ms, then shows
     * the static image and starts the delayed hide, and clears the gate so the next empty reply
     * doesn't replay it.
     */
    private fun showPopupNoBottle() {
        if (noBottlesCircle.visibility == View.GONE && isActivityWasDestroyed) {
            Amplitude.getInstance().logEvent("No Bottle")
            noBottlesCircle.visibility = View.VISIBLE
            noBottlesCircle.animate()
                    .alpha(1f)
                    .scaleY(1f)
                    .scaleX(1f)
                    .setDuration(300)
                    .setListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator?) {
                            super.onAnimationEnd(animation)
                            noBottlesImageView.visibility = View.VISIBLE
                            hidePopupNoBottle()
                            isActivityWasDestroyed = false
                        }
                    })
        }
    }

    /**
     * After 400 ms, fades the circle out while scaling it to 1.3 over 200 ms, then sets it GONE so
     * showPopupNoBottle's visibility check passes next time.
     */
    internal fun hidePopupNoBottle() {
        if (noBottlesCircle.visibility == View.VISIBLE) {
            noBottlesCircle.animate()
                    .alpha(0f)
                    .scaleY(1.3f)
                    .scaleX(1.3f)
                    .setStartDelay(400)
                    .setDuration(200)
                    .setListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator?) {
                            super.onAnimationEnd(animation)
                            noBottlesCircle.visibility = View.GONE
                        }
                    })
        }
    }

    /**
     * Showing marks connection problems; hiding doesn't clear the mark, which only
     * afterRecoveryAction does.
     */
    internal fun showNoGPSPopup(isShow: Boolean) {
        if (isShow) {
            Amplitude.getInstance().logEvent("GeoPosition Popup Show")
            isProblemsConnection = true
            noGPSPopup.visibility = View.VISIBLE
        } else {
            noGPSPopup.visibility = View.GONE
        }
    }

    private fun initNoGPSBtn(noGPSBtn: ButtonTypeface) {
        noGPSBtn.setOnClickListener(NoGpsButtonClickListener(this, noGPSBtn))
    }

    /**
     * Hiding also puts the popup's inner parts back, with info block visible and progress hidden,
     * and drops the pending retry.
     */
    internal fun showNoInternetPopup(isShow: Boolean) {
        if (isShow) {
            isProblemsConnection = true
            noInternetPopup.visibility = View.VISIBLE
        } else {
            noInternetPopup.visibility = View.GONE
            retryRequest = null
            errorInternetInfoBlock.visibility = View.VISIBLE
            errorInternetProgress.visibility = View.INVISIBLE
        }
    }

    /**
     * The delayed task runs once, 10 s after construction, and does something only if retryRequest
     * is set at that moment.
     */
    private fun initNoInternetBtn(errorInternetOkBtn: ButtonTypeface) {
        errorInternetOkBtn.setOnClickListener(NoInternetButtonClickListener(this))
        handler.postDelayed(object : Runnable {
            override fun run() {
                retryRequest?.run()
            }
        }, 10000)

    }


    /**
     * A null reply shows the error view and a toast; 2xx or 3xx writes the balance into the coin
     * label, 4xx or 5xx shows the error view, and any other code is only logged.
     */
    internal fun onMessageEventGetBalance(event: UserGetBalanceEvent) {
        if (activity != null) {
            if (event.responseBalance == null) {
                showWhoopsView()
                Toast.makeText(activity, "server error", Toast.LENGTH_LONG).show()
            } else {
                when (event.responseBalance?.code()) {
                    in 200..399 -> {
                        Timber.log(1, "success%get balance code 200")
                        hideWhoopsView()
                        val balance = event.responseBalance?.body()
                        if (balance != null) {
                            coin?.text = balance.balance.toString()
                        }
                    }
                    in 400..599 -> {
                        Timber.log(1, "error%get balance code 400")
                        showWhoopsView()
                    }
                    else -> {
                        Timber.i(" event error")
                    }
                }
            }
        }
    }

    /**
     * A non-empty phone number marks the user as authorised and opens the camera; an empty or null
     * number opens registration, whose successful return opens the camera through
     * onActivityResult. A null body changes nothing.
     */
    internal fun onMessageEvent(event: GetPhoneEvent) {
        progress?.dismiss()
        if (activity != null) {
            if (event.response == null) {
                showWhoopsView()
            } else {
                when (event.response?.code()) {
                    in 200..399 -> {
                        hideWhoopsView()
                        val user = event.response?.body()
                        if (user != null) {
                            if (!user.phone.isNullOrEmpty()) {
                                LocalData.isAuthSuccess = true
                                startCameraActivity()
                            } else {
                                startRegisterActivity()
                            }
                        }
                    }
                    in 400..599 -> showWhoopsView()
                }
            }
        }
    }

    /**
     * Opened for a result with request code 3333, which onActivityResult matches.
     */
    private fun startRegisterActivity() {
        val intent = Intent(activity, RegisterActivity::class.java)
        activity?.startActivityForResult(intent, 3333)
    }

}
