package io.oblatec.sdk.common

/**
 * Interface used for notification when SDK initialization completeness is changed.
 */
interface SdkInitializationListener {

    /**
     * Notifies that sdk has been initialized successfully.
     */
    fun onInitializationSucceed()

    /**
     * Notifies that sdk has failed to initialize.
     *
     * @param errorCode An integer error code.
     * @param errorMessage A string describing the error.
     */
    fun onInitializationFailed(errorCode: Int, errorMessage: String)
}
