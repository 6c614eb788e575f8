/*
 * Forwards to the execution store's repeatLatest and suspends until it returns.
 */
package com.renrerel.aigym.feature.program.ui

import com.renrerel.aigym.feature.program.ProgramExecutionStore

internal suspend fun repeatLatestExecution(store: ProgramExecutionStore) {
    store.repeatLatest()
}
