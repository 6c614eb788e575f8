/*
 * Binds locally saved measurement drafts to server sessions and queues their captured sets.
 * LocalMeasurementDraftBinder loads a draft from the store and creates a server session through
 * the boundary if the draft is not yet bound. It records the returned id, then hands each set to
 * capture recovery and acknowledges the sets that get queued. A business rejection from the server
 * blocks further automatic binds of that draft. Top-level helpers classify API errors by status
 * code and wrap outbox attempts so a failure publishes local recovery instead of propagating.
 */
package com.renrerel.aigym.feature.measurement

import com.renrerel.aigym.core.capture.CaptureInterruptedRecordingSave
import com.renrerel.aigym.core.capture.CaptureRecoveryFeature
import com.renrerel.aigym.core.network.ApiError
import com.renrerel.aigym.core.network.ApiException
import java.util.concurrent.CancellationException

internal class LocalMeasurementDraftBinder(
    private val drafts: LocalMeasurementDraftStore,
    private val boundary: MeasurementBoundary,
    private val recovery: LocalMeasurementCaptureRecovery,
) {
    /**
     * Drafts are handled one after another in store order, each giving its own result; an
     * exception thrown for one draft aborts the rest.
     */
    suspend fun bindAndQueueAll(
        scope: MeasurementScope,
        trigger: MeasurementOutboxTrigger = MeasurementOutboxTrigger.AUTOMATIC,
    ): List<BindResult> = drafts.all(scope).map { draft ->
        bindAndQueue(scope, draft.clientSessionId, trigger)
    }

    suspend fun bindAndQueue(
        scope: MeasurementScope,
        trigger: MeasurementOutboxTrigger = MeasurementOutboxTrigger.AUTOMATIC,
    ): BindResult {
        // The draft found without an id is loaded again by its clientSessionId in the overload
        // below.
        val draft = drafts.load(scope) ?: return BindResult.NoDraft
        return bindAndQueue(scope, draft.clientSessionId, trigger)
    }

    suspend fun bindAndQueue(
        scope: MeasurementScope,
        clientSessionId: String,
        trigger: MeasurementOutboxTrigger = MeasurementOutboxTrigger.AUTOMATIC,
    ): BindResult {
        if (scope.isDemo) return BindResult.ScopeUnavailable
        var draft = drafts.load(scope, clientSessionId) ?: return BindResult.NoDraft
        // Only automatic triggers honour the block, so a manual trigger can still retry a draft
        // that automatic passes skip.
        if (trigger == MeasurementOutboxTrigger.AUTOMATIC && draft.bindAutomaticallyBlocked) {
            return BindResult.AutomaticRetryBlocked
        }
        // An already bound draft skips session creation and only queues its sets.
        if (!draft.isBound) {
            val created = try {
                boundary.create(
                    athleteId = scope.athleteId,
                    request = MeasurementSessionCreate(draft.clientSessionId),
                    expectedSessionGeneration = scope.generation,
                ).requireValid(scope.athleteId)
            } catch (cause: CancellationException) {
                // Rethrown so coroutine cancellation is not reported as CreateFailed.
                throw cause
            } catch (cause: Throwable) {
                // For example, an ApiException carrying a 409 blocks the draft, while a 500 or a
                // network failure returns CreateFailed and leaves automatic retry possible.
                if (cause.isBusinessMutationRejection()) {
                    drafts.blockAutomaticBind(scope, draft.clientSessionId)
                    return BindResult.AutomaticRetryBlocked
                }
                return BindResult.CreateFailed(cause)
            }
            // A response for a different client session is never bound to this draft.
            if (created.clientSessionId != draft.clientSessionId) return BindResult.InvalidResponse
            draft = try {
                // The store returns the updated draft, which carries the measurementSessionId used
                // for the sets below.
                drafts.bind(scope, created.clientSessionId, created.id)
            } catch (_: IllegalArgumentException) {
                return BindResult.InvalidResponse
            }
        }
        var queued = 0
        draft.clientSetIds.forEach { clientSetId ->
            when (
                val save = try {
                    // A missing session id makes requireNotNull throw IllegalArgumentException,
                    // which the catch reports as CapturePending like any argument error from
                    // recovery.
                    recovery.bindAndQueue(clientSetId, draft.clientSessionId, requireNotNull(draft.measurementSessionId))
                } catch (_: IllegalArgumentException) {
                    // Processing stops at the first set that is not queued; with three sets where
                    // the second is SavedLocally, the result is CapturePending(1).
                    return BindResult.CapturePending(queued)
                }
            ) {
                is CaptureInterruptedRecordingSave.Queued,
                is CaptureInterruptedRecordingSave.Reconciled -> {
                    // Each set is acknowledged before the next one starts, so sets queued before a
                    // stop stay acknowledged.
                    drafts.acknowledgeQueued(scope, draft.clientSessionId, clientSetId)
                    queued += 1
                }
                is CaptureInterruptedRecordingSave.SavedLocally,
                is CaptureInterruptedRecordingSave.MissingRaw,
                CaptureInterruptedRecordingSave.GenerationMismatch,
                CaptureInterruptedRecordingSave.NotFound ->
                    return BindResult.CapturePending(queued)
            }
        }
        return BindResult.Queued(requireNotNull(draft.measurementSessionId), queued)
    }
}

internal suspend fun <T> recoverMeasurementOutboxAttempt(
    scope: MeasurementScope,
    publishLocalRecovery: (MeasurementScope) -> Boolean,
    attempt: suspend () -> T,
): T? =
    try {
        // Any non-cancellation exception publishes local recovery for the scope and yields null;
        // the Boolean that publishLocalRecovery returns is ignored.
        attempt()
    } catch (cause: CancellationException) {
        throw cause
    } catch (_: Exception) {
        publishLocalRecovery(scope)
        null
    }

/**
 * NotFound maps to 404 without reading a field; other kinds give null, which matches no rejection
 * code.
 */
fun ApiError.safeStatusCode(): Int? =
    when (this) {
        is ApiError.BadRequest -> statusCode
        is ApiError.NotFound -> 404
        is ApiError.ClientRejection -> statusCode
        else -> null
    }

// Client-side rejections that a plain automatic retry cannot resolve.
fun ApiError.isBusinessMutationRejection(): Boolean =
    safeStatusCode() in setOf(400, 403, 404, 409, 422)

/**
 * Throwables that are not ApiException, and errors without a status code, are never treated as
 * business rejections.
 */
private fun Throwable.isBusinessMutationRejection(): Boolean =
    (this as? ApiException)
        ?.error
        ?.isBusinessMutationRejection() == true

internal fun CaptureRecoveryFeature.asLocalMeasurementCaptureRecovery(): LocalMeasurementCaptureRecovery =
    LocalMeasurementCaptureRecovery(this::bindLocalMeasurementCapture)
