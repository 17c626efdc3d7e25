/*
 * Holds the one AppComponent the SDK builds. OblatecSDKCore creates it on the first initDi and
 * hands it out through appComponent, which throws IllegalStateException until then. AppComponent
 * constructs the shared managers in declaration order, so each property can use those above it.
 * Every network user shares one NetworkManager built on Retrofit, and event tracking and the
 * banner factory share one coroutine scope. Only the banner factory is built lazily, on first use.
 */
package io.oblatec.sdk

import android.content.Context
import android.media.AudioManager
import io.oblatec.internal.ad.DisplayBannerFactory
import io.oblatec.internal.adevents.EventTrackingManager
import io.oblatec.internal.appconfig.AppConfigFetcher
import io.oblatec.internal.appkey.AppKeyHolder
import io.oblatec.internal.audiobanner.PlacementConfigParser
import io.oblatec.internal.bidrequest.BidRequestTask
import io.oblatec.internal.bidrequest.MakeBidRequestUseCase
import io.oblatec.internal.config.ConfigManager
import io.oblatec.internal.coroutines.SdkCoroutineScope
import io.oblatec.internal.identity.ConsentDataManager
import io.oblatec.internal.identity.SdkIdentifier
import io.oblatec.internal.metadata.GenerateClientMetadataUseCase
import io.oblatec.internal.network.NetworkManager
import io.oblatec.internal.network.NetworkMonitor
import io.oblatec.internal.network.SdkApi
import io.oblatec.internal.network.ServerSettings
import io.oblatec.internal.session.SessionManager
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/** Builds the SDK's objects once, on the first initDi. */
internal class OblatecSDKCore {
    /**
     * Volatile so that the unlocked getter sees a component published by initDi on another thread.
     */
    @Volatile
    private var component: AppComponent? = null

    val appComponent: AppComponent
        get() = checkNotNull(component) { "OblatecSDK is not initialized" }

    /**
     * Synchronized so that two concurrent first calls still build a single component.
     */
    @Synchronized
    fun initDi(context: Context) {
        // Only the first context's application context is kept; contexts passed later are ignored.
        if (component == null) component = AppComponent(context.applicationContext)
    }
}

/** The objects the SDK's parts share. */
internal class AppComponent(val context: Context) {
    /**
     * The one scope that the fetch loop in initialize, event tracking and the banner factory all
     * launch into.
     */
    val scope = SdkCoroutineScope()
    val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    val bundleId: String = context.packageName
    val appKeyHolder = AppKeyHolder()
    val configManager = ConfigManager()
    val sessionManager = SessionManager()
    val sdkIdentifier = SdkIdentifier(context)
    val consentDataManager = ConsentDataManager(context)
    val networkMonitor = NetworkMonitor(context)

    /**
     * Retrofit's builder throws if baseUrl is not a valid http or https URL. Gson converts request
     * and response bodies.
     */
    private val retrofit: Retrofit = Retrofit.Builder()
        .baseUrl(ServerSettings.baseUrl)
        .addConverterFactory(GsonConverterFactory.create())
        .client(OkHttpClient())
        .build()
    /**
     * This must stay below retrofit, because property initializers run top to bottom.
     */
    val networkManager = NetworkManager(retrofit.create(SdkApi::class.java), retrofit)

    val eventTrackingManager = EventTrackingManager(networkManager, scope)
    val appConfigFetcher = AppConfigFetcher(networkManager, audioManager, sdkIdentifier, appKeyHolder, bundleId)
    val generateClientMetadataUseCase = GenerateClientMetadataUseCase(context, audioManager)
    val bidRequestTask = BidRequestTask(sdkIdentifier, consentDataManager, configManager, sessionManager)
    val makeBidRequestUseCase = MakeBidRequestUseCase(networkManager, appKeyHolder, bundleId)
    val placementConfigParser = PlacementConfigParser()

    /**
     * Built on first access, it reads appKeyHolder.appKey at that moment and keeps it. Kotlin's
     * default lazy is synchronized, so only one factory is made.
     */
    val displayBannerFactory: DisplayBannerFactory by lazy {
        DisplayBannerFactory.createDefault(
            coroutineScope = scope,
            configManager = configManager,
            sessionManager = sessionManager,
            sdkIdentifier = sdkIdentifier,
            consentDataManager = consentDataManager,
            generateClientMetadataUseCase = generateClientMetadataUseCase,
            networkChecker = networkMonitor,
            eventTrackingManager = eventTrackingManager,
            appKey = appKeyHolder.appKey,
            bundleId = bundleId,
            context = context,
        )
    }
}
