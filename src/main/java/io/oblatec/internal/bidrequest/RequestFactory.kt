/*
 * Maps SDK identity, session values, client metadata and global providers into the User, Request,
 * Application and Device sections of a bid request. Each builder copies its arguments and reads
 * singleton providers at call time, so a result reflects provider state at the moment it is built.
 */
package io.oblatec.internal.bidrequest

import io.oblatec.internal.metadata.ClientMetadata
import io.oblatec.internal.audio.headphones.HeadphoneStatus
import io.oblatec.internal.config.UserKeywordProvider
import io.oblatec.internal.config.EngineInfo
import io.oblatec.internal.config.StatusProvider
import io.oblatec.internal.device.TimeProvider
import io.oblatec.internal.identity.SdkIdentifier
import io.oblatec.sdk.AdUnit
import io.oblatec.sdk.internal.data.Application
import io.oblatec.sdk.internal.data.Device
import io.oblatec.sdk.internal.data.Request
import io.oblatec.sdk.internal.data.User

/**
 * The uid field is always sent empty, and keywords are whatever UserKeywordProvider holds when
 * this runs.
 */
internal fun buildUser(sdkIdentifier: SdkIdentifier): User {
    return User(
        advertisingID = sdkIdentifier.advertiserIdentifier,
        oblatecID = sdkIdentifier.oblatecSDKIdentifier,
        publisherAppUserId = sdkIdentifier.publisherUserID,
        uid = "",
        keywords = UserKeywordProvider.getAll()
    )
}

/**
 * The request type is sent as its value property rather than as the enum, and retry settings pass
 * through unchanged.
 */
internal fun buildRequest(
    sessionId: String,
    requestType: AdUnit.RequestType,
    retryAmount: Int,
    retryDelay: Long
): Request {
    return Request(
        sessionId = sessionId,
        type = requestType.value,
        retryAmount = retryAmount,
        retryDelay = retryDelay
    )
}

/**
 * The mediation fields default to null, and BidRequestTask passes none of them, so on that path
 * they stay null. The SDK version is a fixed literal here.
 */
internal fun buildApplication(
    sdkIdentifier: SdkIdentifier,
    mediationName: String? = null,
    mediationVersion: String? = null,
    adapterVersion: String? = null
): Application {
    return Application(
        engineVersion = EngineInfo.engineVersion,
        engineName = EngineInfo.engineName,
        applicationID = sdkIdentifier.bundleId,
        sdkVersion = "1.5.2",
        mediationName = mediationName,
        mediationVersion = mediationVersion,
        mediationAdapterVersion = adapterVersion,
        globalOptOut = StatusProvider.getStatus().value
    )
}

/**
 * Connection type is sent as the enum constant's name and battery level as its string form. Screen
 * size and density default to null unless a caller supplies them.
 */
internal fun buildDevice(
    clientMetadata: ClientMetadata,
    headphoneStatus: HeadphoneStatus,
    screenWidth: Int? = null,
    screenHeight: Int? = null,
    screenDpr: Float? = null
): Device {
    return Device(
        language = clientMetadata.currentLanguage,
        manufacturer = clientMetadata.deviceManufacturer,
        model = clientMetadata.deviceModel,
        systemVersion = clientMetadata.deviceOsVersion,
        connectionType = clientMetadata.activeNetworkType.name,
        carrier = clientMetadata.simOperatorName,
        inputs = clientMetadata.deviceInputInfo,
        outputs = clientMetadata.deviceOutputInfo,
        preferredLanguages = clientMetadata.deviceInputLanguages,
        orientation = clientMetadata.orientationString,
        batteryLevel = clientMetadata.deviceBatteryLevel.toString(),
        batteryCondition = clientMetadata.deviceBatteryState,
        screenWidth = screenWidth,
        screenHeight = screenHeight,
        screenDpr = screenDpr,
        time = TimeProvider.deviceTime,
        headphoneStatus = headphoneStatus.intValue
    )
}
