/*
 * Forwards a pause request for the given scope to the program store.
 */
package com.renrerel.aigym.feature.program.ui

import com.renrerel.aigym.feature.program.ProgramScope
import com.renrerel.aigym.feature.program.ProgramStore

internal suspend fun pauseSession(store: ProgramStore, scope: ProgramScope) {
    store.pause(scope)
}
