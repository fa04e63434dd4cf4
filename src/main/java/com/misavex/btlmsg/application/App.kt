/*
 * Application entry point that sets up process-wide services and exposes them through static-style
 * accessors on the companion object. onCreate must run first: it stores the instance that every
 * context-based accessor reads, builds the single JobManager, sets Realm's default configuration,
 * starts Crashlytics on a separate thread and registers the notification channel. The companion
 * builds Retrofit instances over two OkHttp clients, one with only the default auth interceptor
 * and one that also carries the current user token. Process lifecycle callbacks tell
 * LocationBroadCastReceiver to start or stop location work as the app leaves or returns to the
 * foreground.
 */
package com.misavex.btlmsg.application

import android.app.NotificationChannel
import android.app.NotificationManager
import android.arch.lifecycle.Lifecycle
import android.arch.lifecycle.LifecycleObserver
import android.arch.lifecycle.OnLifecycleEvent
import android.arch.lifecycle.ProcessLifecycleOwner
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.support.multidex.MultiDexApplication
import android.util.Log

import com.birbit.android.jobqueue.JobManager
import com.birbit.android.jobqueue.config.Configuration
import com.birbit.android.jobqueue.log.CustomLogger
import com.misavex.btlmsg.application.service.LocationBroadCastReceiver
import com.misavex.btlmsg.model.database.TokenDataBase
import com.misavex.btlmsg.model.server.util.DefaultAuthInterceptor
import com.misavex.btlmsg.model.server.util.ExpiredTokenInterceptor
import com.crashlytics.android.Crashlytics

import io.fabric.sdk.android.Fabric
import io.realm.Realm
import io.realm.RealmConfiguration

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

class App : MultiDexApplication(), LifecycleObserver {
    companion object {
        /**
         * Backing field for jobManager; it stays null until the first access of that getter, which
         * onCreate triggers.
         */
        private var jobManagerInstance: JobManager? = null

            const val CHANNEL_ID = "locationservice"
        val context: Context get() { // 불러낼 때는 static method 처럼 호출해서 불러올 수 있도록
            return app.applicationContext
        }

        /**
         * Set first in onCreate; context, preferences and the JobManager configuration all read
         * it, so touching them earlier throws an uninitialized-property error.
         */
        lateinit var app: App

        /**
         * Looked up again on every access rather than cached.
         */
        val preferences: SharedPreferences
            get() = context.getSharedPreferences("bottle_message", Context.MODE_PRIVATE)

        /**
         * Each access opens a new Realm instance that the caller then owns. If opening with the
         * default configuration fails, the whole database file is deleted and reopened empty, so
         * all stored data is lost.
         */
        val realm: Realm
            get() {
                try {
                    return Realm.getDefaultInstance() //이미 Realm configuration 이 정해 졌으므로, 그냥 getdefaultInstance() 로 가져오면된다.
                } catch (e: Exception) {
                    Realm.deleteRealm(Realm.getDefaultConfiguration()) //기본 인스턴스를 가져오지 못하면 Realm 을 삭제하고 다시 생성
                    return Realm.getDefaultInstance() // 위에서 삭제했으니 다시 가져와야지
                }

            }


        // ================== << 이하는 Retrofit, OkHttp Client 생성하는 함수임. >> ======================
        fun retrofitExpiredToken(baseUrl: String): Retrofit {

            // The token is read once, when this client is built, so calling this again after a
            // login picks up the newer token.
            return Retrofit.Builder().baseUrl(baseUrl)
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .client(createExpiredTokenClient())
                    .build()
        }


        /**
         * Same Gson and RxJava2 setup as retrofitExpiredToken, but over the client that carries no
         * user token.
         */
        fun retrofitNotToken(baseUrl: String): Retrofit {
            return Retrofit.Builder().baseUrl(baseUrl)
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .client(createDefaultClient())
                    .build()
        }



        private fun createDefaultClient(): OkHttpClient {

            val builder = OkHttpClient.Builder()
                    .retryOnConnectionFailure(true); // 연결 실패 시 재시도
            // Application interceptors run in insertion order, so the logger added next sees the
            // request after DefaultAuthInterceptor has changed it.
            builder.interceptors().add(DefaultAuthInterceptor())
            builder.interceptors().add(HttpLoggingInterceptor(DefaultClientLogger).setLevel(HttpLoggingInterceptor.Level.BASIC))
            // Connect, read and write each get their own 30-second limit.
            builder.connectTimeout(30, TimeUnit.SECONDS);
            builder.readTimeout(30, TimeUnit.SECONDS);
            builder.writeTimeout(30, TimeUnit.SECONDS);

            return builder.build()

        }

        private fun createExpiredTokenClient(): OkHttpClient {
            // Prefers the permanent user's access_token and falls back to the temporary token; if
            // neither is stored, null is passed to the interceptor.
            val clientToken = TokenDataBase.getConstantUserToken()?.access_token ?: TokenDataBase.getTempUserToken()?.temp_access_token
            val builder = OkHttpClient.Builder()
                    .retryOnConnectionFailure(true); // 연결 실패 시 재시도
            builder.interceptors().add(DefaultAuthInterceptor())
            // Runs after DefaultAuthInterceptor, on the request that interceptor passes on.
            builder.interceptors().add(ExpiredTokenInterceptor(clientToken))
            builder.interceptors().add(HttpLoggingInterceptor(ExpiredTokenClientLogger).setLevel(HttpLoggingInterceptor.Level.BASIC))
            builder.connectTimeout(30, TimeUnit.SECONDS);
            builder.readTimeout(30, TimeUnit.SECONDS);
            builder.writeTimeout(30, TimeUnit.SECONDS);


            return builder.build()

        }


        /**
         * Synchronized so that concurrent first calls create only one JobManager; later calls
         * return the stored instance.
         */
        val jobManager: JobManager?
            @Synchronized get() {
            if (jobManagerInstance == null) {
                configureJobManager();
            }
            return jobManagerInstance
        }

        private fun configureJobManager() {
            // One consumer with a load factor of 1 means queued jobs run strictly one at a time.
            val configuration = Configuration.Builder(context)
                    .customLogger(object : CustomLogger {
                        private val TAG = "JOBS"
                        // Debug is reported as enabled, yet d and v drop their messages; only the
                        // two e overloads reach Logcat under the JOBS tag.
                        override fun isDebugEnabled(): Boolean {
                            return true
                        }

                        override fun d(text: String, vararg args: Any) {
                        }

                        override fun e(t: Throwable, text: String, vararg args: Any) {
                            // text is a format string filled from args.
                            Log.e(TAG, String.format(text, *args), t)
                        }

                        override fun e(text: String, vararg args: Any) {
                            Log.e(TAG, String.format(text, *args))
                        }

                        override fun v(text: String, vararg args: Any) {
                        }
                    })
                    .minConsumerCount(1)//always keep at least one consumer alive
                    .maxConsumerCount(1)//up to 1 consumer at a time
                    .loadFactor(1)//1 job per consumer
                    .consumerKeepAlive(120);//wait 2 minutes
            jobManagerInstance = JobManager(configuration.build())
        }
    }

