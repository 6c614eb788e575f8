/*
 * Delivery contract for one capture mode: upload verified bytes to get an accepted set id, then
 * advance with that id; both calls carry an expected generation.
 */
package com.renrerel.aigym.core.capture

import java.util.UUID

interface CaptureDeliveryTransport<R> {
    val mode: CaptureMode

    suspend fun upload(
        context: CaptureContext,
        verifiedBytes: ByteArray,
        expectedGeneration: Long,
    ): UUID

    suspend fun advance(
        context: CaptureContext,
        acceptedSetId: UUID,
        expectedGeneration: Long,
    ): R
}
