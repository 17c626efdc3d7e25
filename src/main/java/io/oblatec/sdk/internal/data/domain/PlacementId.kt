/*
 * Wraps a raw placement id string; equality compares that value.
 */
package io.oblatec.sdk.internal.data.domain

data class PlacementId(val value: String)
