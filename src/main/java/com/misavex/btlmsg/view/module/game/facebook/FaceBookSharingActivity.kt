/*
 * Shows a Facebook sharing screen with a share button, a cancel text and an info block, and hands
 * all three to a FaceBookSharingPresenter built in onCreate. Every result from a launched activity
 * goes straight to that presenter.
 */
package com.misavex.btlmsg.view.module.game.facebook

import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout

import com.misavex.btlmsg.R
import com.misavex.btlmsg.presenter.game.facebook.FaceBookSharingPresenter
import com.misavex.btlmsg.view.module.BaseActivity
import com.misavex.btlmsg.view.util.view.ButtonTypeface
import com.misavex.btlmsg.view.util.view.TextTypeface

class FaceBookSharingActivity : BaseActivity() {

    /**
     * Null until onCreate runs; the ?. call in onActivityResult does nothing while it is still
     * null.
     */
    private var presenter: FaceBookSharingPresenter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.facebook_sharing_activity)

        // Views are looked up only after setContentView, because they exist only once the layout
        // is inflated; a missing id would make these non-null vals throw.
        val shareButton : ButtonTypeface = findViewById<ButtonTypeface>(R.id.facebook_activity_share_btn)
        val cancelButton : TextTypeface = findViewById<TextTypeface>(R.id.facebook_activity_cancel_btn)
        val infoBlock : FrameLayout = findViewById<FrameLayout>(R.id.facebook_activity_whoops_block)
        presenter = FaceBookSharingPresenter(this, shareButton, cancelButton, infoBlock)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        presenter?.onActivityResult(requestCode, resultCode, data)
    }
}
