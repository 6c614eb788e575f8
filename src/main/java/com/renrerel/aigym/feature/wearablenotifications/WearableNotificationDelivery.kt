/*
 * Models a delivery outcome as Sent or NotSent holding an availability; sealed, so
 * when-expressions need no else branch.
 */
package com.renrerel.aigym.feature.wearablenotifications

sealed interface WearableNotificationDelivery {
    data object Sent : WearableNotificationDelivery

    data class NotSent(
        val availability: WearableNotificationAvailability,
    ) : WearableNotificationDelivery
}
