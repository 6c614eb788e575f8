/*
 * Checks a direct-calibration record decoded from JSON against fixed contract rules. requireValid
 * checks the header, the six ordered steps and the optional result in turn. Each failed rule
 * throws IllegalArgumentException from require; otherwise it returns the same instance.
 * requirePreview and requirePersisted run it first and then add one check on id.
 */
package com.renrerel.aigym.feature.directcalibration

import com.renrerel.aigym.feature.home.model.WireDecimalSerializer
import com.renrerel.aigym.feature.program.canonicalUuid
import java.math.BigDecimal
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DirectCalibrationRead(
    @SerialName("contract_version")
    val contractVersion: String,
    val id: String? = null,
    val goal: String,
    val state: String,
    val revision: Int = 1,
    @SerialName("policy_version")
    val policyVersion: String,
    @SerialName("starting_load_kg")
    @Serializable(with = WireDecimalSerializer::class)
    val startingLoadKg: BigDecimal,
    @SerialName("load_increment_kg")
    @Serializable(with = WireDecimalSerializer::class)
    val loadIncrementKg: BigDecimal,
    val steps: List<DirectCalibrationStepRead>,
    val result: DirectCalibrationResultRead? = null,
)

fun DirectCalibrationRead.requireValid(): DirectCalibrationRead {
    require(
        contractVersion == "solo-vbt-direct-calibration-v1" &&
            policyVersion == "solo-vbt-direct-calibration/v1",
    )
    require(
        goal in setOf("STRENGTH", "HYPERTROPHY", "STRENGTH_ENDURANCE") &&
            state in setOf("PENDING", "READY_TO_COMPLETE", "COMPLETED") &&
            revision >= 1,
    )
    require(id == null || canonicalUuid(id))
    /**
     * Starting load must lie in (0, 1000] kg and the increment in (0, 100] kg, with at most two
     * decimal places each.
     */
    requireInput(startingLoadKg, BigDecimal("1000"))
    requireInput(loadIncrementKg, BigDecimal("100"))
    // Exactly six steps, ordered 1..6.
    require(steps.map { it.ordinal } == (1..6).toList())
    for (step in steps) {
        // Reps must satisfy 0 < min <= default <= max: 5, 8, 10 passes, while 8, 5, 10 fails. A
        // null setId is allowed.
        require(
            step.loadKg.signum() > 0 &&
                step.targetRepsMin > 0 &&
                step.targetRepsMin <= step.targetRepsDefault &&
                step.targetRepsDefault <= step.targetRepsMax &&
                step.state in setOf("PENDING", "ELIGIBLE", "UNAVAILABLE") &&
                (step.setId == null || canonicalUuid(step.setId)),
        )
    }
    /**
     * The local copy lets the compiler smart-cast the nullable property after the null check.
     */
    val result = result
    if (result != null) {
        require(
            result.state == "AVAILABLE" &&
                result.modelVersion.isNotBlank() &&
                result.sourceSetIds.size == 6 &&
                result.sourceSetIds.all { canonicalUuid(it) },
        )
        // listOfNotNull drops absent estimates, so only the e1RM values that are present must be
        // positive.
        for (value in listOfNotNull(result.e1rmKg, result.e1rmLowerKg, result.e1rmUpperKg)) {
            require(value.signum() > 0)
        }
    }
    return this
}

fun DirectCalibrationRead.requirePreview(): DirectCalibrationRead {
    val read = requireValid()
    // A preview must not carry an id yet.
    require(read.id == null)
    return read
}

fun DirectCalibrationRead.requirePersisted(): DirectCalibrationRead {
    val read = requireValid()
    // A persisted record must carry an id, already checked as a canonical UUID.
    require(read.id != null)
    return read
}

/** Positive, at most [maximum], and with no more than two decimal places. */
internal fun requireInput(value: BigDecimal, maximum: BigDecimal) {
    // Trailing zeros are stripped first, so 2.500 (scale 3) counts as 2.5 and passes, while 2.505
    // still fails.
    require(
        value.signum() > 0 &&
            value <= maximum &&
            value.stripTrailingZeros().scale() <= 2,
    )
}
