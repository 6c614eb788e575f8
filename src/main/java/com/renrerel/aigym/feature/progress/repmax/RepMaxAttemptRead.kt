/*
 * Holds one rep-max attempt decoded from JSON, mapping snake_case keys to properties and reading
 * the kilogram load through a custom decimal serializer.
 */
package com.renrerel.aigym.feature.progress.repmax

import com.renrerel.aigym.feature.home.model.WireDecimalSerializer
import java.math.BigDecimal
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * With default Json settings, source_set_id must be present though it may be null, while both rep
 * counts may be left out and then decode as null.
 */
@Serializable
data class RepMaxAttemptRead(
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
)
