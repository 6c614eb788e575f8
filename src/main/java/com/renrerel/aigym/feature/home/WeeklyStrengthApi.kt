package com.renrerel.aigym.feature.home

/**
 * Fetches an athlete's weekly strength for a given session generation.
 */
internal interface WeeklyStrengthApi {
    suspend fun get(athleteId: String, generation: Long): WeeklyStrengthRead
}
