/*
 * Holds the account, athlete, generation and demo flag that scope measurement work.
 */
package com.renrerel.aigym.feature.measurement

data class MeasurementScope(
    val accountId: String,
    val athleteId: String,
    val generation: Long,
    val isDemo: Boolean,
) {
    init {
        require(accountId.isNotBlank())
        require(canonicalMeasurementUuid(athleteId))
        // Zero is accepted; only negative generations throw IllegalArgumentException.
        require(generation >= 0L)
    }
}
