/*
 * Enumerates availability values; a NotSent delivery result carries one of them.
 */
package com.renrerel.aigym.feature.wearablenotifications

enum class WearableNotificationAvailability {
    READY,
    DISABLED_BY_USER,
    PERMISSION_REQUIRED,
    SYSTEM_DISABLED,
    CHANNEL_DISABLED,
}
