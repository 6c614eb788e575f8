/*
 * Validates the metadata that goes with a raw set upload before it is used. requireValid runs all
 * checks in a fixed order and stops at the first failure with an IllegalArgumentException. The
 * private helpers each check one rule, and requireUuid also runs the CR/LF check.
 */
package com.renrerel.aigym.core.network

import java.math.BigDecimal
import java.util.UUID

import kotlinx.serialization.Serializable

/**
 * Metadata sent alongside a raw set upload.
 *
 * [requireValid] checks that the weight is a positive fixed two-decimal value, that all identifiers
 * are UUIDs and that every value is free of CR/LF so it can be carried in headers.
 */
@Serializable
data class RawSetUploadMetadata(
  val exerciseType: RawExerciseType,
  val weight: String,
  val kitId: String,
  val clientSetId: String,
  val athleteId: String,
  val liveCaptureId: String? = null,
  val measurementSessionId: String? = null,
  val prescriptionId: String? = null,
  val soloContextId: String? = null,
  val soloContractVersion: String? = null,
  val trainingSessionId: String? = null,
  val vbtCalibrationId: String? = null,
  val vbtDirectCalibrationId: String? = null,
  val vbtRepMaxAttemptId: String? = null,
  val setOrdinal: Int? = null,
  val setOrigin: RawSetOrigin? = null,
  val setType: RawSetType? = null,
  val sensorCheckDegraded: Boolean = false,
) {
  /**
   * apply returns the same instance, so a call can be chained after construction.
   */
  fun requireValid(): RawSetUploadMetadata = apply {
    requirePositiveFixed2Weight(weight)
    listOf(kitId, clientSetId, athleteId).forEach(::requireUuid)
    // listOfNotNull skips absent optional IDs, so only IDs that are present must be UUIDs.
    listOfNotNull(
      liveCaptureId,
      measurementSessionId,
      prescriptionId,
      soloContextId,
      trainingSessionId,
      vbtCalibrationId,
      vbtDirectCalibrationId,
      vbtRepMaxAttemptId,
    ).forEach(::requireUuid)
    // Null is accepted, but 0 or any negative ordinal is rejected.
    require(setOrdinal == null || setOrdinal >= 1) { "setOrdinal must be at least 1" }
    listOfNotNull(
      weight,
      kitId,
      clientSetId,
      athleteId,
      liveCaptureId,
      measurementSessionId,
      prescriptionId,
      soloContextId,
      soloContractVersion,
      trainingSessionId,
      vbtCalibrationId,
      vbtDirectCalibrationId,
      vbtRepMaxAttemptId,
    ).forEach(::requireHeaderSafe)
  }

  private fun requirePositiveFixed2Weight(value: String) {
    // "12.50" matches, while "012.50", "12.5" and "12" do not. "0.00" matches here but is then
    // rejected as not positive.
    require(Regex("^(?:0|[1-9][0-9]*)\\.[0-9]{2}$").matches(value)) {
      "weight must be a plain fixed two-decimal value"
    }
    require(BigDecimal(value) > BigDecimal.ZERO) { "weight must be positive" }
  }

  private fun requireUuid(value: String) {
    requireHeaderSafe(value)
    val parsed = runCatching { UUID.fromString(value) }.getOrNull()
    // UUID.fromString also accepts forms such as "1-1-1-1-1". Comparing against the canonical
    // string rejects those, and ignoring case still allows uppercase hex.
    require(parsed != null && value.equals(parsed.toString(), ignoreCase = true)) {
      "value must be a UUID"
    }
  }

  private fun requireHeaderSafe(value: String) {
    // Only CR and LF are rejected.
    require(!value.contains('\r') && !value.contains('\n')) { "CRLF is not allowed" }
  }
}
