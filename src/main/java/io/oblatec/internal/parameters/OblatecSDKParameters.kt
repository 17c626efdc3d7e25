package io.oblatec.internal.parameters

/** What an audio ad's views take from the SDK: where tracking events go. */
internal data class OblatecSDKParameters(val trackingEventApi: String)
