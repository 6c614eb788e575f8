/*
 * Suspends until the completion store confirms the finish for the given program scope.
 */
package com.renrerel.aigym.feature.program.ui

import com.renrerel.aigym.feature.program.ProgramCompletionStore
import com.renrerel.aigym.feature.program.ProgramScope

internal suspend fun confirmCompletionFinish(completionStore: ProgramCompletionStore, scope: ProgramScope) {
    completionStore.confirmFinish(scope)
}
