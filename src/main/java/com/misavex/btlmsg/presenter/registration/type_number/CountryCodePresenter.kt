/*
 * Drives a country-picker screen: it wires the back button and a sticky-header list, requests the
 * country list through a background job, fills the list when the result event arrives, and returns
 * the chosen country's phone code and name to the calling screen. The activity, not this
 * presenter, is registered with the default EventBus in init and unregistered in onDestroy.
 */
package com.misavex.btlmsg.presenter.registration.type_number

import android.app.Activity
import android.content.Intent
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.widget.FrameLayout
import android.widget.ImageView

import com.misavex.btlmsg.application.App
import com.misavex.btlmsg.model.entity.Country
import com.misavex.btlmsg.model.events.CountryListEvent
import com.misavex.btlmsg.model.jobs.GetCountryListJob
import com.misavex.btlmsg.model.server.util.ConnectionHelper
import com.misavex.btlmsg.model.service.CountryService
import com.misavex.btlmsg.presenter.BasePresenter
import com.misavex.btlmsg.view.module.registration.type_number.CountryCodeActivity
import com.misavex.btlmsg.view.module.registration.type_number.util.CountryListAdapter
import com.misavex.btlmsg.view.util.dialog.LoadingDialog
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration

import org.greenrobot.eventbus.EventBus

import timber.log.Timber

class CountryCodePresenter(activity: CountryCodeActivity?,
                           backBtn: ImageView, recycler: RecyclerView, whoopsContainer: FrameLayout) :
        BasePresenter(activity, whoopsContainer) {

    private var adapter: CountryListAdapter? = null
    private var activity: CountryCodeActivity? = null
    /**
     * Handed to the list job only when no warning view is showing, and always dismissed when a
     * result arrives.
     */
    private var progress: LoadingDialog

    init {
        this.activity = activity
        this.progress = LoadingDialog()
        initBackBtn(backBtn)
        initCountryList(recycler)
        // Registered before getList queues the job, so an early reply event has a registered
        // receiver.
        EventBus.getDefault().register(this.activity)
        getList()
    }

    fun setCountry(country: Country) {
        // The result extras and finish happen only inside the callback, so the caller gets
        // RESULT_OK only once that callback runs.
        CountryService().setDefaultCountry (country, {
            Timber.i(it);
            val intent = Intent()
            intent.putExtra("arg_country_code", country.phone_code)
            intent.putExtra("arg_country_name", country.name)
            activity?.setResult(Activity.RESULT_OK, intent)
            activity?.finish()
        })
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(activity)
    }

    internal fun isShowWarnings(): Boolean {
        return showWarnings
    }

    private fun initBackBtn(backBtn: ImageView) {
        backBtn.setOnClickListener({ _ -> activity?.onBackPressed() })
    }

    private fun initCountryList(recycler: RecyclerView) {
        adapter = CountryListAdapter(activity, this)
        val linearLayoutManager = LinearLayoutManager(activity)
        recycler.setLayoutManager(linearLayoutManager)
        recycler.setAdapter(adapter)
        // The non-null assertion holds because the adapter was assigned just above.
        val headersDecor = StickyRecyclerHeadersDecoration(adapter!!)
        recycler.addItemDecoration(headersDecor)
        // The decoration caches headers, so a full data change must invalidate them or stale
        // section headers would show.
        adapter?.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {

            override fun onChanged() {
                headersDecor.invalidateHeaders()
            }

        })
    }

    internal fun onMessageEventCountryList(event: CountryListEvent) {
        progress.dismiss()
        // A null response, a null body or a 400..599 code shows the whoops view; codes outside
        // 200..599, such as 100, leave the view unchanged.
        if (event.responseCountryResponse == null) {
            showWhoopsView()
        } else if ((event.responseCountryResponse?.code()!!) in 200..399) {
            hideWarningView()
            if (event.responseCountryResponse?.body() != null) {
                val resp = event.responseCountryResponse!!.body()
                // The body is copied into a new ArrayList before it is passed to the adapter.
                val list = ArrayList<Country>()
                list.addAll(resp!!)
                adapter?.addCountry(list)
            } else {
                showWhoopsView()
            }
        } else if ((event.responseCountryResponse?.code()!!) in 400..599) {
            showWhoopsView()
        }
    }

    private fun getList() {
        currentRunnable = Runnable {
            if (activity != null) {
                hideWarningView()
                var dialog: LoadingDialog? = null

                // While warnings are shown, the job gets a null dialog, so no loading dialog
                // appears on a retry.
                if (!showWarnings)
                    dialog = progress

                App.jobManager?.addJobInBackground(GetCountryListJob(dialog,
                        activity!!.supportFragmentManager))
            }
        }

        // When offline, the runnable is stored but not posted, and the no-internet view is shown
        // instead.
        if (!ConnectionHelper().isOnline) {
            showNoInternetView()
        } else {
            handler.post(currentRunnable)
        }
    }
}
