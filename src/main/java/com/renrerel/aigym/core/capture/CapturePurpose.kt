/*
 * Serializable list of reasons a capture is taken, such as calibration, warmup or measurement
 * sets.
 */
package com.renrerel.aigym.core.capture

import kotlinx.serialization.Serializable

@Serializable
enum class CapturePurpose {
    SESSION_PRESCRIPTION,
    CALIBRATION_STEP,
    DIRECT_CALIBRATION_STEP,
    REP_MAX_ATTEMPT,
    FREE_SET,
    WARMUP_SET,
    MEASUREMENT_SET,
}
