/*
 * Abstracts the remote deletion call that AccountActions makes for a session generation.
 */
package com.renrerel.aigym.feature.settings.data

interface AccountDeletionBoundary {
    suspend fun delete(expectedSessionGeneration: Long)
}
