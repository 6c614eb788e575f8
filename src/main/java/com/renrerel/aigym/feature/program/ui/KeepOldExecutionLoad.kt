/*
 * Forwards to the execution store's keepOldLoad and suspends until that call returns.
 */
package com.renrerel.aigym.feature.program.ui

import com.renrerel.aigym.feature.program.ProgramExecutionStore

internal suspend fun keepOldExecutionLoad(store: ProgramExecutionStore) {
    store.keepOldLoad()
}
