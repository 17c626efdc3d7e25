package io.oblatec.sdk.common

/**
 * List of possible SDK logging levels.
 */
enum class LogLevel {
    /**
     * No logging will be shown.
     */
    None,

    /**
     * Level of logging which shows only information about important events, could be unusable for debugging or investigation tasks.
     */
    Info,

    /**
     * Highest level of logging which includes full information about SDK events.<br>
     * What can be helpful for debugging or investigation tasks.
     */
    Debug
}
