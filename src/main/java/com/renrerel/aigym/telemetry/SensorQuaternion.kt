package com.renrerel.aigym.telemetry

/** Quaternion Q0-Q3; usable when its norm lies strictly between 0.5 and 1.5. */
data class SensorQuaternion(val q0: Double, val q1: Double, val q2: Double, val q3: Double) {
    val isUsable: Boolean
        get() {
            val norm = kotlin.math.sqrt(q0 * q0 + q1 * q1 + q2 * q2 + q3 * q3)
            // Zero quaternions fail, as do NaN components, because NaN comparisons are false.
            return norm > 0.5 && norm < 1.5
        }
}
