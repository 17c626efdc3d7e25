/*
 * Tags a possibly null position with its origin, so code can tell a developer's choice from a
 * default.
 */
package io.oblatec.internal.values

/** An action-button position, told apart by who chose it: the developer or a default. */
sealed class ActionButtonPositionValue<T>(val value: T?)

class UserActionButtonPositionValue<T>(value: T?) : ActionButtonPositionValue<T>(value)

class DefaultActionButtonPositionValue<T>(value: T?) : ActionButtonPositionValue<T>(value)
