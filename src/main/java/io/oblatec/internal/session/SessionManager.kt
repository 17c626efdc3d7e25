/*
 * Makes one random session ID per instance and always returns that same ID.
 */
package io.oblatec.internal.session

import java.util.UUID

/** One session ID for the lifetime of the SDK's process. */
class SessionManager {
    private val sessionId = UUID.randomUUID().toString()

    fun getSessionID(): String = sessionId
}
