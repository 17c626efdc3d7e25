/*
 * The public entry point of the SDK. initialize builds the shared AppComponent and stores the app
 * key. It then runs a loop in the SDK's coroutine scope that fetches the app config until it
 * succeeds or ErrorHandler returns a final failure. On success the config is stored and SdkStatus
 * is marked initialized before the listeners hear of it. Either outcome is sent to every listener
 * registered by then. The log level is a global setting held by SdkLogger.
 */
package io.oblatec.sdk

import android.app.Activity
import io.oblatec.internal.appconfig.AppConfigFetcher
import io.oblatec.internal.device.ErrorHandler
import io.oblatec.internal.logging.Logger
import io.oblatec.internal.logging.SdkLogger
import io.oblatec.internal.network.RetryManager
import io.oblatec.internal.result.Failure
import io.oblatec.internal.result.Success
import io.oblatec.internal.status.SdkStatus
import io.oblatec.sdk.common.LogLevel
import io.oblatec.sdk.common.SdkInitializationListener
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.util.concurrent.CopyOnWriteArraySet

/** Starts the SDK: fetches the app's config from the ad server and tells the listeners how it went. */
object OblatecSDK {
    @JvmField
    val OBLATEC_MAIN_THREAD_DISPATCHER: CoroutineDispatcher = Dispatchers.Main

    internal val oblatecSDKCore = OblatecSDKCore()

    /**
     * Being a set, a listener added twice gets one callback. Copy-on-write means the loops at
     * success and failure iterate over a snapshot while other threads add listeners. Listeners are
     * never removed and get no replay: one added after the outcome hears nothing.
     */
    private val initializationListeners = CopyOnWriteArraySet<SdkInitializationListener>()
    private var initJob: Job? = null

    @JvmStatic
    fun addOnInitializationListener(listener: SdkInitializationListener) {
        initializationListeners.add(listener)
    }

    @JvmStatic
    fun setLogLevel(logLevel: LogLevel) {
        SdkLogger.logLevel = logLevel
    }

    /**
     * Fetches the app config for [appKey]. Network errors wait for the network, server errors are
     * retried, and a rejected key ends in onInitializationFailed with the server's code and message.
     * A call while started or starting is ignored.
     */
    @JvmStatic
    fun initialize(activity: Activity, appKey: String) {
        // After a failure the job has finished and the status stays unset, so calling initialize
        // again starts a fresh attempt.
        if (SdkStatus.instance.isInitialized() || initJob?.isActive == true) {
            Logger.instance.w("initialize ignored: the SDK is already initialized or initializing")
            return
        }
        // Only the first call builds the component; later calls reuse the same component, scope
        // and managers.
        oblatecSDKCore.initDi(activity.applicationContext)
        val component = oblatecSDKCore.appComponent
        // The key is stored before the coroutine launches, so the fetcher reads it on its first
        // request.
        component.appKeyHolder.setAppKey(appKey)
        initJob = component.scope.launch {
            val retryManager = RetryManager(component.networkMonitor)
            // Counts the attempts that ErrorHandler chose to retry and passes that count to the
            // fetcher: 0 on the first request, 2 after two retries.
            var retryAmount = 0
            while (true) {
                when (val result = component.appConfigFetcher(AppConfigFetcher.Params(retryAmount))) {
                    is Success -> {
                        component.configManager.setAppConfig(result.value)
                        // The status is set before the listeners are called, so a listener can
                        // rely on the SDK reporting itself as initialized.
                        SdkStatus.instance.setInitialized(true)
                        Logger.instance.i("OblatecSDK initialized")
                        initializationListeners.forEach { it.onInitializationSucceed() }
                        return@launch
                    }

                    is Failure -> {
                        val failure = ErrorHandler.processError(result, retryManager, component.networkManager, "AppConfig")
                        // A null from processError means "try again": the loop repeats with a
                        // higher count.
                        if (failure == null) {
                            retryAmount++
                            continue
                        }
                        val error = failure.error
                        // Errors that are not AppConfigError carry no server code and are reported
                        // as -1.
                        val code = (error as? ErrorHandler.AppConfigError)?.code ?: -1
                        // For an exception with no message, the class's simple name is reported
                        // instead.
                        val message = error.message ?: error.javaClass.simpleName
                        Logger.instance.w("OblatecSDK initialization failed: $code $message")
                        initializationListeners.forEach { it.onInitializationFailed(code, message) }
                        return@launch
                    }
                }
            }
        }
    }
}
