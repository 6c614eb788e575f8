/*
 * Recovers a failed program completion by either reloading authoritative state or retrying, chosen
 * by the failure's refreshRequired flag.
 */
package com.renrerel.aigym.feature.program.ui

import com.renrerel.aigym.feature.program.ProgramCompletionState
import com.renrerel.aigym.feature.program.ProgramCompletionStore
import com.renrerel.aigym.feature.program.ProgramScope

/**
 * The state must be ProgramCompletionState.Failed, or the cast throws ClassCastException.
 */
internal suspend fun retryCompletion(
    state: ProgramCompletionState,
    completionStore: ProgramCompletionStore,
    scope: ProgramScope,
) {
    // Failures that require a refresh reload authoritative state instead of retrying.
    if ((state as ProgramCompletionState.Failed).refreshRequired) {
        completionStore.reloadAuthoritative(scope)
    } else {
        completionStore.retry(scope)
    }
}
