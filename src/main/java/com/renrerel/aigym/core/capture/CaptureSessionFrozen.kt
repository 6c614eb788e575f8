package com.renrerel.aigym.core.capture

import com.renrerel.aigym.core.network.RawExerciseType
import com.renrerel.aigym.telemetry.PhysicalSensorPair
import java.util.UUID

/**
 * Capture context frozen at the start of a capture session: the owner, session generation, sensor kit
 * and pair, purpose, context/prescription binding and the client identifiers of the capture and set.
 */
data class CaptureSessionFrozen(
    val owner: CaptureOwner,
    val sessionGeneration: Long,
    val kitId: UUID,
    val pair: PhysicalSensorPair,
    val purpose: CapturePurpose,
    val contextId: UUID,
    val prescriptionId: UUID,
    val ordinal: Int,
    val clientCaptureId: UUID,
    val clientSetId: String,
    val exerciseType: RawExerciseType,
)
