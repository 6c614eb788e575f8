/*
 * Forwards a manual FINISH_SESSION command to the store and returns its result.
 */
package com.renrerel.aigym.feature.program.ui

import com.renrerel.aigym.feature.program.ProgramExecutionStore

internal suspend fun finishSession(store: ProgramExecutionStore) = store.manual("FINISH_SESSION")
