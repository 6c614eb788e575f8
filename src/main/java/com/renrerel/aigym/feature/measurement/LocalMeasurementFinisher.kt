/*
 * Finishes a locally drafted measurement session on the server and clears the draft once the
 * server reports it COMPLETED. finish first checks the draft, then calls boundary.finish. When the
 * outcome is uncertain, or automatic finishing is blocked, it reads boundary.detail instead. A
 * true result requires drafts.clearFinished to return true.
 */
package com.renrerel.aigym.feature.measurement

import com.renrerel.aigym.core.network.ApiError
import com.renrerel.aigym.core.network.ApiException

class LocalMeasurementFinisher(
    private val drafts: LocalMeasurementDraftStore,
    private val boundary: MeasurementBoundary,
    private val hasPendingCapture: suspend (String) -> Boolean,
) {
    /**
     * Returns false without any network call when the draft has no server session id, is not
     * marked for finishing, still has client set ids, or has a capture pending.
     */
    suspend fun finish(
        scope: MeasurementScope,
        draft: LocalMeasurementDraft,
        trigger: MeasurementOutboxTrigger = MeasurementOutboxTrigger.AUTOMATIC,
    ): Boolean {
        val sessionId = draft.measurementSessionId ?: return false
        if (!draft.finishRequested || draft.clientSetIds.isNotEmpty()) return false
        if (hasPendingCapture(sessionId)) return false
        // After a rejection, an automatic trigger does not call finish again; it only checks
        // whether the server already shows the session COMPLETED, while other triggers retry
        // finish.
        if (trigger == MeasurementOutboxTrigger.AUTOMATIC && draft.finishAutomaticallyBlocked) {
            return completedFromDetail(scope, draft, sessionId)
        }
        val result = try {
            boundary.finish(scope.athleteId, sessionId, scope.generation)
        } catch (e: ApiException) {
            val status = e.error.safeStatusCode()
            if (e.error.isBusinessMutationRejection()) {
                drafts.blockAutomaticFinish(scope, draft.clientSessionId)
                // A conflict may mean the session was already finished on the server.
                return status == 409 && completedFromDetail(scope, draft, sessionId)
            }
            // After a transport error the finish may or may not have reached the server, so the
            // session detail is read and becomes result; other errors return false.
            val unknown = e.error is ApiError.Transport
            if (!unknown) return false
            try {
                boundary.detail(scope.athleteId, sessionId, scope.generation)
            } catch (_: ApiException) {
                return false
            }
        }
        // The server copy must be this session and COMPLETED before the local draft is cleared.
        return result.id == sessionId &&
            result.status == "COMPLETED" &&
            drafts.clearFinished(scope, draft.clientSessionId, sessionId)
    }

    private suspend fun completedFromDetail(
        scope: MeasurementScope,
        draft: LocalMeasurementDraft,
        sessionId: String,
    ): Boolean = try {
        val result = boundary.detail(scope.athleteId, sessionId, scope.generation)
        result.id == sessionId &&
            result.status == "COMPLETED" &&
            drafts.clearFinished(scope, draft.clientSessionId, sessionId)
    } catch (_: ApiException) {
        false
    }
}
