package io.oblatec.sdk.internal.util

/** Kind of the active network; its name is sent as the connection type. */
enum class OblatecSDKNetworkType { WIFI, CELLULAR, ETHERNET, UNKNOWN, NONE }
