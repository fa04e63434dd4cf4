/*
 * Hosts the likes screen: onCreate inflates the layout and passes the back button, bouncy recycler
 * and the empty and error blocks to LikePresenter, which drives all further behaviour. Bus events
 * for loaded likes, a deleted card and sent feedback arrive on the main thread and are forwarded
 * to the presenter. Choices from the feedback bottom sheet are forwarded the same way. Each
 * handler uses a safe call, so anything arriving while the presenter is still null is ignored.
 */
package com.misavex.btlmsg.view.module.game.likes

import android.os.Bundle
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import com.misavex.btlmsg.R
import com.misavex.btlmsg.model.events.DeleteCardEvent
import com.misavex.btlmsg.model.events.GetAllDiscountEvent
import com.misavex.btlmsg.model.events.SentFeedbackEvent
import com.misavex.btlmsg.presenter.game.likes.LikePresenter
import com.misavex.btlmsg.presenter.game.wallet.util.BottomSheetDialogFeedBack
import com.misavex.btlmsg.view.module.BaseActivity
import com.chauthai.overscroll.RecyclerViewBouncy
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class LikeActivity : BaseActivity(), BottomSheetDialogFeedBack.BottomSheetListener {

    private var presenter: LikePresenter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.like_activity)

        val backBtn = findViewById<ImageView>(R.id.like_activity_back_btn)
        val likeRecycler = findViewById<RecyclerViewBouncy>(R.id.like_activity_recycler)

        val emptyView = findViewById<LinearLayout>(R.id.likes_activity_item_empty_list_block)
        val whoopsView = findViewById<FrameLayout>(R.id.like_activity_whoops_block)

        presenter = LikePresenter(this, backBtn, likeRecycler, emptyView, whoopsView)
    }

    /**
     * MAIN thread mode lets the presenter touch views directly, whatever thread posted the event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: GetAllDiscountEvent) {
        presenter?.onMessageEventGetAllLikes(event)
    }

    /**
     * Bottom sheet choice and its item id go unchanged to the presenter, which decides what the
     * action does.
     */
    override fun onButtonClicked(action: BottomSheetDialogFeedBack.Action, id: String) {
        presenter?.onButtonClicked(action, id)
    }

    /**
     * super runs first, so the presenter's cleanup happens after the base activity's own teardown.
     */
    override fun onDestroy() {
        super.onDestroy()
        presenter?.onDestroy()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: DeleteCardEvent) {
        presenter?.onMessageEventRemoveLike(event)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: SentFeedbackEvent) {
        presenter?.onMessageEventFeedBack(event)
    }


}
