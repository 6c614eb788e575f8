package com.renrerel.aigym.feature.program

import com.renrerel.aigym.feature.home.model.WireDecimalSerializer
import java.math.BigDecimal
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Solo VBT work prescription. */
@Serializable
data class SoloVbtWorkPrescriptionRead(
    @SerialName("prescription_id") val prescriptionId: String,
    val ordinal: Int,
    @SerialName("exercise_type") val exerciseType: String,
    @SerialName("assigned_load_kg") @Serializable(with = WireDecimalSerializer::class) val assignedLoadKg: BigDecimal,
    @SerialName("planned_load_kg") @Serializable(with = WireDecimalSerializer::class) val plannedLoadKg: BigDecimal,
    @SerialName("set_origin") val setOrigin: String,
    @SerialName("rest_seconds") val restSeconds: Int,
    @SerialName("target_reps_min") val targetRepsMin: Int,
    @SerialName("target_reps_max") val targetRepsMax: Int,
)
