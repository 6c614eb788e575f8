/*
 * Asks the program store to start the given session id within the scope.
 */
package com.renrerel.aigym.feature.program.ui

import com.renrerel.aigym.feature.program.ProgramScope
import com.renrerel.aigym.feature.program.ProgramStore

internal suspend fun startSession(store: ProgramStore, scope: ProgramScope, sessionId: String) {
    store.startSession(scope, sessionId)
}
