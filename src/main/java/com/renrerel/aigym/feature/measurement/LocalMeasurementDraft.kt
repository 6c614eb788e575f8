/*
 * Holds a serializable draft of a measurement session that is kept locally, with an optional
 * server-side session ID that marks it as bound. The init block rejects any draft that breaks the
 * checks on its fields.
 */
package com.renrerel.aigym.feature.measurement

import kotlinx.serialization.Serializable

@Serializable
data class LocalMeasurementDraft(
    val schemaVersion: Int = SCHEMA_VERSION,
    val accountId: String,
    val athleteId: String,
    val clientSessionId: String,
    val createdAtEpochMillis: Long = System.currentTimeMillis(),
    val measurementSessionId: String? = null,
    val clientSetIds: List<String> = emptyList(),
    val exercise: MeasurementExercise = MeasurementExercise.BENCH_PRESS,
    val finishRequested: Boolean = false,
    val bindAutomaticallyBlocked: Boolean = false,
    val finishAutomaticallyBlocked: Boolean = false,
) {
    init {
        // Versions 1 and 2 are accepted, so a draft stored with a newer schema fails construction.
        require(schemaVersion in 1..SCHEMA_VERSION)
        require(accountId.isNotBlank())
        require(canonicalMeasurementUuid(athleteId))
        require(canonicalMeasurementUuid(clientSessionId))
        require(createdAtEpochMillis > 0)
        // A null session ID means the draft is unbound, which is what isBound reports.
        measurementSessionId?.let { value ->
            require(canonicalMeasurementUuid(value))
        }
        // Duplicate set IDs are rejected: removing repeats must leave the size unchanged, so the
        // list ["a","a"] fails.
        require(clientSetIds.distinct().size == clientSetIds.size)
        clientSetIds.forEach { setId ->
            require(canonicalMeasurementUuid(setId))
        }
    }

    val isBound: Boolean get() = measurementSessionId != null

    companion object {
        const val SCHEMA_VERSION = 2
    }
}
