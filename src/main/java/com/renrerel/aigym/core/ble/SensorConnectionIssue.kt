/*
 * Models hardware advisories that each carry an `id` string; per-side issues build it from the
 * lowercase side name, such as "imu.unknown" for `UNKNOWN`, while a rate mismatch always uses
 * "rates".
 */
package com.renrerel.aigym.core.ble

import com.renrerel.aigym.telemetry.SensorSide

/** Advisory / diagnostic hardware issues. */
sealed interface SensorConnectionIssue {
    val id: String

    data class MissingQuaternion(val side: SensorSide) : SensorConnectionIssue {
        override val id = "quaternion.${side.name.lowercase()}"
    }

    data class MissingIMU(val side: SensorSide) : SensorConnectionIssue {
        override val id = "imu.${side.name.lowercase()}"
    }

    data class MismatchedRates(val fasterHz: Double, val slowerHz: Double) : SensorConnectionIssue {
        override val id = "rates"
    }
}
