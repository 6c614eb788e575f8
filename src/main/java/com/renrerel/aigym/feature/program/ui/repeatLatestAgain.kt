/*
 * Makes the same repeatLatest store call as repeatLatest, with no extra step.
 */
package com.renrerel.aigym.feature.program.ui

import com.renrerel.aigym.feature.program.ProgramExecutionStore

internal suspend fun repeatLatestAgain(store: ProgramExecutionStore) = store.repeatLatest()
