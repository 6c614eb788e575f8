/*
 * Immutable state snapshot whose defaults give no scope, disabled, DISABLED_BY_USER availability
 * and no recorded failure.
 */
package com.renrerel.aigym.feature.wearablenotifications

data class WearableNotificationState(
    val scope: WearableNotificationScope? = null,
    val enabled: Boolean = false,
    val availability: WearableNotificationAvailability = WearableNotificationAvailability.DISABLED_BY_USER,
    val lastFailure: WearableNotificationAvailability? = null,
)
