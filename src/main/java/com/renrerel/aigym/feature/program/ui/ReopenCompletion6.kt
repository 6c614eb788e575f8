package com.renrerel.aigym.feature.program.ui

import com.renrerel.aigym.feature.program.ProgramCompletionStore
import com.renrerel.aigym.feature.program.ProgramScope

/**
 * Reopens completion for the given scope; callable only from a coroutine.
 */
internal suspend fun reopenCompletion6(completionStore: ProgramCompletionStore, scope: ProgramScope) {
    completionStore.reopen(scope)
}
