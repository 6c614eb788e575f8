/*
 * Holds a serializable dashboard payload whose snake_case JSON keys are mapped onto Kotlin
 * properties through SerialName annotations.
 */
package com.renrerel.aigym.feature.home.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding fails if readiness or strengthProgress is null, because neither is nullable; program
 * and nextSession may be null.
 */
@Serializable
data class SoloVbtDashboardRead(
    @SerialName("contract_version") val contractVersion: String,
    val state: String,
    @SerialName("unavailable_reason") val unavailableReason: String?,
    val program: SoloVbtProgramRead?,
    @SerialName("next_session") val nextSession: SoloVbtProgramSessionRead?,
    val readiness: SoloVbtReadinessRead,
    @SerialName("strength_progress") val strengthProgress: SoloVbtStrengthProgressRead,
)
