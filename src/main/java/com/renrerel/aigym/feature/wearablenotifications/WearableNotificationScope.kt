/*
 * Holds two ids, a generation counter and a demo flag, checked at construction.
 */
package com.renrerel.aigym.feature.wearablenotifications

data class WearableNotificationScope(
    val accountId: String,
    val athleteId: String,
    val generation: Long,
    val isDemo: Boolean,
) {
    init {
        // Throws IllegalArgumentException for blank ids or negative generation; zero passes.
        require(accountId.isNotBlank() && athleteId.isNotBlank() && generation >= 0L)
    }
}
