/*
 * Drives a screen listing message bottles. It loads the list, the coin balance and per-message
 * actions through background jobs, then turns each job's result event into view changes. Most
 * requests follow one shape: store a Runnable in the shared currentRunnable, check connectivity,
 * then either show the no-internet view or post the Runnable to handler. The matching
 * onMessage…Event method later reads the HTTP code, shows or hides the warning view and usually
 * reloads the list. Creating a message is a chain: location present, camera and storage
 * permissions, a cached or fetched phone check, then the camera screen or registration for result
 * 3333.
 */
package com.misavex.btlmsg.presenter.game.message

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.location.Location
import android.os.Build
import android.os.Bundle
import android.support.annotation.RequiresApi
import android.support.v4.content.ContextCompat
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout

import com.amplitude.api.Amplitude
import com.misavex.btlmsg.R
import com.misavex.btlmsg.application.App
import com.misavex.btlmsg.application.LocalData
import com.misavex.btlmsg.model.entity.MessagesBottle
import com.misavex.btlmsg.model.events.DeleteMessagesEvent
import com.misavex.btlmsg.model.events.EditMessageEvent
import com.misavex.btlmsg.model.events.GetMessagesEvent
import com.misavex.btlmsg.model.events.GetPhoneEvent
import com.misavex.btlmsg.model.events.StartMessagesEvent
import com.misavex.btlmsg.model.events.StopMessagesEvent
import com.misavex.btlmsg.model.events.UserGetBalanceEvent
import com.misavex.btlmsg.model.jobs.DeleteMessage
import com.misavex.btlmsg.model.jobs.EditMessage
import com.misavex.btlmsg.model.jobs.GetMessages
import com.misavex.btlmsg.model.jobs.GetPhoneNumber
import com.misavex.btlmsg.model.jobs.GetUserBalance
import com.misavex.btlmsg.model.jobs.StartMessage
import com.misavex.btlmsg.model.jobs.StopMessage
import com.misavex.btlmsg.model.server.util.ConnectionHelper
import com.misavex.btlmsg.model.server.util.ErrorResponseHelper
import com.misavex.btlmsg.presenter.BasePresenter
import com.misavex.btlmsg.presenter.game.wallet.util.BottomSheetDialogFeedBack
import com.misavex.btlmsg.presenter.game.wallet.util.CustomLayoutManager
import com.misavex.btlmsg.view.module.game.message.CreateBottleMapActivity
import com.misavex.btlmsg.view.module.game.message.MessageStatisticActivity
import com.misavex.btlmsg.view.module.game.message.MessagesAdapter
import com.misavex.btlmsg.view.module.game.message.camera.CameraActivity
import com.misavex.btlmsg.view.module.start_app.register.RegisterActivity
import com.misavex.btlmsg.view.util.dialog.LoadingDialog
import com.misavex.btlmsg.view.util.view.ButtonTypeface
import com.misavex.btlmsg.view.util.view.TextTypeface

import java.io.IOException

import org.greenrobot.eventbus.EventBus

import timber.log.Timber

/**
 * Only backBtn and whoops_block are not kept as fields: backBtn is wired once in init, and
 * whoops_block goes to BasePresenter.
 */
