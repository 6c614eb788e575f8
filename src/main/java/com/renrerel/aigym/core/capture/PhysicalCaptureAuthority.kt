/*
 * Carries a real owner, session generation, kit id and sensor pair; construction fails unless the
 * owner is real, the generation is non-negative and both sensor identities are non-blank.
 */
package com.renrerel.aigym.core.capture

import com.renrerel.aigym.telemetry.PhysicalSensorPair
import java.util.UUID

data class PhysicalCaptureAuthority(
    val owner: CaptureOwner,
    val sessionGeneration: Long,
    val kitId: UUID,
    val pair: PhysicalSensorPair,
) {
    init {
        require(owner.mode == CaptureMode.REAL) { "Physical capture requires a real owner" }
        require(sessionGeneration >= 0L) { "session generation must not be negative" }
        require(pair.leftIdentity.isNotBlank()) { "left sensor identity is required" }
        require(pair.rightIdentity.isNotBlank()) { "right sensor identity is required" }
        // Case is ignored, so "L1" and "l1" are rejected as one sensor.
        require(!pair.leftIdentity.equals(pair.rightIdentity, ignoreCase = true)) {
            "sensor identities must be distinct"
        }
    }
}
