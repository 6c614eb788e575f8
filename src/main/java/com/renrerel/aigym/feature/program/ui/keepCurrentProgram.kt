/*
 * Forwards a manual KEEP_CURRENT command to the store and returns its result.
 */
package com.renrerel.aigym.feature.program.ui

import com.renrerel.aigym.feature.program.ProgramExecutionStore

internal suspend fun keepCurrentProgram(store: ProgramExecutionStore) = store.manual("KEEP_CURRENT")
