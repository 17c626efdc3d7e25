/*
 * Immutable value holding mediation and adapter version strings; floorPrice defaults to null when
 * omitted.
 */
package io.oblatec.internal.adapter

data class AdapterInformation(
    val mediationName: String,
    val mediationVersion: String,
    val adapterVersion: String,
    val floorPrice: String? = null,
)
