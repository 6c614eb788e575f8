/*
 * Holds the serializable model of a confirmed rep-max attempt, mapping snake_case JSON keys onto
 * Kotlin properties and reading the load, prior best and delta amounts as BigDecimal through
 * WireDecimalSerializer.
 */
package com.renrerel.aigym.feature.progress.repmax

import com.renrerel.aigym.feature.home.model.SoloVbtStrengthEstimateRead
import com.renrerel.aigym.feature.home.model.SoloVbtStrengthMilestoneRead
import com.renrerel.aigym.feature.home.model.WireDecimalSerializer
import java.math.BigDecimal
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only detectedReps and confirmedReps have defaults, so only those keys may be absent from the
 * payload; sourceSetId, priorPersonalBestKg and priorPersonalBestDate are nullable without
 * defaults, so under default Json settings their keys must be present, even if set to null.
 */
@Serializable
data class RepMaxAttemptConfirmRead(
    val id: String,
    val status: RepMaxAttemptStatus,
    val revision: Int,
    @SerialName("load_kg")
    @Serializable(with = WireDecimalSerializer::class)
    val loadKg: BigDecimal,
    @SerialName("source_set_id")
    val sourceSetId: String?,
    @SerialName("detected_reps")
    val detectedReps: Int? = null,
    @SerialName("confirmed_reps")
    val confirmedReps: Int? = null,
    @SerialName("upload_binding")
    val uploadBinding: RepMaxAttemptUploadBindingRead,
    @SerialName("actual_load_kg")
    @Serializable(with = WireDecimalSerializer::class)
    val actualLoadKg: BigDecimal,
    val estimate: SoloVbtStrengthEstimateRead,
    @SerialName("prior_personal_best_kg")
    @Serializable(with = WireDecimalSerializer::class)
    val priorPersonalBestKg: BigDecimal?,
    @SerialName("prior_personal_best_date")
    val priorPersonalBestDate: String?,
    @SerialName("is_new_record")
    val isNewRecord: Boolean,
    @SerialName("delta_kg")
    @Serializable(with = WireDecimalSerializer::class)
    val deltaKg: BigDecimal,
    val milestone: SoloVbtStrengthMilestoneRead,
)
