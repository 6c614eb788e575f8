package com.renrerel.aigym.feature.progress.repmax

/**
 * Every operation takes the session generation the caller expects. start is the only call that has
 * no attemptId and sends a creation request instead.
 */
interface RepMaxBoundary {
    suspend fun start(
        athleteId: String,
        request: RepMaxAttemptStartCreate,
        expectedSessionGeneration: Long,
    ): RepMaxAttemptRead

    suspend fun review(
        athleteId: String,
        attemptId: String,
        expectedSessionGeneration: Long,
    ): RepMaxAttemptRead

    suspend fun confirm(
        athleteId: String,
        attemptId: String,
        request: RepMaxAttemptConfirmCreate,
        expectedSessionGeneration: Long,
    ): RepMaxAttemptConfirmRead

    suspend fun discard(
        athleteId: String,
        attemptId: String,
        request: RepMaxAttemptDiscardCreate,
        expectedSessionGeneration: Long,
    ): RepMaxAttemptRead
}
