/*
 * Turns a measurement set request into a capture start on a real capture feature, either for a
 * live server session or for a locally drafted offline session. Each start path checks its inputs
 * against the shared sensors scope and the capture's current readiness, builds a
 * CaptureStartRequest with upload metadata, and calls capture.start. Failures come back as result
 * values rather than exceptions, except for coroutine cancellation. Construction requires the
 * capture to belong to the same scope.
 */
package com.renrerel.aigym.feature.measurement

import com.renrerel.aigym.core.capture.CaptureMode
import com.renrerel.aigym.core.capture.CapturePurpose
import com.renrerel.aigym.core.capture.CaptureStartRequest
import com.renrerel.aigym.core.capture.PhysicalCaptureReadiness
import com.renrerel.aigym.core.capture.RealCaptureFeature
import com.renrerel.aigym.core.network.RawSetUploadMetadata
import com.renrerel.aigym.feature.sensors.SensorsScope
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.UUID
import java.util.concurrent.CancellationException

class RealMeasurementRecordingFeature(
    scope: SensorsScope,
    private val capture: RealCaptureFeature,
) {
    val scope: SensorsScope = scope

    /**
     * Outcomes of an online start; only Started means capture.start returned normally.
     */
    sealed interface StartResult {
        data object Started : StartResult
        data object NotReady : StartResult
        data object InvalidInput : StartResult
        data object ScopeUnavailable : StartResult
        data object Failed : StartResult
    }

    /**
     * Offline outcomes; InvalidDraft covers a draft or set id that does not belong to this scope.
     */
    sealed interface OfflineStartResult {
        data class Started(val clientSetId: String) : OfflineStartResult
        data object NotReady : OfflineStartResult
        data object InvalidInput : OfflineStartResult
        data object InvalidDraft : OfflineStartResult
        data object ScopeUnavailable : OfflineStartResult
        data object Failed : OfflineStartResult
    }

    suspend fun start(
        session: MeasurementSessionRead,
        weightKg: Double,
        exercise: MeasurementExercise,
    ): StartResult {
        // Checks run in a fixed order: scope currency, then readiness, then input, so a stale
        // scope reports ScopeUnavailable even for bad input.
        if (!capture.isCurrent.value) return StartResult.ScopeUnavailable
        val readiness = capture.readiness.value ?: return StartResult.NotReady
        if (!readiness.matches(scope) || !readiness.hasRequiredStreams) return StartResult.NotReady
        val sessionId = session.id
        if (
            session.status != "ACTIVE" ||
            !weightKg.isFinite() ||
            weightKg <= 0.0
        ) return StartResult.InvalidInput
        // A session id that is not a UUID is reported as InvalidInput rather than thrown.
        val parsedSessionId = runCatching { UUID.fromString(sessionId) }.getOrNull()
            ?: return StartResult.InvalidInput
        val request = CaptureStartRequest(
            purpose = CapturePurpose.MEASUREMENT_SET,
            contextId = parsedSessionId,
            prescriptionId = UUID.randomUUID(),
            ordinal = session.setCount + 1,
            clientCaptureId = UUID.randomUUID(),
            uploadMetadata = RawSetUploadMetadata(
                exerciseType = exercise.toRawExerciseType(),
                weight = weightKg.fixed2(),
                kitId = readiness.authority.kitId.toString(),
                clientSetId = UUID.randomUUID().toString(),
                athleteId = scope.athleteId,
                measurementSessionId = parsedSessionId.toString(),
            ),
        )
        return try {
            capture.start(request)
            StartResult.Started
        } catch (error: CancellationException) {
            throw error
        } catch (error: IllegalStateException) {
            error.logStartFailure("online")
            StartResult.NotReady
        } catch (error: IllegalArgumentException) {
            error.logStartFailure("online")
            StartResult.InvalidInput
        } catch (error: Throwable) {
            error.logStartFailure("online")
            StartResult.Failed
        }
    }

    suspend fun startOffline(
        draft: LocalMeasurementDraft,
        clientSetId: String,
        weightKg: Double,
        exercise: MeasurementExercise,
    ): OfflineStartResult {
        // The draft is validated before scope and readiness, so a foreign or already bound draft
        // is rejected even when capture is unavailable.
        if (
            draft.accountId != scope.accountId ||
            draft.athleteId != scope.athleteId ||
            draft.isBound ||
            !canonicalMeasurementUuid(clientSetId) ||
            clientSetId !in draft.clientSetIds
        ) return OfflineStartResult.InvalidDraft
        if (!capture.isCurrent.value) return OfflineStartResult.ScopeUnavailable
        val readiness = capture.readiness.value ?: return OfflineStartResult.NotReady
        if (!readiness.matches(scope) || !readiness.hasRequiredStreams) return OfflineStartResult.NotReady
        if (!weightKg.isFinite() || weightKg <= 0.0) return OfflineStartResult.InvalidInput
        return try {
            // Built inside the try so that a draft clientSessionId that is not a UUID throws
            // IllegalArgumentException and maps to InvalidInput.
            val request = CaptureStartRequest(
                purpose = CapturePurpose.MEASUREMENT_SET,
                contextId = UUID.fromString(draft.clientSessionId),
                prescriptionId = UUID.randomUUID(),
                ordinal = draft.clientSetIds.indexOf(clientSetId) + 1,
                clientCaptureId = UUID.randomUUID(),
                uploadMetadata = RawSetUploadMetadata(
                    exerciseType = exercise.toRawExerciseType(),
                    weight = weightKg.fixed2(),
                    kitId = readiness.authority.kitId.toString(),
                    clientSetId = clientSetId,
                    athleteId = scope.athleteId,
                ),
            )
            capture.start(request)
            OfflineStartResult.Started(clientSetId)
        } catch (error: CancellationException) {
            throw error
        } catch (error: IllegalStateException) {
            error.logStartFailure("offline")
            OfflineStartResult.NotReady
        } catch (error: IllegalArgumentException) {
            error.logStartFailure("offline")
            OfflineStartResult.InvalidInput
        } catch (error: Throwable) {
            error.logStartFailure("offline")
            OfflineStartResult.Failed
        }
    }

    /**
     * Readiness counts only for real-mode capture owned by the same account and athlete within the
     * same session generation.
     */
    private fun PhysicalCaptureReadiness.matches(scope: SensorsScope): Boolean =
        authority.owner.mode == CaptureMode.REAL &&
            authority.owner.canonicalAccountId == scope.accountId &&
            authority.owner.canonicalAthleteId == scope.athleteId &&
            authority.sessionGeneration == scope.sessionGeneration

    /**
     * Uses the decimal text of the double, so 72.345 rounds HALF_UP to "72.35" and 80.0 becomes
     * "80.00", and plain output avoids exponent notation.
     */
    private fun Double.fixed2(): String =
        BigDecimal.valueOf(this).setScale(2, RoundingMode.HALF_UP).toPlainString()

    private fun Throwable.logStartFailure(path: String) {
    }

    init {
        // Construction fails with IllegalArgumentException when the capture belongs to another
        // scope, so every readiness check compares against one scope.
        require(capture.scope == scope)
    }
}