class MessageStatisticPresenter(private var activity: MessageStatisticActivity,
                                private val recyclerView: RecyclerView,
                                backBtn: ImageView,
                                private var swipeRefreshLayout: SwipeRefreshLayout,
                                private val coins: TextTypeface,
                                private val numberOfMsg: TextTypeface,
                                private val errorText: TextTypeface,
                                private val emptyBlock: LinearLayout,
                                private val createMsgBtn: ButtonTypeface,
                                whoops_block: FrameLayout
) : BasePresenter(activity, whoops_block) {

    /**
     * Set only by onRefresh. When true, the next successful list load is appended to the adapter
     * already attached instead of rebuilding the list view. It is cleared only after a 2xx/3xx
     * load, so a failed refresh leaves it set for the next load.
     */
    private var isUpdate = false
    /**
     * Request code for the edit screen started in onMessageEditMessageEvent; onActivityResult
     * reloads the list when that screen returns RESULT_OK.
     */
    private val requestCode: Int = 1000
    /**
     * Loading dialog handed to the GetMessages and EditMessage jobs. editMessage replaces it with
     * a new dialog or null, and onMessageEditMessageEvent dismisses whatever it holds.
     */
    private var progress: LoadingDialog? = null
    /**
     * Read from the launching intent's "currentlocation" extra. It gates message creation and is
     * forwarded to the camera, registration and edit screens.
     */
    private var currentLocation: Location? = null

    /**
     * Vertical, non-reversed layout manager that initMessagesView attaches to recyclerView.
     */
    val manager: CustomLayoutManager
    private var messagesAdapter: MessagesAdapter? = null

    init {
        // The activity, not this presenter, is registered with EventBus. The onMessage…Event
        // methods here carry no subscriber annotation, so they run only when called directly.
        // onDestroy unregisters the same object.
        EventBus.getDefault().register(activity)
        initBackBtn(backBtn)
        // Loading starts before progress, manager and messagesAdapter are assigned. This works
        // because handler.post queues the Runnable rather than running it inline, so the Runnable
        // reads progress only after init has finished.
        initGetMessages()
        // Called after initGetMessages, so currentRunnable ends up holding the balance request,
        // not the list request.
        initGetCoins()
        initSwipe()
        progress = LoadingDialog()
        currentLocation = activity.intent.getParcelableExtra("currentlocation")
        manager = CustomLayoutManager(activity, LinearLayout.VERTICAL, false)
        messagesAdapter = MessagesAdapter(activity, this)
    }

    private fun initGetCoins() {
        // Unlike the other requests, being offline here is silent: no no-internet view is shown
        // and the balance is simply not requested.
        currentRunnable = Runnable {
            App.jobManager?.addJobInBackground(GetUserBalance())
        }
        if (ConnectionHelper().isOnline()) {
            handler.post(currentRunnable)
        }
    }

    private fun initSwipe() {
        swipeRefreshLayout.setOnRefreshListener(activity)
        swipeRefreshLayout.setColorSchemeColors(Color.BLUE,
                Color.BLUE, Color.BLUE)
    }

    private fun initBackBtn(backBtn: ImageView) {
        backBtn.setOnClickListener {
            activity.finish()
        }
    }

    private fun initGetMessages() {
        currentRunnable = Runnable {
            // The spinner is switched on inside the Runnable, so it appears only once the request
            // is actually posted; onMessageGetMessagesEvent switches it off.
            swipeRefreshLayout.isRefreshing = true
            App.jobManager?.addJobInBackground(GetMessages(progress, activity.supportFragmentManager))
        }
        // When offline, stop any spinner a swipe started and show the no-internet view without
        // posting anything.
        if (!ConnectionHelper().isOnline()) {
            swipeRefreshLayout.isRefreshing = false
            showNoInternetView()
            return
        }
        handler.post(currentRunnable)
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only two request codes are handled. requestCode (1000) from the edit screen reloads the
        // list on RESULT_OK. 3333 from RegisterActivity closes this screen and opens the camera on
        // RESULT_OK. Other codes and cancelled results are ignored.
        if (requestCode == this.requestCode) {
            if (resultCode == (Activity.RESULT_OK)) {
                initGetMessages()
            }
        } else if (requestCode == 3333) {
            if (resultCode == (Activity.RESULT_OK)) {
                activity.finish()
                startCameraActivity()
            }
        }
    }

    /**
     * Pairs with the registration in init; the activity is the object that is unregistered.
     */
    override fun onDestroy() {
        EventBus.getDefault().unregister(activity)
    }

    fun onMessageGetMessagesEvent(event: GetMessagesEvent) {
        // The spinner stops before any check, so it ends for every outcome. A null response shows
        // the warning view. Codes outside 200..599 change nothing else.
        swipeRefreshLayout.isRefreshing = false
        if (event.response == null) {
            showWhoopsView()
        } else {
            when (event.response?.code()) {
                in 200..399 -> {
                    hideWarningView()
                    val response = event.response?.body()
                    // A null or empty body shows the empty block, and only in that case is the
                    // create button wired.
                    if (response == null || response.isEmpty()) {
                        emptyBlock.visibility = View.VISIBLE
                        initCreateMsgBtnListener()
                    } else {
                        emptyBlock.visibility = View.GONE
                    }
                    // A refresh appends the items to the adapter already attached. Any other load
                    // goes through initMessagesView, which also attaches the layout manager and
                    // adapter.
                    if (isUpdate) {
                        messagesAdapter?.addItem(response)
                    } else {
                        initMessagesView(response!!.toMutableList())
                    }
                    // The count shown is the size of this response, so 3 messages give "3"; a null
                    // body sets the text to null.
                    initNumberOfMessage(response?.size)
                    isUpdate = false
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

    private fun initCreateMsgBtnListener() {
        // Nothing happens without a location. On API 23+, missing permissions are requested first.
        // The grant check that follows reads the current state, so when a request dialog was just
        // shown it fails here and the flow continues in onRequestPermissionsResult.
        createMsgBtn.setOnClickListener {

            if (currentLocation != null) {
                // Below API 23 no request is made, and the grant check below alone decides.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    checkCameraPermission()

                if (
                        activity.checkCallingOrSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                        activity.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                        activity.checkCallingOrSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                )
                    startCheckAuthStatus()
            }
        }

    }

    private fun startCheckAuthStatus() {
        // LocalData.isAuthSuccess caches a past successful phone check, so later creations skip
        // the GetPhoneNumber request and open the camera directly.
        if (!LocalData.isAuthSuccess) {
            currentRunnable = Runnable {
                hideWarningView()
                App.jobManager?.addJobInBackground(GetPhoneNumber())
            }
            if (!ConnectionHelper().isOnline()) {
                showNoInternetView()
                return
            }
            handler.post(currentRunnable)
        } else {
            startCameraActivity()
        }
    }

    internal fun onMessageGetPhoneEvent(event: GetPhoneEvent) {
        if (activity != null) {
            if (event.response == null) {
                showWhoopsView()
            } else {
                when (event.response?.code()) {
                    in 200..399 -> {
                        hideWarningView()
                        val response = event.response?.body()
                        // A 2xx/3xx with a null body does nothing. A non-empty phone marks the
                        // user as authorised and opens the camera; an empty or null one sends the
                        // user to registration.
                        if (response != null) {

                            if (!response.phone.isNullOrEmpty()) {
                                LocalData.isAuthSuccess = true
                                startCameraActivity()
                            } else {
                                startRegisterActivity()
                            }
                        }
                    }

                    in 400..599 -> {
                        showWhoopsView()
                    }
                }
            }
        }
    }

    private fun startRegisterActivity() {
        val intent = Intent(activity, RegisterActivity::class.java)
        intent.putExtra("currentlocation", currentLocation)
        // Started for result 3333 so that onActivityResult can open the camera once registration
        // returns RESULT_OK.
        activity.startActivityForResult(intent, 3333)
    }

    private fun startCameraActivity() {
        val intent = Intent(activity, CameraActivity::class.java)
        val bundle = Bundle()
        bundle.putParcelable("currentlocation", currentLocation)
        // Always uses CREATE mode with this screen's location, and this screen is closed once the
        // camera starts.
        bundle.putSerializable("mode", CameraActivity.TYPE.CREATE)
        intent.putExtras(bundle)
        activity.startActivity(intent)
        activity.finish()
    }

    /**
     * Asks for the camera, write and read storage permissions when any is missing, under request
     * code 10001. Nothing happens when all are already granted.
     */
    @RequiresApi(Build.VERSION_CODES.M)
    private fun checkCameraPermission() = if (activity.checkSelfPermission(
            Manifest.permission.CAMERA
        ) == PackageManager.PERMISSION_GRANTED
        &&
        activity.checkSelfPermission(
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED
        &&
        activity.checkSelfPermission(
            Manifest.permission.READ_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED
    ) {
    } else activity.requestPermissions(
        arrayOf(
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
        ), 10001
    )

    private fun initNumberOfMessage(size: Int?) {
        numberOfMsg.text = size?.toString()
    }

    private fun initMessagesView(messages: MutableList<MessagesBottle>) {
        // The paused-status check runs on the list before the list is handed to the adapter.
        checkOnStatusPaused(messages)
        messagesAdapter?.run {
            // A null adapter throws rather than being skipped. The layout manager and adapter are
            // reassigned to recyclerView on every non-refresh load.
            this.addItem(messages)
        } ?: throw NullPointerException()
        recyclerView.layoutManager = manager
        recyclerView.adapter = messagesAdapter
    }

    private fun checkOnStatusPaused(messages: MutableList<MessagesBottle>) {
        // Only the first message decides. Status 2 shows errorText and turns the coin count red.
        // Any other status hides errorText, keeping its space, and restores black. An empty list
        // leaves both views as they were.
        if (messages.isNotEmpty()) {
            if (messages[0].status == 2) {
                errorText.visibility = View.VISIBLE
                coins.setTextColor(ContextCompat.getColor(activity, R.color.material_red_400))
            } else {
                errorText.visibility = View.INVISIBLE
                coins.setTextColor(ContextCompat.getColor(activity, R.color.black))
            }
        }
    }

    private fun deleteMessage(id: String) {
        // The analytics event is logged before the connectivity check, so it is recorded even when
        // offline and no request is sent; stopMessage and startMessage do the same.
        Amplitude.getInstance().logEvent("Delete")
        currentRunnable = Runnable {
            App.jobManager?.addJobInBackground(DeleteMessage(id))
        }
        if (!ConnectionHelper().isOnline()) {
            showNoInternetView()
            return
        }
        handler.post(currentRunnable)
    }

    /**
     * A 2xx/3xx reply reloads the list. The reload goes through initMessagesView unless a failed
     * refresh left isUpdate set.
     */
    fun onMessageDeleteMessagesEvent(event: DeleteMessagesEvent) {
        if (event.response == null) {
            showWhoopsView()
        } else {
            when (event.response?.code()) {
                in 200..399 -> {
                    hideWarningView()
                    initGetMessages()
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

    private fun stopMessage(id: String) {
        Amplitude.getInstance().logEvent("Stop")
        currentRunnable = Runnable {
            App.jobManager?.addJobInBackground(StopMessage(id))
        }
        if (!ConnectionHelper().isOnline()) {
            showNoInternetView()
            return
        }
        handler.post(currentRunnable)
    }

    /**
     * Handled like a delete: success reloads the list, and codes in 400..599 or a null response
     * show the warning view.
     */
    fun onMessageStopMessagesEvent(event: StopMessagesEvent) {
        if (event.response == null) {
            showWhoopsView()
        } else {
            when (event.response?.code()) {
                in 200..399 -> {
                    hideWarningView()
                    initGetMessages()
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

    private fun startMessage(id: String) {
        Amplitude.getInstance().logEvent("Start")
        currentRunnable = Runnable {
            App.jobManager?.addJobInBackground(StartMessage(id))
        }
        if (!ConnectionHelper().isOnline()) {
            showNoInternetView()
            return
        }
        handler.post(currentRunnable)
    }

    @Throws(IOException::class)
    fun onMessageStartMessagesEvent(event: StartMessagesEvent) {
        if (event.response == null) {
            showWhoopsView()
        } else {
            when (event.response?.code()) {
                in 200..399 -> {
                    hideWarningView()
                    initGetMessages()
                }
                in 400..499 -> {
                    // A 4xx carries no parsed body, so the error payload is read from errorBody. A
                    // missing payload and any code other than 13 both show the warning view.
                    val errorData = ErrorResponseHelper().parseErrorBody(event.response!!.errorBody())
                    if (errorData == null) {
                        showWhoopsView()
                    } else if (errorData.errorCode != 13) {
                        // error code 13 is left without a warning view
                        showWhoopsView()
                    }
                }
                in 500..599 -> {
                    showWhoopsView()
                }
            }
        }
    }

    fun editMessage(id: Int) {
        Amplitude.getInstance().logEvent("Edit")
        currentRunnable = Runnable {
            // The dialog is created when the Runnable runs, and only while showWarnings is false;
            // otherwise the job gets null and no loading dialog is shown.
            progress = if (!showWarnings) LoadingDialog() else null
            activity.run {
                // The numeric id is sent as text, matching the String ids the other jobs take.
                App.jobManager?.addJobInBackground(EditMessage(id.toString(), progress, supportFragmentManager))
            }
        }
        if (!ConnectionHelper().isOnline()) {
            showNoInternetView()
            return
        }
        handler.post(currentRunnable)
    }

    fun onMessageEditMessageEvent(event: EditMessageEvent) {
        // Dismissed first, so the dialog closes for every outcome, including a null response.
        progress?.dismiss()
        if (event.response == null) {
            showWhoopsView()
        } else {
            when (event.response?.code()) {
                in 200..399 -> {
                    hideWarningView()
                    val messageBody = event.response?.body()
                    val intent = Intent(activity, CreateBottleMapActivity::class.java)
                    val bundle = Bundle()
                    // Without a stored location, this screen's location is passed. Otherwise a
                    // Location is built from the message's lat and lon, so lat 10.5 and lon 20.25
                    // give a Location at those coordinates, and it is passed under the same key.
                    if (messageBody?.location == null) {
                        bundle.putParcelable("currentlocation", currentLocation)
                    } else {
                        val location = Location("service Provider")
                        location.latitude = messageBody.location?.lat!!
                        location.longitude = messageBody.location?.lon!!
                        bundle.putParcelable("currentlocation", location)
                    }
                    bundle.putBoolean("isChangeMessage", true)
                    bundle.putParcelable("body", messageBody)
                    intent.putExtras(bundle)
                    // Started for requestCode 1000, so a RESULT_OK return reloads the list through
                    // onActivityResult. Unlike creation, this screen stays open.
                    activity.startActivityForResult(intent, requestCode)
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

    fun onButtonClicked(action: BottomSheetDialogFeedBack.Action, id: String) {
        // Only the three listed actions are handled; any other action is ignored.
        when (action) {
            BottomSheetDialogFeedBack.Action.STOP_MESSAGE -> {
                stopMessage(id)
            }
            BottomSheetDialogFeedBack.Action.START_MESSAGE -> {
                startMessage(id)
            }
            BottomSheetDialogFeedBack.Action.REMOVE -> {
                deleteMessage(id)
            }
            else -> {}
        }
    }

    internal fun onMessageEventGetBalance(event: UserGetBalanceEvent) {
        if (activity != null) {
            if (event.responseBalance == null) {
                showWhoopsView()
            } else {
                // Codes outside 200..599 are only logged, and a 2xx/3xx with a null body changes
                // nothing.
                when (event.responseBalance?.code()) {
                    in 200..399 -> {
                        hideWarningView()
                        val response = event.responseBalance?.body()
                        if (response != null) {
                            coins.text = response.balance.toString()
                        }
                    }
                    in 400..599 -> {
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
     * Both menus use the tag "bottomSheet" and differ only in the mode passed along with the
     * message id.
     */
    fun showStopMenu(id: String) {

        val bottomSheetDialog = BottomSheetDialogFeedBack()
        val bundle = Bundle()
        bundle.putString("id", id)
        bundle.putSerializable("mode", BottomSheetDialogFeedBack.TypeMenu.STOP_MESSAGE)
        bottomSheetDialog.arguments = bundle
        bottomSheetDialog.show(activity.supportFragmentManager, "bottomSheet")
    }

    fun showStartMenu(id: String) {
        val bottomSheetDialog = BottomSheetDialogFeedBack()
        val bundle = Bundle()
        bundle.putString("id", id)
        bundle.putSerializable("mode", BottomSheetDialogFeedBack.TypeMenu.START_MESSAGE)
        bottomSheetDialog.arguments = bundle
        bottomSheetDialog.show(activity.supportFragmentManager, "bottomSheet")
    }

    /**
     * Both checks must pass: the first grant is required up front, then the loop keeps only the
     * last result. Of the three permissions requested under 10001, the camera and read storage
     * (granted together with write storage, its group) must be granted. A grant
     * then goes on to the registration check in startCheckAuthStatus.
     */
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == 10001 && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            var isGranted = false
            // the result of the last requested permission decides
            for (i in permissions.indices) {
                isGranted = grantResults[i] == PackageManager.PERMISSION_GRANTED
            }
            if (isGranted) {
                startCheckAuthStatus()
            }
        }
    }

    fun onRefresh() {
        // Marks the next successful load as an append to the current adapter. The flag is set even
        // when the load below cannot start offline, so it stays set until a load succeeds.
        isUpdate = true
        initGetMessages()
    }
}
