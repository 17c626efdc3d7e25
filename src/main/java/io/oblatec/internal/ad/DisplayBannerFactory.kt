/*
 * Builds display banner ads. The companion's createDefault wires the dependency graph once:
 * config, event tracking, bid request use cases, a Retrofit-backed network layer and the OM SDK
 * factory. It returns a factory that holds them. Each create call then yields a DisplayBannerImpl
 * that shares the long-lived collaborators (config, logger, network monitor, event tracker, scope)
 * with other banners from the same factory. Each banner also gets fresh parts of its own: WebView,
 * activity provider, listener store, viewability tracker, OM SDK instance, ad info repository,
 * state holder and timer.
 */
package io.oblatec.internal.ad

import android.app.Activity
import android.content.Context
import io.oblatec.internal.adevents.EventTrackingManager
import io.oblatec.internal.appkey.AppKeyHolder
import io.oblatec.internal.audiobanner.PlacementConfigParser
import io.oblatec.internal.bidrequest.GenerateBidRequestUseCase
import io.oblatec.internal.bidrequest.MakeBidRequestUseCase
import io.oblatec.internal.config.ConfigManager
import io.oblatec.internal.coroutines.CoroutineContextProvider
import io.oblatec.internal.coroutines.SdkCoroutineScope
import io.oblatec.internal.displaybanner.DisplayBannerConfig
import io.oblatec.internal.logging.Logger
import io.oblatec.internal.logging.SdkLogger
import io.oblatec.internal.network.NetworkMonitor
import io.oblatec.internal.network.NetworkManager
import io.oblatec.internal.network.SdkApi
import io.oblatec.internal.omsdk.DisplayOmSdkFactory
import io.oblatec.internal.omsdk.JsonParser
import io.oblatec.internal.omsdk.PartnerProvider
import io.oblatec.internal.omsdk.VerificationScriptResourceProvider
import io.oblatec.internal.omsession.OmSdkInstance
import io.oblatec.internal.session.SessionManager
import io.oblatec.internal.timer.AdTimer
import io.oblatec.internal.tracking.DisplayBannerTrackingMapper
import io.oblatec.internal.metadata.GenerateClientMetadataUseCase
import io.oblatec.internal.identity.ConsentDataManager
import io.oblatec.internal.identity.SdkIdentifier
import io.oblatec.internal.device.TimeProvider
import io.oblatec.internal.util.OmSdkWrapper
import io.oblatec.internal.viewability.ViewabilityTracker
import io.oblatec.internal.viewability.ViewabilityTrackerFactory
import io.oblatec.sdk.displaybanner.listener.DisplayListenerStore
import kotlinx.coroutines.CoroutineScope
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Per-banner parts are held as factories rather than instances so that every create call can ask
 * each one for a new object. coroutineScope falls back to a new SdkCoroutineScope only when the
 * constructor is called without it; createDefault passes the caller's scope instead.
 */
