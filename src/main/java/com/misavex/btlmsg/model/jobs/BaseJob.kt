/*
 * Shared base for the queued jobs. Each job gets priority 1, waits for a network connection and
 * joins the "base-job" group. The job queue therefore runs jobs in that group one at a time.
 */
package com.misavex.btlmsg.model.jobs

import com.birbit.android.jobqueue.Job
import com.birbit.android.jobqueue.Params
import com.birbit.android.jobqueue.RetryConstraint

import timber.log.Timber

/**
 * [BaseJob]
 * Description: Contains basic [Job] elements for simple extension
 */
open class BaseJob : Job(Params(JOB_PRIORITY).requireNetwork().groupBy("base-job")) {
    /**
     * Fixed priority that Params receives for every subclass.
     */
    companion object {
        //define job priority
        const val JOB_PRIORITY = 1
    }

    override fun onRun() {
        Timber.i("onRun")
    }

    /**
     * Any throwable from onRun cancels the job instead of retrying it, so each job gets one
     * attempt.
     */
    override fun shouldReRunOnThrowable(throwable: Throwable, runCount: Int, maxRunCount: Int): RetryConstraint {
        return RetryConstraint.CANCEL
    }

    override fun onAdded() {
        Timber.i("onAdded")
    }

    override fun onCancel(cancelReason: Int, throwable: Throwable?) {
        Timber.i("onCancel")

    }

}
