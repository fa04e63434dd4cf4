/*
 * Hosts the map screen: it sets up Mapbox, promotes a pending temporary token to the constant one,
 * then gathers the map controls, coin counters and the no-location and no-connection popups and
 * passes them to a MapPresenter. After that the activity keeps no logic of its own. Lifecycle
 * callbacks, permission and activity results, back presses and EventBus events go straight to the
 * presenter in the order Android delivers them. The presenter's onCreate must receive the MapView
 * and saved state once the presenter exists.
 */
package com.misavex.btlmsg.view.module.game.map

import android.content.Intent
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import com.misavex.btlmsg.R
import com.misavex.btlmsg.model.database.TokenDataBase
import com.misavex.btlmsg.model.entity.UserToken
import com.misavex.btlmsg.model.events.GetPhoneEvent
import com.misavex.btlmsg.model.events.OpenBottleEvent
import com.misavex.btlmsg.model.events.UpdateLocationEvent
import com.misavex.btlmsg.model.events.UserGetBalanceEvent
import com.misavex.btlmsg.presenter.game.map.MapPresenter
import com.misavex.btlmsg.view.module.BaseActivity
import com.misavex.btlmsg.view.util.view.ButtonTypeface
import com.misavex.btlmsg.view.util.view.TextTypeface
import com.mapbox.mapboxsdk.Mapbox
import com.mapbox.mapboxsdk.maps.MapView
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MapActivity : BaseActivity() {

    companion object {
        /**
         * This request code is public, and onActivityResult passes every requestCode, this one
         * included, straight to the presenter.
         */
        const val CAMERA_REQUEST = 10001
    }

    private var mapPresenter: MapPresenter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Mapbox has to be initialised with a context and access token before setContentView
        // inflates a layout that contains a MapView.
        Mapbox.getInstance(
                this@MapActivity,
                "YOUR_MAPBOX_ACCESS_TOKEN"
        )
        setContentView(R.layout.map_activity)
        // Runs before any view or presenter is created, so everything built later in onCreate
        // already finds the promoted constant token in TokenDataBase.
        checkToken()

        val imgBtnSettings = findViewById<ImageView>(R.id.map_activity_settings)
        val imgBtnNavigation = findViewById<ImageView>(R.id.map_activity_navigation)
        val imgBtnWallet = findViewById<ImageView>(R.id.map_activity_wallet)
        val txtCoinUser = findViewById<TextTypeface>(R.id.map_activity_coin_user)
        val viewErrorWindow = findViewById<FrameLayout>(R.id.map_activity_whoops_block)
        val btnZoomPlus = findViewById<LinearLayout>(R.id.map_activity_zoom_plus)
        val btnZoomMinus = findViewById<LinearLayout>(R.id.map_activity_zoom_minus)
        val imgBtnStatisticBottle = findViewById<ImageView>(R.id.map_activity_statistic_bottle)
        val btnCreateMessage = findViewById<ImageView>(R.id.map_activity_create_bottle_now)
        val viewNoBottleCircle = findViewById<FrameLayout>(R.id.no_bottle_circle)
        val viewNoBottle = findViewById<FrameLayout>(R.id.no_bottle_img)
        val popupNoLocation = findViewById<ConstraintLayout>(R.id.popup_info_error_location)
        val btnPopupNoLocationBtn = findViewById<ButtonTypeface>(R.id.popup_info_error_location_btn)
        val txtPopupNoLocationTxt = findViewById<TextTypeface>(R.id.popup_info_error_location_txt)
        val viewNoConnectionInfo = findViewById<RelativeLayout>(R.id.popup_no_internet_info_main_info)
        val viewNoConnectionWindow = findViewById<ConstraintLayout>(R.id.popup_no_internet_info_block)
        val btnNoConnectionOk = findViewById<ButtonTypeface>(R.id.popup_no_internet_btn)
        val progressBarNoConnection = findViewById<ProgressBar>(R.id.popup_no_internet_progress)
        val txtCoinUserAnimation = findViewById<TextTypeface>(R.id.map_activity_coin_user_animation)

        mapPresenter = MapPresenter(
                this@MapActivity,
                imgBtnSettings,
                imgBtnNavigation,
                imgBtnWallet,
                txtCoinUser,
                viewErrorWindow,
                btnZoomPlus,
                btnZoomMinus,
                imgBtnStatisticBottle,
                btnCreateMessage,
                viewNoBottleCircle,
                viewNoBottle,
                popupNoLocation,
                btnPopupNoLocationBtn,
                txtPopupNoLocationTxt,
                viewNoConnectionInfo,
                viewNoConnectionWindow,
                btnNoConnectionOk,
                progressBarNoConnection,
                txtCoinUserAnimation
        )

        // mapPresenter was just assigned, so this block always runs, and the presenter gets the
        // MapView together with savedInstanceState.
        mapPresenter?.let {
            val mapView = findViewById<MapView>(R.id.mapView)
            mapPresenter!!.onCreate(mapView, savedInstanceState)
        }
    }

    /**
     * The presenter gets each lifecycle step right after the base class handles it. It holds the
     * Mapbox MapView from onCreate, and a MapView expects its start, resume, pause, stop, destroy,
     * low-memory and save-state calls mirrored this way.
     */
    override fun onStart() {
        super.onStart()
        mapPresenter?.onStart()
    }

    override fun onResume() {
        super.onResume()
        mapPresenter?.onResume()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Replaces the stored intent, so later getIntent calls return the newest intent rather
        // than the one that first started the activity.
        setIntent(intent)
    }

    override fun onPause() {
        super.onPause()
        mapPresenter?.onPause()
    }

    override fun onStop() {
        super.onStop()
        mapPresenter?.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
        mapPresenter?.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)
        // outState is nullable here, and the presenter is only given a non-null bundle.
        outState?.let {
            mapPresenter?.onSaveInstanceStateActivity(outState)
        }
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mapPresenter?.onLowMemory()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        mapPresenter?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * super is not called, so the presenter alone decides whether back leaves the screen.
     */
    override fun onBackPressed() {
        mapPresenter?.onBackPressed()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        mapPresenter?.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * EventBus picks each subscriber by its event type and calls it on the main thread, so the
     * presenter can update views directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: UpdateLocationEvent) {
        mapPresenter?.onMessageEventUpdateLocation(event)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(bottleEvent: OpenBottleEvent) {
        mapPresenter?.onMessageEventOpenBottle(bottleEvent)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(balanceEvent: UserGetBalanceEvent) {
        mapPresenter?.onMessageEventGetBalance(balanceEvent)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: GetPhoneEvent) {
        mapPresenter?.onMessageEvent(event)
    }

    // Promotes the temporary token to the constant one when no constant token is stored yet
    private fun checkToken() {
        val tempUserToken = TokenDataBase.getTempUserToken()
        val constantUserToken = TokenDataBase.getConstantUserToken()
        // Both conditions must hold. If a constant token is already stored, the temporary one
        // stays untouched, and if no temporary token exists, nothing is written.
        if (constantUserToken == null && tempUserToken != null) {
            val newTokenElement = UserToken()
            newTokenElement.access_token = tempUserToken.temp_access_token
            newTokenElement.refresh_token = tempUserToken.temp_refresh_token
            TokenDataBase.setConstantUserToken(newTokenElement)
            // The temporary token is deleted only after the constant copy is saved, so the
            // promotion happens once and later checks find a constant token and skip it.
            TokenDataBase.removeTempUserToken()
        }
    }
}
