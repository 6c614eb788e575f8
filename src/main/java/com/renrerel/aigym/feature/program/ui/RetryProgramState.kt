package com.renrerel.aigym.feature.program.ui

import com.renrerel.aigym.feature.program.ProgramScope
import com.renrerel.aigym.feature.program.ProgramState
import com.renrerel.aigym.feature.program.ProgramStore

/**
 * Only valid for ProgramState.Failed; any other state makes the cast throw ClassCastException
 * before either store call.
 */
internal suspend fun retryProgramState(state: ProgramState, store: ProgramStore, scope: ProgramScope) {
    // Failures that require a refresh reload authoritative state instead of retrying.
    if ((state as ProgramState.Failed).refreshRequired) {
        store.reloadAuthoritative(scope)
    } else {
        store.retry(scope)
    }
}
