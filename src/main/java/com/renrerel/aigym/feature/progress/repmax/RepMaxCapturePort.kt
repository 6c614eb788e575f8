/*
 * Suspending operations on a rep-max attempt within a RepMaxStore scope; finish and retry return
 * an attempt value instead of updating it in place.
 */
package com.renrerel.aigym.feature.progress.repmax

interface RepMaxCapturePort {
    /**
     * Reports its result only as a Boolean.
     */
    suspend fun begin(scope: RepMaxStore.Scope, attempt: RepMaxAttemptRead): Boolean

    suspend fun cancel(scope: RepMaxStore.Scope, attempt: RepMaxAttemptRead)

    suspend fun finish(scope: RepMaxStore.Scope, attempt: RepMaxAttemptRead): RepMaxAttemptRead

    suspend fun retry(scope: RepMaxStore.Scope, attempt: RepMaxAttemptRead): RepMaxAttemptRead
}
