package com.renrerel.aigym.core.capture

import com.renrerel.aigym.telemetry.CaptureArtifact
import com.renrerel.aigym.telemetry.CaptureRecorder
import com.renrerel.aigym.telemetry.LiveCaptureFeedback
import com.renrerel.aigym.telemetry.SensorSide
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.security.MessageDigest
import java.util.UUID
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class CaptureSessionCoordinator {
    /**
     * While this is null no token matches, so every conditional update is dropped.
     */
    private var visibleDeliveryToken: UUID? = null
    private val stateMutex = Mutex()
    private val mutableState = MutableStateFlow<CaptureSessionState>(CaptureSessionState.Idle)

    /** Publishes [next] only while [token] is still the visible delivery. */
    private suspend fun updateStateIfCurrent(token: UUID, next: CaptureSessionState) {
        stateMutex.withLock {
            // Comparing and publishing under the same lock keeps a superseded delivery from
            // overwriting state set after its token was replaced.
            if (visibleDeliveryToken == token) {
                mutableState.value = next
            }
        }
    }

    private fun sha256(path: Path): String {
        // Symbolic links and anything that is not a regular file are refused with
        // IllegalArgumentException, and the stream below also opens without following links, so
        // the hash always covers the file itself.
        if (Files.isSymbolicLink(path) || !Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) {
            throw IllegalArgumentException("Capture artifact is missing or unsafe")
        }
        val digest = MessageDigest.getInstance("SHA-256")
        Files.newInputStream(path, LinkOption.NOFOLLOW_LINKS).use { input ->
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val read = input.read(buffer)
                // Only a negative count ends the loop; a zero-byte read just adds nothing.
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Lowercase hex, two digits per byte: the 32 digest bytes give a 64-character string.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    private data class ActiveRecording(
        val token: UUID,
        val readiness: PhysicalCaptureReadiness,
        val scope: CaptureDeliveryScope,
        val request: CaptureStartRequest,
        val services: RealCaptureServices,
        val recorder: CaptureRecorder,
        val feedback: LiveCaptureFeedback,
        var subscriber: AutoCloseable? = null,
    ) {
        var sensorCheckDegraded: Boolean = readiness.degraded
        /**
         * A recording starts interrupted when readiness lacks a required stream.
         */
        var interrupted: Boolean = !readiness.hasRequiredStreams
        var interruptedSide: SensorSide? = readiness.interruptedSide
        val frozen = CaptureSessionFrozen(
            owner = readiness.authority.owner,
            sessionGeneration = readiness.authority.sessionGeneration,
            kitId = readiness.authority.kitId,
            pair = readiness.authority.pair,
            purpose = request.purpose,
            contextId = request.contextId,
            prescriptionId = request.prescriptionId,
            ordinal = request.ordinal,
            clientCaptureId = request.clientCaptureId,
            clientSetId = canonicalUuid(request.uploadMetadata.clientSetId),
            exerciseType = request.uploadMetadata.exerciseType,
        )
    }

    private data class RetryTask(
        val token: UUID,
        val context: CaptureContext,
        val sessionGeneration: Long,
        val delivery: Deferred<CaptureAdvanceOutcome>,
    )

    private data class StoppedArtifact(
        val token: UUID,
        val services: RealCaptureServices,
        val recording: ActiveRecording,
        var disposition: StoppedDisposition,
        var artifact: CaptureArtifact? = null,
        var context: CaptureContext? = null,
        var recorderStopAttempted: Boolean = false,
    )

    private enum class StoppedDisposition { DELIVERABLE, LOCAL_ONLY }
}
