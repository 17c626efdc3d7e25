/*
 * Whether the app runs in the foreground or the background.
 */
package io.oblatec.internal.lifecycle

enum class ApplicationState { Foreground, Background }
