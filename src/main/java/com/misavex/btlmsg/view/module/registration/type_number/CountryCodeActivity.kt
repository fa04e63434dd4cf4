/*
 * Shows a country list screen. A back image, a RecyclerView and a whoops block are passed to a
 * CountryCodePresenter, and this activity relays CountryListEvent posts to that presenter.
 */
package com.misavex.btlmsg.view.module.registration.type_number

import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.widget.FrameLayout
import android.widget.ImageView

import com.misavex.btlmsg.R
import com.misavex.btlmsg.model.events.CountryListEvent
import com.misavex.btlmsg.presenter.registration.type_number.CountryCodePresenter
import com.misavex.btlmsg.view.module.BaseActivity

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class CountryCodeActivity : BaseActivity() {

    /**
     * Never reset to null; onDestroy only forwards to the presenter.
     */
    private var presenter: CountryCodePresenter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.country_code_activity)

        val countryCodeBackBtn: ImageView =
            findViewById(R.id.country_code_activity_back_btn)
        val countryCodeRecycler: RecyclerView =
            findViewById(R.id.country_code_activity_recycler)

        val countryCodeWhoops = findViewById<FrameLayout>(R.id.country_code_activity_whoops_block)

        presenter = CountryCodePresenter(
            this,
            countryCodeBackBtn,
            countryCodeRecycler,
            countryCodeWhoops
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter?.onDestroy()
    }

    /**
     * EventBus delivers this on the main thread, so the presenter can update the RecyclerView
     * directly. It arrives only while this activity is registered on the bus.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: CountryListEvent) {
        presenter?.onMessageEventCountryList(event)
    }
}
