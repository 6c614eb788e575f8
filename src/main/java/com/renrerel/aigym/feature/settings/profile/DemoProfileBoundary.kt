/*
 * In-memory ProfileBoundary that ignores the session generation.
 */
package com.renrerel.aigym.feature.settings.profile

class DemoProfileBoundary : ProfileBoundary {
    private var profile = ProfileSnapshot(null, null, 75.0)

    override suspend fun load(expectedSessionGeneration: Long) = profile

    /**
     * Merges the changes over the held snapshot and keeps the result. A null change keeps the old
     * value, so a save can't clear the name or height.
     */
    override suspend fun save(
        changes: ProfileChanges,
        expectedSessionGeneration: Long,
    ) = ProfileSnapshot(
        fullName = changes.fullName ?: profile.fullName,
        heightCm = changes.heightCm ?: profile.heightCm,
        weightKg = changes.weightKg ?: profile.weightKg,
    ).also { profile = it }
}
