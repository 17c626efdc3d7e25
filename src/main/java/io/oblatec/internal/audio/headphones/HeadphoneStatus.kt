/*
 * The headphone state, with the number the server receives for it.
 */
package io.oblatec.internal.audio.headphones

/** Whether headphones are connected; [intValue] is what the server receives. */
enum class HeadphoneStatus(val intValue: Int) {
    DISCONNECTED(0),
    CONNECTED(1),
}
