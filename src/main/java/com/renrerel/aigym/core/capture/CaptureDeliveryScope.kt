/*
 * Pairs a capture owner with a session generation, which must not be negative.
 */
package com.renrerel.aigym.core.capture

data class CaptureDeliveryScope(
    val owner: CaptureOwner,
    val sessionGeneration: Long,
) {
    init {
        // Zero passes; a negative value throws IllegalArgumentException.
        require(sessionGeneration >= 0) { "session generation must be non-negative" }
    }
}
