/*
 * A rate decision has three outcomes: write command bytes aiming at a rate, keep the sensor's
 * current rate, or defer.
 */
package com.renrerel.aigym.core.ble

/** Atomic disposition for a discovered WT901. */
sealed interface Wt901RateAction {
    data class Write(val command: ByteArray, val requestedRateHz: Double) : Wt901RateAction {
        /**
         * Overridden so that equality and hashing compare the command bytes, not the array
         * reference.
         */
        override fun equals(other: Any?): Boolean =
            other is Write &&
                command.contentEquals(other.command) &&
                requestedRateHz == other.requestedRateHz

        override fun hashCode(): Int =
            command.contentHashCode() * 31 + requestedRateHz.hashCode()
    }

    data class Preserve(val requestedRateHz: Double) : Wt901RateAction

    data object Defer : Wt901RateAction
}
