/*
 * Scope is the account, athlete and session generation. Construction throws unless the generation
 * is non-negative and both ids parse as UUIDs.
 */
package com.renrerel.aigym.feature.sensors

import java.util.UUID

data class SensorsScope(
    val accountId: String,
    val athleteId: String,
    val sessionGeneration: Long,
) {
    init {
        require(sessionGeneration >= 0)
        UUID.fromString(accountId)
        UUID.fromString(athleteId)
    }
}
