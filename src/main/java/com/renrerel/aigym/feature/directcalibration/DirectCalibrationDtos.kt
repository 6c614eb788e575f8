/*
 * Defines the serializable request and response bodies for direct calibration. Preview and start
 * requests carry a starting load and an increment, and revision requests carry an expected
 * revision and a capture token. The read models describe a run's steps, its result and its
 * confidence intervals. The file-level UseSerializers routes every BigDecimal property through
 * WireDecimalSerializer.
 */
@file:UseSerializers(WireDecimalSerializer::class)

package com.renrerel.aigym.feature.directcalibration

import com.renrerel.aigym.feature.home.model.WireDecimalSerializer
import com.renrerel.aigym.feature.program.canonicalUuid
import java.math.BigDecimal
import kotlinx.serialization.Serializable
import kotlinx.serialization.UseSerializers

@Serializable
data class DirectCalibrationPreviewCreate(
    val contractVersion: String,
    val ledgerVersion: String? = null,
    val sourceIdempotencyKey: String,
    val startingLoadKg: BigDecimal,
    val loadIncrementKg: BigDecimal,
)

@Serializable
data class DirectCalibrationStartCreate(
    val contractVersion: String,
    val ledgerVersion: String? = null,
    val sourceIdempotencyKey: String,
    val id: String,
    val startingLoadKg: BigDecimal,
    val loadIncrementKg: BigDecimal,
)

/**
 * One request shape serves both the Complete and Discard intents, which pair it with the run id.
 */
@Serializable
data class DirectCalibrationRevisionCreate(
    val contractVersion: String,
    val ledgerVersion: String? = null,
    val expectedRevision: Int,
    val captureToken: String,
)

@Serializable
data class DirectCalibrationStepRead(
    val ordinal: Int,
    val loadKg: BigDecimal,
    val state: String,
    val targetRepsMin: Int,
    val targetRepsDefault: Int,
    val targetRepsMax: Int,
    val setId: String?,
)

@Serializable
data class ConfidenceInterval(
    val level: ConfidenceLevel,
    val lowerKg: BigDecimal,
    val centralKg: BigDecimal,
    val upperKg: BigDecimal,
)

/**
 * The e1rm bounds and estimateQuality default to null, and confidenceIntervals defaults to empty,
 * so a response that omits them still decodes. The state, modelVersion, sourceSetIds and
 * disclosure fields have no default and must be present.
 */
@Serializable
data class DirectCalibrationResultRead(
    val state: String,
    val e1rmKg: BigDecimal? = null,
    val modelVersion: String,
    val sourceSetIds: List<String>,
    val e1rmLowerKg: BigDecimal? = null,
    val e1rmUpperKg: BigDecimal? = null,
    val confidenceIntervals: List<ConfidenceInterval> = emptyList(),
    val estimateQuality: EstimateQuality? = null,
    val disclosure: String,
)

@Serializable
data class DirectCalibrationRead(
    val contractVersion: String,
    val policyVersion: String,
    val ledgerVersion: String,
    val id: String?,
    val goal: String,
    val startingLoadKg: BigDecimal,
    val loadIncrementKg: BigDecimal,
    val revision: Int,
    val state: String,
    val steps: List<DirectCalibrationStepRead>,
    val result: DirectCalibrationResultRead? = null,
)
