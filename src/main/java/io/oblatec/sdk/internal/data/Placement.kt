/*
 * Gson-mapped placement record whose tag and bid floor use snake_case JSON keys.
 */
package io.oblatec.sdk.internal.data

import com.google.gson.annotations.SerializedName

/**
 * The bid floor is kept as text and is null when absent.
 */
internal data class Placement(
    val id: Int,
    @SerializedName("custom_tag") val customTag: String,
    @SerializedName("bidfloor") val bidFloor: String? = null
)
