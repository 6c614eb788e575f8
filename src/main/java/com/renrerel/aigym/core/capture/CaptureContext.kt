/*
 * Describes one capture to deliver and validates it on construction: the owner, purpose,
 * identifiers, ordinal, upload metadata and the expected content digest. The class is serializable
 * with kotlinx.serialization, and its UUID fields go through UuidAsStringSerializer.
 */
package com.renrerel.aigym.core.capture

import com.renrerel.aigym.core.network.RawSetUploadMetadata
import java.util.UUID
import kotlinx.serialization.Serializable

@Serializable
public data class CaptureContext(
  val owner: CaptureOwner,
  val purpose: CapturePurpose,
  @Serializable(with = UuidAsStringSerializer::class)
  val contextId: UUID,
  @Serializable(with = UuidAsStringSerializer::class)
  val prescriptionId: UUID,
  val ordinal: Int,
  @Serializable(with = UuidAsStringSerializer::class)
  val clientCaptureId: UUID,
  val uploadMetadata: RawSetUploadMetadata,
  val sha256: String,
  val expectedRevision: Int? = null,
  @Serializable(with = UuidAsStringSerializer::class)
  val advanceIdempotencyKey: UUID? = null,
) {
  init {
    // Ordinals start at 1, so 0 or a negative value throws IllegalArgumentException.
    require(ordinal >= 1) { "ordinal must be positive" }
    // Regex.matches needs the whole string to match, so only exactly 64 characters of 0-9a-f pass,
    // and an uppercase digest fails.
    require(SHA_256.matches(sha256)) { "sha256 must be lowercase SHA-256" }
    require(expectedRevision == null || expectedRevision >= 1) {
      "expectedRevision must be positive"
    }
    uploadMetadata.requireValid()
    // Rejects metadata whose athlete differs from the owner's canonical athlete.
    require(sameUuid(uploadMetadata.athleteId, owner.canonicalAthleteId)) {
      "metadata athlete does not match owner"
    }
  }

  /**
   * Computed from the metadata on each read, with no backing field, so kotlinx.serialization does
   * not write it.
   */
  val clientSetId: String
    get() = canonicalUuid(uploadMetadata.clientSetId)

  companion object {
    private val SHA_256 = Regex("[0-9a-f]{64}")
  }
}
