/*
 * Lists the outcomes of a bind attempt: a queued session with its capture count, pending captures,
 * a creation failure with its cause, or fixed refusals.
 */
package com.renrerel.aigym.feature.measurement

sealed interface BindResult {
    data class Queued(
        val measurementSessionId: String,
        val captureCount: Int,
    ) : BindResult

    data class CapturePending(val queuedCaptureCount: Int) : BindResult
    data class CreateFailed(val cause: Throwable) : BindResult
    data object NoDraft : BindResult
    data object InvalidResponse : BindResult
    data object ScopeUnavailable : BindResult
    data object AutomaticRetryBlocked : BindResult
}
