/*
 * Suspends while the completion store reopens completion for the given scope, adding no logic
 * itself.
 */
package com.renrerel.aigym.feature.program.ui

import com.renrerel.aigym.feature.program.ProgramCompletionStore
import com.renrerel.aigym.feature.program.ProgramScope

internal suspend fun reopenCompletion(completionStore: ProgramCompletionStore, scope: ProgramScope) {
    completionStore.reopen(scope)
}