    override fun onCreate() {
        super.onCreate()

        app = this
        // Reading jobManager here builds the queue eagerly; this must stay after app = this
        // because the configuration reads context.
        jobManagerInstance = jobManager

        //Realm Configure
        Realm.init(applicationContext)
        // Must be set before the realm getter is used, since that getter opens the default
        // configuration.
        Realm.setDefaultConfiguration(RealmConfiguration.Builder()
                .name("misavex")
                .build())


        //crash 처리를 위한 crashlytics 생성
        val fabric = Fabric.Builder(this)
                .kits(Crashlytics())
                .debuggable(false)
                .build()


        // onCreate carries on without waiting for this thread to finish initialising Fabric.
        Thread{
            Fabric.with(fabric)
        }.start()

        // Registers the annotated methods below for whole-process start and stop events rather
        // than per-activity ones.
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)

        createNotificationChannel()

    }
    private fun createNotificationChannel() {
        // Notification channels exist only from Android O (API 26); older versions skip this.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
            // IMPORTANCE_LOW shows the notification without sound.
            val notificationChannel = NotificationChannel(CHANNEL_ID, "location service", NotificationManager.IMPORTANCE_LOW)

            getSystemService(NotificationManager::class.java).createNotificationChannel(notificationChannel)
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onAppBackgrounded() {
        // Location work starts in the background only when the background-mode flag is set.
        if (LocalData.isBackgroundMode) runOrPauseBackGroundMod(true)

    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onAppForegrounded() {
        // Returning to the foreground always sends the stop request, whether or not the service
        // was started.
        runOrPauseBackGroundMod(false)

    }

    /**
     * Sends an explicit broadcast to LocationBroadCastReceiver; running=true sets the RUN_SERVICE
     * action, false sets STOP_SERVICE.
     */
    private fun runOrPauseBackGroundMod(running:Boolean) {

        val intent = Intent(this, LocationBroadCastReceiver::class.java)
        if (running)
            intent.action = "android.intent.action.RUN_SERVICE"
        else
            intent.action = "android.intent.action.STOP_SERVICE"
        sendBroadcast(intent)

    }


}
