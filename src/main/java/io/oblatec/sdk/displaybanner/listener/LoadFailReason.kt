package io.oblatec.sdk.displaybanner.listener

/**
 * Reason given to DisplayListener.onLoadFailed; callers that pass no reason get UnknownError by
 * default.
 */
enum class LoadFailReason {
    /**
     * No available ad.
     */
    NoAvailableAd,

    /**
     * Ad is already loaded.
     */
    AdAlreadyLoaded,

    /**
     * Ad load is currently in progress.
     */
    LoadAlreadyInProgress,

    /**
     * Ad has failed to load due to an error within some SDK part.
     */
    InternalError,

    /**
     * Ad has failed to load because no internet connection.
     */
    InternetConnectionOff,

    /**
     * Authentication error
     */
    AuthenticationError,

    /**
     * Unknown ad load failure error.
     */
    UnknownError
}
