/*
 * Holds one solo VBT session execution as a kotlinx.serialization model. Snake_case wire keys map
 * to camelCase properties, and decimal quantities go through WireDecimalSerializer into
 * BigDecimal, next to nested prescription and assessment lists.
 */
package com.renrerel.aigym.feature.program

import com.renrerel.aigym.feature.home.model.WireDecimalSerializer
import java.math.BigDecimal
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SoloVbtSessionExecutionRead(
    @SerialName("contract_version")
    val contractVersion: String,
    @SerialName("training_session_id")
    val trainingSessionId: String,
    @SerialName("baseline_id")
    val baselineId: String,
    val state: String,
    val revision: Int,
    @SerialName("expected_first_mcv_mps")
    @Serializable(with = WireDecimalSerializer::class)
    val expectedFirstMcvMps: BigDecimal?,
    @SerialName("velocity_loss_cap_pct")
    @Serializable(with = WireDecimalSerializer::class)
    val velocityLossCapPct: BigDecimal,
    @SerialName("rest_seconds")
    val restSeconds: Int,
    @SerialName("plate_increment_kg_snapshot")
    @Serializable(with = WireDecimalSerializer::class)
    val plateIncrementKgSnapshot: BigDecimal,
    @SerialName("work_prescriptions")
    val workPrescriptions: List<SoloVbtWorkPrescriptionRead>,
    val assessments: List<SoloVbtSetAssessmentRead>,
)
