/*
 * Contract for loading and saving a profile, with each call tied to an expected session
 * generation.
 */
package com.renrerel.aigym.feature.settings.profile

interface ProfileBoundary {
    suspend fun load(expectedSessionGeneration: Long): ProfileSnapshot
    suspend fun save(changes: ProfileChanges, expectedSessionGeneration: Long): ProfileSnapshot
}
