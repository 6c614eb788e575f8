/*
 * Forwards a resume request for the given scope to the program store.
 */
package com.renrerel.aigym.feature.program.ui

import com.renrerel.aigym.feature.program.ProgramScope
import com.renrerel.aigym.feature.program.ProgramStore

internal suspend fun resumeSession(store: ProgramStore, scope: ProgramScope) {
    store.resume(scope)
}
