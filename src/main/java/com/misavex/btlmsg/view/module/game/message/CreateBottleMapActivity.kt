/*
 * Hosts the screen for composing a bottle message on a map. onCreate looks up every widget in the
 * create_bottle_map_activity layout and hands them all to a CreateBottleMapPresenter. From then on
 * the activity forwards lifecycle callbacks, activity results, back presses and three EventBus
 * event types to that presenter. The presenter is built in onCreate and only then given to the
 * swipe base class through init. Every other callback reaches it through a nullable field and does
 * nothing if the field is still unset. The MapView receives its create call through the presenter,
 * but its save-state call comes straight from this activity.
 */
package com.misavex.btlmsg.view.module.game.message

import android.content.Intent
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView

import com.autofit.et.lib.AutoFitEditText
import com.misavex.btlmsg.R
import com.misavex.btlmsg.model.events.ConfirmEditMessageEvent
import com.misavex.btlmsg.model.events.CreateBottleEvent
import com.misavex.btlmsg.model.events.SentBottleImgToServerEvent
import com.misavex.btlmsg.presenter.game.bottles.SwipePresenter
import com.misavex.btlmsg.presenter.game.message.CreateBottleMapPresenter
import com.misavex.btlmsg.view.module.game.bottles.SwipeView
import com.misavex.btlmsg.view.util.view.ButtonTypeface
import com.misavex.btlmsg.view.util.view.InterceptableConstraintLayout
import com.misavex.btlmsg.view.util.view.TextTypeface
import com.makeramen.roundedimageview.RoundedImageView
import com.mapbox.mapboxsdk.Mapbox
import com.mapbox.mapboxsdk.maps.MapView

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class CreateBottleMapActivity : SwipeView(false,false,true,true) {
    /**
     * Stays null until onCreate assigns it; because every callback uses ?., a call that arrives
     * before then is a no-op.
     */
    private var mapPresenter: CreateBottleMapPresenter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The Mapbox instance is set up before setContentView, because inflating the layout
        // creates the MapView, and Mapbox needs that instance to exist first.
        Mapbox.getInstance(this, "YOUR_MAPBOX_ACCESS_TOKEN")
        setContentView(R.layout.create_bottle_map_activity)
        // Each lookup is cast to a concrete widget type, so a missing id or a different view class
        // in the layout throws here rather than later inside the presenter.
        val rootLayout = findViewById<View>(R.id.rootview) as ConstraintLayout
        val scrollView = findViewById<View>(R.id.create_bottle_scroll_view) as ScrollView
        val mainContainer = findViewById<View>(R.id.create_bottle_main_container) as InterceptableConstraintLayout
        val imageView = findViewById<View>(R.id.create_bottle_image_container) as RoundedImageView
        val descriptionEdit = findViewById<View>(R.id.create_message_description) as AutoFitEditText
        val descriptionBlock = findViewById<View>(R.id.create_message_description_block) as LinearLayout
        val dropToSeaImgBlock = findViewById<View>(R.id.create_bottle_drop_to_sea_img_block) as FrameLayout
        val setLocationImgBlock = findViewById<View>(R.id.create_bottle_set_location_img_block) as FrameLayout
        val dropToSeaImg = findViewById<View>(R.id.create_bottle_drop_to_sea_img) as ImageView
        val setLocationImg = findViewById<View>(R.id.create_bottle_set_location_img) as ImageView
        val content = findViewById<View>(R.id.create_bottle_content) as ConstraintLayout
        val confirmBtn = findViewById<View>(R.id.create_bottle_confirm_btn) as ButtonTypeface
        val toolbarCloseBtn = findViewById<View>(R.id.create_bottle_toolbar_close_btn) as ImageView
        val errorLocation = findViewById<View>(R.id.create_bottle_error_location) as ConstraintLayout
        val errorLocationBtn = findViewById<View>(R.id.create_bottle_error_location_btn) as ButtonTypeface
        val locationTxt = findViewById<View>(R.id.create_bottle_location_txt) as TextTypeface
        // The two zoom controls are cast to nullable types, so a layout without these ids gives
        // null here instead of failing, and the presenter may receive null for either.
        val zoomPlus = findViewById<View>(R.id.create_bottle_map_activity_zoom_plus) as LinearLayout?
        val zoomMinus = findViewById<View>(R.id.create_bottle_map_activity_zoom_minus) as LinearLayout?
        val noInternetInfoBlock = findViewById<View>(R.id.create_bottle_no_internet_info_block) as ConstraintLayout
        val toolbarTitle = findViewById<View>(R.id.create_bottle_map_activity_toolbar_title) as TextTypeface
        val tutorial = findViewById<View>(R.id.bottle_message_tutorial)
        val tutorialCloseBtn = findViewById<View>(R.id.first_message_tutorial_close_btn) as TextTypeface
        val whoopsBlock =  findViewById<View>(R.id.create_bottle_whoops_block) as FrameLayout
        // The argument order must match the presenter's constructor exactly: several parameters
        // share a type, such as the FrameLayouts and ConstraintLayouts, so swapping two would
        // still compile but wire the wrong views.
        mapPresenter = CreateBottleMapPresenter(this,rootLayout,scrollView,mainContainer,imageView,descriptionEdit,descriptionBlock,dropToSeaImgBlock,setLocationImgBlock,dropToSeaImg,setLocationImg,content,confirmBtn,toolbarCloseBtn,errorLocation,errorLocationBtn,locationTxt,zoomPlus,zoomMinus,noInternetInfoBlock,toolbarTitle,tutorial,tutorialCloseBtn,whoopsBlock)
        // The saved bundle is passed so the map can restore its own state, and onSaveInstanceState
        // below writes that state.
        mapPresenter?.onCreate(findViewById<View>(R.id.create_bottle_mapView) as MapView, savedInstanceState)

        // init runs only after the presenter has been created and its onCreate has run.
        val presenter: SwipePresenter = mapPresenter!!
        // The !! cannot fail here, because the field was assigned two statements earlier; the main
        // container is looked up again by id and is the same view as mainContainer.
        init(presenter,findViewById<View>(R.id.create_bottle_main_container))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results for every request code go to the presenter, which decides what each code means.
        mapPresenter?.onActivityResult(requestCode, resultCode, data)
    }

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
        // Replacing the stored intent makes later getIntent calls return this new intent rather
        // than the one that first started the activity.
        setIntent(intent)
    }
    /**
     * Public so that code outside the activity can call the swipe base class's setBasePosition.
     */
    fun setBaseViewPostion(){
        setBasePosition()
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

    override fun onSaveInstanceState(outState: Bundle) {
        // The map's state is saved straight from the MapView, not through the presenter, after the
        // base class has written its own state.
        super.onSaveInstanceState(outState)
        (findViewById<View>(R.id.create_bottle_mapView) as MapView).onSaveInstanceState(outState)
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mapPresenter?.onLowMemory()
    }

    override fun onBackPressed() {
        // Back handling is left entirely to the presenter; the base implementation is not called,
        // so the activity closes only if the presenter closes it.
        mapPresenter?.onBackPressed()
    }

    /**
     * EventBus chooses among the three onMessageEvent overloads by the class of the posted event.
     * With ThreadMode.MAIN it delivers on the main thread, so the presenter may touch views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(sentBottleImgToServerEvent: SentBottleImgToServerEvent) {
        mapPresenter?.onMessageEventSentImageToServer(sentBottleImgToServerEvent)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: ConfirmEditMessageEvent) {
        mapPresenter?.onMessageEventChangeBottle(event)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: CreateBottleEvent) {
        mapPresenter?.onMessageEventCreateBottle(event)
    }
}
