/*
 * Fixed values for the engine, opt-out status, user keywords and attributes. Each getter returns a
 * constant, so the status is always NotOptedOut and both lists are always empty.
 */
package io.oblatec.internal.config

/** The game engine the SDK runs in; a native app has none. */
object EngineInfo {
    val engineName: String = "native"
    val engineVersion: String = ""
}

enum class OptOutStatus(val value: Int) { NotOptedOut(0), OptedOut(1) }

/** The user's global opt-out status. */
object StatusProvider {
    fun getStatus(): OptOutStatus = OptOutStatus.NotOptedOut
}

/** Keywords describing the user, sent with every bid request. */
object UserKeywordProvider {
    fun getAll(): List<String> = emptyList()
}

data class Attribute(val key: String, val value: String)

/** Key/value attributes sent with the app config and bid requests. */
object AttributeProvider {
    fun getAll(): List<Attribute> = emptyList()
}
