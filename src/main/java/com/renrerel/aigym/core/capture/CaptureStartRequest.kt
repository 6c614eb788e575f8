/*
 * A capture start request that checks, on construction, that ordinal is at least 1 and that the
 * upload metadata is valid.
 */
package com.renrerel.aigym.core.capture

import com.renrerel.aigym.core.network.RawSetUploadMetadata

import java.util.UUID

data class CaptureStartRequest(
    val purpose: CapturePurpose,
    val contextId: UUID,
    val prescriptionId: UUID,
    val ordinal: Int,
    val clientCaptureId: UUID,
    val uploadMetadata: RawSetUploadMetadata,
    val expectedRevision: Int? = null,
    val advanceIdempotencyKey: UUID? = null,
) {
    init {
        require(ordinal >= 1) { "ordinal must be positive" }
        // An invalid request throws before it can be used.
        uploadMetadata.requireValid()
    }

    interface ScreenAwakeController {
        fun setCaptureScreenAwake(awake: Boolean)
    }
}