internal class DisplayBannerFactory(
    private val displayBannerConfig: DisplayBannerConfig,
    private val displayBannerViewFactory: DisplayBannerViewFactory,
    private val urlLauncher: UrlLauncher,
    private val activityProviderFactory: ActivityProviderFactory,
    private val adInfoCacheProviderFactory: AdInfoRepositoryFactory,
    private val displayBannerAdUnitStateProviderFactory: AdStateHolderFactory,
    private val coroutineScope: CoroutineScope = SdkCoroutineScope(),
    private val displayOmSdkFactory: DisplayOmSdkFactory,
    private val logger: Logger,
    private val networkChecker: NetworkMonitor,
    private val viewabilityTrackerFactory: ViewabilityTrackerFactory,
    private val eventTracker: DisplayBannerEventTracker,
    private val applicationStateProvider: ApplicationStateTracker,
    private val displayBannerTrackingMapper: DisplayBannerTrackingMapper,
    private val configManager: ConfigManager,
    private val sessionManager: SessionManager
) {
    /**
     * externalPlacementId defaults to internalPlacementId, so callers without a separate external ID send
     * the same value for both.
     */
    fun create(
        activity: Activity,
        internalPlacementId: String,
        externalPlacementId: String = internalPlacementId,
    ): DisplayBannerAd {
        // The context provider, listener store, timer, viewability tracker and OM SDK instance are
        // constructed here rather than injected, so they cannot be swapped through this factory's
        // constructor.
        return DisplayBannerImpl(
            displayBannerView = displayBannerViewFactory.create(activity),
            activityProvider = activityProviderFactory.create().apply {
                setActivity(activity)
            },
            coroutineContext = CoroutineContextProvider.Default(),
            displayBannerListener = DisplayListenerStore.Base(),
            viewabilityTracker = ViewabilityTracker.Default(viewabilityTrackerFactory),
            omSdkInstance = OmSdkInstance.Default(displayOmSdkFactory, logger),
            displayBannerConfig = displayBannerConfig,
            placementID = internalPlacementId,
            externalPlacementID = externalPlacementId,
            urlLauncher = urlLauncher,
            adInfoCacheProvider = adInfoCacheProviderFactory.create(),
            adUnitStateProvider = displayBannerAdUnitStateProviderFactory.create(),
            coroutineScope = coroutineScope,
            logger = logger,
            networkChecker = networkChecker,
            adTimer = AdTimer.Default(),
            eventTracker = eventTracker,
            applicationStateProvider = applicationStateProvider,
            displayBannerTrackingMapper = displayBannerTrackingMapper,
            configManager = configManager,
            sessionManager = sessionManager
        )
    }

    companion object {

        /**
         * Creates an instance of [DisplayBannerFactory].
         *
         * @param coroutineScope The coroutine scope used to manage asynchronous operations.
         * @param configManager The configuration manager responsible for managing SDK configurations.
         * @param sessionManager Manages the current session.
         * @param sdkIdentifier The identifier of the SDK.
         * @param consentDataManager Manages user consent data.
         * @param generateClientMetadataUseCase Use case for generating client metadata.
         * @param networkChecker Checks network availability and status.
         * @param eventTrackingManager Manages event tracking.
         * @param appKey The application key.
         * @param bundleId The bundle identifier of the application.
         * @param context The context.
         * @return A fully initialized instance of [DisplayBannerFactory].
         */
        fun createDefault(
            coroutineScope: CoroutineScope,
            configManager: ConfigManager,
            sessionManager: SessionManager,
            sdkIdentifier: SdkIdentifier,
            consentDataManager: ConsentDataManager,
            generateClientMetadataUseCase: GenerateClientMetadataUseCase,
            networkChecker: NetworkMonitor,
            eventTrackingManager: EventTrackingManager,
            appKey: String,
            bundleId: String,
            context: Context
        ): DisplayBannerFactory {

            // A single viewability tracker factory serves all banners from this factory; create
            // wraps it in a separate ViewabilityTracker.Default for each banner.
            val viewabilityTrackerFactory = ViewabilityTrackerFactory.Default()
            // Event timestamps come from TimeProvider.deviceTime, read once per event.
            val eventTracker = DisplayBannerEventTracker(
                eventTrackingManager,
                configManager,
                EpochTimeProvider { TimeProvider.deviceTime }
            )
            // This one DisplayBannerConfig instance goes to the view factory, the ad info
            // repository factory and every banner, so all of them read settings through the same
            // configManager-backed object.
            val displayBannerConfig = DisplayBannerConfig.Default(configManager)
            // Built once, so every banner from the returned factory observes application state
            // through the same instance.
            val applicationStateProvider = ApplicationStateProviderImpl()
            // Uses the same sessionManager and configManager that are passed to each banner, so
            // mapped tracking data and banner behaviour draw on one session and one config.
            val displayBannerTrackingMapper =
                DisplayBannerTrackingMapper.Default(
                    sessionManager,
                    configManager
                )
            // The app key is set once here, and all bid requests from this factory's
            // banners use this provider.
            val appKeyProvider: AppKeyHolder = AppKeyHolder().apply { setAppKey(appKey) }
            // The same SdkLogger reference is given to the OM SDK parts, the parser and every
            // banner.
            val logger: Logger = SdkLogger
            val displayBannerViewFactory = DisplayBannerViewFactory.Default(displayBannerConfig)
            val urlLauncher = UrlLauncher.Default()
            val activityProviderFactory = ActivityProviderFactory.Default()
            // Identity, consent, config and session inputs for bid requests all come from the
            // SDK-level objects passed to createDefault. This use case is built once and reaches
            // banners only through the ad info repository factory.
            val generateBidRequestUseCase =
                GenerateBidRequestUseCase(
                    sdkIdentifier = sdkIdentifier,
                    consentDataManager = consentDataManager,
                    configManager = configManager,
                    sessionManager = sessionManager
                )

            // A new OkHttpClient is created on each createDefault call, so every factory built
            // this way has its own client and connection pool. Responses are converted with Gson.
            val retrofit: Retrofit = Retrofit.Builder()
                .baseUrl("https://example.com/")
                .addConverterFactory(GsonConverterFactory.create())
                .client(OkHttpClient())
                .build()

            // Retrofit generates the SdkApi implementation, and NetworkManager receives both that
            // proxy and the Retrofit instance it came from.
            val api = retrofit.create(SdkApi::class.java)
            val adInfoService = NetworkManager(api, retrofit)

            // Sending a bid request goes through adInfoService and attaches the app key from
            // appKeyProvider along with the bundleId given to createDefault.
            val makeBidRequestUseCase = MakeBidRequestUseCase(
                networkManager = adInfoService,
                appKeyProvider = appKeyProvider,
                bundleId = bundleId
            )

            // Display metrics come from the context passed to createDefault, not from the activity
            // that later creates a banner.
            val displayMetricsProvider = DisplayMetricsProvider.Default(context)
            val mapper = PlacementConfigParser()
            // This factory receives everything an ad fetch needs: client metadata, bid request
            // building and sending, placement config parsing, banner config and display metrics.
            // create calls it once per banner for a separate repository.
            val adInfoCacheProviderFactory = AdInfoRepositoryFactory.DefaultAdInfoRepositoryFactory(
                generateClientMetadataUseCase = generateClientMetadataUseCase,
                generateBidRequestUseCase = generateBidRequestUseCase,
                makeBidRequestUseCase = makeBidRequestUseCase,
                placementConfigParser = mapper,
                displayBannerConfig = displayBannerConfig,
                displayMetricsProvider = displayMetricsProvider
            )
            // Takes no arguments; create asks it for a fresh state holder for each banner.
            val adUnitStateProviderFactory = AdStateHolderFactory.DefaultAdStateHolderFactory()
            // Two separate VerificationScriptResourceProvider instances are built from the same
            // context, one for this factory and one for its partner provider. The OM SDK factory
            // is shared, while each banner wraps it in its own OmSdkInstance.
            val displayOmSdkFactory = DisplayOmSdkFactory.Default(
                logger = logger,
                omSdk = OmSdkWrapper(),
                verificationScriptResourceProvider = VerificationScriptResourceProvider.Default(context),
                partnerProvider = PartnerProvider.Default(
                    verificationScriptResourceProvider = VerificationScriptResourceProvider.Default(context),
                    logger = logger
                ),
                jsonParser = JsonParser.Default(logger)
            )

            // The constructor's default scope is bypassed here; the caller's coroutineScope is
            // handed to every banner this factory creates.
            return DisplayBannerFactory(
                displayBannerConfig = displayBannerConfig,
                displayBannerViewFactory = displayBannerViewFactory,
                urlLauncher = urlLauncher,
                activityProviderFactory = activityProviderFactory,
                adInfoCacheProviderFactory = adInfoCacheProviderFactory,
                displayBannerAdUnitStateProviderFactory = adUnitStateProviderFactory,
                coroutineScope = coroutineScope,
                displayOmSdkFactory = displayOmSdkFactory,
                logger = logger,
                networkChecker = networkChecker,
                viewabilityTrackerFactory = viewabilityTrackerFactory,
                eventTracker = eventTracker,
                applicationStateProvider = applicationStateProvider,
                displayBannerTrackingMapper = displayBannerTrackingMapper,
                configManager = configManager,
                sessionManager = sessionManager
            )
        }
    }
}
